/*
 * 启动本机的替身服务（stand-ins）：FTS服务端替身及其命令端口，XML调度服务替身（8004和6004端口），
 * 和作为对象存储的s3proxy（真实的包，文件系统存储）。
 * 端口、OSS的密钥和桶名取自工作目录的FtpClientConfig.properties，FTS用户表为 fts/fts123。
 * 参数：数据目录，默认target，FTS文件在其下fts-root，对象在s3-root。
 */
package com.renribex.fts.stub;

import com.renribex.fts.client.OSSUtil;
import com.renribex.fts.utils.PropertiesTool;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

public class StandIns {

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target");
        Properties conf = new Properties();
        PropertiesTool.load(conf, new File("FtpClientConfig.properties"));
        int port = Integer.parseInt(conf.getProperty("servers.connect").split(",")[0].split(":")[1]);
        int cmdPort = Integer.parseInt(conf.getProperty("cmd.port"));
        String endpoint = conf.getProperty("endpoint");

        startS3(new File(dir, "s3-root"), URI.create(endpoint).getPort(), conf.getProperty("accessKeyId"),
                conf.getProperty("accessKeySecret"), conf.getProperty("bucketName"));
        File root = new File(dir, "fts-root");
        FtsServerStub fts = new FtsServerStub(root, Collections.singletonMap("fts", "fts123"));
        fts.start(port);
        fts.startCmd(cmdPort, OSSUtil.creatS3Client(endpoint, conf.getProperty("accessKeyId"),
                conf.getProperty("accessKeySecret")), conf.getProperty("bucketName"));
        new XmlDispatcherStub().start(8004, 6004);
        System.out.println("XML dispatcher stand-in on ports 8004 and 6004");
        System.out.println("FTS server stand-in on port " + port + " (command port " + cmdPort + "), files under "
                + root.getAbsolutePath() + "; s3proxy at " + endpoint);
        Thread.currentThread().join();
    }

    /**
     * 启动s3proxy，对象存放在dir下，建好桶
     * @return 实际端口（port为0时取空闲端口）
     */
    public static int startS3(File dir, int port, String accessKeyId, String accessKeySecret, String bucketName)
            throws Exception {
        dir.mkdirs();
        Properties props = new Properties();
        props.setProperty("jclouds.filesystem.basedir", dir.getAbsolutePath());
        BlobStore blobStore = ContextBuilder.newBuilder("filesystem").overrides(props)
                .build(BlobStoreContext.class).getBlobStore();
        blobStore.createContainerInLocation(null, bucketName);
        S3Proxy s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:" + port))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKeyId, accessKeySecret).build();
        s3Proxy.start();
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        return s3Proxy.getPort();
    }
}
