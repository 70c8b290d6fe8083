/*
 * Asks the transfer client, using the default configuration, for a download link to a remote file
 * that stays valid for a given number of days. It prints whether a link came back. main discards
 * the returned link and logs only its inputs.
 */
package com.renribex.fts.test;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.download.FtpGetURL;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
* @Description: 获取OSS下载地址
* @ClassName: OSSUrlTest
 */
public class OSSUrlTest {
	private static final Logger log = LoggerFactory.getLogger(OSSUrlTest.class);

	public static void main(String[] args) {

		String remoteFile = "fts/fts001/os1201xlsx.xlsx";               // 云服务器端文件名
		String tranCode = "fts001";                           //交易码
		int dayNum = 7;  //时间有效期
		getOSSUrl(remoteFile, tranCode, dayNum);

		log.info("----目标系统文件名为："+remoteFile+";传输交易码为："+tranCode+";时间有效期："+dayNum);
	}

	
	
	/**
	 * 获取OSS文件链接
	 * 
	 * @param remoteFile 云服务器端文件名
	 * @param tranCode 交易码
	 * @param dayNum 时间有效期
	 * @return oss连接
	 */
	public static String getOSSUrl(String remoteFile, String tranCode, int dayNum) {
		String url = null;

		try {
			FtpGetURL ftpGetURL = new FtpGetURL(remoteFile, tranCode, dayNum, FtpClientConfig.getInstance());
			url = ftpGetURL.doGetFileURL(); // 获取方法
			// isNotBlank counts null, empty and whitespace-only strings as failure, and prints the
			// same message as the exception path.
			if (StringUtils.isNotBlank(url)) {
				System.out.println("下载文件[ " + remoteFile + " ]超链接为：" + url);
			} else {
				System.out.println("下载文件[ " + remoteFile + " ]超链接失败！");
			}
		} catch (Exception e) {
			System.out.println("下载文件[ " + remoteFile + " ]超链接失败！");
			e.printStackTrace();
		}
		// The result is null when an exception was thrown; otherwise it is whatever doGetFileURL
		// returned, even a blank string.
		return url;
	}

}
