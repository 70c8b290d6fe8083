/*
 * Downloads every file under a remote directory into a local directory in two phases.
 * doGetFlieList opens a control connection, reads the handshake, authenticates, and may move to
 * another node named by the auth reply before asking for the file list. The connection is closed
 * before any file is fetched. doGetFileDir then maps each listed remote path to a local path,
 * rejects any path that resolves outside the local directory, and hands each file to its own
 * FtpGet. The socket, streams, nano and seq are shared state set by each connect and reused by
 * auth and the list request.
 */
package com.renribex.fts.client.download;

import com.renribex.fts.client.BaseFtp;
import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.report.FtpGetReport;
import com.renribex.fts.common.dto.FileListAuthReqDto;
import com.renribex.fts.common.dto.FileListAuthRspDto;
import com.renribex.fts.common.dto.FileListReqDto;
import com.renribex.fts.common.dto.FileListRspDto;
import com.renribex.fts.common.dto.InitDto;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.common.file.FtsFile;
import com.renribex.fts.common.helper.DtoStreamChunkHelper;
import com.renribex.fts.common.helper.PasswordHelper;
import com.renribex.fts.utils.GsonUtil;
import com.renribex.fts.utils.NetUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件下载
 */
public class FtpGetDir extends BaseFtp {
    private final static Logger log = LoggerFactory.getLogger(FtpGetDir.class);

    public static boolean forTest = false;
    public static int sleepSeconds = 5;

    private String sysname;
    private String tranCode;
    private String remoteFileName;//远程要下载的文件名
    private String localFileName;//本地要保存的文件名
    private String targetSysname;
    private String targetFileName;//目标文件名字
    private String vsysmap;//虚拟系统映射关系
    private boolean scrtFlag;//是否加密
    private String compressMode;//压缩格式
    private String mountNodeName;//挂载节点名
    private String lastRemoteFileName;
    private boolean pack;//是否要打包
    private boolean pieceFlag;

    private long fileSize;
    private long position;//开始位置
    private String md5;
    private FtsFile escFile;

    @SuppressWarnings("unused")
    private Properties prop;
    private FtpGetReport report;

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * Protocol messages from the current session; initDto is replaced on every connect or
     * reconnect, and authRspDto is read by reConnectCheck.
     */
    private InitDto initDto;
    private FileListAuthReqDto authReqDto;
    private FileListAuthRspDto authRspDto;
    private FileListReqDto fileListReqDto;
    private FileListRspDto fileListRspDto;

    /**
     * Session id and challenge taken from InitDto; auth needs seq to build the password, so a
     * connect must come before each auth.
     */
    private long nano;
    private String seq;

    /**
     * Base connect timeout in milliseconds; connect overwrites it with the configured timeout, and
     * reconnect reuses that value.
     */
    private int timeOutInterval = 20000;
    /**
     * Number of connect attempts. With 1, there is a single attempt whose timeout equals the
     * interval.
     */
    private int timeOutRetryCount = 1;
    private int currTimeOut;

    private long startTime;

    private int mode;
    boolean subDir;

    private Exception ex;

    private FtpGetDir(String remoteFile, String localFile, boolean scrtFlag, FtpClientConfig config) throws FtpException {
        this.config = config;
        this.remoteFileName = remoteFile;
        this.localFileName = localFile;
        this.scrtFlag = scrtFlag;
    }

    public FtpGetDir(String remoteFileName, String localFileName, String tranCode, FtpClientConfig config) {
        this(remoteFileName, localFileName, tranCode, false, false, false, config);
    }

    public FtpGetDir(String remoteFileName, String localFileName, String tranCode, boolean scrtFlag, boolean compressFlag, boolean pieceFlag, FtpClientConfig config) {
        this.remoteFileName = remoteFileName;
        this.localFileName = localFileName;
        this.tranCode = tranCode;
        this.scrtFlag = scrtFlag;
        this.pieceFlag = pieceFlag;
        if (compressFlag) {
            compressMode = "gzip";
        }
        this.config = config;
    }

