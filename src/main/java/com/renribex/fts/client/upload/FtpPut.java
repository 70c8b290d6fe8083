/*
 * Uploads one local file to an FTS server over a socket, with resume, optional gzip compression,
 * DES encryption and piece-wise sending. A caller builds the object, sets optional flags through
 * setters, then calls doPutFile. doPutFile opens the local file, connects, reads a greeting
 * carrying nano and seq, and sends an auth request; it reconnects to another node if the server
 * names one. The auth reply sets the resume position, piece size and pause time that putFile uses
 * to read, transform and send the file until the server reports the end. The local FtsFile saves
 * properties such as the temporary remote name and server address, which a later run sends back;
 * close releases the socket and the file.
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
import com.renribex.fts.common.file.FtsFile;
import com.renribex.fts.common.helper.DesKeyHelper;
import com.renribex.fts.common.helper.DtoStreamChunkHelper;
import com.renribex.fts.common.helper.PasswordHelper;
import com.renribex.fts.common.scrt.Des;
import com.renribex.fts.utils.MD5Util;
import com.renribex.fts.utils.NetUtil;
import com.renribex.fts.utils.ThreadSleepUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * config, byClient, readDtoAndCheck and compress are not declared here and are inherited from
 * BaseFtp.
 */
public class FtpPut extends BaseFtp {

    private static final Logger log = LoggerFactory.getLogger(FtpPut.class);

    /** 是否用于测试 */
    public static boolean forTest = false;
    /** 测试时执行的休眠时间 */
    public static int sleepSeconds = 5;

    /**服务系统名*/
    private String sysname;
    /**交易代码*/
    private String tranCode;
    /**远程文件路径*/
    private String remoteFileName;
    /**本地文件路径*/
    private String localFileName;
    /**是否修改上传到远程文件名*/
    private boolean fileRename;
    /**目标系统名*/
    private String targetSysname;
    /**目标文件名*/
    private String targetFileName;
    /**FTS服务器地址*/
    private String vsysmap;
    /**是否是同步上传*/
    private boolean sync;
    /**文件流是否加密*/
    private boolean scrtFlag;
    /**是否启用分片上传*/
    private boolean pieceFlag;
    /**文件压缩方式*/
    private String compressMode;
    /**是否打包传输*/
    private boolean pack;
    /**true本步骤不再交换*/
    private boolean dontRoute;

    /**唯一性序列号*/
    private String seq;
    /**上次设置的远程文件*/
    private String lastRemoteFileName;
    /**传输量*/
    private long fileSize;
    /**上次文件传输位置*/
    private long position;
    /**文件md5*/
    private String md5;
    /**远程已上传部分md5*/
    private String remoteTmpFileMd5;
    /**本地文件描述对象*/
    private FtsFile escFile;
    /**配置文件*/
    private Properties prop;

    /**传输结果*/
    private FtpPutReport report;

    /**纳诺时间*/
    private long nano;
    /**是否执行断点续传*/
    private boolean resumeFlag;

    /**
     * Replaced by every connect or reconnect attempt; in and out must be taken again from
     * whichever socket connected last.
     */
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * First message the server sends on each connection; its nano and seq are copied out right
     * after connecting.
     */
    private InitDto initDto;
    private FileUploadAuthReqDto authReqDto;
    /**
     * Auth reply, read by reConnectCheck for a redirect address and by updateConfig, which does
     * nothing while this is still null.
     */
    private FileUploadAuthRspDto authRspDto;
    private FileUploadDataReqDto dataReqDto;
    /**
     * Most recent data reply; after the send loop its isLastChunk decides whether returnFilePath
     * is set.
     */
    private FileUploadDataRspDto dataRspDto;

    /**下次传输的网络分片大小*/
    private int nextPieceNum = 512 * 1024 * 1024;
    /**下次传输前的等待时间*/
    private int sleepTime;

    /**返回的文件存储的路径*/
    private String returnFilePath;

    /**
     * Derived from the password MD5 and seq on the first encrypted piece, then reused, so a later
     * seq change does not alter the key.
     */
    private byte[] desKey;
    /**连接缓冲*/
    private final int bufLen = 5 * 1024 * 1024;
    /*连接超时设置*/
    private int timeOutInterval = 20000;
    /*连接超时次数*/
    private int timeOutRetryCount = 1;
    /*当前超时时间*/
    private int currTimeOut;
    /**开始传输时间/毫秒*/
    private long startTime = 0;

