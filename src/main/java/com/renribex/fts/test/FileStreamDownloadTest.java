/*
 * Downloads one remote file into memory as a byte array and then writes those bytes to a local
 * file. main calls getStream, which picks a client configuration and asks FtpGetStream to fetch
 * the file. The bytes are read back from that same FtpGetStream object only after the fetch
 * reports success. main then writes and logs them, and any failure is caught and logged instead of
 * thrown.
 */
package com.renribex.fts.test;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.download.FtpGetStream;
import com.renribex.fts.common.error.FtpException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <p>
 * Title:("ftp get stream test")
 * </p>
 * <p>
 * Description:二进制流下载
 * </p>
 */
public class FileStreamDownloadTest {
	private static final Logger log = LoggerFactory.getLogger(FileStreamDownloadTest.class);

	public static void main(String[] args) throws FtpException {
		String remoteFileName = "/fts/fts001/teststream.txt";// 服务器路径下的文件名
		String localFileName = "D:\\fileDownload/sdk测1213oss.txt";// 本地保存地址
		String tranCode = "fts001";// 传输交易码
		boolean scrtFlag = false;// 是否加密传输：true/false
		boolean compressFlag = false;// 是否压缩传输：true/false
		// mode only appears in the log line below; getStream does not receive it.
		int mode = 3;// 传输类型
		FtpClientConfig.getInstance();
		String path = null; // 配置文件路径，为空使用默认配置文件
		OutputStream outputStream = null;
		try {
			// 文件流文件下载
			byte[] result = getStream(remoteFileName, tranCode, scrtFlag, compressFlag, null);
			// The main method passes null rather than the path variable, so getStream uses the
			// default configuration.
			outputStream = new FileOutputStream(localFileName);
			outputStream.write(result);
			outputStream.close();
			// The logged content is decoded with the platform default charset, so non-ASCII text
			// can print differently from its stored bytes.
			log.info("----开始文件流下载准备，下载本地文件路径为：" + localFileName + ";服务器下载文件名为：" + remoteFileName + ";传输交易码为："
					+ tranCode + ";文件加密标识为：" + scrtFlag + ";文件压缩标识为：" + compressFlag + ";文件传输标识为：" + mode
					+ ";下载文件流数组：" + new String(result));
		} catch (Exception e) {
			log.error("失败", e);
		} finally {
			// This also runs after the explicit close above; closing a FileOutputStream that is
			// already closed has no effect. It covers the case where write threw before that
			// close.
			try {
				if (outputStream != null) {
					outputStream.close();
				}

			} catch (IOException e) {

				e.printStackTrace();
			}

		}

	}

	/**
	 * 下载文件，下载过程中使用默认配置 指定配置文件路径可用
	 * 
	 * @param remoteFileName
	 *            文件名
	 * @param tranCode
	 *            传输交易码
	 * @param scrtFlag
	 *            是否加密传输：true/false
	 * @param compressFlag
	 *            是否压缩传输：true/false
	 * @param path
	 *            配置文件路径
	 * @return 文件流
	 * @throws FtpException
	 *             客户端业务异常
	 * @throws IOException
	 *             输入输出异常
	 */
	public static byte[] getStream(String remoteFileName, String tranCode, Boolean scrtFlag, Boolean compressFlag,
			String path) throws FtpException, IOException {
		// A null path and an empty path both fall back to the default configuration; any other
		// value loads the named configuration file.
		FtpClientConfig config = (!"".equals(path) && path != null) ? FtpClientConfig.getInstance(path) : FtpClientConfig.getInstance();
		FtpGetStream fgs = new FtpGetStream(remoteFileName, tranCode, scrtFlag, compressFlag, config);
		byte[] res = null;
		// getFileBytes is read only when doGetFile returns true, so a failed download leaves res
		// null for the caller.
		if (fgs.doGetFile()) {
			res = fgs.getFileBytes();
		}

		return res;
	}

}
