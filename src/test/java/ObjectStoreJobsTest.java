import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.renribex.fts.client.OSSUtil;
import com.renribex.fts.stub.StubFixture;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The object store jobs against s3proxy, and the download link from the command port.
 */
public class ObjectStoreJobsTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StubFixture.start();
    }

    private static void apiWithOSS(String... args) {
        // The property is global to the JVM, so the finally block clears it even when the command
        // throws, and other tests take the plain path.
        System.setProperty("isOSS", "true");
        try {
            API.main(args);
        } finally {
            System.clearProperty("isOSS");
        }
    }

    private static byte[] object(String key) throws Exception {
        // Closing the object content releases the underlying HTTP connection.
        try (InputStream in = StubFixture.s3.getObject(StubFixture.BUCKET, key).getObjectContent()) {
            return IOUtils.toByteArray(in);
        }
    }

    /** a local file whose path, relative to the working folder, becomes its object key */
    private static byte[] sendToOSS(String key, int len) throws Exception {
        byte[] data = ApiJobsTest.randomBytes(len);
        ApiJobsTest.write(new File(key), data);
        // The key passed is the local relative path, and success is reported as a boolean.
        assertTrue(OSSUtil.sendFileToOSS(key));
        return data;
    }

    @Test
    public void putFromObjectStore() throws Exception {
        byte[] data = sendToOSS("target/oss/from.bin", 200000);
        apiWithOSS("put", "target/oss/from.bin", "fromoss.bin", "fts001", "3");
        assertArrayEquals(data, ApiJobsTest.read(StubFixture.remote("fts/fts001/fromoss.bin")));
        // After a put sourced from the bucket, no multipart upload may be left open.
        assertTrue(StubFixture.s3.listMultipartUploads(new ListMultipartUploadsRequest(StubFixture.BUCKET))
                .getMultipartUploads().isEmpty());
    }

    @Test
    public void getIntoObjectStoreInParts() throws Exception {
        byte[] data = ApiJobsTest.randomBytes(6 * 1024 * 1024);
        ApiJobsTest.write(StubFixture.remote("fts/fts001/tooss.bin"), data);
        // S3 parts but the last are at least 5 MB: the server's pieces become the parts
        StubFixture.fts.setPieceNum(5 * 1024 * 1024);
        try {
            // A 5 MiB piece size with 6 MiB of data gives two pieces, 5242880 then 1048576 bytes,
            // so only the last part is below the S3 minimum.
            apiWithOSS("get", "oss/tooss.bin", "/fts/fts001/tooss.bin", "fts001", "2");
        } finally {
            // Restored in finally, so later tests keep the 64 KB piece size even if the get
            // throws.
            StubFixture.fts.setPieceNum(64 * 1024);
        }
        assertArrayEquals(data, object("oss/tooss.bin"));
    }

    @Test
    public void downloadLinkFetchesTheObject() throws Exception {
        byte[] data = sendToOSS("target/oss/link.bin", 1000);
        String out = StubFixture.stdout(() -> API.main(new String[] {"getUrl", "target/oss/link.bin", "fts001", "7"}));
        String url = out.substring(out.indexOf("http://")).trim();
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(data, IOUtils.toByteArray(in));
        }
        // A key with no object must print the failure message instead of a link.
        out = StubFixture.stdout(() -> API.main(new String[] {"getUrl", "target/oss/none.bin", "fts001", "7"}));
        assertTrue(out.contains("超链接失败"));
    }

    @Test
    public void objectStoreUtility() throws Exception {
        sendToOSS("target/list/a.txt", 10);
        sendToOSS("target/list/sub/b.txt", 10);
        List<String> all = new ArrayList<>();
        // With recursive true, both objects under the prefix are listed. The assertion expects one
        // summary's ETag field to hold the path relative to the prefix, sub/b.txt.
        for (S3ObjectSummary summary : OSSUtil.getObjects(StubFixture.s3, true, StubFixture.BUCKET, "target/list/")) {
            all.add(summary.getETag());
        }
        assertEquals(2, all.size());
        assertTrue(all.contains("sub/b.txt"));
        // With false, only the direct child a.txt is listed, under its full key.
        List<S3ObjectSummary> top = OSSUtil.getObjects(StubFixture.s3, false, StubFixture.BUCKET, "target/list/");
        assertEquals(1, top.size());
        assertEquals("target/list/a.txt", top.get(0).getKey());
        // For a missing key, getObjectURL gives the string "false" rather than a URL.
        assertEquals("false", OSSUtil.getObjectURL(StubFixture.s3, 1, StubFixture.BUCKET, "target/list/none"));
    }
}
