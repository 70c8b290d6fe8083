/*
 * Uploads local files to an S3-compatible object store through the AWS SDK, lists objects under a
 * key prefix and builds time-limited download links. sendFileToOSS reads endpoint, keys and bucket
 * from FtpClientConfig, builds a client with creatS3Client, chooses a single put or a multipart
 * upload by file size, and shuts the client down afterwards. The upload helpers report success
 * through an FtpPutReport whose error code becomes "true" only after the store accepts the object;
 * service errors are logged through errorMsg rather than thrown. The listing and URL methods use a
 * client supplied by the caller and leave its shutdown to that caller.
 */
package com.renribex.fts.client;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.renribex.fts.client.report.FtpPutReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSSUtil {
    private final static Logger log = LoggerFactory.getLogger(OSSUtil.class);

    // AWS connection pool
    private static int maxConnections = (System.getenv("MAX_CONNECTIONS") == null ? 10000
            : Integer.parseInt(System.getenv("MAX_CONNECTIONS")));

    /**
     * Returns null instead of throwing when construction fails, so every caller must null-check
     * the result before use.
     */
    public static AmazonS3 creatS3Client(String server_url, String access_key, String secret_key) {
        AWSCredentials credentials = null;
        AmazonS3 client = null;
        try {
            // Both keys must be non-null to be used; if either is null the credentials come from
            // the "default" profile of the local credentials file.
            if (access_key != null && secret_key != null)
                credentials = new BasicAWSCredentials(access_key, secret_key);
            else
                credentials = new ProfileCredentialsProvider("default").getCredentials();

            ClientConfiguration config = new ClientConfiguration();
            config.setProtocol(Protocol.HTTPS);
            // 30000 ms, a 30 second limit for opening a connection.
            config.setConnectionTimeout(30000);// 超时时间
            // Request bodies are sent at once, without first waiting for a 100-continue reply from
            // the server.
            config.setUseExpectContinue(false);
            // The limit is read from MAX_CONNECTIONS when the class loads, default 10000; a
            // non-numeric value makes class initialization fail with a NumberFormatException.
            config.setMaxConnections(maxConnections);// 最大链接

            // The signing region is an empty string; together with path-style access below, the
            // bucket name goes in the URL path rather than in the host name.
            AwsClientBuilder.EndpointConfiguration end_point = new AwsClientBuilder.EndpointConfiguration(server_url, "");
            client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(credentials))
                    .withClientConfiguration(config)// Sets the client configuration
                    .withEndpointConfiguration(end_point).withPathStyleAccessEnabled(true)// Sets whether path style
                                                                                          // access is enabled for the
                                                                                          // client.
                    .build();
        } catch (Exception e) {
            // Any exception lands here, not only credential loading, although the message speaks
            // only of the profile file.
            log.error(
                    "Cannot load the credentials from the credential profiles file. Please make sure that your credentials file is at the correct, and is in valid format.",
                    e);
        }
        return client;
    }

    /**
     * to OSS
     */
    public static boolean sendFileToOSS(String fileName) {
        AmazonS3 client = null;
        boolean flag = false;
        FtpPutReport rst = null;
        try {
            // 参数：
            FtpClientConfig fcc = FtpClientConfig.getInstance();
            String endPoint = fcc.getEndpoint(); // ENDPOINT
            String accessKeyId = fcc.getAccessKeyId(); // ACCESSKEY
            String accessKeySecret = fcc.getAccessKeySecret(); // SAECRENTKEY

            String bucketName = fcc.getBucketName(); // 仓库名

            // The object key is fileName exactly as passed, so the stored key mirrors the local
            // path string.
            File file = new File(fileName);// 文件路径

            // 第一步：启动S3客户端
            client = creatS3Client(endPoint, accessKeyId, accessKeySecret);
            // 第二：参数拼接，上传文件
            if (client != null) {
                // The threshold is 104,857,600 bytes; a file of exactly that size still takes the
                // single put, and a missing file reports length 0 and also goes there.
                if (file.length() > 100 * 1024 * 1024) {// 100MB
                    rst = multiPutObject(client, bucketName, fileName, file);
                } else
                    rst = putObject(client, bucketName, fileName, file);
                // The helpers set lowercase "true", hence the case-insensitive compare.
                if ("TRUE".equalsIgnoreCase(rst.getErrCode()))
                    flag = true;
            }
        } catch (Exception e) {
            // The helpers catch only AmazonServiceException, so client-side SDK errors such as
            // network failures end up here and the result stays false.
            log.error("上传OSS失败：", e);

        } finally {
            // 关闭连接
            if (client != null) {
                // A new client, and with it a new connection pool, is built for each upload, so it
                // is released on every path.
                client.shutdown();
            }
        }
        return flag;
    }

    /**
     * 单部件上传
     *
     * @param client
     * @param bucketName
     * @param key
     * @param file
     * @return
     */
    private static FtpPutReport putObject(AmazonS3 client, String bucketName, String key, File file) {
        // Starting at "false" means any exit before the put succeeds reports failure.
        FtpPutReport rst = new FtpPutReport();
        rst.setErrCode("false");

        try {
            PutObjectRequest putRequest = new PutObjectRequest(bucketName, key, file);
            client.putObject(putRequest);
            rst.setErrCode("true");
        } catch (AmazonServiceException ase) {
            // Only service-side errors are caught; client-side exceptions propagate to
            // sendFileToOSS.
            log.error(errorMsg(ase, key));
        }

        return rst;
    }

    /**
     * 单部件上传
     *
     * @param client
     * @param bucketName
     * @param key
     * @param file
     * @return
     */
    private FtpPutReport putObjectByStream(AmazonS3 client, String bucketName, String key, File file) {
        InputStream putStream = null;
        FtpPutReport rst = new FtpPutReport();
        rst.setErrCode("false");

        try {
            putStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            log.error("文件[" + key + "]不存在：", e);
            // A missing file yields a "false" report without contacting the store.
            return rst;
        }

        // No content length is set on this metadata before the stream is handed over.
        ObjectMetadata metadata = new ObjectMetadata();
        try {
            PutObjectRequest putRequest = new PutObjectRequest(bucketName, key, putStream, metadata);
            client.putObject(putRequest);
            rst.setErrCode("true");
        } catch (AmazonServiceException ase) {
            log.error(errorMsg(ase, key));
        }

        return rst;
    }

    /**
     * 分段上传
     *
     * @param client
     * @param bucketName
     * @param key
     * @param file
     * @return
     */
    private static FtpPutReport multiPutObject(AmazonS3 client, String bucketName, String key, File file) {
        InitiateMultipartUploadResult initResult = null;
        FtpPutReport rst = new FtpPutReport();
        rst.setErrCode("false");

        // The upload id from initiation ties together every later part, the abort and the
        // completion.
        try {
            // 初始化分段上传的请求、设置参数：
            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucketName, key);
            // 默认初始化分段上传的请求。
            initResult = client.initiateMultipartUpload(initRequest);
        } catch (AmazonServiceException ase) {
            log.error(errorMsg(ase, key));
            return rst;
        }

        long fileLength = file.length();
        // 5,242,880 bytes per part; for example a 112,197,632-byte file goes as 21 full parts plus
        // a 22nd part of 2,097,152 bytes.
        long partSize = 5 * 1024 * 1024;
        long filePosition = 0;
        List<PartETag> partETags = new ArrayList<PartETag>();
        // One request object is reused; each pass overwrites part number, offset and size, and the
        // SDK reads that slice straight from the file.
        UploadPartRequest upRequest = new UploadPartRequest();
        upRequest.setBucketName(bucketName);
        upRequest.setKey(key);
        upRequest.setFile(file);
        upRequest.setUploadId(initResult.getUploadId());

        // 循环上传分块文件
        for (int i = 1; filePosition < fileLength; i++) {
            // 最后一个部件取剩余长度。
            partSize = Math.min(partSize, (fileLength - filePosition));

            // 创建请求以上载文件的一部分。
            upRequest.setPartNumber(i);
            // 部件在文件中的起始点。
            upRequest.setFileOffset(filePosition);
            // 请求的部件的大小（以字节为单位）。
            upRequest.setPartSize(partSize);
            try {
                // 上载部件并接受响应。
                UploadPartResult uploadResult = client.uploadPart(upRequest);
                // ETags are collected in part-number order, the list the completion request needs.
                partETags.add(uploadResult.getPartETag());
                // Position advances only after a part succeeds; shrinking partSize for the last
                // part does no harm, because position then reaches the file length and the loop
                // ends.
                filePosition += partSize;
            } catch (AmazonServiceException ase) {
                log.error(errorMsg(ase, key));
                // Aborting discards the parts already stored; an exception thrown by the abort
                // itself propagates out of this method.
                client.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, key, initResult.getUploadId()));
                return rst;
            }
        }
        // Reached only when every part has been uploaded.
        log.info("桶名：{}，文件名：{}，请求标识：{}", bucketName, key, initResult.getUploadId());

        try {
            // 创建用于完成分段上传的请求，该请求包含所有部件的信息。
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(bucketName, key,
                    initResult.getUploadId(), partETags);
            // 完成分段上传。
            client.completeMultipartUpload(compRequest);
            rst.setErrCode("true");
        } catch (AmazonServiceException ase) {
            log.error("上传完成，整合失败：" + errorMsg(ase, key));
            // A failed completion also aborts, so the uploaded parts are not kept under this
            // upload id.
            client.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, key, initResult.getUploadId()));
        }

        return rst;
    }

    /**
     * 获取文件前缀列表
     *
     * @param client
     * @param toSub     true with sub folder
     * @param bucketName
     * @param objectName 前缀
     */
    public static List<S3ObjectSummary> getObjects(AmazonS3 client, boolean toSub, String bucketName,
            String objectName) {
        List<S3ObjectSummary> objectSummaryList = new ArrayList<S3ObjectSummary>();
        // Send requests that specify a pageSize number of records
        ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(bucketName).withMaxKeys(10)
                .withPrefix(objectName);
        ListObjectsV2Result result;

        do {
            result = client.listObjectsV2(req);

            for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                log.debug(objectSummary.getKey() + "========================>" + objectSummary.getSize());
                // Keys ending in "/" are folder markers and are skipped.
                if (objectSummary.getKey().endsWith("/"))// 去除目录
                    continue;
                // With toSub every key under the prefix is kept at any depth; otherwise a key is
                // kept only if its last "/" is at the same index as the prefix's, so prefix "a/b/"
                // keeps "a/b/x.txt" (index 3) but drops "a/b/c/y.txt" (index 5).
                if (toSub) {
                    // Set with file name
                    objectSummary.setETag(objectSummary.getKey().substring(objectName.length()));
                    objectSummaryList.add(objectSummary);
                } else if (objectSummary.getKey().lastIndexOf("/") == objectName.lastIndexOf("/")) {// Not
                                                                                                    // Sub
                                                                                                    // folder
                    // Set with file name
                    objectSummary.setETag(objectSummary.getKey().substring(objectName.length()));
                    objectSummaryList.add(objectSummary);
                }

            }
            // If there are more than pageSize records, the result will be
            // truncated
            // and require additional requests to retrieve the next set of
            // records.
            String token = result.getNextContinuationToken();
            // The token is set before the loop test; the next pass resumes after the last key
            // returned, and the loop stops at the first untruncated page.
            req.setContinuationToken(token);

        } while (result.isTruncated());

        return objectSummaryList;
    }

    /**
     * generates a pre-signed URL
     *
     * @param client
     * @param expire     URL expire day after
     * @param bucketName
     * @param objectKey
     * @return "false" while object not exist, null while fail
     */
    public static String getObjectURL(AmazonS3 client, int expire, String bucketName, String objectKey) {

        String url = null;
        try {
            // Check the object exists
            if (!client.doesObjectExist(bucketName, objectKey))
                return "false";

            // Set the pre-signed URL to expire after the given number of days.
            java.util.Date expiration = new java.util.Date();
            long expTimeMillis = expiration.getTime();
            // Each day adds 86,400,000 ms, so expire 7 adds 604,800,000; the 1000L keeps the
            // product in long arithmetic.
            expTimeMillis += (1000L * 60 * 60 * 24 * expire);
            expiration.setTime(expTimeMillis);

            // Generate the pre-signed URL.
            GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(bucketName,
                    objectKey).withMethod(HttpMethod.GET).withExpiration(expiration);
            // The URL is signed locally with the client's credentials; no request is sent here.
            URL pUrl = client.generatePresignedUrl(generatePresignedUrlRequest);
            url = pUrl.toString();
            log.info("Pre-Signed URL generated for " + objectKey);
        } catch (AmazonServiceException e) {
            // Only service errors are caught here; client-side exceptions propagate to the caller.
            log.error("Caught an AmazonServiceException when get url of " + objectKey, e);
        }

        return url;
    }

    /**
     * Produces a multi-line text with key, message, HTTP status, AWS error code, error type and
     * request id; every upload path uses it, so its "put object" wording also appears for
     * multipart initiation and part failures.
     */
    private static String errorMsg(AmazonServiceException ase, String key) {
        return new StringBuilder().append("Caught an AmazonServiceException when put object of \"").append(key)
                .append("\".").append("\n").append("Error Message: ").append(ase.getMessage()).append("\n")
                .append("HTTP Status Code: ").append(ase.getStatusCode()).append("\n").append("AWS Error Code: ")
                .append(ase.getErrorCode()).append("\n").append("Error Type: ").append(ase.getErrorType())
                .append("\n").append("Request ID: ").append(ase.getRequestId()).toString();
    }

}
