/*
 * Downloads one remote file into memory over a socket using a request/response exchange of DTOs.
 * doGetFile opens the FtsStream output, connects and reads an InitDto that supplies nano and seq,
 * then sends an auth request built from config and the transaction fields. getFile then requests
 * pieces at the current position, decrypts and decompresses each one, and appends it to the stream
 * until the server flags end or last chunk. Fields carry state between these steps: seq feeds
 * password and DES key derivation, nextPieceNum and sleepTime are reset from each response, and
 * position advances by decoded bytes. A closing request and close() end the session, and node
 * configuration is refreshed from the auth response.
 */
package com.renribex.fts.client.download;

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
import com.renribex.fts.utils.NetUtil;
import com.renribex.fts.utils.ThreadSleepUtil;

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
 * config, byClient, readDtoAndCheck and decompress are not declared here and are inherited from
 * BaseFtp or its ancestors; newStream is the extension point for sending output somewhere other
 * than localStream.
 */
public class FtpGetStream extends BaseFtp {
	private static final Logger log = LoggerFactory.getLogger(FtpGetStream.class);
	/**
	 * Static, so setting it slows every instance in the JVM: each piece request in getFile first
	 * sleeps sleepSeconds seconds.
	 */
	public static boolean forTest = false;
	public static int sleepSeconds = 5;
	// ================交易入参 begin
	// ================
	private String sysname; // 服务子系统
	private String tranCode; // 交易代码
	private String remoteFileName;
	private String localFileName;// 本地存放路径
	private byte[] localStream;// 本地存放缓冲

	private String targetSysname; // 目标服务子系统
	private String targetFileName;// 目标文件路径

	private String vsysmap; // 子系统映射表

	private boolean scrtFlag; // 是否加密
	private String compressMode; // 数据压缩算法

	private String mountNodeName; // 挂载节点名称
	private String lastRemoteFileName;// 上次下载的文件名称
	// ================交易入参 end

	// ================交易出参 begin ================
	private boolean pack; // 是否打包文件

	private long fileSize; // 文件长度

	private long position; // 起始位置

	private String md5;
	// ================交易出参 end ================

	private Properties prop;// 配置文件
	private FtpGetReport report; // 下载报告

	// ================数据类型 begin ================
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private InitDto initDto; // 初始连接
	private FileDownloadAuthReqDto authReqDto; // 认证请求
	private FileDownloadAuthRspDto authRspDto; // 认证响应
	private FileDownloadDataReqDto dataReqDto; // 传输数据请求
	private FileDownloadDataRspDto dataRspDto; // 传输数据响应

	private long nano; // -服务器生成，随机数，贯穿一个传输任务，用于日志的关联查询
	private String seq; // 随机数，供客户密码转换使用

	private int sleepTime; // 休眠时间(毫秒)

	/**
	 * auth() overwrites this with the server's piece count before getFile runs, so the initial
	 * value is never sent.
	 */
	private int nextPieceNum = 512 * 1024 * 1024; // 下一个请求包数量,默认开始时512M，后根据服务端返回值调整

	private String fileMd5;
	private boolean targetReturn = false; // 下载结果
	private byte[] desKey;

	/**
	 * connect() replaces this with config.getConnectTimeout(), and reconnect reuses whatever value
	 * connect left.
	 */
	private int timeOutInterval = 20 * 1000; // 连接超时时间
	/**
	 * With a count of 1 the retry loops in connect and reconnect make exactly one attempt and
	 * rethrow its IOException.
	 */
	private int timeOutRetryCount = 1; // 超时重连次数
	private int currTimeOut; // 当前超时时间

	private FtsStream escFileStream;

	private byte[] fileBytes;

	// ================数据类型 end ================

	public FtpGetStream(String remoteFile, String tranCode, boolean scrtFlag, boolean compressFlag, FtpClientConfig config) {
		this.config = config;
		this.remoteFileName = remoteFile;
		this.tranCode = tranCode;
		this.scrtFlag = scrtFlag;
		if (compressFlag) {
			this.compressMode = "gzip";
		}
		// Both constructors allocate this buffer, so newStream never hands FtsStream a null; the
		// three-argument constructor delegates to the first one.
		localStream = new byte[512];
	}

