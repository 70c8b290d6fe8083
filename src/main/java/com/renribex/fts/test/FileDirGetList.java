package com.renribex.fts.test;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.download.FtpGetDir;
import com.renribex.fts.common.error.FtpException;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists a remote directory through FtpGetDir, built with the same constructor arguments as the
 * directory download.
 */
public class FileDirGetList {
	private static final Logger log = LoggerFactory.getLogger(FileDirGetList.class);
	public static void main(String[] args) {
		String localFileName = "D:\\temp\\testCase_20221110.docx";// 本地文件目录
		String remoteFileName = "/fts/fts001";// 服务器的文件目录
		String tranCode = "fts001";// 传输交易码
		// Errors are logged rather than thrown, so a failed listing prints no result.
		try {
			List<String> result =getFileList(remoteFileName, localFileName, tranCode, null, true, false, false);
			System.out.println("result:"+result);
		} catch (Exception e) {
			log.error("失败", e);
		}
	}

	/**
	 * 获取文件目录列表，传入参数远程文件目录，本地保存文件目录和传输交易码，path为空时使用默认配置文件
	 *
	 * @param remoteFileDirPath
	 *            源文件目录路径
	 * @param localFileDirPath
	 *            本地保存文件路径
	 * @param tranCode
	 *            传输交易码
	 * @param path
	 *            所需要读取的配置文件文件路径，如果为空，则使用默认的配置文件
	 * @param scrtFlag    加密标识
	 * @param compressFlag  压缩标识
	 * @param pieceFlag   是否分段
	 * @return 文件列表
	 * @throws FtpException
	 *             客户端业务异常
	 * @throws IOException
	 *             输入输出异常
	 */
	public static List<String> getFileList(String remoteFileDirPath, String localFileDirPath, String tranCode, String path,
			boolean scrtFlag, boolean compressFlag, boolean pieceFlag) throws FtpException, IOException {
		// A null or empty path selects the default configuration; calling equals on the literal
		// keeps a null path from throwing.
		FtpClientConfig config = (!"".equals(path) && path != null) ? FtpClientConfig.getInstance(path) : FtpClientConfig.getInstance();
		// 读取原文件的路径和文件名，通过getFlieList标识来获取文件列表
		FtpGetDir ftpGetDir = new FtpGetDir(remoteFileDirPath, localFileDirPath, tranCode, scrtFlag, compressFlag, pieceFlag, config);
		// 获取文件列表
		List<String> xml = ftpGetDir.doGetFlieList();
		return xml;
	}

}
