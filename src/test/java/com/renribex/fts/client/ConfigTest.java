package com.renribex.fts.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renribex.fts.client.model.NodeInfo;
import com.renribex.fts.client.upload.FtpPut;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.common.model.Node;
import com.renribex.fts.stub.FtsServerStub;
import com.renribex.fts.stub.StubFixture;
import com.renribex.fts.utils.PropertiesTool;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StubFixture.start();
    }

    @After
    public void restoreConfPath() {
        FtpClientConfig.setConfFilePath(StubFixture.confFile.toString());
    }

    /** a config file for the stand-in with a plain passwd and no node list */
    private String plainConfig(String name) throws Exception {
        Properties conf = new Properties();
        PropertiesTool.load(conf, StubFixture.confFile.toFile());
        conf.setProperty("passwd", "fts123");
        conf.remove("nodesInfo");
        conf.remove("nodelist.version");
        conf.remove("vsysmap");
        File file = tmp.newFile(name);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            conf.store(out, null);
        }
        return file.getPath();
    }

    private static Properties load(String path) throws Exception {
        Properties conf = new Properties();
        PropertiesTool.load(conf, new File(path));
        return conf;
    }

    private static void assertStubNode(List<Node> nodes) {
        assertEquals(1, nodes.size());
        assertEquals("stub-node", nodes.get(0).getName());
        assertEquals("127.0.0.1", nodes.get(0).getIp());
    }

    @Test
    public void plainPasswordIsStoredEncryptedAndStillWorks() throws Exception {
        String path = plainConfig("a.properties");
        // Loading alone rewrites the file: the stored passwd must carry the ${3DES} prefix and no
        // longer contain the plain text.
        FtpClientConfig.getInstance(path);
        String stored = load(path).getProperty("passwd");
        assertTrue(stored.startsWith("${3DES}"));
        assertFalse(stored.contains("fts123"));

        File local = tmp.newFile("p.txt");
        Files.write(local.toPath(), new byte[] {1, 2, 3});
        assertEquals("/fts/fts001/pw.txt",
                new FtpPut(local.getPath(), "pw.txt", "fts001", 0, FtpClientConfig.getInstance(path)).doPutFile());
    }

    @Test
    public void transferSavesServersNodeList() throws Exception {
        String path = plainConfig("a.properties");
        File local = tmp.newFile("n.txt");
        new FtpPut(local.getPath(), "n.txt", "fts001", 0, FtpClientConfig.getInstance(path)).doPutFile();
        assertEquals(FtsServerStub.NODELIST_VERSION, load(path).getProperty("nodelist.version"));

        FtpClientConfig config = FtpClientConfig.getInstance(path);
        assertStubNode(config.getDataNodeList(FtsServerStub.SYS_NAME));
        List<NodeInfo> infos = config.getNodeInfos(FtsServerStub.SYS_NAME);
        assertEquals(1, infos.size());
        // The node's port must equal the port part of servers.connect in the same file, taken
        // after the ':'.
        assertEquals(Integer.parseInt(load(path).getProperty("servers.connect").split(":")[1]), infos.get(0).getPort());
    }

    @Test
    public void defaultConfigIsLoadedFromItsFile() throws Exception {
        // Clearing the static singleton makes getInstance(false) build a new one. The saved
        // instance is put back in finally for the other tests.
        Field field = FtpClientConfig.class.getDeclaredField("instance");
        field.setAccessible(true);
        FtpClientConfig shared = (FtpClientConfig) field.get(null);
        field.set(null, null);
        try {
            // the first call may be the one with the flag
            FtpClientConfig config = FtpClientConfig.getInstance(false);
            assertEquals(shared.getPort(), config.getPort());
            // A later call without the flag must return the same object the flagged call created.
            assertSame(config, FtpClientConfig.getInstance());
        } finally {
            field.set(null, shared);
        }

        // no path given and none in the working folder: the configPath folder's file
        File dir = tmp.newFolder("conf");
        Files.copy(StubFixture.confFile, new File(dir, "FtpClientConfig.properties").toPath());
        String userDir = System.getProperty("user.dir");
        // user.dir points at an empty folder and the conf path is null, so the configPath folder
        // is the only place holding a config file.
        System.setProperty("user.dir", tmp.newFolder("work").getPath());
        System.setProperty("configPath", dir.getPath());
        FtpClientConfig.setConfFilePath(null);
        try {
            assertEquals(shared.getPort(), new FtpClientConfig(false).getPort());
        } finally {
            System.setProperty("user.dir", userDir);
            System.clearProperty("configPath");
        }
    }

    @Test
    public void forcedUpdateFetchesNodeListOnce() throws Exception {
        String path = plainConfig("a.properties");
        // The true flag makes the constructor fetch the node list and write it into nodesInfo in
        // the file.
        FtpClientConfig config = new FtpClientConfig(true, path);
        assertTrue(load(path).getProperty("nodesInfo").contains("stub-node"));
        assertStubNode(config.getDataNodeList(FtsServerStub.SYS_NAME));

        assertStubNode(FtpClientConfig.getInstance(plainConfig("b.properties")).fetchDataNodeList(FtsServerStub.SYS_NAME));

        path = plainConfig("c.properties");
        config = FtpClientConfig.getInstance(path);
        try {
            // An unknown system name must throw FTSE3011; if the call returns at all, the test
            // fails.
            config.fetchDataNodeList("other");
            fail();
        } catch (FtpException e) {
            assertEquals("FTSE3011", e.getCode());
        }
        // the forced update was tried before giving up
        assertTrue(load(path).getProperty("nodesInfo").contains("stub-node"));
    }
}