	public FtpGetStream(String remoteFile, String tranCode, int mode, FtpClientConfig config) {
		boolean scrtFlag = false;
		boolean compressFlag = false;
		// Mode acts like two flag bits: 0 plain, 1 encrypted, 2 gzip, 3 both; any other value is
		// treated like 0.
		switch (mode) {
		case 0:
			break;
		case 1:
			scrtFlag = true;
			break;
		case 2:
			compressFlag = true;
			break;
		case 3:
			scrtFlag = true;
			compressFlag = true;
			break;
		default:
			break;
		}
		this.tranCode = tranCode;
		this.remoteFileName = remoteFile;
		this.scrtFlag = scrtFlag;
		if (compressFlag) {
			this.compressMode = "gzip";
		}
		this.config = config;
		localStream = new byte[512];
	}

	public FtpGetStream( String remoteFileName, String tranCode, FtpClientConfig config) {
		this(remoteFileName, tranCode, false, false, config);
	}

	/**
	 * 打开内存输出流
	 * 
	 * @throws FtpException
	 * @throws IOException
	 */
	private void check() throws IOException, FtpException {
		// Must run before connect(), which calls escFileStream.setNano and would otherwise hit a
		// null stream.
		escFileStream = newStream();
		escFileStream.openForWrite();
	}

	/**
	 * 下载内容的去处：内存输出流
	 */
	protected FtsStream newStream() {
		return new FtsStream(localStream);
	}

	/**
	 * 认证信息初始化
	 * 
	 * @throws IOException
	 * @throws FtpException
	 */
	private void initAuth() throws IOException, FtpException {
		authReqDto = new FileDownloadAuthReqDto();

		authReqDto.setApiVersion(config.getApiVersion());

		authReqDto.setUid(config.getUid());
		// seq comes from the InitDto read in connect, so initAuth is only valid after a connection
		// is established; the server's random value makes the sent password differ per session.
		authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
		authReqDto.setSysname(sysname);

		authReqDto.setFileName(remoteFileName);
		authReqDto.setTranCode(tranCode);

		authReqDto.setClientNodelistVersion(config.getNodelistVersion2());
		authReqDto.setVsysmap(vsysmap);
		authReqDto.setTargetSysname(targetSysname);
		authReqDto.setTargetFileName(targetFileName);

		authReqDto.setMountNodeName(mountNodeName);

		authReqDto.setCompressMode(this.compressMode);
		authReqDto.setByClient(byClient);
		authReqDto.setClientIp(config.getClientIp()); // 设置客户端IP
	}

	/**
	 * 使用新的下载报告下载文件到内存
	 * 
	 * @return 是否下载成功
	 * @throws IOException
	 * @throws FtpException
	 */
	public boolean doGetFile() throws IOException, FtpException {
		// Refreshes node configuration and starts a fresh report.
		return doGetFile(true, new FtpGetReport());
	}

	/**
	 * Returns true only when the last piece was received; an IOException is logged and turned into
	 * false, while an FtpException propagates after finally has closed the socket and stream.
	 */
	public boolean doGetFile(boolean ifUpateNodeList,FtpGetReport report) throws FtpException {
		this.report = report;
		try {
			// 打开输出流
			check();
			// 建立连接
			connect();
			report.setSussConnect(true);
			// 发送认证请求
			initAuth();
			auth();
			report.setAuth(true);

			// The early return below still runs the finally block, but no closing request is sent
			// to the server.
			boolean fileExists = authRspDto.isFileExists();// 下载文件是否存在

			report.setFileExists(fileExists);
			if (ifUpateNodeList) {
				// Runs right after a successful auth; finally calls it again, which also covers a
				// rejected auth because authRspDto is assigned before the rejection is thrown.
				this.updateConfig();// 更新节点配置
			}
			if (!fileExists) {
				log.warn("nano:{}#文件不存在!#ipPort:{}:{}", nano, config.getServerIp(), config.getPort());
				report.setSussGetFile(false);
				return false;
			}

			this.getFile();
			// 完成输出流：未收到最后一片的中断传输不完成，不留下残缺的文件
			if (targetReturn) {
				escFileStream.finish(fileMd5);
			}
			// 结束上报
			this.report();
		} catch (IOException e) {
			log.error("IOException err", e);
			targetReturn = false;
		} catch (FtpException e) {
			log.debug("nano:{}#下载失败#errCode:{},errMsg:{}", e.getNano(), e.getCode(), e.getMessage(), e);
			// 异常标记
			throw e;
		} finally {
			close();
			if (ifUpateNodeList) {
				this.updateConfig();
			}
		}
		report.setSussGetFile(targetReturn);
		return targetReturn;
	}

