import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renribex.fts.stub.StubFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs as a user starts them: the API command line, and the public calls of Demo and Test.
 */
public class ApiJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StubFixture.start();
    }

    static byte[] randomBytes(int len) {
        byte[] bytes = new byte[len];
        // The length is the seed, so the same length always yields the same bytes and a failing
        // case repeats exactly.
        new Random(len).nextBytes(bytes);
        return bytes;
    }

    static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @org.junit.Test
    public void putAndGetFileThroughApi() throws Exception {
        byte[] data = randomBytes(300000);
        File local = write(new File(tmp.getRoot(), "a.bin"), data);
        API.main(new String[] {"put", local.getPath(), "api/a.bin", "fts001", "3"});
        assertArrayEquals(data, read(StubFixture.remote("fts/fts001/api/a.bin")));

        File got = new File(tmp.getRoot(), "got/a.bin");
        API.main(new String[] {"get", got.getPath(), "/fts/fts001/api/a.bin", "fts001", "3"});
        assertArrayEquals(data, read(got));
    }

    @org.junit.Test
    public void putFileInPieces() throws Exception {
        byte[] data = randomBytes(200000);
        File local = write(new File(tmp.getRoot(), "p.bin"), data);
        // putFile returns the absolute remote path, which is checked as well as the content.
        assertEquals("/fts/fts001/piece.bin", Test.putFile(local.getPath(), "piece.bin", "fts001"));
        assertArrayEquals(data, read(StubFixture.remote("fts/fts001/piece.bin")));
    }

    @org.junit.Test
    public void putAndGetFolderThroughApi() throws Exception {
        File dir = tmp.newFolder("dir");
        byte[] a = randomBytes(1000);
        byte[] b = randomBytes(70000);
        write(new File(dir, "a.txt"), a);
        write(new File(dir, "sub/b.txt"), b);

        // With the last argument false, only the top-level a.txt is sent, so sub/b.txt must be
        // absent. The second run, with true, sends the subfolder too.
        API.main(new String[] {"putdir", dir.getPath(), "top", "fts001", "0", "false"});
        assertArrayEquals(a, read(StubFixture.remote("fts/fts001/top/a.txt")));
        assertFalse(StubFixture.remote("fts/fts001/top/sub/b.txt").exists());

        API.main(new String[] {"putdir", dir.getPath(), "all", "fts001", "2", "true"});
        assertArrayEquals(b, read(StubFixture.remote("fts/fts001/all/sub/b.txt")));

        File back = new File(tmp.getRoot(), "back");
        // getdir with true must rebuild both levels of the folder under back.
        API.main(new String[] {"getdir", back.getPath(), "/fts/fts001/all", "fts001", "1", "true"});
        assertArrayEquals(a, read(new File(back, "a.txt")));
        assertArrayEquals(b, read(new File(back, "sub/b.txt")));
    }

    @org.junit.Test
    public void putAndGetBytes() throws Exception {
        byte[] data = randomBytes(150000);
        // A round trip with no local file: the bytes go up from memory and come back as an array.
        assertEquals("/fts/fts001/stream.bin", Demo.putStream(data, "stream.bin", "fts001"));
        assertArrayEquals(data, read(StubFixture.remote("fts/fts001/stream.bin")));
        assertArrayEquals(data, Demo.getStream("/fts/fts001/stream.bin", "fts001"));
    }

    @org.junit.Test
    public void wrongArgumentsPrintUsage() {
        // A put with too few arguments must print the usage text, including the upload command's
        // heading.
        assertTrue(StubFixture.stdout(() -> API.main(new String[] {"put", "x"})).contains("命令-文件上传"));
    }

    @org.junit.Test
    public void smallMainRuns() {
        // Only checks that the main prints a line containing the expected folder and file names.
        String out = StubFixture.stdout(() -> com.renribex.fts.test.test.main(new String[0]));
        assertTrue(out.contains("dirTest/sdk文件夹aFile.txt"));
    }
}
