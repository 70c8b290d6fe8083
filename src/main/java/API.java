/*
 * Command-line entry point that picks a transfer from the first argument and runs it with the
 * shared configuration from FtpClientConfig.getInstance(). Calls with five or more arguments
 * handle put, get, putdir and getdir, and the directory commands also need a sixth argument. A
 * call with exactly four arguments handles getUrl. Any other shape or unknown command prints the
 * usage text. The isOSS system property switches single-file put and get to the OSS stream
 * classes, and failures inside a transfer are printed rather than rethrown.
 */
import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.download.FtpGet;
import com.renribex.fts.client.download.FtpGetDir;
import com.renribex.fts.client.download.FtpGetStreamToOSS;
import com.renribex.fts.client.download.FtpGetURL;
import com.renribex.fts.client.upload.FtpPut;
import com.renribex.fts.client.upload.FtpPutDir;
import com.renribex.fts.client.upload.FtpPutStreamFromOSS;

import org.apache.commons.lang3.StringUtils;

public class API {

    public static void main(String[] args) {
        // Only the text "true", in any letter case, enables the OSS path; a missing property
        // leaves it off.
        boolean OSSFlag = false;
        String isOSS = System.getProperty("isOSS");
        if ("true".equalsIgnoreCase(isOSS)) {
            OSSFlag = true;
        }

        boolean scrtFlag = false;
        boolean compressFlag = false;

        // The five-argument form is shared by put, get, putdir and getdir, so the command is only
        // checked after these positions are read.
        if (args.length >= 5) {
            String type = args[0];
            String localFile = args[1];
            String remoteFile = args[2];
            String tranCode = args[3];
            String flag = args[4];
            // A non-numeric flag throws NumberFormatException here, before any try block, so it
            // ends main without a transfer. Mode 1 sets encryption, 2 sets compression, 3 sets
            // both, and any other value leaves both false.
            int mode = Integer.parseInt(flag);
            if (mode != 0) {
                if (mode == 1) {
                    scrtFlag = true;
                } else if (mode == 2) {
                    compressFlag = true;
                } else if (mode == 3) {
                    scrtFlag = true;
                    compressFlag = true;
                }
            }

            //文件上传
            if ("put".equals(type)) {
                try {
                    String rf = null;
                    // The OSS classes take the two decoded booleans, while FtpPut and FtpGet below
                    // receive the raw mode number instead.
                    if (OSSFlag) {
                        FtpPutStreamFromOSS putFromOSS = new FtpPutStreamFromOSS(localFile, remoteFile, tranCode, scrtFlag, compressFlag, FtpClientConfig.getInstance());
                        rf = putFromOSS.doPutFileFromOSSToServer();
                    } else {
                        FtpPut ftpPut = new FtpPut(localFile, remoteFile, tranCode, mode, FtpClientConfig.getInstance());
                        rf = ftpPut.doPutFile();
                    }
                    System.out.println("文件存放到：" + rf);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("get".equals(type)) {

                //文件下载
                try {
                    boolean getFlag = false;
                    if (OSSFlag) {
                        FtpGetStreamToOSS getToOSS = new FtpGetStreamToOSS(localFile, remoteFile, tranCode, scrtFlag, compressFlag, FtpClientConfig.getInstance());
                        getFlag = getToOSS.doGetFileFromSreverToOSS();
                    } else {
                        // FtpGet takes the remote name first and the local name second, the
                        // reverse of the command-line order.
                        FtpGet ftpGet = new FtpGet(remoteFile, localFile, tranCode, mode, FtpClientConfig.getInstance());
                        getFlag = ftpGet.doGetFile();
                    }

                    System.out.println("下载文件[" + remoteFile + "], 结果：[" + getFlag + "]");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Directory commands need a sixth argument; put or get with six or more arguments
                // never reach this branch.
                if (args.length >= 6) {
                    if ("getdir".equals(type)
                            || "putdir".equals(type)
                            ) {
                        String subDir = args[5];
                        // Boolean.parseBoolean yields true only for "true" ignoring case, so any
                        // other text (for example "yes") means false.
                        boolean sub = Boolean.parseBoolean(subDir);
                        if ("getdir".equals(type)) {
                            //目录下载
                            try {
                                FtpGetDir ftpGetDir = new FtpGetDir(remoteFile, localFile, tranCode, sub, mode, FtpClientConfig.getInstance());
                                ftpGetDir.doGetFileDir();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if ("putdir".equals(type)) {
                            //目录上传
                            try {
                                FtpPutDir ftpPutDir = new FtpPutDir(localFile, remoteFile, tranCode, sub, mode, FtpClientConfig.getInstance());
                                ftpPutDir.doPutFileDir();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        printTip();
                    }
                } else {
                    printTip();
                }
            }
        } else {
            // getUrl uses a different layout: remote file, transfer code and a day count, with no
            // local file and no mode.
            if (args.length == 4) {
                String type = args[0];
                String remoteFile = args[1];
                String tranCode = args[2];
                String num = args[3];
                // A non-numeric day count throws NumberFormatException here, outside the try, so
                // no usage text is printed.
                int dayNum = Integer.parseInt(num);
                if ("getUrl".equals(type)) {
                    try {
                        FtpGetURL ftpGetURL = new FtpGetURL(remoteFile, tranCode, dayNum, FtpClientConfig.getInstance());
                        String url = ftpGetURL.doGetFileURL();
                        // A blank or null URL is reported the same way as an exception from the
                        // request.
                        if (StringUtils.isNotBlank(url)) {
                            System.out.println("下载文件[ " + remoteFile + " ]超链接为:" + url);
                        } else {
                            System.out.println("下载文件[ " + remoteFile + " ]超链接失败!");
                        }
                    } catch (Exception e) {
                        System.out.println("下载文件[ " + remoteFile + " ]超链接失败!");
                        e.printStackTrace();
                    }
                } else {
                    printTip();
                }
            } else {
                printTip();
            }

        }
    }

    /**
     * Prints the usage for every command and the meaning of the mode digits 0 to 3.
     */
    private static void printTip() {
        System.out.println("命令-文件上传：put 本地文件名 远程文件名 传输码 处理标志");
        System.out.println("命令-文件下载：get 本地文件名 远程文件名 传输码 处理标志");
        System.out.println("命令-文件夹上传：putdir 本地文件夹 远程文件夹 传输码 处理标志 是否包含子目录");
        System.out.println("命令-文件夹下载：getdir 本地文件夹 远程文件夹 传输码 处理标志 是否包含子目录");
        System.out.println("命令-文件超链接下载：getUrl 远程文件夹 传输码 有效期");
        System.out.println("处理标志：0-不处理 1-加密 2-压缩 3-加密+压缩");
    }
}
