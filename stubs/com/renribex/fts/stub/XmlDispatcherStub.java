/*
 * FTS XML调度服务的替身（stand-in），不是真正的调度服务：真正的调度服务指挥其他机器上的代理传输文件，这里不重建。
 * 读6位十进制长度前缀和FileRoot XML，回复带长度前缀的FileRoot，复述请求的FileMsgFlag、tranCode（或castId）和FileName，
 * 并给出结果码RspCode（0000受理）；XML无法解析或缺少这些元素时回复错误码。回复分几段发出，如同网络上分成多个TCP段到达。
 */
package com.renribex.fts.stub;

import com.renribex.fts.utils.ThreadSleepUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlDispatcherStub implements Closeable {

    public static final String OK = "0000";
    public static final String BAD_XML = "FTSE9003";
    private static final String[] ECHOED = {"FileMsgFlag", "tranCode", "castId", "FileName"};

    private final List<ServerSocket> servers = new ArrayList<>();

    public void start(int... ports) throws IOException {
        for (int port : ports) {
            servers.add(FtsServerStub.listen(port, this::serve, "XML"));
        }
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    private void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[6];
        in.readFully(head);
        byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.UTF_8).trim())];
        in.readFully(body);
        String text = reply(body);
        byte[] reply = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = (String.format("%06d", reply.length) + text).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // 长度前缀和报文体都分段发出
        int[] cuts = {0, 3, 6 + reply.length / 2, frame.length};
        for (int i = 1; i < cuts.length; i++) {
            out.write(frame, cuts[i - 1], cuts[i] - cuts[i - 1]);
            out.flush();
            ThreadSleepUtil.sleepIngoreEx(50);
        }
    }

    private String reply(byte[] body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document rsp = factory.newDocumentBuilder().newDocument();
            Element rspRoot = rsp.createElement("FileRoot");
            rsp.appendChild(rspRoot);
            String code = BAD_XML;
            String msg = "XML无法解析";
            try {
                Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
                boolean complete = "FileRoot".equals(root.getNodeName());
                for (String name : ECHOED) {
                    Node node = root.getElementsByTagName(name).item(0);
                    if (node != null) {
                        append(rspRoot, name, node.getTextContent());
                    }
                }
                complete &= root.getElementsByTagName("FileMsgFlag").getLength() > 0
                        && root.getElementsByTagName("FileName").getLength() > 0
                        && (root.getElementsByTagName("tranCode").getLength() > 0
                        || root.getElementsByTagName("castId").getLength() > 0);
                code = complete ? OK : BAD_XML;
                msg = complete ? "已受理（替身，不执行传输）" : "缺少FileMsgFlag、tranCode/castId或FileName";
            } catch (org.xml.sax.SAXException e) {
                msg = "XML无法解析: " + e.getMessage();
            }
            append(rspRoot, "RspCode", code);
            append(rspRoot, "RspMsg", msg);
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(rsp), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void append(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        element.setTextContent(text);
        parent.appendChild(element);
    }
}
