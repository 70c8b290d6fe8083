/*
 * Uploads an in-memory byte array to the server over one socket, in three ordered steps. connect
 * reads the greeting for nano and seq. auth sends credentials and file metadata and receives the
 * piece size, the pause and a temp file name. putFile sends pieces in sequence, each optionally
 * gzip-compressed and then DES-encrypted, and waits for the server's reply after every piece;
 * those replies set the next piece size and pause and decide when the loop ends. doPutFile runs
 * the steps, records progress in an FtpPutReport, and in every case closes the connection and
 * passes any auth node list to the config.
 */
package com.renribex.fts.client.upload;

import com.renribex.fts.client.BaseFtp;
import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.helper.NetworkSpeedCtrlHelper;
import com.renribex.fts.client.report.FtpPutReport;
import com.renribex.fts.common.chunk.ChunkConfig;
import com.renribex.fts.common.dto.FileUploadAuthReqDto;
import com.renribex.fts.common.dto.FileUploadAuthRspDto;
import com.renribex.fts.common.dto.FileUploadDataReqDto;
import com.renribex.fts.common.dto.FileUploadDataRspDto;
import com.renribex.fts.common.dto.InitDto;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.common.file.FtsStream;
import com.renribex.fts.common.helper.DesKeyHelper;
import com.renribex.fts.common.helper.DtoStreamChunkHelper;
import com.renribex.fts.common.helper.PasswordHelper;
import com.renribex.fts.common.scrt.Des;
import com.renribex.fts.utils.ThreadSleepUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字节流上传：与FtpPut相同的交互，内容来自内存中的字节数组
 */
public class FtpPutStream extends BaseFtp {

    private static final Logger log = LoggerFactory.getLogger(FtpPutStream.class);

    /**交易代码*/
    private String tranCode;
    /**远程文件路径*/
    private String remoteFileName;
    /**文件流是否加密*/
    private boolean scrtFlag;
    /**文件压缩方式*/
    private String compressMode;

    /**唯一性序列号*/
    private String seq;
    /**纳诺时间*/
    private long nano;
    /**文件传输位置*/
    private long position;
    /**本地文件流描述对象*/
    private FtsStream escFileStream;
    /**传输结果*/
    private FtpPutReport report;

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * Kept after auth so that doPutFile can push the node list to the config even when the upload
     * fails later.
     */
    private FileUploadAuthRspDto authRspDto;

    /**下次传输的网络分片大小*/
    private int nextPieceNum = 512 * 1024 * 1024;
    /**下次传输前的等待时间*/
    private int sleepTime;
    /**返回的文件存储的路径*/
    private String returnFilePath;
    /**
     * DES key derived on the first encrypted piece from the password MD5 and seq, then reused for
     * every later piece on this connection.
     */
    private byte[] desKey;
    /**连接缓冲*/
    private final int bufLen = 5 * 1024 * 1024;

    /**
     * Backslashes in the remote name become forward slashes. compressMode stays null unless
     * compressFlag is set, and null turns compression off in putFile.
     */
    public FtpPutStream(byte[] localStream, String remoteFileName, String tranCode, boolean scrtFlag,
                        boolean compressFlag, FtpClientConfig config) {
        this.escFileStream = new FtsStream(localStream);
        this.remoteFileName = remoteFileName.replaceAll("\\\\", "/");
        this.tranCode = tranCode;
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;
    }

    /**
     * 上传字节流
     * @return 返回服务器存储的文件路径
     */
    public String doPutFile() throws FtpException, IOException {
        // A fresh report for each call; its flags turn true stage by stage, so after a failure the
        // first false flag marks the step that failed.
        report = new FtpPutReport();
        try {
            // The byte stream is opened for reading from offset 0 before any network step.
            escFileStream.openForRead(0);
            connect();
            report.setNano(nano);
            report.setSussConnect(true);
            auth();
            report.setAuth(true);
            putFile();
            report.setSussPutFile(true);
        } catch (IOException e) {
            report.setSussPutFile(false);
            throw e;
        } catch (FtpException e) {
            report.setSussPutFile(false);
            report.setErrCode(e.getCode());
            report.setErrMsg(e.getMessage());
            throw e;
        } finally {
            // close runs on success and on failure. The config update below runs whenever auth
            // received a reply, even a rejected one, and even if the pieces failed afterwards.
            close();
            // 更新客户端配置
            if (authRspDto != null) {
                config.updateConfig(authRspDto.getNodeList(), authRspDto.getServerNodelistVersion(),
                        authRspDto.getVsysmap());
            }
        }
        // Null unless the server's final reply was flagged lastChunk.
        return returnFilePath;
    }

    private void connect() throws IOException, FtpException {
        log.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());
        socket = new Socket();
        // The configured timeout bounds only the connect; no read timeout is set on this socket,
        // so every later read waits until the server replies or closes.
        socket.connect(new InetSocketAddress(config.getServerIp(), config.getPort()), config.getConnectTimeout());
        in = socket.getInputStream();
        out = socket.getOutputStream();

