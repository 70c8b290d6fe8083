/*
 * Downloads a remote file to a local path by reusing the whole FtpGetStream exchange and
 * overriding only the stream factory, so that received bytes land in an FtsFile. Both constructors
 * record the local file name after the parent constructor has run.
 */
package com.renribex.fts.client.download;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.common.file.FtsFile;
import com.renribex.fts.common.file.FtsStream;

/**
 * 文件下载：与FtpGetStream相同的交互，内容写入本地文件，缺少的上级目录自动创建
 */
public class FtpGet extends FtpGetStream {

    /**
     * @param mode 0不加密不压缩，1 加密，2 压缩，3加密和压缩
     */
    public FtpGet(String remoteFileName, String localFileName, String tranCode, int mode, FtpClientConfig config) {
        super(remoteFileName, tranCode, mode, config);
        setLocalFileName(localFileName);
    }

    /**
     * @param pieceFlag 下载总是按服务端给出的分片大小分片进行，此标志不改变下载过程
     */
    public FtpGet(String remoteFileName, String localFileName, String tranCode, boolean scrtFlag, boolean compressFlag,
                  boolean pieceFlag, FtpClientConfig config) {
        super(remoteFileName, tranCode, scrtFlag, compressFlag, config);
        setLocalFileName(localFileName);
    }

    /**
     * Factory hook used by the parent transfer; it returns a file-backed stream at the local name
     * in place of the parent's stream.
     */
    @Override
    protected FtsStream newStream() {
        return new FtsFile(getLocalFileName());
    }
}
