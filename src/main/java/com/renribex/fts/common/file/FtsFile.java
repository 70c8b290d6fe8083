/*
 * Subclasses FtsStream so that every byte read from or written to disk feeds the same md5 digest,
 * and overrides each I/O method with a RandomAccessFile for reading and a FileOutputStream for
 * writing. A transfer calls openForRead or openForWrite first, then read or write repeatedly, then
 * finish on a download, and close in every case. Outside that window raf and out are null. The
 * resume record's name is built from the md5 of the absolute path, so different relative spellings
 * of the same file share one record.
 */
package com.renribex.fts.common.file;

import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.utils.MD5Util;
import com.renribex.fts.utils.PropertiesTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 本地传输文件。上传时记录断点续传属性（服务端临时文件名等），保存在系统临时目录，
 * 同一文件的下次上传读回；下载时先写入同目录的.tmp文件，校验md5后改为正式文件名。
 */
public class FtsFile extends FtsStream {

    /**
     * Keys of the resume record. All four are written, but loadFileProperties reads back only
     * tmpFile.
     */
    private static final String TMP_FILE = "tmpFile";
    private static final String ADDR = "addr";
    private static final String NANO = "nano";
    private static final String FINISH = "finish";

    private final File file;
    private final File propFile;
    private final File writeFile;
    private RandomAccessFile raf;
    private OutputStream out;

    public FtsFile(String path) {
        this.file = new File(path);
        this.propFile = new File(System.getProperty("java.io.tmpdir"),
                "fts-" + MD5Util.md5(file.getAbsolutePath()) + ".properties");
        this.writeFile = new File(path + ".tmp");
    }

    /**
     * When no record exists, propTmpFile is left as it was, so a first upload starts with no
     * server tmp file name.
     */
    public void loadFileProperties() throws IOException {
        if (propFile.exists()) {
            Properties prop = new Properties();
            PropertiesTool.load(prop, propFile);
            setPropTmpFile(prop.getProperty(TMP_FILE));
        }
    }

    /**
     * Each call rewrites the whole record. Null tmpFile or addr go through setByNullSafe rather
     * than setProperty, because Properties is a Hashtable and setProperty throws on a null value.
     * The absolute path becomes the record's comment line.
     */
    public void saveFileProperties(boolean finish) throws IOException {
        Properties prop = new Properties();
        PropertiesTool.setByNullSafe(prop, TMP_FILE, getPropTmpFile());
        PropertiesTool.setByNullSafe(prop, ADDR, getPropAddr());
        prop.setProperty(NANO, String.valueOf(getNano()));
        prop.setProperty(FINISH, String.valueOf(finish));
        try (OutputStream pos = new FileOutputStream(propFile)) {
            prop.store(pos, file.getAbsolutePath());
        }
    }

    /**
     * 上传成功后删除断点续传属性
     */
    public void clean() {
        propFile.delete();
    }

    @Override
    public void openForRead(long position) throws IOException, FtpException {
        raf = new RandomAccessFile(file, "r");
        seekForRead(position);
    }

    @Override
    public long getFileSize() {
        return file.length();
    }

    @Override
    public void seekForRead(long position) throws IOException {
        raf.seek(position);
    }

    /**
     * Loops because RandomAccessFile.read may return fewer bytes than asked, so the buffer is
     * filled to len unless end of file comes first. Example: a 150000-byte file read at 131072
     * with len 65536 yields 18928, and the next call returns -1. Only the bytes actually read go
     * into the digest.
     */
    @Override
    public int read(byte[] buf, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int n = raf.read(buf, read, len - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        if (read == 0) {
            return -1;
        }
        updateDigest(buf, read);
        return read;
    }

    /**
     * Rebuilds the digest from bytes 0..position so that a resumed upload's final md5 covers the
     * whole file. It reads in 64 KB steps and stops early if the file is shorter than position. It
     * then restores the file pointer, so the next read continues where it was.
     */
    @Override
    public void reMd5ForRead(long position) throws IOException {
        resetDigest();
        long pointer = raf.getFilePointer();
        raf.seek(0);
        byte[] buf = new byte[64 * 1024];
        long left = position;
        while (left > 0) {
            int read = raf.read(buf, 0, (int) Math.min(buf.length, left));
            if (read < 0) {
                break;
            }
            updateDigest(buf, read);
            left -= read;
        }
        raf.seek(pointer);
    }

    @Override
    public void openForWrite() throws IOException, FtpException {
        File parent = writeFile.getAbsoluteFile().getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            throw new FtpException("FTSE0524", "本地目录创建失败:" + parent);
        }
        out = new FileOutputStream(writeFile);
        resetDigest();
    }

    @Override
    public void write(byte[] buf, int len) throws IOException {
        out.write(buf, 0, len);
        updateDigest(buf, len);
    }

    @Override
    public void finish(String md5) throws IOException, FtpException {
        // out is closed and nulled before the check, so a later close won't delete a .tmp that
        // passed. On a mismatch the catch deletes it instead. REPLACE_EXISTING lets a download
        // overwrite an earlier copy of the file.
        out.close();
        out = null;
        try {
            checkMd5(md5);
        } catch (FtpException e) {
            writeFile.delete();
            throw e;
        }
        Files.move(writeFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void close() throws FtpException {
        // closeQuietly ignores a null raf, so close can run even when openForRead never did.
        IOUtils.closeQuietly(raf);
        raf = null;
        if (out != null) {
            // 未完成的下载不留下文件
            IOUtils.closeQuietly(out);
            out = null;
            writeFile.delete();
        }
    }
}
