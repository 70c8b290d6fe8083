/*
 * Sends one XML request with fixed sample values and prints the server's reply. The exchange uses
 * six-digit, zero-padded decimal length prefixes in both directions, each followed by the UTF-8
 * body. The body is built with indentation and line breaks and also carries opFlag 0, isDispatcher
 * true and rspMode SYN. The target host comes from the fts.xml.host system property, with a
 * built-in default, while the port is fixed.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class XmlDemo {

    public static void main(String[] args) {

        // The arguments are, in order: transfer code, transfer type, client-side file path and
        // file name, matching the parameters of test.
        test("ecf002", "201", "/home/fts/apps/file/tes1/ecf002/test11.txt", "test1.txt");
    }

    public static void test(String tranCode, String transType, String ClientFileName, String FileName) {
        Socket sc = null;
        InputStream in = null;
        OutputStream out = null;

        try {

            // The tabs and newlines are part of the body and count toward the length prefix.
            StringBuilder sb = new StringBuilder()
                    .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<FileRoot>\n")
                    .append("\t<ClientFileName>").append(ClientFileName).append("</ClientFileName>\n")
                    .append("\t<FileName>").append(FileName).append("</FileName>\n")
                    .append("\t<FileMsgFlag>601</FileMsgFlag>\n")
                    .append("\t<msgType>0</msgType>\n")
                    .append("\t<tranCode>").append(tranCode).append("</tranCode>\n")
                    .append("\t<transType>").append(transType).append("</transType>\n")
                    .append("\t<opFlag>0</opFlag>\n")
                    .append("\t<isDispatcher>true</isDispatcher>\n")
                    .append("\t<rspMode>SYN</rspMode>\n")
                    .append("</FileRoot>");

            // Setting -Dfts.xml.host on the command line overrides the default host; the port
            // cannot be changed without editing this line.
            String host = System.getProperty("fts.xml.host", "172.31.176.97");
            int port = 8004;

            System.out.println(sb.toString());

            sc = new Socket(host, port);
            // Reads time out after 60 seconds, raising an IOException that the catch below prints.
            sc.setSoTimeout(60 * 1000);

            out = new DataOutputStream(sc.getOutputStream());

            byte[] head = sb.toString().getBytes("UTF-8");

            // 6位十进制长度前缀
            String lenPrefix = String.format("%06d", head.length);

            out.write(lenPrefix.getBytes("UTF-8"));

            out.write(head);

            byte[] headLen = new byte[6];

            in = new DataInputStream(sc.getInputStream());

            // The six length bytes must be read in full before the body size is known; readFully
            // throws EOFException if the stream ends early.
            IOUtils.readFully(in, headLen, 0, 6);

            System.out.println("返回len str:[" + new String(headLen, "UTF-8") + "]");

            // A non-numeric prefix throws NumberFormatException, which this catch does not handle,
            // though finally still closes everything.
            int len = Integer.parseInt(new String(headLen, "UTF-8"));
            byte[] tmpBuf = new byte[len];

            IOUtils.readFully(in, tmpBuf, 0, len);

            String response = new String(tmpBuf, "UTF-8");

            System.out.println("传输结果：" + response);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each resource is closed in its own try, so a failure on one still lets the later
            // ones close.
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
