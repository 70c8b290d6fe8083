package com.renribex.fts.stub;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.OSSUtil;
import com.renribex.fts.utils.PropertiesTool;

import com.amazonaws.services.s3.AmazonS3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;

/**
 * The stand-ins of the tests, started once a test JVM on free ports (the FTS server with its command
 * port, and s3proxy), and a copy of the shipped FtpClientConfig.properties pointed at them;
 * FtpClientConfig.getInstance() reads that copy.
 */
public class StubFixture {

    public static final String BUCKET = "fts";
    public static File root;
    public static FtsServerStub fts;
    public static Path confFile;
    public static AmazonS3 s3;

    public static synchronized void start() throws Exception {
        // A non-null value means start already ran. Because the method is synchronized, one JVM
        // starts everything only once.
        if (fts != null) {
            return;
        }
        File dir = Files.createTempDirectory("fts-stand-ins").toFile();
        // Port 0 binds any free port, and the call returns the port it bound.
        int s3Port = StandIns.startS3(new File(dir, "s3-root"), 0, "ftsaccess", "ftssecret", BUCKET);
        String endpoint = "http://127.0.0.1:" + s3Port;
        s3 = OSSUtil.creatS3Client(endpoint, "ftsaccess", "ftssecret");

        root = new File(dir, "fts-root");
        fts = new FtsServerStub(root, Collections.singletonMap("fts", "fts123"));
        // Pieces of 65536 bytes are far smaller than the server's default of 5 MiB.
        fts.setPieceNum(64 * 1024);
        int port = fts.start(0);
        int cmdPort = fts.startCmd(0, s3, BUCKET);

        Properties conf = new Properties();
        // This is a relative path, so it resolves against the working directory.
        PropertiesTool.load(conf, new File("FtpClientConfig.properties"));
        conf.setProperty("servers.connect", "127.0.0.1:" + port);
        conf.setProperty("cmd.port", String.valueOf(cmdPort));
        conf.setProperty("endpoint", endpoint);
        confFile = Files.createTempFile("FtpClientConfig", ".properties");
        try (OutputStream out = Files.newOutputStream(confFile)) {
            conf.store(out, null);
        }
        // The path must be set before getInstance() so that the instance reads this copy.
        FtpClientConfig.setConfFilePath(confFile.toString());
        FtpClientConfig.getInstance();
    }

    /** the server's copy of a remote path */
    public static File remote(String path) {
        return new File(root, path);
    }

    /** what the call prints on standard output */
    public static String stdout(Runnable call) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            call.run();
        } finally {
            // Standard output is restored even when the call throws.
            System.setOut(stdout);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
