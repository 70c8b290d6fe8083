/*
 * Uploads every file under a local directory, recursing when subDir is set, by running a separate
 * FtpPut for each file in sorted path order. Each remote name joins the remote directory with the
 * file's path relative to the local root, using forward slashes. The first IOException or
 * FtpException stops the loop, and failures reach the caller only as a false return after logging.
 */
package com.renribex.fts.client.upload;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.common.error.FtpException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件夹上传：每个文件一次FtpPut，远程文件名为远程目录加上文件在本地目录下的相对路径
 */
public class FtpPutDir {

    private static final Logger log = LoggerFactory.getLogger(FtpPutDir.class);

    private String localFileName;//本地要上传的目录
    private String remoteFileName;//远程保存的目录
    private String tranCode;
    private boolean subDir;//是否包含子目录
    private int mode;
    private FtpClientConfig config;

    public FtpPutDir(String localFileName, String remoteFileName, String tranCode, boolean subDir, int mode,
                     FtpClientConfig config) {
        this.localFileName = localFileName;
        this.remoteFileName = remoteFileName;
        this.tranCode = tranCode;
        this.subDir = subDir;
        this.mode = mode;
        this.config = config;
    }

    /**
     * Returns true only when every listed file was uploaded; an empty directory also returns true,
     * because the loop simply does nothing.
     */
    public boolean doPutFileDir() {
        boolean targetReturn = false;
        try {
            File localDir = new File(localFileName);
            if (!localDir.isDirectory()) {
                throw new FtpException("FTSE0525", "本地目录不存在: " + localFileName);
            }
            // A null extension filter lists all files, and subDir decides whether subdirectories
            // are walked; sorting fixes the upload order by path.
            List<File> files = new ArrayList<>(FileUtils.listFiles(localDir, null, subDir));
            Collections.sort(files);
            log.info("上传文件夹[{}],文件数:{}", localFileName, files.size());
            // Canonical paths on both sides keep the prefix cut consistent: base /data/in and file
            // /data/in/a/b.txt give a/b.txt after dropping the base length plus one separator.
            String basePath = localDir.getCanonicalPath();
            for (File file : files) {
                // Backslashes become forward slashes, so Windows-style relative paths match the
                // remote naming.
                String relative = file.getCanonicalPath().substring(basePath.length() + 1).replaceAll("\\\\", "/");
                // remoteFileName is expected to have no trailing slash: /remote plus a/b.txt gives
                // /remote/a/b.txt.
                String remoteName = remoteFileName + "/" + relative;
                log.info("上传文件[{}] 到 [{}]", file.getPath(), remoteName);
                // Each file gets its own connection and authentication; a failure here leaves the
                // earlier files uploaded and skips the rest.
                new FtpPut(file.getPath(), remoteName, tranCode, mode, config).doPutFile();
            }
            targetReturn = true;
        } catch (IOException e) {
            log.error("IOException err", e);
        } catch (FtpException e) {
            log.error("上传失败#errCode:{},errMsg:{}", e.getCode(), e.getMessage(), e);
        }
        return targetReturn;
    }
}
