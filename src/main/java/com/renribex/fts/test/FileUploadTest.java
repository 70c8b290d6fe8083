package com.renribex.fts.test;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.upload.FtpPut;
import com.renribex.fts.common.error.FtpException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
* @Description: 文件上传过程
* @ClassName: FileUploadTest
 */
public class FileUploadTest {
	private static final Logger log = LoggerFactory.getLogger(FileUploadTest.class);
	/**
	 * Exceptions are not caught, so a failed upload ends main and the summary below is not logged.
	 */
	public static void main(String[] args) throws FtpException, IOException, InterruptedException {
		String localFileName = "D:\\test\\dmztest2.txt";// 本地文件路径
		String remoteFileName = "dmztest2.txt";// 远程文件名
		String tranCode = "fts001";// 传输交易码
		Boolean scrtFlag = false;// 是否加密传输：true/false
		Boolean compressFlag = false;// 是否压缩传输：true/false
		int mode = 0;// 传输类型   是特权 还是否决或者冲正 默认0
		FtpClientConfig.getInstance();
		String path = null; // 配置文件路径，为空使用默认配置文件
		// 文件上传
		String filePath = putFile(localFileName,remoteFileName,tranCode,scrtFlag,compressFlag,mode,path);
		log.info("----开始文件上传准备，本地文件路径为："+localFileName+";目标系统上传文件名为："+remoteFileName+";传输交易码为："+tranCode+";文件加密标识为："
		+scrtFlag+";文件压缩标识为："+compressFlag+";文件传输标识为："+mode+";文件上传后路径为："+filePath);
		
	}

	
	 /**
	  * 文件上传，本地文件和目标系统文件名 ，交易码，使用默认配置文件
	  * @param localFileName 本地文件路径
	  * @param remoteFileName 远程文件名
	  * @param tranCode   交易码
	  * @param scrtFlag  是否加密传输：true/false
	  * @param compressFlag    是否压缩传输：true/false
	  * @param mode      传输类型 
	  * @param path      配置文件路径
	  * @return          文件路径
	  * @throws FtpException 客户端业务异常
	  * @throws IOException 输入输出异常
	  * @throws InterruptedException 线程中断异常
	  */
	public static String putFile(String localFileName, String remoteFileName, String tranCode, 
			Boolean scrtFlag, Boolean compressFlag, int mode,String path) throws FtpException, IOException, InterruptedException {

		FtpClientConfig config = null;
		// A null or empty path uses the default configuration; equals on the literal keeps null
		// from throwing.
		if (!"".equals(path) && path != null) {
			config = FtpClientConfig.getInstance(path);
		} else {
			config = FtpClientConfig.getInstance();
		}

		FtpPut ftpPut = new FtpPut(localFileName, remoteFileName, tranCode, scrtFlag, compressFlag, config);
		String filePath = ftpPut.doPutFile();
		// A fixed 500 ms pause follows every upload, so each call takes at least half a second
		// longer; an interrupt here surfaces as InterruptedException.
		TimeUnit.MILLISECONDS.sleep(500);
		return filePath;
	}

}
