/*
 * Sends one upload request XML to port 8004 and prints both the request and the framed reply. The
 * host comes from the system property fts.xml.host, with a built-in default, so test takes no host
 * argument. The request uses opFlag 0 and isDispatcher true, and otherwise follows the same
 * six-digit length header plus UTF-8 body exchange as the other request senders.
 */
package com.renribex.fts.test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class XmlFileUploadTest {

	public static void main(String[] args) {
		test("ecf002", "201", "/home/fts/apps/file/fileDir/fts/fts001/testxml.txt",
		"datanodeFileupload.txt");
	}

	public static void test(String tranCode, String transType,String ClientFileName,String FileName) {
		Socket sc = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			sb.append("<FileRoot>\n");
			sb.append("\t<ClientFileName>").append(ClientFileName)
					.append("</ClientFileName>\n");
			sb.append("\t<FileName>").append(FileName + "</FileName>\n");
			sb.append("\t<FileMsgFlag>601</FileMsgFlag>\n");
			sb.append("\t<msgType>0</msgType>\n");
			sb.append("\t<tranCode>").append(tranCode + "</tranCode>\n");
			sb.append("\t<transType>").append(transType + "</transType>\n");
			sb.append("\t<opFlag>0</opFlag>\n"); // 上传为0
			sb.append("\t<isDispatcher>true</isDispatcher>\n");
			sb.append("\t<rspMode>SYN</rspMode>\n");

			sb.append("</FileRoot>");

			String xml = sb.toString();
			// The full request is printed before connecting, so it is visible even when the
			// connection fails.
			System.out.println(xml);

			// Setting -Dfts.xml.host on the command line redirects the request without code
			// changes. Only the host varies; the port stays fixed at 8004.
			sc = new Socket(System.getProperty("fts.xml.host", "172.31.176.97"), 8004);
			sc.setSoTimeout(60000);

			// 发送xml
			out = new DataOutputStream(sc.getOutputStream());
			byte[] head = xml.getBytes("UTF-8");
			String xmlLenStr = String.format("%06d", head.length);// 头部6位
			out.write(xmlLenStr.getBytes("UTF-8"));
			out.write(head);

			// 读返回xml长度
			byte[] headLen = new byte[6];
			in = new DataInputStream(sc.getInputStream());
			IOUtils.readFully(in, headLen, 0, headLen.length);
			System.out.println("返回len str:[" + new String(headLen, "UTF-8")
					+ "]");
			// The header is parsed only after all six bytes are read. A header of 000045 makes the
			// next readFully wait for exactly 45 body bytes.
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
