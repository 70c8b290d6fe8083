/*
 * 启动本机的替身服务（stand-ins）：FTS服务端替身。端口取自工作目录的FtpClientConfig.properties
 * （servers.connect的端口），用户表为 fts/fts123。参数：文件根目录，默认target/fts-root。
 */
package com.renribex.fts.stub;

import com.renribex.fts.utils.PropertiesTool;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

public class StandIns {

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "target/fts-root");
        root.mkdirs();
        Properties conf = new Properties();
        PropertiesTool.load(conf, new File("FtpClientConfig.properties"));
        int port = Integer.parseInt(conf.getProperty("servers.connect").split(",")[0].split(":")[1]);

        FtsServerStub fts = new FtsServerStub(root, Collections.singletonMap("fts", "fts123"));
        fts.start(port);
        System.out.println("FTS server stand-in on port " + port + ", files under " + root.getAbsolutePath());
        Thread.currentThread().join();
    }
}