    /**
     * Does not set tranCode, sysname or compression; targetSystem and targetFileName are passed on
     * as null.
     */
    private FtpPut(String localFile, String remoteFile, boolean scrtFlag, FtpClientConfig config)
                                                                                                 throws FtpException,
                                                                                                 IOException {
        this(localFile, remoteFile, scrtFlag, null, null, config);
    }

    /**
     * Uses remoteFile also as the target file name.
     */
    private FtpPut(String localFile, String remoteFile, boolean scrtFlag, String targetSystem,
                   FtpClientConfig config) throws FtpException, IOException {
        this(localFile, remoteFile, scrtFlag, targetSystem, remoteFile, config);
    }

    /**
     * Only copies arguments; nothing is opened or connected until doPutFile.
     */
    private FtpPut(String localFile, String remoteFile, boolean scrtFlag, String targetSystem,
                   String targetFileName, FtpClientConfig config) throws FtpException, IOException {

        this.config = config;
        this.localFileName = localFile;
        this.remoteFileName = remoteFile;
        this.scrtFlag = scrtFlag;
        this.targetSysname = targetSystem;
        this.targetFileName = targetFileName;
    }

    /**
     *  默认构造函数
     * @param localFileName
     * @param remoteFileName
     * @param tranCode
     * @param scrtFlag
     * @param compressFlag
     * @param config
     */
    public FtpPut(String localFileName, String remoteFileName, String tranCode, boolean scrtFlag,
                  boolean compressFlag, FtpClientConfig config) {

        this.tranCode = tranCode;
        this.localFileName = localFileName;
        this.remoteFileName = remoteFileName;
        this.scrtFlag = scrtFlag;
        // Compression here is only ever gzip; false leaves compressMode null, which putFile treats
        // as no compression.
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        this.config = config;
    }

    /**
     *  默认构造函数,支持分片传输
     * @param localFileName
     * @param remoteFileName
     * @param tranCode
     * @param scrtFlag
     * @param compressFlag
     * @param pieceFlag
     * @param config
     */
    public FtpPut(String localFileName, String remoteFileName, String tranCode, boolean scrtFlag,
                  boolean compressFlag, boolean pieceFlag, FtpClientConfig config) {
        this.tranCode = tranCode;
        this.localFileName = localFileName;
        this.remoteFileName = remoteFileName;
        this.scrtFlag = scrtFlag;
        if (compressFlag) {
            this.compressMode = "gzip";
        }
        // When true, putFile waits for a server reply only after the last piece instead of after
        // every piece.
        this.pieceFlag = pieceFlag;
        this.config = config;
    }

    /**
     * 默认构造函数
     */
    public FtpPut(String localFileName, String remoteFileName, String tranCode, FtpClientConfig config) {
        // Equivalent to scrtFlag and compressFlag both false, so there is no encryption, no
        // compression and no piece mode.
        this(localFileName, remoteFileName, tranCode, false, false, config);
    }

    /**
     * 默认构造函数,支持数字型入参
     * @param localFileName
     * @param remoteFileName
     * @param tranCode
     * @param mode 0不加密不压缩，1 加密，2 压缩，3加密和压缩，4，分片，5，加密和分片，6 压缩和分片，7 加密和压缩和分片
     * @param config
     */
    public FtpPut(String localFileName, String remoteFileName, String tranCode, int mode,
                  FtpClientConfig config) {
        // mode acts like a sum of 1 for encryption, 2 for compression and 4 for pieces, e.g. 6 = 2
        // + 4 turns on compression and pieces. Any value outside 0 to 7 matches no branch and
        // leaves all three off.
        boolean scrtFlag = false;
        boolean compressFlag = false;
        boolean pieceFlag = false;
        if (mode != 0) {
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
        }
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

    private void check() throws IOException, FtpException {
        // Backslashes become forward slashes on both paths, so dir\a.txt is sent as dir/a.txt.
        this.remoteFileName = remoteFileName.replaceAll("\\\\", "/");
        this.localFileName = localFileName.replaceAll("\\\\", "/");
        // Must run before connect, which writes nano and address into escFile; loading the saved
        // properties here supplies the previous temporary remote name that initAuth sends.
        escFile = new FtsFile(localFileName);
        escFile.loadFileProperties();
        escFile.openForRead(0);
    }

    private void initAuth() throws IOException, FtpException {
        authReqDto = new FileUploadAuthReqDto();

        authReqDto.setApiVersion(config.getApiVersion());
        authReqDto.setUid(config.getUid());
        // seq must already come from the greeting, so initAuth only runs after connect or
        // reconnect; the stored password MD5 is sent converted with that seq.
        authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));

