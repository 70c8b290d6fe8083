package com.renribex.fts.test;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.download.FtpGet;
import com.renribex.fts.common.error.FtpException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
* @Description: 文件下载过程
* @ClassName: FileDownloadTest
 */
public class FileDownloadTest {
	private static final Logger log = LoggerFactory.getLogger(FileDownloadTest.class);
	/**
	 * Nothing is caught here, so an exception from getFile ends main before the summary is logged.
	 */
	public static void main(String[] args) throws FtpException, IOException {
		String remoteFileName = "/fts/fts001/dmztest2.txt";// 服务器路径下的地址
		String localFileName = "D:\\test\\dmztest2.txt";// 本地文件路径
		String tranCode = "fts001";
		Boolean scrtFlag = false;// 是否加密传输：true/false
		Boolean compressFlag = false;// 是否压缩传输：true/false
		Boolean pieceFlag = false;// 是否是并发传输
		int mode = 0;// 传输类型   是特权 还是否决或者冲正 默认0
		FtpClientConfig.getInstance();
		String path = null; // 配置文件路径，为空使用默认配置文件

		boolean flag = getFile(remoteFileName,localFileName,tranCode, scrtFlag, compressFlag, pieceFlag, mode, path);

		
		// Logged only after getFile returns, so flag holds the outcome of the finished download.
		log.info("----开始文件下载准备，下载路径为："+remoteFileName+";本地保存路径为："+localFileName+";传输交易码为："+tranCode+";文件加密标识为："
				+scrtFlag+";文件压缩标识为："+compressFlag+";文件是否并行传输为："+pieceFlag+";文件传输标识为："+mode+";文件是否下载成功："+flag);

	}

	
	/**
	 * 下载文件，下载过程中使用默认配置  指定配置文件路径可用
	 * 
	 * @param remoteFileName
	 *            下载文件的文件路径
	 * @param localFileName
	 *            保存文件的文件路径
	 * @param tranCode
	 *            传输交易码
	 * @param scrtFlag
	 *            是否加密传输：true/false
	 * @param compressFlag
	 *            是否压缩传输：true/false
	 * @param pieceFlag
	 *            是否是并发传输
	 * @param mode 传输类型   是特权 还是否决或者冲正 默认0
	 * @param path 配置文件路径
	 * @return 是否能下载文件成功
	 * @throws FtpException        客户端业务异常
	 * @throws IOException         IO异常
	 */
	public static boolean getFile(String remoteFileName, String localFileName, String tranCode, Boolean scrtFlag,
			Boolean compressFlag, Boolean pieceFlag, int mode, String path)
			throws FtpException, IOException {
		FtpClientConfig config = null;
		// A null or empty path uses the default configuration file; equals is called on the
		// literal, so null never throws.
		if (!"".equals(path) && path != null) {
			config = FtpClientConfig.getInstance(path);
		} else {
			config = FtpClientConfig.getInstance();
		}

		FtpGet ftpGet = new FtpGet(remoteFileName, localFileName, tranCode, scrtFlag, compressFlag, pieceFlag, config);
		// The result of doGetFile is returned as is; false is a normal return value, not an
		// exception.
		boolean flag = ftpGet.doGetFile();

		return flag;
	}

}