    /**
     * Reads mode as three bits: 1 sets encryption, 2 sets gzip compression and 4 sets the piece
     * flag. For example, 6 gives compression plus pieces, and 5 gives encryption plus pieces. Any
     * value outside 0 to 7 leaves every flag off, yet it is still stored and later passed
     * unchanged to each FtpGet.
     */
    public FtpGetDir(String remoteFileName, String localFileName, String tranCode, boolean subDir, int mode, FtpClientConfig config) {
        boolean scrtFlag = false;
        boolean compressFlag = false;
        boolean pieceFlag = false;
        // mode 0 leaves all flags off
        if (mode == 1) {
            scrtFlag = true;
        } else if (mode == 2) {
            compressFlag = true;
        } else if (mode == 3) {
            scrtFlag = true;
            compressFlag = true;
        } else if (mode == 4) {
            pieceFlag = true;
        } else if (mode == 5) {
            scrtFlag = true;
            pieceFlag = true;
        } else if (mode == 6) {
            compressFlag = true;
            pieceFlag = true;
        } else if (mode == 7) {
            scrtFlag = true;
            compressFlag = true;
            pieceFlag = true;
        }
        this.mode = mode;
        this.subDir = subDir;
        this.tranCode = tranCode;
        this.localFileName = localFileName;
        this.remoteFileName = remoteFileName;
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.pieceFlag = pieceFlag;
        this.config = config;
    }

    /**
     * Fails only when the local target exists as a regular file. A directory that already exists,
     * or a path that does not exist, passes.
     */
    private void check() throws IOException, FtpException {
        //本地文件名 不能已存在
        File lf = new File(this.localFileName);
        if (lf.exists() && lf.isFile()) {
            throw new FtpException("FTSE0525");
        }
    }

    private void auth() throws IOException, FtpException {
        authReqDto = new FileListAuthReqDto();

        authReqDto.setUid(config.getUid());
        // The stored MD5 of the password is combined with the seq from the latest handshake, so
        // the value sent differs on each connection.
        authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
        authReqDto.setTranCode(tranCode);
        authReqDto.setCompressMode(compressMode);
        authReqDto.setByClient(byClient);
        authReqDto.setClientIp(config.getClientIp());
        authReqDto.setRemoreFileDir(remoteFileName);
        log.info("nano:{}#开始进行权限校验", nano);
        DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
        authRspDto = readDtoAndCheck(socket, in, FileListAuthRspDto.class);
        // A negative reply turns into an FtpException carrying the server's code, session id and
        // message. The caller then closes the connection in its finally block.
        if (!authRspDto.isAuth()) {
            log.error("nano:{}#权限校验失败", nano);
            throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
        }
        log.info("nano:{}#权限校验通过", nano);
    }

    /**
     * Returns true only if listing and every single download succeed. The first failing file stops
     * the loop, and files already fetched stay on disk. IO errors are logged at error level, but
     * an FtpException is logged only at debug, and both lead to false.
     */
    public boolean doGetFileDir() {
        boolean targetReturn = false;
        try {
            //文件名 合法校验
            check();// filecheck
            List<String> fileDirPathList = doGetFlieList();
            log.info("获取文件列表,文件数:{}", fileDirPathList.size());
            for (String remoteName : fileDirPathList) {
                // Each listed name must begin with remoteFileName, because the prefix is cut off
                // by its length. For example, remote "/data/in", local "/tmp/out" and listed
                // "/data/in/a/b.txt" give "/tmp/out" + separator + "/a/b.txt".
                String localFileAbsolutePath = localFileName + File.separator + remoteName.substring(remoteFileName.length());
                // Turns backslashes into forward slashes, so Windows-style separators in listed
                // names become path separators on the local side.
                localFileAbsolutePath = localFileAbsolutePath.replaceAll("\\\\", "/");
                // Canonical paths resolve ".." and doubled separators. For example, a listed name
                // ending in "/../../etc/x" resolves outside the local directory and aborts the
                // whole download.
                if (!isInsideDir(new File(localFileName + File.separator), new File(localFileAbsolutePath))) {
                    throw new IOException("文件路径超出本地目录: " + remoteName);
                }

                log.info("下载文件[{}] 到 [{}]", remoteName, localFileAbsolutePath);

                // Each file gets its own FtpGet with the same transaction code, mode and config,
                // so flags are chosen by mode and not by the boolean fields of this object.
                FtpGet ftpGet = new FtpGet(remoteName, localFileAbsolutePath, tranCode, mode, config);

                if (!ftpGet.doGetFile()) {
                    throw new IOException("文件下载失败: " + remoteName);
                }
            }
            targetReturn = true;
        } catch (IOException e) {
            log.error("IOException err", e);
        } catch (FtpException e) {
            log.debug("nano:{}#下载失败#errCode:{},errMsg:{}", e.getNano(), e.getCode(), e.getMessage(), e);
        }
        return targetReturn;
    }

