/*
 * Uploads an object from S3-style storage to a file-transfer server over a plain socket.
 * doPutFileFromOSSToServer runs the steps in a fixed order: ossInit, then connect, which reads the
 * server's InitDto for nano and seq. It then builds and sends the auth request, applies node-list
 * data to the config, streams the object in pieces and closes everything. The seq from the init
 * message feeds both the password conversion and the DES key, so connect must run before initAuth
 * and before any encrypted piece. Piece size and pause are renegotiated after every server reply,
 * and each stage's outcome is recorded in an FtpPutReport.
 */
package com.renribex.fts.client.upload;

import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ossClient, bucketName, objectName, config and byClient come from BaseFtp. close() nulls
 * escFileStream, which connect and initAuth dereference, so an instance is used for a single
 * upload.
 */
public class FtpPutStreamFromOSS extends BaseFtp{
	
	private static final Logger log = LoggerFactory.getLogger(FtpPutStreamFromOSS.class);
	
	/**
	 * 发送文件每一个片段后等待的秒数
	 * */
	public static boolean forTest = false; 
	/**
	 * Extra pause in seconds before every piece, applied only while forTest is true, on top of the
	 * server and network-speed pauses.
	 */
	public static int sleepSeconds = 5;
	
	private String sysname;
	/**交易代码*/
	private String tranCode;
	
	private String remoteFileName;
	private byte[] localStream;
	private boolean fileRename;
	private String targetSysname;
	private String targetFileName;
	private String vsysmap;
	private boolean sync;
	private boolean scrtFlag;
	private String compressMode;
	private boolean pack;
	private boolean dontRoute;
	
	/**接收端上次已接收到的文件名,用于续传*/
	private String lastRemoteFileName;
	private long fileSize;
	private long position;
	private String md5;
	private FtsStream escFileStream;
	private Properties prop;
	private FtpPutReport report;
	
	/**
	 * A 1 MiB read buffer that also caps every piece, because nextPieceNum is clamped to the
	 * buffer length before each read.
	 */
	private final int bufLen = 1048576;
	private boolean resumeFlag;
	
	private byte[] desKey;
	
	private Socket socket;
	private InputStream in; 
	private OutputStream out; 
	
	private InitDto initDto;
	private FileUploadAuthReqDto authReqDto;
	private FileUploadAuthRspDto authRspDto;
	private FileUploadDataReqDto dataReqDto;
	private FileUploadDataRspDto dataRspDto;
	private long nano;
	private String seq;
	private int sleepTime;
	/**
	 * 初始分片大小，认证后由服务端返回值调整
	 * */
	private int nextPieceNum = 1024 * 1024 * 512;// 512M;
	private String localFileName;
	private String returnFilePath;
	
	/**
	 * 一次连接超时周期的时间间隔,默认20000毫秒
	 * */
	private int timeOutInterval = 20000;
	/**
	 * 连接重试次数
	 * 默认1次
	 * */
	private int timeOutRetryCount = 1;
	
