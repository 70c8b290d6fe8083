/*
 * FtpPutStream takes the larger sleep and the smaller piece size against these values, so the
 * server's values always win.
 */
package com.renribex.fts.client.helper;

/**
 * 客户端流量控制。未设置限速：不等待，分片不设上限。
 */
public class NetworkSpeedCtrlHelper {

    public static int getSleepTime() {
        return 0;
    }

    public static int getPieceNum() {
        return Integer.MAX_VALUE;
    }
}
