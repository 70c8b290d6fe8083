package com.renribex.fts.test;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.download.FtpGetDir;
import com.renribex.fts.common.error.FtpException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
* @Description: 下载文件目录过程
* @ClassName: FileDirDownloadTest
 */
public class FileDirDownloadTest {

	private static final Logger log = LoggerFactory.getLogger(FileDirDownloadTest.class);
	public static void main(String[] args) {
		String localFileName = "D:/temp/20221213oss";// 本地文件目录
		String remoteFileName = "/fts/fts001/dirTest";// 服务器的文件目录
		String tranCode = "fts001";// 传输交易码
		// These Boolean values are unboxed when passed to getFileDir, so a null here would throw
		// NullPointerException.
		Boolean scrtFlag = false;// 是否加密传输：true/false
		Boolean compressFlag = false;// 是否压缩传输：true/false
		Boolean pieceFlag = false;// 是否是并发传输
		// Any exception from the download is logged here instead of ending main, so the result is
		// printed only on a normal return.
		try {
			// 文件目录过程下载
			boolean result = getFileDir(remoteFileName,localFileName,tranCode,null,scrtFlag,compressFlag,pieceFlag);
			System.out.println("result:"+result);
		} catch (Exception e) {
			log.error("失败", e);
		}

	}
	
	/**
	 * 文件目录下载，传入参数远程文件目录，本地保存文件目录和传输交易码，path为空时使用默认配置文件
	 *
	 * @param remoteFileDirPath 源文件目录路径
	 * @param localFileDirPath  本地保存文件路径
	 * @param tranCode          传输交易码
	 * @param path				 所需要读取的配置文件文件路径，如果为空，则使用默认的配置文件
	 * @param scrtFlag          加密标识
	 * @param compressFlag      压缩标识
	 * @param pieceFlag         是否分段
	 * @return 是否下载文件目录成功
	 * @throws FtpException 客户端业务异常
	 * @throws IOException  输入输出异常
	 */
	public static boolean getFileDir(String remoteFileDirPath, String localFileDirPath, String tranCode, String path,
			boolean scrtFlag, boolean compressFlag, boolean pieceFlag)
			throws FtpException, IOException {

		// A null or empty path falls back to the default configuration; equals is called on the
		// literal, so a null path never throws here.
		FtpClientConfig config = (!"".equals(path) && path != null) ? FtpClientConfig.getInstance(path) : FtpClientConfig.getInstance();
		FtpGetDir ftpGetDir = new FtpGetDir(remoteFileDirPath, localFileDirPath, tranCode, scrtFlag, compressFlag, pieceFlag, config);
		// 是否下载成功
		boolean result = ftpGetDir.doGetFileDir();
		return result;
	}

}
