/*
 * Sends one XML request over a raw TCP socket and prints the reply, without using the client
 * classes. test builds the request from its arguments and frames it with a six-digit length
 * prefix. It then reads a reply framed the same way, and in finally closes the input, the output
 * and the socket.
 */
package com.renribex.fts.test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class XmlFileDirDownloadTest {

	public static void main(String[] args) {
		String tranCode = "fts001";
		String transType="402";
		String ClientFileName="/home/fts/apps/file/fileDir/tes1/ecf002/datanodeDownloadDir";
		String FileName="/fts/fts001/testdir";
		String clientIp="172.31.176.100";
		test(tranCode, transType,ClientFileName,FileName,clientIp);
		
		
	}

	public static void test(String tranCode,String transType,String ClientFileName,String FileName,String clientIp)  {
		Socket sc = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			String request ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
			"<FileRoot>" + 
			"<ClientFileName>" + ClientFileName + "</ClientFileName>\n" + 
			"<FileName>" + FileName + "</FileName>" + 
			"<FileMsgFlag>701</FileMsgFlag>" +
			"<transType>" + transType + "</transType>\n" + 
			"<tranCode>" + tranCode + "</tranCode>" + 
			"<msgType>0</msgType>" +
			"<opFlag>3</opFlag>" +
			"<isDispatcher>false</isDispatcher>" +
			"<subDir>true</subDir>"+
			"</FileRoot>";			
			
			sc = new Socket(clientIp,8004);
			// Reads block for at most 60 seconds. A timeout raises SocketTimeoutException, which
			// the IOException handler below catches.
			sc.setSoTimeout(60000);
			
			out = new DataOutputStream(sc.getOutputStream());
			
			// 报文以6位长度前缀开头，后接报文体
			byte[] head = request.getBytes("UTF-8");
			// The prefix counts UTF-8 bytes, not characters, and is zero-padded to six digits; for
			// example, a 345-byte body is sent as "000345". Bodies must stay under 1,000,000 bytes
			// for the prefix to remain six digits.
			String lengthStr = String.format("%06d", head.length);
			
			out.write((lengthStr).getBytes("UTF-8"));
			out.write(head);
		
			byte[] headLen = new byte[6];
			in = new  DataInputStream(sc.getInputStream());
			// readFully blocks until exactly six bytes arrive and throws EOFException if the
			// stream ends first.
			IOUtils.readFully(in, headLen, 0, 6);
			System.out.println("返回 len str：[" + new String(headLen, "UTF-8") + "]");
	
			// A non-numeric header makes parseInt throw NumberFormatException. That exception is
			// not caught here, but the finally block still closes everything.
			int len = Integer.parseInt(new String(headLen, "UTF-8"));
			byte[] tmpBuf = new byte[len];
			IOUtils.readFully(in, tmpBuf, 0, len);
			String response = new String(tmpBuf, "UTF-8");
			System.out.println("传输结果：" + response);
	
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Each close has its own try, so a failure closing one resource does not stop the
			// others from closing.
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != sc) {
				try {
					sc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
	}
}