    /**
     * Compares canonical paths; this can throw IOException when a path cannot be resolved.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        // A trailing separator is added so that a sibling such as "/tmp/out2" does not match the
        // base "/tmp/out" by prefix.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * The order connect, auth, reConnectCheck, getFileList is needed because each step reads what
     * the previous one set. Any failure, checked or unchecked, is rethrown as IOException with the
     * cause attached.
     */
    public List<String> doGetFlieList() throws IOException {
        List<String> list = new ArrayList<>();
        try {
            this.connect();
            this.auth();
            this.reConnectCheck();
            list = getFileList();
        } catch (Exception e) {
            log.error("获取文件列表失败！", e);
            throw new IOException("获取文件列表失败！", e);
        } finally {
            // Runs on success and on failure. Errors while closing are swallowed so they cannot
            // hide the original exception or the returned list.
            try {
                this.close();
            } catch (FtpException e) {
            }
        }
        return list;
    }

    /**
     * Sends one request marked as both the last chunk and the end, capped at 1000 names, with
     * subDir deciding whether subdirectories are included. The reply carries the names as a JSON
     * array in one string.
     */
    private List<String> getFileList() throws IOException, FtpException {
        fileListReqDto = new FileListReqDto();
        fileListReqDto.setNano(nano);
        fileListReqDto.setRemoreFileDir(this.remoteFileName);
        fileListReqDto.setLastChunk(true);
        fileListReqDto.setEnd(true);
        fileListReqDto.setMaxFileNum(1000);
        fileListReqDto.setSubFlag(this.subDir);

        DtoStreamChunkHelper.writeAndFlushDto(out, fileListReqDto);

        fileListRspDto = readDtoAndCheck(socket, in, FileListRspDto.class);
        log.debug(fileListRspDto.getFileList());
        @SuppressWarnings("unchecked")
        List<String> fileList = GsonUtil.fromJson(fileListRspDto.getFileList(), List.class);
        return fileList;
    }

    /**
     * Uses the target node address from the latest auth reply. Null or "1" means the current node
     * serves the request; anything else forces a move to that node.
     */
    private void reConnectCheck() throws IOException, FtpException {
        String targetAddr = authRspDto.getTargetNodeAddr();
        //本机配置 targetAddr=1，直接往下执行
        if (null != targetAddr && !"1".equals(targetAddr)) {
            try {
                //关闭控制连接
                socket.close();
            } catch (Exception ee) {
            }

            //开始重新建立控制连接
            String[] ippt = targetAddr.split(":");
            String ip = ippt[0].trim();
            // Expects "host:port". For example, "nodeA:2100" connects to nodeA on port 2100. A
            // value without a colon or with a non-numeric port throws a runtime exception, which
            // doGetFlieList wraps.
            int port = Integer.parseInt(ippt[1]);
            this.reconnect(ip, port);
            this.auth();
        }
    }

    /**
     * Works like connect but with an explicit address. It reads a fresh handshake, so the
     * following auth uses the new node's nano and seq.
     */
    private void reconnect(String ip, int port) throws IOException, FtpException {
        log.info("开始重新建立传输连接{}:{}", ip, port);
        for (int i = 1; i <= timeOutRetryCount; i++) {
            try {
                // The timeout grows with each attempt. With an interval of 20000 and three
                // attempts, the timeouts would be 20000, 40000 and 60000 ms.
                currTimeOut = i * timeOutInterval;
                reconnect(currTimeOut, ip, port);
                break;
            } catch (IOException e) {
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, ip, port, i, currTimeOut, e);
                if (i == timeOutRetryCount) throw e;
            }
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();

        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
    }

