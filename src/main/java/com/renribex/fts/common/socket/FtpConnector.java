/*
 * Opens a plain TCP socket to a fixed host and port with a connect timeout, and renders as
 * host:port in toString.
 */
package com.renribex.fts.common.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 到服务端传输端口的连接
 */
public class FtpConnector {

    private final String ip;
    private final int port;

    public FtpConnector(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * timeout is in milliseconds and 0 waits indefinitely. Each call makes a new socket, which the
     * caller owns and must close.
     */
    public Socket connect(int timeout) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(ip, port), timeout);
        return socket;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
