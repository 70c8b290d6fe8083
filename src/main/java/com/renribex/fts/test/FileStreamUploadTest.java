/*
 * Reads a whole local file into a byte array and uploads it as a stream under a remote file name.
 * main buffers the file, then hands the bytes to putStream. putStream chooses the configuration,
 * passes the bytes to FtpPutStream and returns the path that doPutFile reports, which main logs.
 * Exceptions from reading or uploading are caught and logged in main, and both streams are closed
 * in finally.
 */
package com.renribex.fts.test;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.upload.FtpPutStream;
import com.renribex.fts.common.error.FtpException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
* @Description: 二进制流上传
* @ClassName: FileStreamUploadTest
 */
public class FileStreamUploadTest {
	private static final Logger log = LoggerFactory.getLogger(FileStreamUploadTest.class);
	public static void main(String[] args) throws FtpException {
		String localFileName = "D:\\sdk1110.txt";// 本地文件路径
		String remoteFileName = "sdk测1213oss.txt";// 远程文件名
		String tranCode = "fts001";// 传输交易码
		boolean scrtFlag = false;// 是否加密传输：true/false
		boolean compressFlag = false;//// 是否压缩传输：true/false
		// mode only appears in the log message; putStream does not take it.
		int mode = 0;// 传输类型   是特权 还是否决或者冲正 默认0
		FtpClientConfig.getInstance();
		String path = null; // 配置文件路径，为空使用默认配置文件
		InputStream stream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			stream = new FileInputStream(localFileName);
			outputStream = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			
			int temp;
			// read returns the number of bytes it filled, or -1 at end of file. Copying only bytes
			// 0 to temp keeps leftover data from the previous chunk out of the result. For
			// example, a 2500-byte file arrives as 1024, 1024 and 452 bytes.
			while ((temp = stream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, temp);
			}
			// localStream now holds the whole file. path is still null, so putStream falls back to
			// the default configuration.
			byte[] localStream = outputStream.toByteArray();
			//文件流文件上传
			String result = putStream(localStream,remoteFileName,tranCode,scrtFlag,compressFlag,path);
			log.info("----开始文件流上传准备，本地文件路径为："+localFileName+";目标系统上传文件名为："+remoteFileName+";传输交易码为："+tranCode+";文件加密标识为："
			+scrtFlag+";文件压缩标识为："+compressFlag+";文件传输标识为："+mode+";文件上传后路径为："+result);
			
		} catch (Exception e) {
			log.error("失败", e);
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
				// If closing the file stream throws, this close is skipped and the exception is
				// only printed.
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}
			
		}
	}
	
	
	/**
	 * 上传文件，本地文件通过文件流形式传输，使用默认配置
	 * @param localStream  本地文件流
	 * @param remoteFileName  上传文件名
	 * @param tranCode      交易码
	 * @param scrtFlag      是否加密传输：true/false
	 * @param compressFlag  是否压缩传输：true/false
	 * @param path          配置文件路径
	 * @return              文件路径
	 * @throws FtpException 客户端业务异常
	 * @throws IOException  输入输出异常
	 * @throws InterruptedException 线程中断异常
	 */
	public static String putStream(byte[] localStream, String remoteFileName, String tranCode, 
			boolean scrtFlag, boolean compressFlag,String path) throws FtpException, IOException, InterruptedException {
		FtpClientConfig config = null;
		// A null path and an empty path both select the default configuration; any other value
		// loads that file.
		if (!"".equals(path) && path != null) {
			config = FtpClientConfig.getInstance(path);
		} else {
			config = FtpClientConfig.getInstance();
		}
		FtpPutStream fts = new FtpPutStream(localStream, remoteFileName, tranCode,scrtFlag, compressFlag,config);
		String filePath = fts.doPutFile();
		// Each call waits a fixed 500 ms after doPutFile returns before giving back the path. An
		// interrupt during the wait is thrown to the caller as InterruptedException.
		TimeUnit.MILLISECONDS.sleep(500);
		return filePath;
	}

}
