package com.renribex.fts.stub;

import com.renribex.fts.client.FtpClientConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * The stand-ins of the tests, started once a test JVM on free ports, and a copy of the shipped
 * FtpClientConfig.properties pointed at them; FtpClientConfig.getInstance() reads that copy.
 */
public class StubFixture {

    public static File root;
    public static FtsServerStub fts;
    public static Path confFile;

    public static synchronized void start() throws Exception {
        if (fts != null) {
            return;
        }
        root = Files.createTempDirectory("fts-root").toFile();
        fts = new FtsServerStub(root, Collections.singletonMap("fts", "fts123"));
        fts.setPieceNum(64 * 1024);
        int port = fts.start(0);

        String conf = new String(Files.readAllBytes(Paths.get("FtpClientConfig.properties")), StandardCharsets.UTF_8)
                .replace("127.0.0.1:7001", "127.0.0.1:" + port);
        confFile = Files.createTempFile("FtpClientConfig", ".properties");
        Files.write(confFile, conf.getBytes(StandardCharsets.UTF_8));
        FtpClientConfig.setConfFilePath(confFile.toString());
        FtpClientConfig.getInstance();
    }

    /** the server's copy of a remote path */
    public static File remote(String path) {
        return new File(root, path);
    }
}
