package com.renribex.fts.test;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.upload.FtpPutDir;
import com.renribex.fts.common.error.FtpException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
* @Description: 上传文件目录过程
* @ClassName: FileDirUploadTest
 */
public class FileDirUploadTest {

	private static final Logger log = LoggerFactory.getLogger(FileDirUploadTest.class);
	public static void main(String[] args) {
		String localFileName = "D:\\temp\\test";// 本地文件目录
		String remoteFileName = "1213Dir";// 服务器的文件目录
		String tranCode = "fts001";// 传输交易码
		Boolean scrtFlag = false;// 是否加密传输：true/false
		int  mode = 0;  //传输类型   是特权 还是否决或者冲正 默认0
		// main passes true, so files in subdirectories are uploaded as well; failures are only
		// logged.
		try {
			//文件目录过程上传
			putFileDir(localFileName,remoteFileName,tranCode,null,mode,true);
		} catch (Exception e) {
			log.error("失败", e);
		}

	}
	
	/**
	 * 文件目录过程上传，传入参数源文件目录，远程保存文件目录和交易码，路径，path为空时使用默认配置文件
	 * 
	 * @param localFileDirPath
	 *            源文件目录路径
	 * @param remoteFileDirPath
	 *            远程保存文件路径
	 * @param tranCode
	 *            交易码
	 * @param path
	 *            所需要读取的配置文件文件路径，如果为空，则使用默认的配置文件
	 * @param mode
	 *            传输类型   是特权 还是否决或者冲正 默认0
	 * @param subDirFlag
	 *            true:上传所有文件包括子目录 ； false:仅上传本级目录文件，不包含子目录文件
	 * @throws InterruptedException
	 *             线程中断异常
	 * @throws FtpException
	 *             客户端业务异常
	 * @throws IOException
	 *             输入输出异常
	 */
	public static void putFileDir(String localFileDirPath, String remoteFileDirPath, String tranCode,
			String path, int mode,boolean subDirFlag)
			throws FtpException, IOException, InterruptedException {

		// A null or empty path selects the default configuration file; any other value loads that
		// file.
		FtpClientConfig config = (!"".equals(path) && path != null) ? FtpClientConfig.getInstance(path) : FtpClientConfig.getInstance();
		// Argument order differs from the download helpers: local directory first, then remote,
		// and subDirFlag comes before mode.
		FtpPutDir ftpPutDir = new FtpPutDir(localFileDirPath, remoteFileDirPath, tranCode, subDirFlag, mode,config);
		//是否上传子目录下所有文件
		ftpPutDir.doPutFileDir();
	}

}
