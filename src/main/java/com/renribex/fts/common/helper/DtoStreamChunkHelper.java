/*
 * Writes BaseDto messages to a byte stream as length-prefixed frames and parses them back. The
 * reader turns the sent simple class name into a class in BaseDto's package, so both sides must
 * use dto classes from that package; any other name ends in an IOException. The typed readDto adds
 * the protocol rules on top of the raw one: a closed stream, an error code and a wrong type each
 * become an FtpException.
 */
package com.renribex.fts.common.helper;

import com.google.gson.Gson;
import com.renribex.fts.common.chunk.ChunkConfig;
import com.renribex.fts.common.dto.BaseDto;
import com.renribex.fts.common.error.FtpException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * 报文读写。每个报文一帧：
 * [int 报文类型长度][报文类型，即dto类名][int JSON长度][dto的JSON][int 文件内容长度，无内容为-1][文件内容]
 */
public class DtoStreamChunkHelper {

    /**
     * Gson instances are thread-safe, so one shared instance serves all calls.
     */
    private static final Gson gson = new Gson();

    public static void writeAndFlushDto(OutputStream out, BaseDto dto) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        writeBytes(dos, dto.getClass().getSimpleName().getBytes(StandardCharsets.UTF_8));
        writeBytes(dos, gson.toJson(dto).getBytes(StandardCharsets.UTF_8));
        // File content travels outside the JSON. -1 marks its absence, so the reader can tell null
        // apart from an empty array.
        byte[] cont = dto.getFileCont();
        if (cont == null) {
            dos.writeInt(-1);
        } else {
            writeBytes(dos, cont);
        }
        dos.flush();
    }

    public static void writeAndFlushDto(OutputStream out, BaseDto dto, ChunkConfig chunkConfig) throws IOException {
        // The chunk flags are copied onto the dto before it is serialised, so they travel inside
        // the JSON.
        dto.setLastChunk(chunkConfig.isLastChunk());
        dto.setEnd(chunkConfig.isEnd());
        writeAndFlushDto(out, dto);
    }

    /**
     * 读取下一个报文，类型由报文自身决定
     * @return 报文，连接已关闭时为null
     */
    public static BaseDto readDto(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        String kind;
        // An EOF anywhere in the type block, whether in its length or its name, is taken as a
        // closed connection and gives null. An EOF in the JSON or content blocks propagates as an
        // error.
        try {
            kind = new String(readBytes(dis, dis.readInt()), StandardCharsets.UTF_8);
        } catch (EOFException e) {
            return null;
        }
        String json = new String(readBytes(dis, dis.readInt()), StandardCharsets.UTF_8);
        int contLen = dis.readInt();
        byte[] cont = contLen < 0 ? null : readBytes(dis, contLen);
        Class<?> clazz;
        try {
            clazz = Class.forName(BaseDto.class.getPackage().getName() + "." + kind);
        } catch (ClassNotFoundException e) {
            throw new IOException("未知报文类型:" + kind, e);
        }
        BaseDto dto = (BaseDto) gson.fromJson(json, clazz);
        // Content is set after parsing because it is not part of the JSON. It is null when the
        // frame carried -1.
        dto.fileCont(cont);
        return dto;
    }

    /**
     * 读取指定类型的报文：连接关闭、类型不符或带错误码的报文都作为异常抛出
     */
    public static <T extends BaseDto> T readDto(InputStream in, Class<T> clazz) throws IOException, FtpException {
        // The order matters: null is checked first, then the error code, then the type. An error
        // reply of any dto type therefore surfaces as its own code, not as a type mismatch.
        BaseDto dto = readDto(in);
        if (dto == null) {
            throw new FtpException("FTSE0002", "连接已被服务端关闭");
        }
        if (dto.getErrCode() != null) {
            throw new FtpException(dto.getErrCode(), dto.getNano(), dto.getErrMsg());
        }
        if (!clazz.isInstance(dto)) {
            throw new FtpException("FTSE0004", dto.getNano(), "报文类型不符:" + dto.getClass().getSimpleName());
        }
        return clazz.cast(dto);
    }

    private static void writeBytes(DataOutputStream dos, byte[] bytes) throws IOException {
        dos.writeInt(bytes.length);
        dos.write(bytes);
    }

    /**
     * 读取len个字节：缓冲随实际收到的字节增长，不按对端声明的长度一次分配
     */
    private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
        if (len < 0) {
            throw new IOException("报文长度错误:" + len);
        }
        // copyLarge returning fewer than len bytes means the stream ended inside the block. That
        // becomes an EOFException, which the untyped readDto turns into null only while reading
        // the type block.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(len, 64 * 1024));
        if (IOUtils.copyLarge(dis, bytes, 0, len) < len) {
            throw new EOFException();
        }
        return bytes.toByteArray();
    }
}
