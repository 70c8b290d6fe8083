package com.renribex.fts.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renribex.fts.client.download.FtpGet;
import com.renribex.fts.client.download.FtpGetDir;
import com.renribex.fts.client.upload.FtpPut;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.stub.StubFixture;
import com.renribex.fts.test.FileDirGetList;
import com.renribex.fts.utils.MD5Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StubFixture.start();
    }

    private File randomFile(String name, int len) throws Exception {
        byte[] bytes = new byte[len];
        new Random(len).nextBytes(bytes);
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void stoppedUploadResumesFromServerTmpFile() throws Exception {
        File local = randomFile("resume.bin", 400000);
        FtpClientConfig config = FtpClientConfig.getInstance();
        FtpPut.forTest = true;
        FtpPut.sleepSeconds = 2;
        try {
            new FtpPut(local.getPath(), "resume.bin", "fts001", 0, config).doPutFile(2);
            fail("the upload should stop on its timeout");
        } catch (FtpException e) {
            assertEquals("FTSE3014", e.getCode());
        } finally {
            FtpPut.forTest = false;
        }
        assertFalse(StubFixture.remote("fts/fts001/resume.bin").exists());

        long before = StubFixture.fts.bytesReceived.get();
        assertEquals("/fts/fts001/resume.bin", new FtpPut(local.getPath(), "resume.bin", "fts001", 1, config).doPutFile());
        assertTrue(StubFixture.fts.bytesReceived.get() - before < local.length());
        assertArrayEquals(Files.readAllBytes(local.toPath()),
                Files.readAllBytes(StubFixture.remote("fts/fts001/resume.bin").toPath()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        FtpClientConfig config = FtpClientConfig.getInstance(StubFixture.confFile.toString());
        config.setPasswdMd5(MD5Util.md5("wrong"));
        try {
            new FtpPut(randomFile("w.bin", 10).getPath(), "w.bin", "fts001", 0, config).doPutFile();
            fail();
        } catch (FtpException e) {
            assertEquals("FTSE1001", e.getCode());
        }
        assertFalse(StubFixture.remote("fts/fts001/w.bin").exists());
    }

    @Test
    public void missingRemoteFileGivesFalse() throws Exception {
        File local = new File(tmp.getRoot(), "none.bin");
        assertFalse(new FtpGet("/fts/fts001/none.bin", local.getPath(), "fts001", 0, FtpClientConfig.getInstance())
                .doGetFile());
        assertFalse(local.exists());
    }

    @Test
    public void getDirIntoExistingFileIsRefused() throws Exception {
        File file = randomFile("plain.txt", 5);
        assertFalse(new FtpGetDir("/fts", file.getPath(), "fts001", true, 0, FtpClientConfig.getInstance())
                .doGetFileDir());
        assertTrue(file.isFile());
    }

    @Test
    public void listNamesTheServersFiles() throws Exception {
        File dir = StubFixture.remote("fts/fts001/list");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "x.txt").toPath(), new byte[] {1});
        Files.write(new File(dir, "sub/y.txt").toPath(), new byte[] {2});
        assertEquals(Arrays.asList("/fts/fts001/list/x.txt"),
                FileDirGetList.getFileList("/fts/fts001/list", null, "fts001", null, false, false, false));
    }
}
