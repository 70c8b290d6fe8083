/*
 * Sends one XML request over a plain TCP socket to port 8004 of the given host and prints the XML
 * reply. The request is framed as a six-digit, zero-padded decimal byte count followed by the
 * UTF-8 XML, and the reply uses the same framing, read in two steps: header, then body. main
 * supplies fixed arguments, and test builds the XML, sends it, reads the reply and then closes the
 * input stream, output stream and socket in that order.
 */
package com.renribex.fts.test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class XmlFileDirRadioTest {

	public static void main(String[] args) {
		test("ECF601", "504",
		"D:\\temp\\test",
		"RadioDir",
		"10.21.80.23");
	}

	public static void test(String tranCode, String transType,String ClientFileName,String FileName,String clientIp) {
		
		// Backslashes become forward slashes before the path goes into the XML, so D:\temp\test
		// turns into D:/temp/test. The regex needs four backslashes in Java source to match one
		// backslash.
		ClientFileName = ClientFileName.replaceAll("\\\\", "/");// 客户端文件目录名

		Socket sc = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<FileRoot>");
			sb.append("<ClientFileName>").append(ClientFileName)
					.append("</ClientFileName>\n");
			sb.append("<FileName>").append(FileName).append("</FileName>");
			sb.append("<FileMsgFlag>701</FileMsgFlag>");
			sb.append("<transType>").append(transType).append("</transType>\n");
			sb.append("<tranCode>").append(tranCode).append("</tranCode>");
			sb.append("<msgType>0</msgType>");
			sb.append("<opFlag>3</opFlag>");
			sb.append("<isDispatcher>false</isDispatcher>");
			sb.append("<subDir>true</subDir>");// 目录子目录传输，是否需要 true - 需要 false - 不需要
			sb.append("</FileRoot>");

			String xml = sb.toString();

			sc = new Socket(clientIp, 8004);
			sc.setSoTimeout(60000);

			// 发送xml
			out = new DataOutputStream(sc.getOutputStream());
			byte[] head = xml.getBytes("UTF-8");
			// The length counts UTF-8 bytes, not characters, so a name with multi-byte characters
			// still frames correctly. %06d gives 000123 for 123 bytes, and the header stays six
			// characters only up to 999999 bytes.
			String xmlLenStr = String.format("%06d", head.length);// 头部6位
			out.write(xmlLenStr.getBytes("UTF-8"));
			out.write(head);

			// 读返回xml长度
			byte[] headLen = new byte[6];
			in = new DataInputStream(sc.getInputStream());
			IOUtils.readFully(in, headLen, 0, headLen.length);
			System.out.println("返回 len str：[" + new String(headLen, "UTF-8") + "]");
			int len = Integer.parseInt(new String(headLen, "UTF-8"));

			// 读xml内容
			byte[] tmpBuf = new byte[len];
			IOUtils.readFully(in, tmpBuf, 0, tmpBuf.length);
			String response = new String(tmpBuf, "UTF-8");
			System.out.println("传输结果：" + response);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException ine) {
					ine.printStackTrace();
				}
			}
			if (null != out) {
				try {
					out.close();
				} catch (IOException oute) {
					oute.printStackTrace();
				}
			}
			if (null != sc) {
				try {
					sc.close();
				} catch (IOException sce) {
					sce.printStackTrace();
				}
			}
		}
	}

}
