/*
 * FTS服务端的替身（stand-in），仅用于本机运行和测试，不是真正的FTS服务端。
 * 按客户端的调用方写成：真实文件保存在根目录下，用户表校验密码，上传经临时文件并支持断点续传，
 * 下载按分片并按要求压缩、加密，最后一片带md5，目录列表；命令端口提供getUrl（S3预签名链接）。
 */
package com.renribex.fts.stub;

import com.amazonaws.services.s3.AmazonS3;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renribex.fts.client.OSSUtil;
import com.renribex.fts.client.json.ResultDto;
import com.renribex.fts.client.json.ResultDtoTool;
import com.renribex.fts.common.dto.BaseDto;
import com.renribex.fts.common.dto.FileDownloadAuthReqDto;
import com.renribex.fts.common.dto.FileDownloadAuthRspDto;
import com.renribex.fts.common.dto.FileDownloadDataReqDto;
import com.renribex.fts.common.dto.FileDownloadDataRspDto;
import com.renribex.fts.common.dto.FileListAuthReqDto;
import com.renribex.fts.common.dto.FileListAuthRspDto;
import com.renribex.fts.common.dto.FileListReqDto;
import com.renribex.fts.common.dto.FileListRspDto;
import com.renribex.fts.common.dto.FileUploadAuthReqDto;
import com.renribex.fts.common.dto.FileUploadAuthRspDto;
import com.renribex.fts.common.dto.FileUploadDataReqDto;
import com.renribex.fts.common.dto.FileUploadDataRspDto;
import com.renribex.fts.common.dto.InitDto;
import com.renribex.fts.common.helper.DesKeyHelper;
import com.renribex.fts.common.helper.DtoStreamChunkHelper;
import com.renribex.fts.common.helper.PasswordHelper;
import com.renribex.fts.common.scrt.Des;
import com.renribex.fts.utils.MD5Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FtsServerStub implements Closeable {

    public static final String NODELIST_VERSION = "1";
    public static final String SYS_NAME = "fts";

    private final File root;
    private final Map<String, String> users;
    private final List<ServerSocket> servers = new ArrayList<>();
    /** 上传收到的文件内容字节数（解密解压后），断点续传时可见只收了余下部分 */
    public final AtomicLong bytesReceived = new AtomicLong();
    /** 每片的最大字节数 */
    private int pieceNum = 5 * 1024 * 1024;
    private String addr;
    private AmazonS3 s3;
    private String bucketName;

    /**
     * @param root 文件根目录
     * @param users uid到明文密码
     */
    public FtsServerStub(File root, Map<String, String> users) {
        this.root = root;
        this.users = users;
        root.mkdirs();
    }

    public void setPieceNum(int pieceNum) {
        this.pieceNum = pieceNum;
    }

    /**
     * 启动传输端口，port为0时取空闲端口
     * @return 端口
     */
    public int start(int port) throws IOException {
        int bound = listen(port, this::serve);
        addr = "127.0.0.1:" + bound;
        return bound;
    }

    /**
     * 启动命令端口，getUrl用给出的S3客户端生成链接
     */
    public int startCmd(int port, AmazonS3 s3, String bucketName) throws IOException {
        this.s3 = s3;
        this.bucketName = bucketName;
        return listen(port, this::serveCmd);
    }

    interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private int listen(int port, Handler handler) throws IOException {
        ServerSocket server = listen(port, handler, "FTS");
        servers.add(server);
        return server.getLocalPort();
    }

    /** 在port上监听，每个连接一个线程交给handler */
    static ServerSocket listen(int port, Handler handler, String name) throws IOException {
        ServerSocket server = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> {
                        try (Socket s = socket) {
                            handler.handle(s);
                        } catch (IOException e) {
                            System.err.println(name + " stand-in connection ended: " + e);
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        InitDto initDto = new InitDto();
        initDto.setNano(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        initDto.setSeq(UUID.randomUUID().toString());
        DtoStreamChunkHelper.writeAndFlushDto(out, initDto);
        Session session = new Session(initDto, in, out);

        BaseDto req = DtoStreamChunkHelper.readDto(in);
        if (req instanceof FileUploadAuthReqDto) {
            session.upload((FileUploadAuthReqDto) req);
        } else if (req instanceof FileDownloadAuthReqDto) {
            session.download((FileDownloadAuthReqDto) req);
        } else if (req instanceof FileListAuthReqDto) {
            session.list((FileListAuthReqDto) req);
        }
    }

    /** 一个连接上的传输 */
    private class Session {
        private final InitDto initDto;
        private final InputStream in;
        private final OutputStream out;
        private String passwdMd5;

        Session(InitDto initDto, InputStream in, OutputStream out) {
            this.initDto = initDto;
            this.in = in;
            this.out = out;
        }

        /** 校验密码，失败时回复错误码并返回false */
        private boolean auth(String uid, String passwd, BaseDto rsp) throws IOException {
            rsp.setNano(initDto.getNano());
            String plain = uid == null ? null : users.get(uid);
            if (plain != null) {
                passwdMd5 = MD5Util.md5(plain);
                if (PasswordHelper.convert(passwdMd5, initDto.getSeq()).equals(passwd)) {
                    return true;
                }
            }
            return refuse(rsp, "FTSE1001", "用户名或密码错误");
        }

        private boolean refuse(BaseDto rsp, String errCode, String errMsg) throws IOException {
            rsp.setNano(initDto.getNano());
            rsp.setErrCode(errCode);
            rsp.setErrMsg(errMsg);
            DtoStreamChunkHelper.writeAndFlushDto(out, rsp);
            return false;
        }

        private boolean sendNodeList(String clientVersion) {
            return !NODELIST_VERSION.equals(clientVersion);
        }

        private String nodeList() {
            JsonObject node = new JsonObject();
            node.addProperty("nodeName", "stub-node");
            node.addProperty("addr", addr);
            node.addProperty("sysName", SYS_NAME);
            node.addProperty("ms", "m");
            return "[" + node + "]";
        }

        void upload(FileUploadAuthReqDto req) throws IOException {
            FileUploadAuthRspDto rsp = new FileUploadAuthRspDto();
            if (!auth(req.getUid(), req.getPasswd(), rsp)) {
                return;
            }
            String remoteName = "/" + req.getUid() + "/" + req.getTranCode() + "/" + req.getFileName();
            File target = resolve(remoteName);
            File tmp = req.getLastRemoteFileName() == null ? null : resolve(req.getLastRemoteFileName());
            if (target == null || (req.getLastRemoteFileName() != null && tmp == null)) {
                refuse(rsp, "FTSE1002", "路径超出根目录");
                return;
            }
            if (tmp != null && tmp.isFile()) {
                rsp.setRemoteFileSize(tmp.length());
                rsp.setTmpFileMd5(MD5Util.md5(tmp, tmp.length()));
            } else {
                tmp = new File(root, ".tmp/" + req.getUid() + "-" + initDto.getNano() + ".tmp");
                tmp.getParentFile().mkdirs();
            }
            rsp.setTmpFileName(tmp.getAbsolutePath().substring(root.getAbsolutePath().length()));
            rsp.setAuth(true);
            rsp.setPieceNum(pieceNum);
            if (sendNodeList(req.getClientNodelistVersion())) {
                rsp.setNodeList(nodeList());
                rsp.setServerNodelistVersion(NODELIST_VERSION);
                rsp.setVsysmap("{}");
            }
            DtoStreamChunkHelper.writeAndFlushDto(out, rsp);

            try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
                while (true) {
                    BaseDto dto = DtoStreamChunkHelper.readDto(in);
                    if (!(dto instanceof FileUploadDataReqDto)) {
                        return;
                    }
                    FileUploadDataReqDto data = (FileUploadDataReqDto) dto;
                    byte[] cont = data.getFileCont();
                    if (cont != null) {
                        if (data.isScrt()) {
                            cont = Des.decryptDES(cont, DesKeyHelper.convert(passwdMd5, initDto.getSeq()));
                        }
                        if (data.getCompressMode() != null) {
                            cont = gunzip(cont);
                        }
                        raf.seek(data.getPosition());
                        raf.write(cont);
                        bytesReceived.addAndGet(cont.length);
                    }
                    FileUploadDataRspDto dataRsp = new FileUploadDataRspDto();
                    dataRsp.setNano(initDto.getNano());
                    dataRsp.setPieceNum(pieceNum);
                    if (data.isLastChunk()) {
                        raf.setLength(data.getPosition() + (cont == null ? 0 : cont.length));
                        raf.close();
                        if (data.getMd5() != null && !data.getMd5().equals(MD5Util.md5(tmp, tmp.length()))) {
                            refuse(dataRsp, "FTSE2001", "文件md5校验失败");
                            return;
                        }
                        target.getParentFile().mkdirs();
                        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        dataRsp.setLastChunk(true);
                        dataRsp.setEnd(true);
                        dataRsp.setFilePath(remoteName);
                        DtoStreamChunkHelper.writeAndFlushDto(out, dataRsp);
                        return;
                    }
                    if (!data.isPiece()) {
                        DtoStreamChunkHelper.writeAndFlushDto(out, dataRsp);
                    }
                }
            }
        }

        void download(FileDownloadAuthReqDto req) throws IOException {
            FileDownloadAuthRspDto rsp = new FileDownloadAuthRspDto();
            if (!auth(req.getUid(), req.getPasswd(), rsp)) {
                return;
            }
            File file = req.getFileName() == null ? null : resolve(req.getFileName());
            if (req.getFileName() != null && file == null) {
                refuse(rsp, "FTSE1002", "路径超出根目录");
                return;
            }
            boolean exists = file != null && file.isFile();
            rsp.setAuth(true);
            rsp.setFileExists(exists);
            rsp.setPieceNum(pieceNum);
            if (exists) {
                rsp.setFileSize(file.length());
                rsp.setFileVersion(String.valueOf(file.lastModified()));
            }
            if (sendNodeList(req.getClientNodelistVersion())) {
                rsp.setNodeList(nodeList());
                rsp.setServerNodelistVersion(NODELIST_VERSION);
                rsp.setVsysmap("{}");
            }
            DtoStreamChunkHelper.writeAndFlushDto(out, rsp);
            if (!exists) {
                return;
            }
            String md5 = MD5Util.md5(file, file.length());
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                while (true) {
                    BaseDto dto = DtoStreamChunkHelper.readDto(in);
                    if (!(dto instanceof FileDownloadDataReqDto) || dto.isEnd()) {
                        return;
                    }
                    FileDownloadDataReqDto data = (FileDownloadDataReqDto) dto;
                    int len = (int) Math.min(data.getPieceNum() > 0 ? Math.min(data.getPieceNum(), pieceNum) : pieceNum,
                            Math.max(0, raf.length() - data.getPosition()));
                    byte[] cont = new byte[len];
                    raf.seek(data.getPosition());
                    raf.readFully(cont);

                    FileDownloadDataRspDto dataRsp = new FileDownloadDataRspDto();
                    dataRsp.setNano(initDto.getNano());
                    dataRsp.setReadLen(len);
                    dataRsp.setPieceNum(pieceNum);
                    if (data.getCompressMode() != null) {
                        byte[] zipped = gzip(cont);
                        if (zipped.length < cont.length) {
                            cont = zipped;
                            dataRsp.setCompressMode(data.getCompressMode());
                        }
                    }
                    if (data.isScrt() && len > 0) {
                        cont = Des.encryptDES(cont, DesKeyHelper.convert(passwdMd5, initDto.getSeq()));
                        dataRsp.setScrt(true);
                    }
                    dataRsp.setContLen(cont.length);
                    dataRsp.fileCont(cont);
                    if (data.getPosition() + len >= raf.length()) {
                        dataRsp.setLastChunk(true);
                        dataRsp.setMd5(md5);
                    }
                    DtoStreamChunkHelper.writeAndFlushDto(out, dataRsp);
                }
            }
        }

        void list(FileListAuthReqDto req) throws IOException {
            FileListAuthRspDto rsp = new FileListAuthRspDto();
            if (!auth(req.getUid(), req.getPasswd(), rsp)) {
                return;
            }
            rsp.setAuth(true);
            DtoStreamChunkHelper.writeAndFlushDto(out, rsp);
            BaseDto dto = DtoStreamChunkHelper.readDto(in);
            if (!(dto instanceof FileListReqDto)) {
                return;
            }
            FileListReqDto listReq = (FileListReqDto) dto;
            FileListRspDto listRsp = new FileListRspDto();
            listRsp.setNano(initDto.getNano());
            File dir = resolve(listReq.getRemoreFileDir());
            if (dir == null) {
                refuse(listRsp, "FTSE1002", "路径超出根目录");
                return;
            }
            List<String> names = new ArrayList<>();
            if (dir.isDirectory()) {
                try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath(), listReq.isSubFlag() ? Integer.MAX_VALUE : 1)) {
                    names = paths.filter(Files::isRegularFile)
                            .map(p -> p.toFile().getAbsolutePath().substring(root.getAbsolutePath().length()).replace('\\', '/'))
                            .sorted().limit(listReq.getMaxFileNum()).collect(Collectors.toList());
                }
            }
            listRsp.setFileList(new Gson().toJson(names));
            listRsp.setLastChunk(true);
            listRsp.setEnd(true);
            DtoStreamChunkHelper.writeAndFlushDto(out, listRsp);
        }
    }

    /**
     * @return 根目录下的文件，超出根目录时为null
     */
    private File resolve(String remote) throws IOException {
        File rootDir = root.getCanonicalFile();
        File file = new File(rootDir, remote).getCanonicalFile();
        if (file.equals(rootDir) || file.getPath().startsWith(rootDir.getPath() + File.separator)) {
            return file;
        }
        return null;
    }

    /** 命令端口：6位十进制长度前缀的JSON */
    private void serveCmd(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[6];
        in.readFully(head);
        byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.UTF_8))];
        in.readFully(body);
        JsonObject message = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        ResultDto<String> result = new ResultDto<>("FTSE9001", "不支持的命令", null);
        if ("getUrl".equals(message.get("type").getAsString())) {
            JsonObject data = message.getAsJsonObject("data");
            String url = OSSUtil.getObjectURL(s3, data.get("num").getAsInt(), bucketName,
                    data.get("remoteFileName").getAsString());
            if (url == null || "false".equals(url)) {
                result = new ResultDto<>("FTSE9002", "对象不存在或链接生成失败", null);
            } else {
                result = new ResultDto<>(ResultDtoTool.SUCCESS, "成功", URLEncoder.encode(url, "utf-8"));
            }
        }
        byte[] rsp = new Gson().toJson(result).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(String.format("%06d", rsp.length).getBytes(StandardCharsets.UTF_8));
        out.write(rsp);
        out.flush();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gz.readAllBytes();
        }
    }
}