	/**
	 * 最后一次连接超时截至时间:currTimeOut=i*timeOutInterval;i从1开始
	 * */
	private int currTimeOut;
	/**
	 * 
	 * @param objectName	OSS对象名
	 * @param remoteFileName 远程文件名，不包含路径
	 * @param tranCode	交易码
	 * @param scrtFlag 加密传送标识
	 * @param compressFlag 文件压缩标识，为true时采用gzip方式压缩
	 * @param config
	 * @throws FtpException
	 * @throws IOException
	 */
	public FtpPutStreamFromOSS(String objectName, String remoteFileName, String tranCode, 
			boolean scrtFlag, 
			boolean compressFlag, FtpClientConfig config) throws FtpException, IOException {
		super();
		
		// With a null config the constructor returns before any field is set, so escFileStream
		// stays null.
		if (config == null) {
			return;
		}
		
		escFileStream = new FtsStream();
		// objectName is the BaseFtp field that, together with bucketName, selects the storage
		// object that is read later.
		this.objectName = objectName;
	    this.remoteFileName = remoteFileName;
	    this.tranCode = tranCode;
	    this.scrtFlag = scrtFlag;
	    // Only gzip is chosen here; a false flag leaves compressMode null, so pieces go
	    // uncompressed unless setCompressMode is called.
	    if(compressFlag) {
	    	this.compressMode = "gzip";
	    }
	    
	    this.config = config;
	}
	
	
	
	
	private void initAuth() throws IOException, FtpException {
		authReqDto = new FileUploadAuthReqDto();
		authReqDto.setApiVersion(config.getApiVersion());
		authReqDto.setUid(config.getUid());
		// The password MD5 is combined with the seq from the server's InitDto, so this must run
		// after connect.
		authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), seq));
		authReqDto.setSysname(sysname);
		authReqDto.setFileName(remoteFileName);
		authReqDto.setFileRename(fileRename);
		authReqDto.setTranCode(tranCode);
		authReqDto.setClientNodelistVersion(config.getNodelistVersion2());
		authReqDto.setLastRemoteFileName(escFileStream.getPropTmpFile());
		authReqDto.setVsysmap(vsysmap);
		authReqDto.setTargetSysname(targetSysname);
		authReqDto.setTargetFileName(targetFileName);
		authReqDto.setScrt(scrtFlag);
		
		
		authReqDto.setCompressMode(compressMode);
		authReqDto.setPack(pack);
		// getStreamSize drains the whole object to count its bytes, so the object is read once
		// here and again during the upload; with no storage client the size sent is 0.
		authReqDto.setFileSize(getStreamSize());
		authReqDto.setDontRoute(dontRoute);
		authReqDto.setByClient(byClient);
		authReqDto.setClientIp(config.getClientIp());// 设置客户端机器ip
		
	}
	
	public String doPutFileFromOSSToServer() throws FtpException, IOException {
		return doPutFileFromOSSToServer(new FtpPutReport());
	}
	/**
	 * Returns the server path of the stored file, or null when the object is missing or the server
	 * ends without a last-chunk reply. Success flags on the report are set as each stage passes;
	 * any IOException or FtpException marks the upload failed and is rethrown.
	 */
	public String doPutFileFromOSSToServer(FtpPutReport report) throws FtpException, IOException {
		this.report = report;
		try {
			ossInit();
			connect();
			report.setNano(nano);
			report.setSussConnect(true);
			initAuth();
			auth();
			report.setAuth(true);
			updateConfig();
			putFileFromOSS();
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
			close();
			// Runs again after close even on failure; it does nothing when no auth response
			// arrived.
			updateConfig();
		}
		return returnFilePath;
	}
	
	
	private void updateConfig() throws FtpException {
		// authRspDto stays null until auth reads a reply, so a failure during connect or
		// authentication leaves the config untouched.
		if (authRspDto == null) {
			return;
		}
		config.updateConfig(authRspDto.getNodeList(), authRspDto.getServerNodelistVersion(), authRspDto.getVsysmap());
	}
	
	private void connect() throws IOException, FtpException {
		log.info("开始建立传输连接{}:{}", config.getServerIp(),config.getPort());
		// Attempt i uses a timeout of i times the interval. With the default retry count of 1 only
		// one attempt is made, at the configured connect timeout, for example 20000 ms.
		timeOutInterval = config.getConnectTimeout();
		for (int i = 1; i <= timeOutRetryCount; i++) {
			try {
				currTimeOut = i * timeOutInterval;
				connect(currTimeOut);
				break;
			} catch (IOException e) {
				log.debug("nano:{}#connect failed#addr:{}:{}#超时次数:{}, 时间:{}", nano, config.getServerIp(),config.getPort(), i, currTimeOut, e);
				// Only the last failure is rethrown; earlier ones are logged at debug level.
				if(i==timeOutRetryCount) {
					throw e;
				}
			}
		}
		
		in = socket.getInputStream();
		out = socket.getOutputStream();
		// The server speaks first: its InitDto supplies nano, which tags log lines and the FTS
		// stream, and seq, which is used for the password and the DES key.
		initDto = readDtoAndCheck(socket,in,InitDto.class);
		nano = initDto.getNano();
		seq = initDto.getSeq();
		escFileStream.setNano(nano);
		escFileStream.setPropAddr(config.getServerIp()+":"+config.getPort());
	}
	
	private void connect(int timeout) throws IOException, FtpException {
		socket = new Socket();
		SocketAddress socketAddress = new InetSocketAddress(config.getServerIp(), config.getPort());
		socket.connect(socketAddress, timeout);
	}
	private void auth() throws IOException, FtpException {
		DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
		authRspDto = readDtoAndCheck(socket, in, FileUploadAuthRspDto.class);
		if (! authRspDto.isAuth()) {
			throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
		}
		// The server-chosen piece size and pause seed the first upload iteration. position
		// restarts at 0 and resumeFlag is false, so each upload sends the object from its start.
		nextPieceNum = authRspDto.getPieceNum();
		sleepTime = authRspDto.getSleepTime();
		resumeFlag = false;
		position = 0;
		
	}
	
	private long getStreamSize() throws IOException {
		if(ossClient == null) {
			return 0;
		}
		long size = 0;
		S3Object ossObject = null;
		S3ObjectInputStream stream = null;
		
		try {
			ossObject = ossClient.getObject(bucketName, objectName);
			stream = ossObject.getObjectContent();
			
			byte buf[] = new byte[bufLen];
			int ret = 0;
			// Counts the bytes by reading the stream to its end; the content itself is discarded.
			while (-1 != (ret = stream.read(buf))) {
				
				size += ret;
				
			}
			
		}finally {
			//断开连接
			if(stream!=null) {
				stream.close();
			}
			if(ossObject != null) {
				ossObject.close();
			}
		}
		log.debug("size ================="+size);
		return size;
	}
	
	private void putFileFromOSS() throws IOException, FtpException {
//		读一次数据，压缩，加密，再发送; 发送完成增加position；
		S3ObjectInputStream stream = null;
        S3Object ossObject = null;
        int size = 0;
		try {
			// A missing object returns without sending any piece, which leaves returnFilePath
			// null.
			if(!ossClient.doesObjectExist(bucketName, objectName)) {
				log.debug("oss文件不存在!");
				return;
			}
			ossObject = ossClient.getObject(bucketName, objectName);
            stream = ossObject.getObjectContent();
			
			
			int count = 0;
			boolean finish = false;
			while (true) {
				byte[] buf = new byte[bufLen];
		        // 循环读取文件内容，输入流中将最多buf.length个字节的数据读入一个buf字节数组中
		        // 返回类型是读取到的字节数，若因达到文件末尾而没有更多数据，返回-1
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				if(forTest) {
					ThreadSleepUtil.sleepSecondIngoreEx(sleepSeconds);
				}
				// The pause is the larger of the server's requested sleep and the network-speed
				// helper's value.
				sleepTime = Math.max(sleepTime, NetworkSpeedCtrlHelper.getSleepTime());
				if(sleepTime > 0) {
					ThreadSleepUtil.sleepIngoreEx(sleepTime);
				}
				dataReqDto = new FileUploadDataReqDto();
				dataReqDto.setByClient(byClient);
				dataReqDto.setSync(sync);
				dataReqDto.setPosition(position);
				dataReqDto.setResumeFlag(resumeFlag);
				
				
				// The piece size is the smallest of the server's value, the 1 MiB buffer and the
				// helper's cap; for example, a server value of 512 MiB with a helper cap of 256
				// KiB gives 256 KiB.
				nextPieceNum = Math.min(nextPieceNum, buf.length);
				nextPieceNum = Math.min(nextPieceNum, NetworkSpeedCtrlHelper.getPieceNum());
				int pieceSize = 0;
				
				//如果分片长度不够读取nextPieceSize长度，则继续读取，若搜索到文件尾继续读到于最后一个分片
				while (true) {
					// Each read asks only for the bytes still missing, so pieceSize never exceeds
					// nextPieceNum. Short reads are appended to bos until the piece is full or the
					// stream ends.
					int chunkRead = stream.read(buf, 0, nextPieceNum - pieceSize);
					if (-1 == chunkRead) {
						count = chunkRead;
						break;
					}
					bos.write(buf,0,chunkRead);
					pieceSize+=chunkRead;
					if(pieceSize>=nextPieceNum) {
						pieceSize = nextPieceNum;
						break;
					}
				}
				
				buf = bos.toByteArray();
				// read is the raw byte count of this piece and is never negative; 0 means the
				// stream was already at its end.
				int read = bos.size();
				bos.close();

				dataReqDto.setReadLen(read);
				byte[] contBytes = null;
				// An empty piece sends null content and skips compression and encryption.
				if (read > 0) {
					contBytes = new byte[read];
					System.arraycopy(buf, 0, contBytes, 0, read);
					if(compressMode != null) { 
						byte[] dest = compress(contBytes, compressMode);
						// Compressed bytes are kept only if they are smaller; otherwise the raw
						// bytes go out and the DTO carries no compress mode.
						if (dest.length < contBytes.length) {
							contBytes = dest;
							dataReqDto.setCompressMode(compressMode);
						} else {
							dataReqDto.setCompressMode(null);
						}
					}
					if (scrtFlag) {
						// The DES key is derived once per upload from the password MD5 and seq and
						// then reused; encryption always runs after compression.
						if (desKey == null) {
							desKey = DesKeyHelper.convert(config.getPasswdMd5(), seq);
						}
						contBytes = Des.encryptDES(contBytes, desKey);
					}
					dataReqDto.setScrt(scrtFlag);
				}
				dataReqDto.fileCont(contBytes);
				//如果压缩传输，显示压缩数据大小
				int contLen = contBytes == null ? 0 : contBytes.length;
				log.info("contBytes.length= "+contLen);
				size += contLen;
				// A short piece marks the end. With a 1 MiB piece size, a 2.5 MiB object sends 1
				// MiB, 1 MiB, then 0.5 MiB as the last chunk. An object of exactly 2 MiB needs a
				// third, empty piece to signal the end.
				boolean lastChunk = read == -1 || read < nextPieceNum;
				String fileMd5 = null;
				if (lastChunk) {
					// The file MD5 from the FTS stream is attached only to the last chunk.
					fileMd5 = escFileStream.getFileMd5();
				}
				dataReqDto.setMd5(fileMd5);
				// The same last-chunk flag fills both ChunkConfig arguments.
				ChunkConfig chunkConfig = new ChunkConfig(lastChunk, lastChunk);
				DtoStreamChunkHelper.writeAndFlushDto(out, dataReqDto,chunkConfig);
				dataRspDto = readDtoAndCheck(socket, in, FileUploadDataRspDto.class);
				log.debug("nano:{}#完成分片上传#position:{},length:{}", nano, position, read);
				// Each reply sets the piece size and pause for the next iteration.
				nextPieceNum = dataRspDto.getPieceNum();
				log.info("nextPieceNum= "+nextPieceNum);
				sleepTime = dataRspDto.getSleepTime();
				// The loop stops when the server reports either end or last chunk; only a
				// last-chunk reply supplies the stored file path.
				finish = dataRspDto.isEnd() || dataRspDto.isLastChunk();
				
				if(finish) {
					if (dataRspDto.isLastChunk()) {
						returnFilePath = dataRspDto.getFilePath();
					}
					position = 0;
					break;
				} 	
				// position counts raw bytes read, not the compressed or encrypted length sent, and
				// it advances only after the server has answered for the piece.
				if (read > 0) {
					position += read;
				}
			} 	
		} finally {
			if(stream!=null) {
				stream.close();
			}
			if(ossObject != null) {
				ossObject.close();
			}
			if(ossClient != null) {
				// Shutting down and nulling the client here makes the ossClient check in close()
				// skip it.
				ossClient.shutdown();
				ossClient = null;
			}
		}
	}
	
	/**
	 * Each resource is closed and then nulled, so a second call does nothing. Socket and stream
	 * close errors are logged rather than thrown, so the finally block in doPutFileFromOSSToServer
	 * does not raise them.
	 */
	public void close() {
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Exception e) {
				log.info("nano:{}#连接关闭异常", nano, e);
			}
		}
		if (escFileStream != null) {
			try {
				escFileStream.close();
				escFileStream = null;
			} catch (FtpException e) {
				log.info("nano:{}#文件关闭异常", nano, e);
			}
		}
		if (ossClient != null) {
			ossClient.shutdown();
			ossClient = null;
		}
	}
	
	public String getCompressMode() {
		return compressMode;
	}
	/**
	 * 设置文件压缩方式
	 * gzip 是压缩方式，如果为null表示不采用压缩方式传输
	 * @param compressMode 
	 */
	public void setCompressMode(String compressMode) {
		// Any mode string is accepted and passed unchanged to compress() and to the auth request.
		this.compressMode = compressMode;
	}
	/**
	 * 为true时启用打包压缩方式
	 * @return
	 */
	public boolean isPack() {
		return pack;
	}
	/**
	 * 设置是否启用打包压缩方式
	 * @param pack
	 */
	public void setPack(boolean pack) {
		// Sent only in the auth request; pieces are built the same way either way.
		this.pack = pack;
	}
	public FtpPutReport getReport() {
		return report;
	}
	public void setReport(FtpPutReport report) {
		// doPutFileFromOSSToServer replaces this with the report passed to it.
		this.report = report;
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
	public boolean isFileRename() {
		return fileRename;
	}
	/**
	 * 文件名是否重命名,true：名字不变  false:重命名
	 * 默认值：false
	 * @param fileRename
	 */
	public void setFileRename(boolean fileRename) {
		this.fileRename = fileRename;
	}
	public String getTargetSysname() {
		return targetSysname;
	}
	public void setTargetSysname(String targetSysname) {
		this.targetSysname = targetSysname;
	}
	
	
	
	
	public String getVsysmap() {
		return vsysmap;
	}
	public void setVsysmap(String vsysmap) {
		// Sent in the auth request; the vsysmap the server returns goes into the config, not into
		// this field.
		this.vsysmap = vsysmap;
	}
	/**
	 * 目的系统文件名，和fileRename有关，如果不想重命名需要传递文件名名称
	 * @return
	 */
	public String getTargetFileName() {
		return targetFileName;
	}
	
	public void setTargetFileName(String targetFileName) {
		this.targetFileName = targetFileName;
	}
	public boolean isScrtFlag() {
		return scrtFlag;
	}
	/**
	 * 是否采用加密的方式传输
	 * */
	public void setScrtFlag(boolean scrtFlag) {
		this.scrtFlag = scrtFlag;
	}
	public boolean isSync() {
		return sync;
	}
	/**
	 * 设置文件接收后是否同步传输，默认值false
	 * @param sync
	 */
	public void setSync(boolean sync) {
		// Copied into every data request.
		this.sync = sync;
	}
	public boolean isDontRoute() {
		return dontRoute;
	}
	public void setDontRoute(boolean dontRoute) {
		// Sent only in the auth request.
		this.dontRoute = dontRoute;
	}
}