	/**
	 * 跨节点发起连接
	 * 
	 * @throws FtpException
	 * @throws IOException
	 */
	private void reConnectCheck() throws IOException, FtpException {
		// A null target address or the value "1" means the current node serves the file and no hop
		// is needed.
		String targetAddr = authRspDto.getTargetNodeAddr();
		if (null == targetAddr || "1".equals(targetAddr)) {
			return;
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
		// Expects "host:port"; a value without a colon makes ippt[1] throw
		// ArrayIndexOutOfBoundsException, and only the host part is trimmed.
		String[] ippt = targetAddr.split(":");
		String ip = ippt[0].trim();
		int port = Integer.parseInt(ippt[1]);
		escFileStream.close();
		reconnect(ip, port);
		report.setNano(nano);
		report.setSussConnect(true);
		// The new node issues a fresh seq, so the auth request must be rebuilt before it is
		// resent.
		initAuth();
		auth();
	}

	private void reconnect(String ip, int port) throws IOException, FtpException {
		log.info("开始重新建立传输连接{}:{}", ip, port);
		// Attempt i waits i * timeOutInterval; with a count of 3 and an interval of 20000 ms the
		// waits would be 20, 40 and 60 seconds, and the last failure is rethrown.
		for (int i = 1; i <= timeOutRetryCount; i++) {
			try {
				currTimeOut = i * timeOutInterval;
				reconnect(currTimeOut, ip, port);
				break;
			} catch (IOException e) {
				log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, ip, port, i, this.currTimeOut, e);
				if (i == timeOutRetryCount) {
					throw e;
				}
			}
		}

		in = socket.getInputStream();
		out = socket.getOutputStream();
		// 初始连接和服务器端口是否配置正确
		initDto = this.readDtoAndCheck(socket, in, InitDto.class);
		nano = initDto.getNano(); // 生成控制的nano号
		seq = initDto.getSeq(); // 初始化读取随机值

		escFileStream.setNano(nano);
		escFileStream.setPropAddr(ip + ":" + port);

	}

	private void reconnect(int timeout, String ip, int port) throws IOException, FtpException {
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(ip, port);
		socket.connect(socketAddress, timeout);
	}

