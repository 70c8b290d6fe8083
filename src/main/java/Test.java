/*
 * Sample that uploads a fixed local file through FtpPut and prints the server path it returns. It
 * uses the configuration singleton like the other examples. getFileList shows how to list a remote
 * directory through FtpGetDir and is not called from main.
 */
import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.download.FtpGetDir;
import com.renribex.fts.client.upload.FtpPut;
import com.renribex.fts.common.error.FtpException;

import java.io.IOException;
import java.util.List;

public class Test {
    public static void main(String[] args) throws FtpException, IOException {
        String localFileName = "D:\\sdk上传文件.txt";              // 本地文件名（绝对路径）
        String remoteFileName = "demo.txt";                  // 远程文件名（相对路径）
        String tranCode = "fts001";

        System.out.println("文件上传");
        String pf = putFile(localFileName, remoteFileName, tranCode);
        System.out.println("文件上传成功：" + pf);
    }

    /**
     * 文件上传
     *
     * @param localFileName  本地文件名（绝对路径）
     * @param remoteFileName 远程文件明（相对路径）
     * @param tranCode       交易码
     * @return 返回结果 服务器保存的路径
     * @throws FtpException
     * @throws IOException
     */
    public static String putFile(String localFileName, String remoteFileName, String tranCode) throws FtpException, IOException {

        //获取配置实例
        FtpClientConfig config = FtpClientConfig.getInstance();

        // This FtpPut constructor takes three booleans, false, false and true, before the
        // configuration.
        FtpPut ftpPut = new FtpPut(localFileName, remoteFileName, tranCode, false, false, true, config);

        //开始传输文件
        String filePath = ftpPut.doPutFile();
        return filePath;
    }

    /*
     * 获取指定目录下的文件列表，并输出
     */
    public static void getFileList() throws FtpException, IOException {
        //获取配置实例
        FtpClientConfig config = FtpClientConfig.getInstance();

        // A null local path is passed because this object is only used to list the remote
        // directory, not to download it.
        FtpGetDir ftpGet = new FtpGetDir("/demo/fts001", null, "fts001", config);
        List fileList = ftpGet.doGetFlieList();
        System.out.println(fileList);
    }
}
