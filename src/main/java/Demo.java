/*
 * Sample calls to the transfer client, each getting the configuration singleton, building a
 * transfer object and running it once. main only runs the upload example, and its result is the
 * server-side path returned by doPutFile. The other helpers show downloading to a file, uploading
 * a byte array and downloading into memory, and they pass exceptions to the caller instead of
 * catching them.
 */
import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.download.FtpGet;
import com.renribex.fts.client.download.FtpGetStream;
import com.renribex.fts.client.upload.FtpPut;
import com.renribex.fts.client.upload.FtpPutStream;
import com.renribex.fts.common.error.FtpException;

import java.io.IOException;

public class Demo {
    public static void main(String[] args) throws FtpException, IOException {
        String localFileName = "D:\\sdk上传文件2.txt";              // 本地文件名（绝对路径）
        String remoteFileName = "sdk测试文件2.txt";                  // 远程文件名（相对路径）
        String tranCode = "tes001";
        String filePath = "";

        System.out.println("文件上传");
        String pf = putFile(localFileName, remoteFileName, tranCode);
        System.out.println("文件上传成功：" + pf);
    }

    /*
     * 文件上传示例
     */
    public static String putFile(String localFileName, String remoteFileName, String tranCode) throws FtpException, IOException {
        //获取配置实例
        FtpClientConfig config = FtpClientConfig.getInstance();
        // The same true, true pair is passed to each transfer object in this class, together with
        // the configuration.
        FtpPut ftpPut = new FtpPut(localFileName, remoteFileName, tranCode, true, true, config);
        //开始传输文件
        String filePath = ftpPut.doPutFile();

        return filePath;
    }

    /*
     * 文件下载示例
     */
    public static boolean getFile(String remoteFileName, String localFileName, String tranCode) throws FtpException, IOException {
        //获取配置实例
        FtpClientConfig config = FtpClientConfig.getInstance();
        // FtpGet is called with the remote name first and the local name second, and it takes
        // three booleans here.
        FtpGet ftpGet = new FtpGet(remoteFileName, localFileName, tranCode, true, true, false, config);

        //开始下载文件
        boolean flag = ftpGet.doGetFile();

        return flag;
    }

    /*
     * 流式上传示例
     */
    public static String putStream(byte[] localStream, String remoteFileName, String tranCode) throws FtpException, IOException {
        //获取配置实例
        FtpClientConfig config = FtpClientConfig.getInstance();
        FtpPutStream fts = new FtpPutStream(localStream, remoteFileName, tranCode, true, true, config);
        //开始上传文件流
        String filePath = fts.doPutFile();
        return filePath;
    }

    /*
     * 流式下载示例
     */
    public static byte[] getStream(String remoteFileName, String tranCode) throws FtpException, IOException {
        //获取配置实例
        FtpClientConfig config = FtpClientConfig.getInstance();
        FtpGetStream fgs = new FtpGetStream(remoteFileName, tranCode, true, true, config);
        //开始下载文件流
        if (fgs.doGetFile()) {
            return fgs.getFileBytes();
        }
        return null;
    }


}