        authReqDto.setSysname(sysname);
        authReqDto.setFileName(remoteFileName);
        authReqDto.setClientFileName(localFileName);
        authReqDto.setFileRename(fileRename);
        authReqDto.setTranCode(tranCode);
        authReqDto.setClientNodelistVersion(config.getNodelistVersion2());

        // 记录上一次的远程临时文件名
        authReqDto.setLastRemoteFileName(escFile.getPropTmpFile());
        // 记录文件服务器节点名，以便校验服务器节点是否发生变化
        authReqDto.setVsysmap(vsysmap);

        authReqDto.setTargetSysname(targetSysname);
        authReqDto.setTargetFileName(targetFileName);
        authReqDto.setScrt(scrtFlag);
        authReqDto.setCompressMode(compressMode);
        authReqDto.setPack(pack);

        // 上送文件大小
        authReqDto.setFileSize(escFile.getFileSize());

        authReqDto.setDontRoute(dontRoute);
        // 设置byClient
        authReqDto.setByClient(byClient);

        // 设置客户端IP地址
        authReqDto.setClientIp(config.getClientIp());
    }

    /**
     * 断点续传上传文件，上传前检查已上传部分的文件md5是否一致
     * @return 返回服务器存储到数据库的文件路径
     * @throws FtpException
     * @throws IOException
     */
    public String doPutFile() throws FtpException, IOException {
        // Resume enabled, node list updated, a fresh report and no time limit, since 0 skips the
        // timeout check in putFile.
        return doPutFile(true, new FtpPutReport(), 0);
    }

    /**
       * 断点续传上传文件，上传前检查已上传部分的文件md5是否一致
       * @param timeout 传输最大超时限制
       * @return
       * @throws FtpException
       * @throws IOException
       */
    public String doPutFile(long timeout) throws FtpException, IOException {
        // timeout is in seconds and converted to milliseconds, e.g. 30 becomes 30000.
        return doPutFile(true, new FtpPutReport(), timeout * 1000);
    }

    /**
     * 断点续传上传文件，上传前检查已上传部分的文件md5是否一致
     * @param ifUpateNodeList 是否更新节点列表
     * @param report 传输结果
     * @param timeout 传输最大超时限制
     * @return
     * @throws FtpException
     * @throws IOException
     */
    public String doPutFile(boolean ifUpateNodeList, FtpPutReport report, long timeout)
                                                                                      throws FtpException,
                                                                                      IOException {
        this.report = report;
        // Taken before connecting, so connect and auth time count against the putFile limit.
        startTime = System.currentTimeMillis();

        // The steps depend on this order: check opens escFile, which connect writes to; connect
        // supplies the seq initAuth needs; auth supplies the position, piece size and any redirect
        // used afterwards.
        try {
            // 检查并打开本地文件
            check();
            log.info("check------end");
            // 建立连接
            connect();
            log.info("connect------end");
            // 传输结果存储到report中
            report.setNano(nano);
            report.setSussConnect(true);
            // 初始化认证参数
            initAuth();
            log.info("initAuth------end");
            // 进行认证，包括断点续传
            auth();
            log.info("auth------end");
            // 判断是否重新建立连接
            reConnectCheck();
            report.setAuth(true);
            // 更新客户端配置
            if (ifUpateNodeList) {
                // On success the node list is updated here and again in finally; if the failure
                // came before an auth reply, updateConfig returns at once.
                updateConfig();
            }
            // 传输文件
            putFile(timeout);
            log.info("putFile------end");
            report.setSussPutFile(true);
            // Reached only when putFile returned normally.
            escFile.clean();
        } catch (IOException e) {
            report.setSussPutFile(false);
            throw e;
        } catch (FtpException e) {
            report.setSussPutFile(false);
            report.setErrCode(e.getCode());
            report.setErrMsg(e.getMessage());
            throw e;
        } finally {
            // 关闭连接和资源
            close();
            // 更新客户端配置
            if (ifUpateNodeList) {
                updateConfig();
            }
        }
        // Null unless the final data reply was marked as last chunk.
        return returnFilePath;
    }

    /**
     * 判断是否重新建立连接
     * @throws IOException
     * @throws FtpException
     */
    private void reConnectCheck() throws IOException, FtpException {
        // 判定ftp服务端是否在执行重新连接命令,如果是，则重新连接
        String targetAddr = authRspDto.getTargetNodeAddr();
        // Any non-null value other than "1" is read as host:port of another node. The current
        // socket is closed quietly and the whole auth is redone there, which refreshes nano, seq
        // and the resume position.
        if (null != targetAddr && !"1".equals(targetAddr)) {
            try {
                this.socket.close();
            } catch (Exception e) {
            }
            // Splits on colons and uses the first two parts; a port that does not parse as an
            // integer raises NumberFormatException.
            String[] ippt = targetAddr.split(":");
            String ip = ippt[0].trim();
            int port = Integer.parseInt(ippt[1]);
            // 建立连接
            reconnect(ip, port);
            // 传输结果存储到report中
            report.setNano(nano);
            report.setSussConnect(true);
            // 初始化认证参数
            initAuth();
            auth();
        }
    }

    /**
     * 重新建立连接
     * @param ip
     * @param port
     * @throws IOException
     * @throws FtpException
     */
    private void reconnect(String ip, int port) throws IOException, FtpException {
        log.info("开始重新建立传输连接{}:{}", ip, port);
        // Attempt i waits i times timeOutInterval, so three attempts at 20000 would wait 20000,
        // 40000 and 60000 ms. With a retry count of 1 there is a single attempt, and only the last
        // failure is rethrown.
        for (int i = 1; i <= this.timeOutRetryCount; i++) {
            try {
                currTimeOut = i * timeOutInterval;
                reconnect(currTimeOut, ip, port);
                break;
            } catch (IOException e) {
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, ip, port, i,
                        currTimeOut, e);
                if (i == this.timeOutRetryCount) {
                    throw e;
                }
            }
        }
        // Streams are taken again from the new socket, since the old ones belonged to the closed
        // one.
        this.in = this.socket.getInputStream();
        this.out = this.socket.getOutputStream();

        // 连接响应
        this.initDto = readDtoAndCheck(this.socket, this.in, InitDto.class);
        this.nano = initDto.getNano();
        this.seq = initDto.getSeq();

        escFile.setNano(nano);
        // Saves the redirected node's address, not the configured server's, into the file
        // properties.
        escFile.setPropAddr(ip + ":" + port);
    }

    private void reconnect(int timeout, String ip, int port) throws IOException, FtpException {

        // A fresh Socket per attempt, because a Socket whose connect failed is closed and cannot
        // be connected again.
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(ip, port);
        this.socket.connect(socketAddress, timeout);

    }

    /**
     * 进行客户端IP校验
     */
    private void ipCheck() throws FtpException {

        // Passes only when a client IP is configured and NetUtil.checkLocalIp accepts it. A null
        // or empty value and a rejected one both end in FTSE2515.
        String clientIp = config.getClientIp();
        if (StringUtils.isNotEmpty(clientIp)){
            if (NetUtil.checkLocalIp(clientIp)) {
                log.debug("客户端IP地址校验成功，IP：{}", clientIp);
                return;
            } else {
                log.debug("客户端IP地址校验失败，IP：{}", clientIp);
                throw new FtpException("FTSE2515","客户端IP地址校验失败，IP：" + clientIp);
            }
        }else{
            log.debug("客户端IP地址校验失败，IP：{}", clientIp);
            throw new FtpException("FTSE2515","客户端IP地址校验失败，IP：" + clientIp);
        }


    }

    /**
     * 更新客户端配置文件
     * @throws FtpException
     */
    private void updateConfig() throws FtpException {

        // Null when connect or auth failed before any reply, which can happen when this is called
        // from the finally block in doPutFile.
        if (this.authRspDto == null) {
            return;
        }
        config.updateConfig(this.authRspDto.getNodeList(), this.authRspDto.getServerNodelistVersion(),
                this.authRspDto.getVsysmap());
    }

    /**
     * 建立传输连接
     * @throws IOException
     * @throws FtpException
     */
    private void connect() throws IOException, FtpException {
        log.debug("connect------");

        log.info("config ======= " + config);
        log.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());

        // The configured connect timeout replaces the default of 20000, and later reconnects reuse
        // it.
        timeOutInterval = config.getConnectTimeout();

        for (int i = 1; i <= this.timeOutRetryCount; i++) {
            try {
                currTimeOut = i * timeOutInterval;
                connect(currTimeOut);
                break;
            } catch (IOException e) {
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano,
                        config.getServerIp(), config.getPort(), i, currTimeOut, e);
                if (i == this.timeOutRetryCount) {
                    throw e;
                }
            }
        }

        this.in = this.socket.getInputStream();
        this.out = this.socket.getOutputStream();

        // 连接响应
        this.initDto = readDtoAndCheck(this.socket, this.in, InitDto.class);
        // Taken from the server's greeting; seq feeds the password conversion in initAuth and the
        // DES key in putFile.
        this.nano = initDto.getNano();
        this.seq = initDto.getSeq();

        escFile.setNano(nano);
        // Saves the configured server address into the file properties; a redirect overwrites it
        // later.
        escFile.setPropAddr(config.getServerIp() + ":" + config.getPort());
    }

    private void connect(int timeout) throws IOException, FtpException {

        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
        this.socket.connect(socketAddress, timeout);

    }

    private void auth() throws IOException, FtpException {
        // Sends the request that initAuth prepared; readDtoAndCheck then reads the reply from the
        // same socket.
        DtoStreamChunkHelper.writeAndFlushDto(this.out, authReqDto);
        // 返回的结果
        this.authRspDto = readDtoAndCheck(this.socket, this.in, FileUploadAuthRspDto.class);
        // A refusal becomes an FtpException with the server's code, nano and message, so doPutFile
        // records it in the report.
        if (!this.authRspDto.isAuth()) {
            throw new FtpException(this.authRspDto.getErrCode(), this.authRspDto.getNano(),
                this.authRspDto.getErrMsg());
        }
        // The server sets the first piece size, the pause before sending and how many bytes it
        // already holds, which becomes the resume position.
        this.nextPieceNum = authRspDto.getPieceNum();
        this.sleepTime = authRspDto.getSleepTime();
        this.position = authRspDto.getRemoteFileSize();
        this.remoteTmpFileMd5 = authRspDto.getTmpFileMd5();

        // MD5 of the local file's first position bytes, compared with the server's digest of its
        // temporary copy. Example: the server holds 3000 bytes with a matching digest, so sending
        // resumes at 3000. A mismatch restarts at 0 with resumeFlag false.
        String localFileMd5 = MD5Util.md5(new File(localFileName), position);

        this.resumeFlag = true;

        // If either digest is empty nothing can be compared, and the server's position is used as
        // given.
        if (StringUtils.isEmpty(remoteTmpFileMd5) || StringUtils.isEmpty(localFileMd5)) {
            resumeFlag = true;
            if (this.position > 0) {
                // 计算已上传部分md5,从0开始到position位置
                this.escFile.reMd5ForRead(this.position);
            }
        } else if (!remoteTmpFileMd5.equals(localFileMd5)) {
            // 文件内容核对失败，不进行断点续传，需要重新传送文件，重新传送文件，将文件传输位置置为0
            this.resumeFlag = false;
            this.position = 0;
            log.debug("nano:{}#已上传的文件内容Md5校验失败，重新上传。", nano);
        } else {
            this.resumeFlag = true;
            if (this.position > 0) {
                // 计算已上传部分md5,从0开始到position位置
                this.escFile.reMd5ForRead(this.position);
            }
            log.debug("nano:{}#执行断点续传,断点续传开始位置：{}", nano, position);
        }

        // A route seq from the server replaces the connection seq, so a DES key derived later uses
        // it.
        if (StringUtils.isNotEmpty(this.authRspDto.getRouteSeq())) {
            seq = this.authRspDto.getRouteSeq();
        }
        log.debug("nano:{}#返回远程文件position:{}", nano, position);
        // A negative size is clamped only here, after the MD5 steps above already ran with the raw
        // value.
        if (this.position < 0) {
            this.position = 0;
        }
        // Saves the server's temporary file name so a later run sends it back through initAuth.
        this.escFile.setPropTmpFile(this.authRspDto.getTmpFileName());

        this.escFile.saveFileProperties(false);
    }

    /**
     * 处理上传文件流程，分片上传
     * @param timeout 传输最大超时限制
     */
    private void putFile(long timeout) throws IOException, FtpException {
        // One 5 MB buffer is reused for every piece, so no read can exceed 5242880 bytes.
        byte buf[] = new byte[bufLen];

        boolean finish = false;
        do {
            // 判定传输是否超时，超时抛出传输超时异常
            if (timeout > 0 && startTime > 0) {
                if (System.currentTimeMillis() - startTime > timeout) {
                    log.error("nano:{}#文件传输过程超过设定时间：#timeout:{}", nano, timeout);
                    throw new FtpException("FTSE3014");
                }
            }

            // 测试时执行休眠操作
            if (forTest) {
                ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
            }

            // 如果设置了sleepTime，说明发生了网络拥堵，需要sleep等待一段时间再传送数据
            // 动态更新最大等待时间
            sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());

            if (sleepTime > 0) {
                // 网络拥堵，停留一段时间再传网络数据
                ThreadSleepUtil.sleepIngoreEx(sleepTime);
            }

            dataReqDto = new FileUploadDataReqDto();
            dataReqDto.setByClient(byClient);
            dataReqDto.setSync(sync);
            // 要读取的位置
            dataReqDto.setPosition(position);
            dataReqDto.setResumeFlag(resumeFlag);

            // 发送本地数据读取通道的剩余容量和缓存大小中较小的一者
            this.nextPieceNum = Math.min(nextPieceNum, buf.length);
            // 再根据网速计算下次获取的数据
            nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());

            // 定位要读取数据位置
            escFile.seekForRead(position);

            // 数据从文件中读取
            int read = escFile.read(buf, nextPieceNum);

            dataReqDto.setReadLen(read);
            dataReqDto.setPiece(this.pieceFlag);

            byte[] contBytes = null;

            // 实际读取到内容
            if (read > 0) {
                // Copies exactly the bytes read, so compression and encryption never see stale
                // data from the buffer tail.
                contBytes = new byte[read];
                System.arraycopy(buf, 0, contBytes, 0, read);
                // 文件进行压缩
                if (this.compressMode != null) {
                    byte dest[] = compress(contBytes, compressMode);
                    // Compressed data is kept only when strictly smaller. For example, 1000 bytes
                    // that compress to 400 are sent as 400 with gzip marked, while 1000 bytes that
                    // grow to 1020 are sent raw with no mode.
                    if (dest.length < contBytes.length) {
                        contBytes = dest;
                        dataReqDto.setCompressMode(compressMode);
                        log.debug("nano:{}#文件流压缩完成，压缩后长度:{}。", nano, dest.length);
                    } else {
                        dataReqDto.setCompressMode(null);
                    }
                }

                // 文件进行加密
                if (scrtFlag) {
                    // Encryption runs after compression, so the receiver has to decrypt before it
                    // decompresses.
                    if (desKey == null) {
                        // 生成加密所需要的密钥
                        desKey = DesKeyHelper.convert(this.config.getPasswdMd5(), this.seq);
                    }
                    contBytes = Des.encryptDES(contBytes, desKey);
                    log.debug("nano:{}#文件流加密完成。", nano);
                }
                dataReqDto.setScrt(scrtFlag);
            }

            // 封装上传数据
            dataReqDto.fileCont(contBytes);

            // 本次读取数据不足要求的读取应该读取的长度，则认为是上传的最后一部分了
            boolean lastChunk = (read == -1 || read < nextPieceNum);
            String fileMd5 = null;
            // 如果读取到文件尾，生成md5
            if (lastChunk) {
                // The whole-file digest is requested only on the last piece, after escFile has
                // read everything.
                fileMd5 = escFile.getFileMd5();
            }

            dataReqDto.setMd5(fileMd5);

            // 配置分片传输
            ChunkConfig chunkConfig = new ChunkConfig(lastChunk, lastChunk);

            // 发送上传指令
            DtoStreamChunkHelper.writeAndFlushDto(this.out, dataReqDto, chunkConfig);

            // 位点直接向前加法累计
            if (read > 0) {
                // Advances by the raw bytes read, not by the compressed or encrypted length sent.
                position += read;
            }

            if (pieceFlag) {
                // 文件分片上传
                if (lastChunk) {
                    dataRspDto = readDtoAndCheck(this.socket, this.in, FileUploadDataRspDto.class);

                    // 分片上传的最后一片发送完成后，读取服务器回执
                    finish = dataRspDto.isEnd() || dataRspDto.isLastChunk() || lastChunk;
                    escFile.saveFileProperties(finish);

                    log.debug("nano:{}#完成分片上传#position:{},length:{}", nano, position, read);

                    if (finish) {
                        break;
                    }
                } else {
                     log.debug("nano:{}#完成分片传输#position:{},length:{}", nano, position, read);
                }
            } else {
                // 非分片传输
                dataRspDto = readDtoAndCheck(this.socket, this.in, FileUploadDataRspDto.class);
                // 更新分片大小和继续传送数据需要等待的时间
                this.nextPieceNum = dataRspDto.getPieceNum();
                this.sleepTime = dataRspDto.getSleepTime();
                finish = dataRspDto.isEnd() || dataRspDto.isLastChunk();
                escFile.saveFileProperties(finish);
                log.debug("nano:{}#完成分片上传#position:{},length:{}", nano, position, read);

                if (finish) {
                    break;
                }
            }
        } while (!finish);

        // returnFilePath stays null unless the final reply is marked as last chunk.
        if (dataRspDto.isLastChunk()) {
            this.returnFilePath = dataRspDto.getFilePath();
        }
    }

    /**
     * 关闭socket和文件句柄
     */
    public void close() {
        // Fields are set to null after closing, so a second call does nothing; failures are logged
        // rather than thrown, leaving the exception that reached doPutFile's finally to propagate.
        if (this.socket != null) {
            try {
                this.socket.close();
                this.socket = null;
            } catch (Exception e) {
                log.info("nano:{}#连接关闭异常", nano, e);
            }
        }

        if (this.escFile != null) {
            try {
                this.escFile.close();
                this.escFile = null;
            } catch (FtpException e) {
                log.info("nano:{}#文件关闭异常", nano, e);
            }
        }
    }

    public String getCompressMode() {
        return this.compressMode;
    }

    /**
     * Any non-null value turns compression on; it is passed as given to compress and to the auth
     * request.
     */
    public void setCompressMode(String compressMode) {
        this.compressMode = compressMode;
    }

    public boolean isPack() {
        return this.pack;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public FtpPutReport getReport() {
        return this.report;
    }

    public void setReport(FtpPutReport report) {
        this.report = report;
    }

    public String getSysname() {
        return sysname;
    }

    /**
     * Sent in the auth request; no constructor sets it, so it stays null unless set here before
     * doPutFile.
     */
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

    public boolean isFileRename() {
        return this.fileRename;
    }

    public void setFileRename(boolean fileRename) {
        this.fileRename = fileRename;
    }

    public String getTargetSysname() {
        return this.targetSysname;
    }

    public void setTargetSysname(String targetSysname) {
        this.targetSysname = targetSysname;
    }

    public String getVsysmap() {
        return this.vsysmap;
    }

    /**
     * Sent so the server can check whether the node changed; updateConfig writes the server's
     * value into config, not into this field.
     */
    public void setVsysmap(String vsysmap) {
        this.vsysmap = vsysmap;
    }

    public String getTargetFileName() {
        return this.targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public boolean isScrtFlag() {
        return scrtFlag;
    }

    public void setScrtFlag(boolean scrtFlag) {
        this.scrtFlag = scrtFlag;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isDontRoute() {
        return dontRoute;
    }

    public void setDontRoute(boolean dontRoute) {
        this.dontRoute = dontRoute;
    }

    public boolean isPieceFlag() {
        return pieceFlag;
    }

    /**
     * Switches putFile between one reply per piece and a single reply after the last piece; it
     * must be set before doPutFile.
     */
    public void setPieceFlag(boolean pieceFlag) {
        this.pieceFlag = pieceFlag;
    }
}
