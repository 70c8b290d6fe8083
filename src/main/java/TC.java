/*
 * Sends one XML request over TCP and prints the reply, using framing in which each message is a
 * six-digit, zero-padded decimal byte count followed by that many UTF-8 bytes. main does nothing,
 * so send has to be called from elsewhere. send builds the XML from its arguments, writes the
 * prefix and then the body, reads the six-byte reply length and then the reply body. It closes the
 * input, the output and the socket in finally on every path.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class TC {
    public static void main(String[] args) {
    }

    public static void send(String tranCode,String transType, String ClientFileName, String FileName) {
        Socket sc = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            // Argument values are placed into the element text exactly as given.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<FileRoot>" +
                    "<ClientFileName>"+ClientFileName+"</ClientFileName>\n" +
                    "<FileName>"+FileName+"</FileName>" +
                    "<FileMsgFlag>701</FileMsgFlag>" +
                    "<transType>"+transType+"</transType>\n" +
                    "<tranCode>"+tranCode+"</tranCode>" +
                    "<msgType>0</msgType>" +
                    "<opFlag>3</opFlag>" +
                    "<subDir>true</subDir>" +
                    "<taskID>FTS00120190719000032</taskID>" +
                    "</FileRoot>";

            System.out.println(xml);

            sc = new Socket("127.0.0.1", 6004);
            // Reads wait at most 60 seconds; a timeout raises an IOException that is caught below.
            sc.setSoTimeout(60 * 1000);

            out = new DataOutputStream(sc.getOutputStream());

            byte[] head = xml.getBytes("UTF-8");

            // 6位十进制长度前缀
            String lenPrefix = String.format("%06d", head.length);


            // The prefix has to go out before the body, because the reply side reads six bytes
            // first to learn how much follows.
            out.write(lenPrefix.getBytes("UTF-8"));
            out.write(head);

            byte[] headLen = new byte[6];

            in = new DataInputStream(sc.getInputStream());

            // readFully keeps reading until all six bytes arrive and throws EOFException if the
            // stream ends first.
            IOUtils.readFully(in, headLen, 0, 6);

            // A prefix that is not a number throws NumberFormatException, which this catch does
            // not handle, though finally still closes the resources.
            int len = Integer.parseInt(new String(headLen, "UTF-8"));
            byte[] tmpBuf = new byte[len];

            IOUtils.readFully(in, tmpBuf, 0, len);

            String response = new String(tmpBuf, "UTF-8");

            System.out.println("传输结果：" + response);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close is wrapped on its own, so a failure closing one resource does not skip
            // the others.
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