    /**
     * Creates a new Socket for every attempt, because a Socket whose connect has failed cannot be
     * reused.
     */
    private void reconnect(int timeout, String ip, int port) throws IOException, FtpException {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        socket.connect(socketAddress, timeout);
    }

    private void ipCheck() throws FtpException {
        String clientIp = config.getClientIp();
        if (StringUtils.isNotEmpty(clientIp)) {
            if (!NetUtil.checkLocalIp(clientIp)) {
                log.debug("客户端IP地址校验失败，IP：{}", clientIp);
                throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP：" + clientIp);
            } else {
                log.debug("客户端IP地址校验成功，IP：{}", clientIp);
            }
        } else {
            log.debug("客户端IP地址校验失败，IP：{}", clientIp);
            throw new FtpException("FTSE2515", "客户端IP地址校验失败，IP：" + clientIp);
        }
    }

    /**
     * Opens the control connection to the configured server. It is the only place that loads
     * timeOutInterval from config.
     */
    private void connect() throws IOException, FtpException {
        log.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());
        timeOutInterval = config.getConnectTimeout();
        for (int i = 1; i <= timeOutRetryCount; i++) {
            try {
                currTimeOut = i * timeOutInterval;
                connect(currTimeOut);
                break;
            } catch (IOException e) {
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(), config.getPort(), i, currTimeOut, e);
                if (i == timeOutRetryCount) throw e;
            }
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();

        // The server speaks first. Nothing may be sent until this InitDto is read, because its
        // nano and seq tag the session.
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
    }

    private void connect(int timeout) throws IOException, FtpException {
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
        socket.connect(socketAddress, timeout);
    }

    /**
     * Can be called more than once; fields are set to null after closing, so a second call does
     * nothing.
     */
    public void close() throws FtpException {
        if (socket != null) {
            try {
                // 关闭在socket上的流
                socket.close();
                // Cleared only if close succeeded. If close throws, socket stays set and the
                // FtpException carries the current session id.
                socket = null;
            } catch (IOException e) {
                throw new FtpException("FTSE0003", nano);
            }
        }
        // Releases the file handle if one is held, independently of the socket.
        if (escFile != null) {
            escFile.close();
            escFile = null;
        }
    }

    public String getSysname() {
        return sysname;
    }

    public void setSysname(String sysname) {
        this.sysname = sysname;
    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public void setRemoteFileName(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public String getTargetSysname() {
        return targetSysname;
    }

    public void setTargetSysname(String targetSysname) {
        this.targetSysname = targetSysname;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public String getVsysmap() {
        return vsysmap;
    }

    public void setVsysmap(String vsysmap) {
        this.vsysmap = vsysmap;
    }

    public boolean isScrtFlag() {
        return scrtFlag;
    }

    public void setScrtFlag(boolean scrtFlag) {
        this.scrtFlag = scrtFlag;
    }

    public String getCompressMode() {
        return compressMode;
    }

    /**
     * Overrides the gzip choice made by the constructor. It is read only when auth builds its
     * request.
     */
    public void setCompressMode(String compressMode) {
        this.compressMode = compressMode;
    }

    public String getMountNodeName() {
        return mountNodeName;
    }

    public void setMountNodeName(String mountNodeName) {
        this.mountNodeName = mountNodeName;
    }

    public boolean isPack() {
        return pack;
    }

    public boolean isPieceFlag() {
        return pieceFlag;
    }

    public void setPieceFlag(boolean pieceFlag) {
        this.pieceFlag = pieceFlag;
    }

    public FtpGetReport getReport() {
        return report;
    }

    /**
     * Stores a report object; nothing shown in this class reads it except getReport.
     */
    public void setReport(FtpGetReport report) {
        this.report = report;
    }
}
