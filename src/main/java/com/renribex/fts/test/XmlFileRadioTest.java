/*
 * Sends one XML request with FileMsgFlag 501 for a single file to port 8004 of the given host and
 * prints the reply. Here the tranCode argument is written into a castId element instead of
 * tranCode, no transType element is sent, and the client path is passed without slash conversion.
 * Framing and cleanup match the other request senders in this package: a six-digit byte-count
 * header, a UTF-8 body, and closing of streams and socket in finally.
 */
package com.renribex.fts.test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class XmlFileRadioTest {

	public static void main(String[] args) {
		test("ECF601", "501", "D:\\RadioTest.txt", "RadioTest.docx","10.21.80.23");
	}

	public static void test(String tranCode, String transType, String ClientFileName,
			String FileName,String clientIp) {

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
			sb.append("\t<FileMsgFlag>501</FileMsgFlag>\n");
			sb.append("\t<msgType>0</msgType>\n");
			// The value placed in castId is the first argument of test, so callers pass the cast
			// identifier in the tranCode slot.
			sb.append("\t<castId>").append(tranCode + "</castId>\n");
			sb.append("\t<opFlag>3</opFlag>\n");
			sb.append("\t<rspMode>SYN</rspMode>\n");
			sb.append("</FileRoot>");

			String xml = sb.toString();
			sc = new Socket(clientIp, 8004);
			sc.setSoTimeout(60000);

			// 发送xml
			out = new DataOutputStream(sc.getOutputStream());
			byte[] head = xml.getBytes("UTF-8");
			// The header is written before the body, because the receiver reads the six digits
			// first to learn how many XML bytes follow.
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
