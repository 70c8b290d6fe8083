/*
 * Shared base for the client transfer classes. It holds the client configuration and, for
 * transfers into object storage, the S3 client, bucket, object key, multipart upload id and
 * collected part ETags. Subclasses assign config, and objectName for the OSS path, before calling
 * ossInit. They read each server reply through readDtoAndCheck and pass piece bytes through
 * compress and decompress, which accept only the mode "gzip".
 */
package com.renribex.fts.client;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.renribex.fts.client.download.FtpGetStreamToOSS;
import com.renribex.fts.common.dto.BaseDto;
import com.renribex.fts.common.error.FtpException;
import com.renribex.fts.common.helper.DtoStreamChunkHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * 传输类的公共部分：配置、OSS客户端、报文读取和压缩
 */
public abstract class BaseFtp {

    /**
     * Client settings; subclasses assign it in their constructors, before any step that reads it,
     * including ossInit.
     */
    protected FtpClientConfig config;
    /** 请求来自客户端SDK */
    protected boolean byClient = true;

    protected String objectName;
    protected String bucketName;
    protected String uploadId;
    /**
     * Starts empty for each instance and holds the ETags of parts uploaded under uploadId.
     */
    protected List<PartETag> partETags = new ArrayList<PartETag>();
    protected AmazonS3 ossClient;

    /**
     * 按配置建立OSS客户端；下载到OSS时开始objectName的分片上传
     */
    protected void ossInit() {
        ossClient = OSSUtil.creatS3Client(config.getEndpoint(), config.getAccessKeyId(), config.getAccessKeySecret());
        bucketName = config.getBucketName();
        // Only the download-to-OSS subclass opens a multipart upload, so objectName must already
        // be set when ossInit runs; every other subclass gets just the client and the bucket name.
        if (this instanceof FtpGetStreamToOSS) {
            uploadId = ossClient.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucketName, objectName)).getUploadId();
        }
    }

    /**
     * 读取下一个指定类型的响应，连接关闭或错误响应抛出FtpException
     */
    protected <T extends BaseDto> T readDtoAndCheck(Socket socket, InputStream in, Class<T> clazz)
            throws IOException, FtpException {
        return DtoStreamChunkHelper.readDto(in, clazz);
    }

    /**
     * Gzip-compresses a whole piece in memory. The mode is checked first, so any mode other than
     * "gzip", null included, throws IOException before any work is done.
     */
    protected byte[] compress(byte[] data, String mode) throws IOException {
        checkMode(mode);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the GZIP stream writes the gzip trailer, so bos is read only after the try block
        // ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(data);
        }
        return bos.toByteArray();
    }

    /**
     * Inverse of compress: after the same mode check, it inflates a complete gzip payload into a
     * new array.
     */
    protected byte[] decompress(byte[] data, String mode) throws IOException {
        checkMode(mode);
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IOUtils.toByteArray(gzip);
        }
    }

    private void checkMode(String mode) throws IOException {
        if (!"gzip".equals(mode)) {
            throw new IOException("不支持的压缩方式:" + mode);
        }
    }
}
