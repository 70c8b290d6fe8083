/*
 * Asks the server's command port for a URL to the stored object named by remoteFileName, sending
 * tranCode and num as request fields. doGetFileURL builds the request body through the message
 * factory with type getUrl, sends it through a TCP adapter expecting string data, and URL-decodes
 * the result as UTF-8.
 */
package com.renribex.fts.client.download;

import com.renribex.fts.client.BaseFtp;
import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.client.adapter.TCPAdapter;
import com.renribex.fts.client.json.MessageFactory;
import com.renribex.fts.client.json.ReqDto;
import com.renribex.fts.client.json.ResultDto;
import com.renribex.fts.client.json.ResultDtoTool;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpGetURL extends BaseFtp {

    private static final Logger log = LoggerFactory.getLogger(FtpGetURL.class);

    /**
     * Request type given to the message factory on every call.
     */
    private static final String TYPE = "getUrl";
    // 交易码
    private String tranCode;
    // 服务端上的文件路径＋文件名称(key)
    private String remoteFileName;
    // 请求附带的数值参数
    private int num;


    public FtpGetURL(String remoteFileName, String tranCode, int num, FtpClientConfig config) {
        this.remoteFileName = remoteFileName;
        this.tranCode = tranCode;
        this.num = num;
        this.config = config;

    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getRemoteFileName() {
        return remoteFileName;
    }

    public void setRemoteFileName(String remoteFileName) {
        this.remoteFileName = remoteFileName;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /**
     * 获取文件url
     *
     * @return
     * @throws Exception
     */
    public String doGetFileURL() throws Exception {
        // Stays null when the result is not successful or carries no data; any exception is logged
        // and rethrown unchanged.
        String url = null;
        try {
            ReqDto dto = new ReqDto(remoteFileName, tranCode, num);
            String reqBody = MessageFactory.getInstance().getOSSUrl(dto, TYPE);
            TCPAdapter tcpAdapter = new TCPAdapter();
            ResultDto<String> resultDto = tcpAdapter.invoke(reqBody, config.getServerIp(), config.getApiCmdPort(),
                    String.class);
            if (ResultDtoTool.isSuccess(resultDto)) {
                if (resultDto.getData() != null) {
                    // The server returns the URL encoded; decoding turns %2F back into / and +
                    // into a space.
                    url = URLDecoder.decode(resultDto.getData(), "utf-8");
                }
            }

        } catch (Exception e) {
            log.error("下载超链接失败：", e);
            throw e;
        }
        return url;
    }
}