        // The server speaks first. Its nano tags the logs and the stream, and its seq feeds both
        // the password and the DES key.
        InitDto initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
        escFileStream.setNano(nano);
        escFileStream.setPropAddr(config.getServerIp() + ":" + config.getPort());
    }

    private void auth() throws IOException, FtpException {
        FileUploadAuthReqDto authReqDto = new FileUploadAuthReqDto();
        authReqDto.setApiVersion(config.getApiVersion());
        authReqDto.setUid(config.getUid());
        // The stored MD5 is combined with this connection's seq through PasswordHelper.
        authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
        authReqDto.setFileName(remoteFileName);
        authReqDto.setTranCode(tranCode);
        // Reports the node-list version the client holds; any node list in the reply is applied to
        // the config by doPutFile.
        authReqDto.setClientNodelistVersion(config.getNodelistVersion2());
        authReqDto.setScrt(scrtFlag);
        authReqDto.setCompressMode(compressMode);
        authReqDto.setFileSize(escFileStream.getFileSize());
        authReqDto.setByClient(byClient);
        authReqDto.setClientIp(config.getClientIp());

        DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
        // Assigned before the auth check, so a rejection still leaves the reply for the config
        // update in doPutFile.
        authRspDto = readDtoAndCheck(socket, in, FileUploadAuthRspDto.class);
        if (!authRspDto.isAuth()) {
            throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
        }
        // The server's piece size replaces the 512 MiB default before the first piece, and its
        // pause replaces zero.
        nextPieceNum = authRspDto.getPieceNum();
        sleepTime = authRspDto.getSleepTime();
        escFileStream.setPropTmpFile(authRspDto.getTmpFileName());
    }

    /**
     * 分片上传字节流，每片读取服务端回执
     */
    private void putFile() throws IOException, FtpException {
        // One 5 MiB buffer (5242880 bytes) is reused for every piece and caps each piece whatever
        // size the server asks for.
        byte[] buf = new byte[bufLen];
        FileUploadDataRspDto dataRspDto;
        do {
            // The pause is the larger of the server's and the local value; since the local helper
            // returns 0, the server's value applies.
            sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
            if (sleepTime > 0) {
                ThreadSleepUtil.sleepIngoreEx(sleepTime);
            }
            FileUploadDataReqDto dataReqDto = new FileUploadDataReqDto();
            dataReqDto.setByClient(byClient);
            dataReqDto.setPosition(position);

            // The piece size is clamped to the buffer and to the local cap, so a server size of 8
            // MiB becomes 5 MiB.
            nextPieceNum = Math.min(nextPieceNum, buf.length);
            nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
            // Seeking to position, which counts only confirmed raw bytes, keeps the source offset
            // in step with what the server has received.
            escFileStream.seekForRead(position);
            // read is -1 once the data is exhausted; a short read also marks the last piece below.
            int read = escFileStream.read(buf, nextPieceNum);
            dataReqDto.setReadLen(read);

            byte[] contBytes = null;
            // When read is 0 or -1, no content, compression or encryption flag is sent, only
            // readLen.
            if (read > 0) {
                contBytes = new byte[read];
                System.arraycopy(buf, 0, contBytes, 0, read);
                if (compressMode != null) {
                    byte[] dest = compress(contBytes, compressMode);
                    // Compression is kept only if it shrinks the piece, and only such pieces carry
                    // compressMode: 1000 bytes that gzip to 1020 are sent raw without the mode.
                    if (dest.length < contBytes.length) {
                        contBytes = dest;
                        dataReqDto.setCompressMode(compressMode);
                    }
                }
                // Encryption runs after compression, so the bytes on the wire are encrypted
                // compressed data.
                if (scrtFlag) {
                    if (desKey == null) {
                        desKey = DesKeyHelper.convert(config.getPasswdMd5(), seq);
                    }
                    contBytes = Des.encryptDES(contBytes, desKey);
                }
                dataReqDto.setScrt(scrtFlag);
            }
            dataReqDto.fileCont(contBytes);

            // With the piece size staying at 5 MiB, 12 MiB is read as 5, 5 and 2 MiB, and the
            // short third read is last and carries the MD5 of the whole stream; 10 MiB ends
            // instead with a read of -1 and an empty last piece.
            boolean lastChunk = (read == -1 || read < nextPieceNum);
            if (lastChunk) {
                dataReqDto.setMd5(escFileStream.getFileMd5());
            }
            // The same flag fills both ChunkConfig fields, so the final piece is marked as the
            // last chunk and as the end.
            DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto, new ChunkConfig(lastChunk, lastChunk));
            // position advances by the raw bytes read, not by the compressed or encrypted length,
            // so it stays an offset into the source array.
            if (read > 0) {
                position += read;
            }

            // Every piece waits for this reply, whose piece size and pause govern the next round;
            // its end or lastChunk flag stops the loop.
            dataRspDto = readDtoAndCheck(socket, in, FileUploadDataRspDto.class);
            nextPieceNum = dataRspDto.getPieceNum();
            sleepTime = dataRspDto.getSleepTime();
            log.debug("nano:{}#完成分片上传#position:{},length:{}", nano, position, read);
        } while (!(dataRspDto.isEnd() || dataRspDto.isLastChunk()));

        // Only a lastChunk reply supplies the stored path; a loop ended by end alone leaves
        // returnFilePath null.
        if (dataRspDto.isLastChunk()) {
            returnFilePath = dataRspDto.getFilePath();
        }
    }

    /**
     * 关闭socket和文件流
     */
    public void close() {
        // Close errors are only logged, so close can run in doPutFile's finally block without
        // hiding the exception that is already propagating.
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                log.info("nano:{}#连接关闭异常", nano, e);
            }
        }
        if (escFileStream != null) {
            try {
                escFileStream.close();
            } catch (FtpException e) {
                log.info("nano:{}#文件关闭异常", nano, e);
            }
        }
    }

    public FtpPutReport getReport() {
        return report;
    }
}
