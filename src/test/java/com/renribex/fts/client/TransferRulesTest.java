package com.renribex.fts.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renribex.fts.client.download.FtpGet;
import com.renribex.fts.client.download.FtpGetDir;
import com.renribex.fts.client.download.FtpGetStreamToOSS;
import com.renribex.fts.client.report.FtpPutReport;
import com.renribex.fts.client.upload.FtpPut;
import com.renribex.fts.common.chunk.ChunkConfig;
import com.renribex.fts.common.dto.FileDownloadAuthRspDto;
import com.renribex.fts.common.dto.FileDownloadDataRspDto;
import com.renribex.fts.common.dto.InitDto;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.common.helper.DtoStreamChunkHelper;
import com.renribex.fts.stub.FtsServerStub;
import com.renribex.fts.stub.StubFixture;
import com.renribex.fts.test.FileDirGetList;
import com.renribex.fts.utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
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
        // As in ApiJobsTest, the length is the seed, so equal lengths repeat their bytes.
        new Random(len).nextBytes(bytes);
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void stoppedUploadResumesFromServerTmpFile() throws Exception {
        File local = randomFile("resume.bin", 400000);
        FtpClientConfig config = FtpClientConfig.getInstance();
        // With forTest on and sleepSeconds at 2, both calls below are expected to stop on their
        // timeout with FTSE3014. The first timeout is given as 2, the second, alongside a report,
        // as 2000.
        FtpPut.forTest = true;
        FtpPut.sleepSeconds = 2;
        try {
            new FtpPut(local.getPath(), "resume.bin", "fts001", 0, config).doPutFile(2);
            fail("the upload should stop on its timeout");
        } catch (FtpException e) {
            assertEquals("FTSE3014", e.getCode());
        }
        try {
            new FtpPut(local.getPath(), "resume.bin", "fts001", 0, config).doPutFile(true, new FtpPutReport(), 2000);
            fail("the timeout given with a report holds too");
        } catch (FtpException e) {
            assertEquals("FTSE3014", e.getCode());
        } finally {
            FtpPut.forTest = false;
        }
        // Neither stopped upload may leave the final remote file.
        assertFalse(StubFixture.remote("fts/fts001/resume.bin").exists());

        long before = StubFixture.fts.bytesReceived.get();
        assertEquals("/fts/fts001/resume.bin", new FtpPut(local.getPath(), "resume.bin", "fts001", 1, config).doPutFile());
        assertTrue(StubFixture.fts.bytesReceived.get() - before < local.length());
        // The resumed file must still match byte for byte, so the data sent before and after the
        // stop joins correctly.
        assertArrayEquals(Files.readAllBytes(local.toPath()),
                Files.readAllBytes(StubFixture.remote("fts/fts001/resume.bin").toPath()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        FtpClientConfig config = FtpClientConfig.getInstance(StubFixture.confFile.toString());
        // A wrong password md5 on the config must fail authentication with FTSE1001 and store
        // nothing.
        config.setPasswdMd5(MD5Util.md5("wrong"));
        try {
            new FtpPut(randomFile("w.bin", 10).getPath(), "w.bin", "fts001", 0, config).doPutFile();
            fail();
        } catch (FtpException e) {
            assertEquals("FTSE1001", e.getCode());
        }
        assertFalse(StubFixture.remote("fts/fts001/w.bin").exists());
        // a folder download whose list is refused downloads nothing and says so
        assertFalse(new FtpGetDir("/fts/fts001", new File(tmp.getRoot(), "w").getPath(), "fts001", true, 0, config)
                .doGetFileDir());
    }

    @Test
    public void missingRemoteFileGivesFalse() throws Exception {
        File local = new File(tmp.getRoot(), "none.bin");
        // A missing remote file gives false rather than an exception, and no local file may
        // appear.
        assertFalse(new FtpGet("/fts/fts001/none.bin", local.getPath(), "fts001", 0, FtpClientConfig.getInstance())
                .doGetFile());
        assertFalse(local.exists());
    }

    @Test
    public void getDirIntoExistingFileIsRefused() throws Exception {
        File file = randomFile("plain.txt", 5);
        // The target is an existing regular file, so the folder download must refuse and leave
        // that file intact.
        assertFalse(new FtpGetDir("/fts", file.getPath(), "fts001", true, 0, FtpClientConfig.getInstance())
                .doGetFileDir());
        assertTrue(file.isFile());

        // a file that can't be stored: a local folder stands in its place
        File remote = StubFixture.remote("fts/fts001/way/x.txt");
        remote.getParentFile().mkdirs();
        Files.write(remote.toPath(), new byte[] {1});
        File back = tmp.newFolder("way");
        // x.txt is made a non-empty folder, so the downloaded file can't take its place, and the
        // whole folder job must report false.
        new File(back, "x.txt/keep").mkdirs();
        assertFalse(new FtpGetDir("/fts/fts001/way", back.getPath(), "fts001", false, 0, FtpClientConfig.getInstance())
                .doGetFileDir());
    }

    @Test
    public void getDirUsesItsOwnConfig() throws Exception {
        File root = tmp.newFolder("other-root");
        try (FtsServerStub other = new FtsServerStub(root, Collections.singletonMap("fts", "fts123"))) {
            FtpClientConfig config = FtpClientConfig.getInstance(StubFixture.confFile.toString());
            // start(0) takes a free port, which is set on this config. Only this root holds o.txt,
            // so the download can succeed only if it goes to that port.
            config.setPort(other.start(0));
            File remote = new File(root, "fts/fts001/own/o.txt");
            remote.getParentFile().mkdirs();
            Files.write(remote.toPath(), new byte[] {7});
            File back = new File(tmp.getRoot(), "own");
            assertTrue(new FtpGetDir("/fts/fts001/own", back.getPath(), "fts001", false, 0, config).doGetFileDir());
            assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(back, "o.txt").toPath()));
        }
    }

    /**
     * A server that sends a file's first piece with the end flag but not the last-chunk flag, as when the transfer
     * breaks off: neither a local file nor an object is left.
     */
    @Test
    public void interruptedDownloadLeavesNothing() throws Exception {
        // Port 0 picks a free port. The peer thread serves two connections, one for FtpGet and one
        // for FtpGetStreamToOSS.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = server.accept()) {
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();
                        // Follows the exchange order: InitDto, the client's auth request, an auth
                        // reply for an 8-byte file in 4-byte pieces, the data request, then one
                        // piece.
                        DtoStreamChunkHelper.writeAndFlushDto(out, new InitDto());
                        DtoStreamChunkHelper.readDto(in);
                        FileDownloadAuthRspDto auth = new FileDownloadAuthRspDto();
                        auth.setAuth(true);
                        auth.setFileExists(true);
                        auth.setPieceNum(4);
                        auth.setFileSize(8);
                        DtoStreamChunkHelper.writeAndFlushDto(out, auth);
                        DtoStreamChunkHelper.readDto(in);
                        FileDownloadDataRspDto data = new FileDownloadDataRspDto();
                        data.setPieceNum(4);
                        data.setReadLen(4);
                        data.fileCont(new byte[] {1, 2, 3, 4});
                        // Only the first 4 of the announced 8 bytes are sent before this frame
                        // ends the exchange.
                        DtoStreamChunkHelper.writeAndFlushDto(out, data, new ChunkConfig(false, true));
                        // Reads whatever the client sends next. An IOException, for example from
                        // accept once the server socket is closed, ends the thread.
                        DtoStreamChunkHelper.readDto(in);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            peer.start();
            FtpClientConfig config = FtpClientConfig.getInstance(StubFixture.confFile.toString());
            config.setPort(server.getLocalPort());

            File local = new File(tmp.getRoot(), "cut.bin");
            // FtpGet must return false and leave no cut.bin behind.
            assertFalse(new FtpGet("/fts/fts001/cut.bin", local.getPath(), "fts001", 0, config).doGetFile());
            assertFalse(local.exists());

            assertFalse(new FtpGetStreamToOSS("oss/cut.bin", "/fts/fts001/cut.bin", "fts001", false, false, config)
                    .doGetFileFromSreverToOSS());
            // The object-store download must also report false and leave no object under its key.
            assertFalse(StubFixture.s3.doesObjectExist(StubFixture.BUCKET, "oss/cut.bin"));
        }
    }

    @Test
    public void listNamesTheServersFiles() throws Exception {
        File dir = StubFixture.remote("fts/fts001/list");
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "x.txt").toPath(), new byte[] {1});
        Files.write(new File(dir, "sub/y.txt").toPath(), new byte[] {2});
        // With these arguments only x.txt is listed, as a full remote path. sub/y.txt in the
        // subfolder is not.
        assertEquals(Arrays.asList("/fts/fts001/list/x.txt"),
                FileDirGetList.getFileList("/fts/fts001/list", null, "fts001", null, false, false, false));
    }
}
