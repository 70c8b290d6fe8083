/*
 * Downloads a remote file from the transfer server over a raw socket and streams it, piece by
 * piece, into an object store as a multipart upload. The public entry point runs a fixed order:
 * object-store setup, opening the stream cache, connecting and reading the seed (nano and seq),
 * authenticating, optionally refreshing the node list, the piece loop, upload completion, a
 * closing report, then release in close(). Each loop round sends one data request, decrypts and
 * decompresses the reply, uploads it as the next part and advances position. The upload is
 * completed only when the server flags the last chunk; otherwise close() aborts it.
 */
package com.renribex.fts.client.download;

import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.renribex.fts.client.BaseFtp;
import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.helper.NetworkSpeedCtrlHelper;
import com.renribex.fts.client.report.FtpGetReport;
import com.renribex.fts.common.chunk.ChunkConfig;
import com.renribex.fts.common.dto.FileDownloadAuthReqDto;
import com.renribex.fts.common.dto.FileDownloadAuthRspDto;
import com.renribex.fts.common.dto.FileDownloadDataReqDto;
import com.renribex.fts.common.dto.FileDownloadDataRspDto;
import com.renribex.fts.common.dto.InitDto;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.common.file.FtsStream;
import com.renribex.fts.common.helper.DesKeyHelper;
import com.renribex.fts.common.helper.DtoStreamChunkHelper;
import com.renribex.fts.common.helper.PasswordHelper;
import com.renribex.fts.common.scrt.Des;
import com.renribex.fts.utils.ThreadSleepUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpGetStreamToOSS extends BaseFtp {

    private static final Logger log = LoggerFactory.getLogger(FtpGetStreamToOSS.class);

    /**
     * 同一文件分片间隔时间(便于调试多分片)
     */
    public static boolean forTest = false;
    /**
     * Both static fields are shared by every instance; when forTest is set, each piece request
     * first waits sleepSeconds seconds.
     */
    public static int sleepSeconds = 5;

    // 系统名称
    private String sysname;
    // 交易码
    private String tranCode;
    // 服务端上的文件路径＋文件名称
    private String remoteFileName;
    // 客户端文件路径＋文件名称
    private String localFileName;
    // 客户端字节流缓存
    private byte[] localStream;

    // 其他平台，目标平台写入的系统名称
    private String targetSysname;
    // 其他平台，目标平台写入的文件名称
    private String targetFileName;
    // 其他平台时：直推
    private String vsysmap;
    // 其他平台时：下载文件分发向接收方目标挂载机，只有targetSysname将对应挂载机->targetSysname
    private String mountNodeName;

    // 是否加密
    private boolean scrtFlag;
    // 是否压缩
    private String compressMode;

    /**
     * Set from the auth response and only read back through isPack().
     */
    private boolean pack;       // 是否被服务端强制压缩后上送

    private long fileSize;      // 文件总大小(byte)
    /**
     * Offset of the next byte to request; starts at 0 and grows by the decoded length of each
     * non-empty piece, so it counts bytes after decryption and decompression.
     */
    private long position;      // 下载文件开始字节
    private String md5;

    // 外部配置对象
    private Properties prop;
    // 返回报告对象
    private FtpGetReport report;

    // 客户端连接
    private Socket socket;
    // 输入输出流
    private InputStream in;
    private OutputStream out;

    // 初始化请求: 获取种子nail,seq返回
    private InitDto initDto;
    // 鉴权请求,返回结果,各1个
    private FileDownloadAuthReqDto authReqDto;
    private FileDownloadAuthRspDto authRspDto;

    // 文件下载请求,应答,多个
    private FileDownloadDataReqDto dataReqDto;
    private FileDownloadDataRspDto dataRspDto;

    // 初始化nano,鉴权获取seq,des密码
    private long nano;
    /**
     * The seq from the init reply salts both the login password and the DES key, so connect() must
     * run before initAuth() and before any encrypted piece is decrypted.
     */
    private String seq;

    // 下一批次分片数
    private int nextPieceNum = 512 * 1024 * 1024;
    // 暂存的目标机返回结果,flag为true,成功
    private boolean targetReturn = false;

    // 缓存desKey,避免重复构建
    private byte[] desKey;

    // 网络超时配置(ms)
    private int timeOutInterval = 1000 * 20;
    // 网络超时重试次数
    private int timeOutRetryCount = 1;
    // 网络超时中间值记录每次超时后的超时值增长
    private int currTimeOut;

    // 服务端建议休眠
    private int sleepTime;
    // 客户端-字节流文件缓存
    private FtsStream escFileStream;
    // 字节流转换为字节数据(如下载STP票据,直接返回二进制)
    private byte[] fileBytes;

    /**
     * compressFlag only selects gzip; otherwise compressMode stays null unless setCompressMode is
     * called. localStream is a fixed 512-byte buffer that check() hands to the stream cache.
     */
    public FtpGetStreamToOSS(String objectName, String remoteFile, String tranCode, boolean scrtFlag,
            boolean compressFlag, FtpClientConfig config) {
        this.config = config;
        this.objectName = objectName;
        remoteFileName = remoteFile;
        this.tranCode = tranCode;
        this.scrtFlag = scrtFlag;
        // 需要压缩时使用gzip
        if (compressFlag) {
            compressMode = "gzip";
        }
        localStream = new byte[512];
    }

    // 预处理：打开字节流缓存
    private void check() throws IOException, FtpException {
        // Must run before connect(), which sets the nano on this stream and would otherwise find
        // it null.
        escFileStream = new FtsStream(localStream);
        escFileStream.openForWrite();
    }

    // 初始化请求DTO
    private void initAuth() throws IOException, FtpException {
        authReqDto = new FileDownloadAuthReqDto();
        authReqDto.setApiVersion(config.getApiVersion());
        authReqDto.setUid(config.getUid());
        // The password is sent as a conversion of the stored MD5 with the seq from the init reply,
        // so this needs connect() to have run.
        authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
        authReqDto.setSysname(sysname);
        authReqDto.setFileName(remoteFileName);
        authReqDto.setTranCode(tranCode);
        authReqDto.setClientNodelistVersion(config.getNodelistVersion2());

        // 直推改造
        authReqDto.setVsysmap(vsysmap);
        authReqDto.setTargetSysname(targetSysname);
        authReqDto.setTargetFileName(targetFileName);

        authReqDto.setMountNodeName(mountNodeName);

        authReqDto.setCompressMode(compressMode);
        authReqDto.setByClient(byClient);
        authReqDto.setClientIp(config.getClientIp());
    }

    /**
     * 从服务器获取文件到OSS
     * @return
     * @throws IOException
     * @throws FtpException
     */
    public boolean doGetFileFromSreverToOSS() throws IOException, FtpException {
        // Uses a fresh report object and always refreshes the node list.
        return doGetFileFromSreverToOSS(true, new FtpGetReport());
    }

    /**
     * 从服务器获取文件到OSS
     * @param ifUpateNodeList    更新服务器列表
     * @return
     * @throws IOException
     * @throws FtpException
     */
    public boolean doGetFileFromSreverToOSS(boolean ifUpateNodeList, FtpGetReport report) throws FtpException {
        this.report = report;


        // An IOException is logged and not rethrown, so execution falls through to the return with
        // targetReturn as set so far; an FtpException is logged and rethrown. In both cases
        // finally releases the socket, the cache and any open upload.
        try {
            // 0.如果是下载到OSS,需要提前做初始化
            ossInit();
            // 1.预处理：打开字节流缓存
            check();
            // 2.建立，使客户端与服务器程序建立Socket连接
            connect();
            report.setSussConnect(true);
            // 3.授权登录，走身份认证(包括目标机目录权限检查)
            initAuth();
            auth();
            report.setAuth(true);
            boolean fileExists = authRspDto.isFileExists();
            report.setFileExists(fileExists);
            // 4.如UID级别设置了服务器API版本检查,服务器列表变更等
            if (ifUpateNodeList) {
                updateConfig();
            }

            if(!fileExists){
                log.warn("nano:{}#文件不存在!#ipPort:{}:{}", nano, config.getServerIp(), config.getPort());
                report.setSussGetFile(false);
                // Returning here still runs finally, whose close() aborts any multipart upload
                // whose id is still set.
                return false;
            }

            // 5.获取文件(循环操作)
            getFileFromServer();

            //合并发送请求：只在收到最后一片后完成上传，中断的传输不留下残缺的对象
            if (targetReturn) {
                // If the loop stopped on END without lastChunk, the upload id stays set and
                // close() aborts the uploaded parts instead.
                putToOss();
            }

            // 6.报告下载结束
            report();

        } catch (IOException e) {
            log.error("IOException err", e);

        } catch (FtpException e) {
            log.debug("nano:{}#下载失败#errCode:{},errMsg:{}", e.getNano(), e.getCode(), e.getMessage(), e);
            throw e;
        } finally {
            // 7.释放资源
            close();
            // 8.再次处理服务器版本检查等等
            if (ifUpateNodeList) {
                // updateConfig returns early when auth never produced a response; on success with
                // the flag set it runs a second time here.
                updateConfig();
            }
        }
        // Reached on success or after a logged IOException; the result is whether the last chunk
        // was received.
        report.setSussGetFile(targetReturn);

        return targetReturn;
    }

    /**
     * Sorts the collected tags by part number because completion needs them ascending; subtracting
     * part numbers is safe from overflow since they start at 1 and grow by one per piece.
     */
    private void putToOss() {
        //合并发送请求
        Collections.sort(partETags, new Comparator<PartETag>() {
            @Override
            public int compare(PartETag partETag1, PartETag partETag2) {
                return partETag1.getPartNumber()-partETag2.getPartNumber();
            }
        });
        // 空文件没有分片，上传一个空分片
        if (partETags.isEmpty()) {
            // A zero-byte file yields no parts in the loop, so one empty part numbered 1 is
            // uploaded to give the completion request a non-empty list.
            partETags.add(ossClient.uploadPart(new UploadPartRequest().withBucketName(bucketName).withKey(objectName)
                    .withUploadId(uploadId).withPartNumber(1).withInputStream(new ByteArrayInputStream(new byte[0]))
                    .withPartSize(0)).getPartETag());
        }
        // 步骤3：完成分片上传
        CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(bucketName, objectName, uploadId, partETags);
        ossClient.completeMultipartUpload(completeMultipartUploadRequest);
        // Clearing the upload id keeps close() from aborting the finished upload.
        uploadId = null;
    }

    /**
     * 主动报告
     * @throws IOException
     */
    private void report() throws IOException {
        // An empty data request flagged both last-chunk and end tells the server the client has
        // finished; it is sent after the upload is completed.
        FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto();
        ChunkConfig chunkConfig = new ChunkConfig();
        chunkConfig.setLastChunk(true);
        chunkConfig.setEnd(true);
        DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto, chunkConfig);
    }

    /**
     * 如UID级别设置了服务器API版本检查,服务器列表变更等
     * @throws FtpException
     */
    private void updateConfig() throws FtpException {
        // authRspDto is still null when connect or auth failed, which happens when this is called
        // from the finally block.
        if (authRspDto == null) {
            return;
        }
        config.updateConfig(authRspDto.getNodeList(), authRspDto.getServerNodelistVersion(), authRspDto.getVsysmap());
    }

    /**
     * 创建socket,获取种子nano
     * @throws IOException
     * @throws FtpException
     */
    private void connect() throws IOException, FtpException {
        // 建立本地socket连接
        log.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());
        // With timeOutRetryCount at 1 the loop makes a single attempt with the configured timeout;
        // with a count of 3 and a 20000 ms timeout the attempts would wait 20000, 40000 and 60000
        // ms.
        timeOutInterval = config.getConnectTimeout();
        for (int i = 1; i <= timeOutRetryCount; i++) {
            try {
                currTimeOut = (i * timeOutInterval);
                // Each attempt builds a new Socket.
                connect(currTimeOut);
                break;
            } catch (IOException e) {
                log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(), config.getPort(), i, currTimeOut, e);
                // 考虑重试后仍然超时的场景，此时报错交给上层处理
                if (i == timeOutRetryCount) {
                    // Only the final failure propagates; earlier ones are logged and retried with
                    // a longer timeout.
                    throw e;
                }
            }
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // 读取种子nano
        initDto = readDtoAndCheck(socket, in, InitDto.class);
        nano = initDto.getNano();
        seq = initDto.getSeq();
        escFileStream.setNano(nano);
    }

    private void connect(int timeout) throws IOException, FtpException {
        // 建立本地socket连接
        socket = new Socket();
        SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
        socket.connect(socketAddress, timeout);
    }

    /**
     * 连接服务器，校验认证
     *
     * @throws IOException
     * @throws FtpException
     */
    private void auth() throws IOException, FtpException {
        // 发起认证
        DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
        // 读取认证状态
        authRspDto = readDtoAndCheck(socket, in, FileDownloadAuthRspDto.class);
        // 消息是否通过验证
        if (!authRspDto.isAuth()) {
            // A rejected login throws with the server's code and message, ending the download
            // before any data request.
            throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
        }
        //初始化生成
        nextPieceNum = authRspDto.getPieceNum();
        sleepTime = authRspDto.getSleepTime();
        pack = authRspDto.isPack();
        // 全局写入文件大小
        escFileStream.setPropFileSize(authRspDto.getFileSize());
        escFileStream.setPropFileVersion(authRspDto.getFileVersion());
    }
    /**
     * 从服务器获取文件并分片上传到OSS
     * @throws IOException
     * @throws FtpException
     */
    private void getFileFromServer() throws IOException, FtpException {
        // Part numbers start at 1 and rise only for non-empty pieces, so empty packets use no
        // number; pieces of 4096, 0 and 100 bytes become parts 1 and 2.
        int partNumber = 1;
        // 循环获取文件
        FileDownloadDataRspDto dataRspDto;
        while (true) {
            if (forTest) {
                ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
            }
            // 客户端流量控制,服务端也建议休眠下
            sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
            // The pause is the larger of the server's last suggestion and the local speed control;
            // server 0 ms and local 200 ms gives a 200 ms wait before the request.
            if (sleepTime > 0) {
                ThreadSleepUtil.sleepIngoreEx(sleepTime);
            }
            // 准备文件
            FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto(position);
            dataReqDto.setByClient(byClient);
            dataReqDto.setCompressMode(compressMode);  //压缩
            dataReqDto.setScrt(scrtFlag); //加密
            dataReqDto.setPieceNum(nextPieceNum);
            DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto);

            // 读取响应
            dataRspDto = readDtoAndCheck(socket, in, FileDownloadDataRspDto.class);
            // The reply also sets the next round's piece size, capped at the local speed limit so
            // local control can only shrink it, and the server's next sleep suggestion.
            log.debug("nano:{}#完成分片下载#position:{},contLen:{},readLen:{}", nano, position, dataRspDto.getContLen(), dataRspDto.getReadLen());
            // 提前获取下整个返回协议信息
            nextPieceNum = dataRspDto.getPieceNum();
            // 流量控制
            nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
            // 服务端休眠建议
            sleepTime = dataRspDto.getSleepTime();
            // 文件内容无论是否有值,都要继续处理,继续处理，服务端向客户端集体返回也无妨
            byte[] fileCont = dataRspDto.getFileCont();
            // 先处理文件结尾和空包
            if (fileCont != null && fileCont.length > 0) {
                // 解密
                if (dataRspDto.isScrt()) {
                    // 重复创建des，性能损耗
                    if (desKey == null) {
                        // The key depends only on the password MD5 and seq, which stay fixed
                        // during a transfer, so it is built once and reused for every encrypted
                        // piece.
                        desKey = DesKeyHelper.convert(config.getPasswdMd5(), seq);
                    }
                    fileCont = Des.decryptDES(fileCont, desKey);
                }
                // 解压
                String compressMode = dataRspDto.getCompressMode();
                // The reply's own compressMode governs, not the requested one; null means the
                // bytes are used as they are, and decryption always comes first.
                if (compressMode != null) {
                    fileCont = decompress(fileCont, compressMode);
                }

                // 步骤2：上传分片
                UploadPartRequest uploadPartRequest = new UploadPartRequest();
                uploadPartRequest.setBucketName(bucketName);
                uploadPartRequest.setKey(objectName);
                uploadPartRequest.setUploadId(uploadId);
                InputStream instream = new ByteArrayInputStream(fileCont);
                uploadPartRequest.setInputStream(instream);
                // 设置分片大小
                long partSize = fileCont.length;
                if(log.isDebugEnabled()) {
                    log.debug("fileCont.length = " + partSize);
                }
                // The part size is the decoded length, not the number of bytes received.
                uploadPartRequest.setPartSize(partSize);
                // 设置分片号，每一个上传的分片都有一个分片号
                uploadPartRequest.setPartNumber(partNumber);
                partNumber++;
                // The upload runs inside the loop, so the next request waits until this part is
                // stored.
                UploadPartResult uploadPartResult = ossClient.uploadPart(uploadPartRequest);
                // 将返回的PartETag保存到List中（全局对象）
                partETags.add(uploadPartResult.getPartETag());
                // 写入成功,更新position参数
                position += fileCont.length;
            }
            // 坑：lastChunk机制独立写出，但END标志仍以空包写出到流;如果以包携带，只校验最后一包即可
            // 1.普通情况，空包END标记结束，此步骤无用
            // 2.异常中断传输场景，以包携带END标记，服务端正常读取，则最后一包END
            boolean finish = dataRspDto.isEnd() || dataRspDto.isLastChunk();
            // 结束条件：双结束标志
            if (finish) {
                // Only lastChunk sets targetReturn; an END alone ends the loop with false, which
                // skips completion.
                targetReturn = dataRspDto.isLastChunk();
                break;
            }
        }

    }

    /**
     * 关闭连接，释放资源
     *
     * @throws FtpException
     */
    public void close() throws FtpException {
        // Nulling each reference after release makes a repeated close() skip resources already
        // freed.
        if (socket != null) {
            try {
                socket.close();
                // 关键处：断开引用
                socket = null;
            } catch (IOException e) {
                throw new FtpException("FTSE0003", nano);
            }
        }
        // 非外部注入场景,需关闭资源,释放字节流缓存
        if (escFileStream != null) {
            escFileStream.close();
            // 关键处：断开引用
            escFileStream = null;
        }
        // 下载到OSS后续操作
        if (ossClient != null) {
            // 未完成的分片上传取消，不留下已上传的分片
            if (uploadId != null) {
                // uploadId is still set only when the upload was not completed, so aborting here
                // removes the parts already stored.
                ossClient.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, objectName, uploadId));
            }
            // 关闭 OSSClient
            ossClient.shutdown();
            // 关键处：断开引用
            ossClient = null;
        }
    }

    // 取出字节流中的字节数据,调用时注意检查返回数据的有效性
    public byte[] getFileBytes() {
        // Only setFileBytes fills this, so it stays null unless that has run.
        return fileBytes;
    }
    private void setFileBytes() {
        // 注意处理后的关闭行为,释放资源
        if (escFileStream != null) {
            // Takes the cache content only while the stream still exists; after close() it is null
            // and nothing is taken.
            fileBytes = escFileStream.getFileBytes();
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
}
