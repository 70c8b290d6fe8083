/*
 * Refreshes the client's node list outside any transfer by running only the connect and
 * download-auth steps of the protocol. It reads the server's greeting, sends credentials with
 * node-list version "0", and hands the returned node list, server version and vsysmap to the
 * config. Failures are logged and added to the caller's error list, then either swallowed as false
 * or rethrown.
 */
package com.renribex.fts.client.helper;

import com.renribex.fts.client.FtpClientConfig;
import com.renribex.fts.common.dto.FileDownloadAuthReqDto;
import com.renribex.fts.common.dto.FileDownloadAuthRspDto;
import com.renribex.fts.common.dto.InitDto;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.common.helper.DtoStreamChunkHelper;
import com.renribex.fts.common.helper.PasswordHelper;
import com.renribex.fts.common.socket.FtpConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHelper {

    private static final Logger log = LoggerFactory.getLogger(ClientHelper.class);

    /**
     * 向服务端强制获取dataNode列表并保存到配置文件：以节点列表版本0做不带文件名的下载认证，认证响应带回服务端的节点列表
     * @param config 客户端配置
     * @param errList 失败时记录连接地址和原因
     * @param throwErr 失败时是否抛出异常，否则返回false
     * @return 是否更新了配置
     */
    public static boolean forceUpdateConf(FtpClientConfig config, List<String> errList, boolean throwErr)
            throws FtpException {
        // The flag is set before the attempt, so it stays set even when the update fails.
        config.setDoneUpdateConfig(true);
        FtpConnector connector = config.getConnector();
        // try-with-resources closes the socket on every path, including the normal return and the
        // rethrow from the catch.
        try (Socket socket = connector.connect(config.getConnectTimeout())) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // The server speaks first; its greeting carries the seq used to derive the password
            // sent below.
            InitDto initDto = DtoStreamChunkHelper.readDto(in, InitDto.class);

            FileDownloadAuthReqDto authReqDto = new FileDownloadAuthReqDto();
            authReqDto.setApiVersion(config.getApiVersion());
            authReqDto.setUid(config.getUid());
            // The password sent combines the stored MD5 with this connection's seq through
            // PasswordHelper.
            authReqDto.setPasswd(PasswordHelper.convert(config.getPasswdMd5(), initDto.getSeq()));
            authReqDto.setClientNodelistVersion("0");
            authReqDto.setByClient(true);
            authReqDto.setClientIp(config.getClientIp());
            DtoStreamChunkHelper.writeAndFlushDto(out, authReqDto);
            FileDownloadAuthRspDto authRspDto = DtoStreamChunkHelper.readDto(in, FileDownloadAuthRspDto.class);
            if (!authRspDto.isAuth()) {
                // A rejected auth becomes an FtpException carrying the server's code, nano and
                // message, which the catch below logs and records like a network error.
                throw new FtpException(authRspDto.getErrCode(), authRspDto.getNano(), authRspDto.getErrMsg());
            }
            return config.updateConf(authRspDto.getNodeList(), authRspDto.getServerNodelistVersion(),
                    authRspDto.getVsysmap());
        } catch (IOException | FtpException e) {
            log.warn("更新dataNode列表失败#{}", connector, e);
            errList.add(connector + "#" + e.getMessage());
            if (!throwErr) {
                return false;
            }
            // An IOException is wrapped under code FTSE0001; an FtpException is rethrown
            // unchanged.
            throw e instanceof FtpException ? (FtpException) e : new FtpException("FTSE0001", e);
        }
    }
}