	private void report() throws IOException {
		// A local empty request, not the field, flagged both lastChunk and end, tells the server
		// the transfer is over.
		FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto(); // 传输数据请求
		ChunkConfig chunkConfig = new ChunkConfig();
		chunkConfig.setLastChunk(true);
		chunkConfig.setEnd(true);
		DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto, chunkConfig);

	}

	/**
	 * A null or empty client IP fails with the same FTSE2515 error as an IP that
	 * NetUtil.checkLocalIp rejects.
	 */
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

	private void updateConfig() throws FtpException {
		// authRspDto stays null when connect or the auth read failed, so there is no node list to
		// apply.
		if (authRspDto == null) {
			return;
		}
		config.updateConfig(authRspDto.getNodeList(), authRspDto.getServerNodelistVersion(), authRspDto.getVsysmap());
	}

	private void connect() throws IOException, FtpException {
		log.info("开始建立传输连接{}:{}", config.getServerIp(), config.getPort());
		timeOutInterval = config.getConnectTimeout();
		for (int i = 1; i <= timeOutRetryCount; i++) {
			try {
				currTimeOut = i * timeOutInterval;
				connect(currTimeOut);
				break;
			} catch (IOException e) {
				log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(), config.getPort(), i,
						this.currTimeOut, e);
				if (i == timeOutRetryCount) {
					throw e;
				}
			}
		}

		in = socket.getInputStream();
		out = socket.getOutputStream();

		/*
		 * 初始连接和服务器端口是否配置正确
		 */
		initDto = this.readDtoAndCheck(socket, in, InitDto.class);
		nano = initDto.getNano(); // 生成控制的nano号
		seq = initDto.getSeq(); // 初始化读取随机值
		escFileStream.setNano(nano);

	}

	private void connect(int timeout) throws IOException, FtpException {
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
		socket.connect(socketAddress, timeout);
	}

	/**
	 * 发送认证请求，读取响应并初始化分片大小、休眠时间等
	 * 
	 * @throws IOException
	 * @throws FtpException
	 */
	private void auth() throws IOException, FtpException {
		// 发送认证请求
		DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
		// 读取响应
		authRspDto = this.readDtoAndCheck(socket, in, FileDownloadAuthRspDto.class);
		// A rejection is raised with the server's own error code, nano and message.
		if (!authRspDto.isAuth()) {
			throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
		}
		// Server pacing values seed the first piece request and sleep.
		nextPieceNum = authRspDto.getPieceNum();
		sleepTime = authRspDto.getSleepTime();
		pack = authRspDto.isPack();
		// The stream gets the expected size and version before any data is written.
		escFileStream.setPropFileSize(authRspDto.getFileSize());
		escFileStream.setPropFileVersion(authRspDto.getFileVersion());
	}

	/**
	 * 功能：分片传输文件
	 * 
	 * @throws IOException
	 * @throws FtpException
	 */
	private void getFile() throws IOException, FtpException {
		FileDownloadDataRspDto dataRspDto;
		boolean finish;
		do {
			if (forTest) {
				ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
			}
			// The sleep is the larger of the server's value and the client-wide limit; for
			// example, server 0 and helper 200 gives a 200 ms pause before the request.
			this.sleepTime = Math.max(this.sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
			if (this.sleepTime > 0) {
				ThreadSleepUtil.sleepIngoreEx(sleepTime);
			}
			FileDownloadDataReqDto dataReqDto = new FileDownloadDataReqDto(this.position);
			dataReqDto.setByClient(byClient);
			dataReqDto.setCompressMode(this.compressMode);
			dataReqDto.setScrt(this.scrtFlag);
			// 设置下一包大小
			dataReqDto.setPieceNum(this.nextPieceNum);
			DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto);
			dataRspDto = this.readDtoAndCheck(socket, in, FileDownloadDataRspDto.class);// 读取数据线，解析为一个响应包

			log.debug("nano:{}#完成分片下载#position:{},contLen:{},readLen:{}", nano, position, dataRspDto.getContLen(),
					dataRspDto.getReadLen());

			// 设置下次下载大小
			this.nextPieceNum = dataRspDto.getPieceNum();
			// 下一包大小选取服务器返回的与客户端软限制最小值
			this.nextPieceNum = Math.min(this.nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
			// 设置休眠时间
			this.sleepTime = dataRspDto.getSleepTime();
			byte[] fileCont = dataRspDto.getFileCont();
			// A response with no content still updates pacing and may end the loop without moving
			// position.
			if (fileCont != null && fileCont.length > 0) {
				// 首先进行解密
				if (dataRspDto.isScrt()) {
					// The DES key is derived once from the password MD5 and the session seq and
					// then cached for later pieces.
					if (this.desKey == null) {
						this.desKey = DesKeyHelper.convert(config.getPasswdMd5(), seq);
					}
					fileCont = Des.decryptDES(fileCont, desKey);
				}

				// 进行解压缩
				String compressMode = dataRspDto.getCompressMode();
				// Decryption must come before decompression; the algorithm comes from the
				// response, and null means the bytes are raw.
				if (compressMode != null) {
					fileCont = decompress(fileCont, compressMode);
				}
				// 将传输的内容写入输出流，分片写入
				escFileStream.write(fileCont, fileCont.length);

				this.position += fileCont.length;
			}
			// The loop also stops on end without lastChunk, but targetReturn then becomes false
			// and the stream is not finished.
			finish = (dataRspDto.isEnd() || dataRspDto.isLastChunk());
		} while (!finish); // 判断文件是否传输完成
		// The bytes are captured here because close() later sets escFileStream to null.
		this.setFileBytes();
		targetReturn = dataRspDto.isLastChunk();
		this.fileMd5 = dataRspDto.getMd5();
	}

	/**
	 * 关闭socket，释放资源
	 * 
	 * @throws FtpException
	 */
	public void close() throws FtpException {
		// socket is nulled only after a successful close; an IOException becomes FTSE0003 carrying
		// the session nano.
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				throw new FtpException("FTSE0003", this.nano);
			}
		}
		if (escFileStream != null) {
			escFileStream.close();
			escFileStream = null;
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

	/**
	 * Stays null until getFile has left its piece loop.
	 */
	public byte[] getFileBytes() {
		return fileBytes;
	}

	/**
	 * Reads the stream's collected bytes while the stream still exists.
	 */
	private void setFileBytes() {
		if (null != escFileStream) {
			this.fileBytes = escFileStream.getFileBytes();
		}

	}

}
