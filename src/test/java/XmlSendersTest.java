import static org.junit.Assert.assertTrue;

import com.renribex.fts.stub.StubFixture;
import com.renribex.fts.stub.XmlDispatcherStub;
import com.renribex.fts.test.XmlFileDirDownloadTest;
import com.renribex.fts.test.XmlFileDirRadioTest;
import com.renribex.fts.test.XmlFileUploadTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XML transfer commands against the dispatcher stand-in, on the ports that the senders name.
 */
public class XmlSendersTest {

    private static XmlDispatcherStub dispatcher;

    @BeforeClass
    public static void startDispatcher() throws Exception {
        dispatcher = new XmlDispatcherStub();
        dispatcher.start(8004, 6004);
        System.setProperty("fts.xml.host", "127.0.0.1");
    }

    @AfterClass
    public static void stopDispatcher() throws Exception {
        System.clearProperty("fts.xml.host");
        dispatcher.close();
    }

    /** each sender reads the whole reply, which the stand-in sends in several segments */
    @Test
    public void senderIsAnswered() {
        String out = StubFixture.stdout(() -> XmlFileUploadTest.test("ecf002", "201", "/tmp/c.txt", "up.txt"));
        assertTrue(out, out.contains("<FileName>up.txt</FileName>"));
        assertTrue(out, out.contains("<RspCode>" + XmlDispatcherStub.OK + "</RspCode>"));
        out = StubFixture.stdout(() -> TC.send("ecf002", "201", "/tmp/c.txt", "tc.txt"));
        assertTrue(out, out.contains("<FileName>tc.txt</FileName>"));

        String host = "127.0.0.1";
        // These senders are checked more strictly: FileName must be followed directly by RspCode
        // in the printed reply.
        Runnable[] senders = {
            () -> TransByXML.test("ecf002", "201", "/tmp/c.txt", "up.txt"),
            () -> XmlFileDirDownloadTest.test("fts001", "402", "/tmp/c", "up.txt", host),
            () -> XmlFileDirRadioTest.test("fts001", "502", "/tmp/c", "up.txt", host),
        };
        for (Runnable sender : senders) {
            out = StubFixture.stdout(sender);
            assertTrue(out, out.contains("<FileName>up.txt</FileName><RspCode>" + XmlDispatcherStub.OK + "</RspCode>"));
        }
    }

    @Test
    public void malformedXmlGetsErrorCode() {
        String out = StubFixture.stdout(() -> XmlDemo.test("ecf002", "201", "/tmp/c.txt", "a<b.txt"));
        assertTrue(out, out.contains("<RspCode>" + XmlDispatcherStub.BAD_XML + "</RspCode>"));
    }
}
