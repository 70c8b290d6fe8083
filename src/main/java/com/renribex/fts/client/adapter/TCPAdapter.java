/*
 * Sends one JSON request to the command port and returns the parsed reply. Both directions are
 * framed as a six-digit, zero-padded decimal byte length followed by UTF-8 JSON, and each call
 * opens and closes its own socket.
 */
package com.renribex.fts.client.adapter;

import com.google.gson.reflect.TypeToken;
import com.renribex.fts.client.json.ResultDto;
import com.renribex.fts.utils.GsonUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 命令端口调用：请求和响应都是6位十进制长度前缀加JSON
 */
public class TCPAdapter {

    /**
     * Read timeout applied to each call's socket, in milliseconds (60000).
     */
    private int timeout = 60 * 1000;

    @SuppressWarnings("unchecked")
    public <T> ResultDto<T> invoke(String body, String ip, int port, Class<T> clazz) throws IOException {
        try (Socket socket = new Socket(ip, port)) {
            socket.setSoTimeout(timeout);
            byte[] req = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // The prefix is the UTF-8 byte count, not the character count, so a 42-byte body is
            // sent as "000042"; the framing assumes bodies under 1,000,000 bytes.
            out.write(String.format("%06d", req.length).getBytes(StandardCharsets.UTF_8));
            out.write(req);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[6];
            // readFully blocks until all six header bytes arrive, or throws EOFException if the
            // peer closes first; the read timeout bounds each wait.
            in.readFully(head);
            byte[] rsp = new byte[Integer.parseInt(new String(head, StandardCharsets.UTF_8))];
            in.readFully(rsp);
            // TypeToken.getParameterized builds ResultDto<clazz> so that Gson fills data with the
            // requested type; the cast is unchecked because that type is only known at runtime.
            return (ResultDto<T>) GsonUtil.fromJson(new String(rsp, StandardCharsets.UTF_8),
                    TypeToken.getParameterized(ResultDto.class, clazz));
        }
    }
}
