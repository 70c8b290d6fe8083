/*
 * Base source and sink for a transfer: this version reads from the constructor's array and writes
 * into a ByteArrayOutputStream, and the file subclass overrides the I/O. Every read and write
 * passes its bytes to updateDigest, so getFileMd5 and checkMd5 reflect exactly the bytes that
 * moved. nano and the prop fields are carried for the transfer code, and nano is also attached to
 * the md5 error.
 */
package com.renribex.fts.common.file;

import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.utils.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * 内存中的传输文件：读取时数据来自构造时给出的字节数组，写入时数据进入内存缓冲。
 * 读写过的字节计入md5摘要。
 */
public class FtsStream {

    private byte[] bytes;
    private ByteArrayOutputStream out;
    private int readPosition;

    private MessageDigest digest;
    /**
     * Set only once at least one byte has entered the digest. This tells an empty transfer apart
     * from the md5 of zero bytes.
     */
    private boolean digested;

    private long nano;
    private String propTmpFile;
    private String propAddr;
    private long propFileSize;
    private String propFileVersion;

    public FtsStream() {
        this(null);
    }

    public FtsStream(byte[] bytes) {
        this.bytes = bytes;
        resetDigest();
    }

    public void openForRead(long position) throws IOException, FtpException {
        seekForRead(position);
    }

    public long getFileSize() {
        return bytes == null ? 0 : bytes.length;
    }

    public void seekForRead(long position) throws IOException {
        readPosition = (int) position;
    }

    /**
     * 读取最多len个字节
     * @return 读到的字节数，已到末尾为-1
     */
    public int read(byte[] buf, int len) throws IOException {
        // The count is the remaining size minus readPosition. Example: 150000 bytes, len 65536 and
        // readPosition 131072 give 18928, and the next call computes 0 and returns -1. A null
        // array has size 0, so the first read returns -1.
        int read = (int) Math.min(len, getFileSize() - readPosition);
        if (read <= 0) {
            return -1;
        }
        System.arraycopy(bytes, readPosition, buf, 0, read);
        readPosition += read;
        updateDigest(buf, read);
        return read;
    }

    /**
     * 断点续传时重新计算已上传部分（0到position）的md5
     */
    public void reMd5ForRead(long position) throws IOException {
        // Afterwards the digest holds exactly the first position bytes of the array. A position of
        // 0 leaves digested false.
        resetDigest();
        updateDigest(bytes, (int) position);
    }

    public void openForWrite() throws IOException, FtpException {
        // Initial capacity is the source array's length when one was given, otherwise 512. The
        // buffer grows as needed either way.
        out = new ByteArrayOutputStream(bytes == null ? 512 : bytes.length);
        resetDigest();
    }

    public void write(byte[] buf, int len) throws IOException {
        out.write(buf, 0, len);
        updateDigest(buf, len);
    }

    /**
     * 写入完成，md5与写入内容不符时报错
     */
    public void finish(String md5) throws IOException, FtpException {
        // A null md5 skips the comparison, so finish then always succeeds.
        checkMd5(md5);
    }

    /**
     * @return 已写入的全部字节
     */
    public byte[] getFileBytes() {
        return out == null ? null : out.toByteArray();
    }

    /**
     * @return 读写过的全部字节的md5，没有字节经过时为null
     */
    public String getFileMd5() {
        return digested ? currentMd5() : null;
    }

    public void close() throws FtpException {
        // After this, getFileBytes returns null. The read array is kept.
        out = null;
    }

    protected void checkMd5(String md5) throws FtpException {
        String written = currentMd5();
        // The comparison ignores case, so an upper-case hex md5 from the peer still matches.
        if (md5 != null && !md5.equalsIgnoreCase(written)) {
            throw new FtpException("FTSE0526", nano, "文件md5校验失败#" + md5 + "#" + written);
        }
    }

    /**
     * Hashes a clone because completing a MessageDigest resets it. The live digest keeps
     * accumulating and can be read again.
     */
    private String currentMd5() {
        try {
            return MD5Util.hex((MessageDigest) digest.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void resetDigest() {
        digest = MD5Util.newDigest();
        digested = false;
    }

    protected void updateDigest(byte[] buf, int len) {
        if (len > 0) {
            digest.update(buf, 0, len);
            digested = true;
        }
    }

    public long getNano() {
        return nano;
    }

    public void setNano(long nano) {
        this.nano = nano;
    }

    public String getPropTmpFile() {
        return propTmpFile;
    }

    public void setPropTmpFile(String propTmpFile) {
        this.propTmpFile = propTmpFile;
    }

    public String getPropAddr() {
        return propAddr;
    }

    public void setPropAddr(String propAddr) {
        this.propAddr = propAddr;
    }

    public void setPropFileSize(long propFileSize) {
        this.propFileSize = propFileSize;
    }

    public void setPropFileVersion(String propFileVersion) {
        this.propFileVersion = propFileVersion;
    }
}
