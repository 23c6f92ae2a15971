/*
 * Wraps the MinIO Java client to store uploaded multipart files and to build links to them.
 * Uploads go through getUploadInstance, which prefers a client on the internal address. Every
 * returned URL, plain or presigned, comes from the client on the public serverUri, so links point
 * to the outside address. Both clients are kept in static fields and are created lazily on first
 * use. A private upload returns a MinioUploadInfo, which can later be passed to
 * getPresignedObjectUrlFromPrivate to get a time-limited download link carrying the original file
 * name.
 */
package xyz.talremex.miniostarter;

import io.minio.MinioClient;
import io.minio.Result;
import io.minio.http.Method;
import io.minio.messages.Item;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import xyz.talremex.common.core.CommonAssert;
import xyz.talremex.common.core.Hashids;
import xyz.talremex.common.utils.SnowFlakeIdUtils;
import xyz.talremex.miniostarter.properties.MinioProperties;

@Component
public class MinioTemplate {
    private static final Logger log = LoggerFactory.getLogger(MinioTemplate.class);
    /**
     * Stored with one trailing slash removed; it backs the public client and therefore every
     * returned URL.
     */
    private String serverUri;
    private String accessKey;
    private String secretKey;

    /**
     * <pre>
     *  注意：
     *   internalServerUri 可能为null
     *   它代表内网的文件服务器地址，设置后用于上传
     * </pre>
     */
    private String internalServerUri;
    /**
     * Static, so the client built by the first call serves every MinioTemplate object in the JVM;
     * volatile for the double-checked creation in getInstance.
     */
    private volatile static MinioClient instance;
    private volatile static MinioClient internalInstance;

    /**
     * Only validates and copies values; no client is created here, so connection problems surface
     * on first use, not at startup.
     */
    public MinioTemplate(MinioProperties prop) {
        CommonAssert.notNull(prop, "minio 配置不能为空");
        CommonAssert.hasText(prop.getServerUri(), "文件服务器地址不能为空");
        CommonAssert.hasText(prop.getAccessKey(), "accessKey 不能为空");
        CommonAssert.hasText(prop.getSecretKey(), "secretKey 不能为空");
        this.serverUri = trimTrailingSlash(prop.getServerUri());
        this.accessKey = prop.getAccessKey();
        this.secretKey = prop.getSecretKey();

        this.internalServerUri = prop.getInternalServerUri();
    }

    /**
     * 上传一个文件到一个没有认证的公开的bucket
     *
     * @return 返回文件的访问路径
     */
    public String uploadFileToPublic(MultipartFile file, String fileName, String bucketName) throws Exception {
        MinioClient minioClient = getUploadInstance();
        // The read-only policy is applied only when this call creates the bucket; a bucket that
        // already exists keeps whatever policy it has.
        if (!minioClient.bucketExists(bucketName)) {
            // 新建 bucket 并设置为公开可读
            minioClient.makeBucket(bucketName);
            // Grants anonymous s3:GetObject on every object in this bucket, which is what lets the
            // unsigned URL returned below be opened directly.
            String policy = "{\n" + "  \"Version\":\"2012-10-17\",\n" + "  \"Statement\":[\n" + "    {\n"
                    + "      \"Sid\":\"AddPerm\",\n" + "      \"Effect\":\"Allow\",\n"
                    + "      \"Principal\": \"*\",\n" + "      \"Action\":[\"s3:GetObject\"],\n"
                    + "      \"Resource\":[\"arn:aws:s3:::" + bucketName + "/*\"]\n" + "    }\n" + "  ]\n" + "}";
            minioClient.setBucketPolicy(bucketName, policy);
        }
        // Upload the file to the bucket with putObject
        try (InputStream in = file.getInputStream()) {
            minioClient.putObject(bucketName, fileName, in, file.getContentType());
        }
        // Built by the public client, so the link uses serverUri even when the upload went to the
        // internal address.
        return getPublicObjectUrl(bucketName, fileName);
    }

    /**
     * 自动生成文件名并上传至 Minio（公开访问）
     */
    @Deprecated
    public String uploadFileWithAutoGeneFileName(MultipartFile file, String bucketName) throws Exception {
        // The caller's file name is discarded; only its extension survives in the generated name.
        String fileName = generateFileNameWithHashId(file);
        return uploadFileToPublic(file, fileName, bucketName);
    }

    public String generateFileNameWithHashId(MultipartFile file) {
        MinioUploadInfo uploadInfo = generateFileUploadInfo(file, null);
        return uploadInfo.getUploadedFileName();
    }

    /**
     * Example: an original name of "C:\docs\photo.JPG" gives fileOriginName "photo.JPG" and an
     * object name of the hash id plus ".JPG", with the case kept. A file with no extension ends as
     * the id followed by a bare dot. bucketName is only carried into the result.
     */
    private MinioUploadInfo generateFileUploadInfo(MultipartFile file, String bucketName) {
        String originalFilename = FilenameUtils.getName(file.getOriginalFilename());
        // 得到文件的后缀名,不带 .
        String extension = FilenameUtils.getExtension(originalFilename);

        // Each call draws a new snowflake id, so two uploads of the same file get different object
        // names.
        String hashId = new Hashids().encodeWithSnowFlake(SnowFlakeIdUtils.getInstance().nextId());

        String uploadedFileName = hashId + "." + extension;

        return new MinioUploadInfo(originalFilename, uploadedFileName, bucketName);
    }

    /**
     * 上传到私有的桶（非公开访问，要自行通过 getPresignedObjectUrl 实现文件的分享下载）
     * @return MinioUploadInfo
     */
    public MinioUploadInfo uploadFileToPrivateWithInfo(MultipartFile file, String bucketName) throws Exception {
        MinioUploadInfo minioUploadInfo = generateFileUploadInfo(file, bucketName);
        MinioClient minioClient = getUploadInstance();
        // Buckets created here get no policy, so their objects are read through presigned URLs
        // only.
        if (!minioClient.bucketExists(bucketName)) {
            minioClient.makeBucket(bucketName);
        }
        try (InputStream in = file.getInputStream()) {
            minioClient.putObject(bucketName, minioUploadInfo.getUploadedFileName(), in, file.getContentType());
        }
        return minioUploadInfo;
    }

    /**
     * 获取临时的公开的分享URL
     */
    public String getPresignedObjectUrlFromPrivate(MinioUploadInfo minioUploadInfo, Integer expires) throws Exception {
        return getPresignedObjectUrlFromPrivate(minioUploadInfo.getBucketName(),
                minioUploadInfo.getUploadedFileName(), minioUploadInfo.getFileOriginName(), expires);
    }

    /**
     * 获取临时的公开的分享URL
     */
    public String getPresignedObjectUrlFromPrivate(String bucketName, String uploadedFileName, String fileOriginName,
            Integer expires) throws Exception {
        // Generate presigned URL with GET method.
        Map<String, String> reqParams = new HashMap<String, String>();
        // 中文文件名防止乱码
        // URLEncoder gives "+" for a space, which browsers keep as "+"; "%20" reads back as a space
        fileOriginName = URLEncoder.encode(fileOriginName, StandardCharsets.UTF_8.name()).replace("+", "%20");
        // Makes the browser download the object as an attachment under its original name instead
        // of the generated one.
        reqParams.put("response-content-disposition", "attachment;filename=" + fileOriginName);
        // Signed with the public client, since a presigned signature covers the host that the
        // browser will contact.
        return getInstance().getPresignedObjectUrl(Method.GET, bucketName, uploadedFileName, expires, reqParams);
    }

    @SuppressWarnings("WeakerAccess")
    public MinioClient getInstance() throws Exception {
        // The unsynchronized check skips the lock once the client exists; the second check inside
        // the lock stops two threads that both saw null from each building a client.
        if (null == instance) {
            synchronized (MinioClient.class) {
                if (null == instance) {
                    instance = new MinioClient(serverUri, accessKey, secretKey);
                }
            }
        }

        return instance;
    }

    /**
     * 获取用于上传的 MinioClient（配置了内网地址时使用内网地址）
     */
    private MinioClient getUploadInstance() throws Exception {
        // StringUtils.isEmpty treats both null and "" as not configured, which falls back to the
        // public client.
        if (StringUtils.isEmpty(internalServerUri)) {
            return getInstance();
        }
        if (null == internalInstance) {
            internalInstance = new MinioClient(internalServerUri, accessKey, secretKey);
        }
        return internalInstance;
    }

    /**
     * 查询一个文件的公开访问路径
     */
    @SuppressWarnings("WeakerAccess")
    public String getPublicObjectUrl(String bucketName, String objectName) throws Exception {
        return getInstance().getObjectUrl(bucketName, objectName);
    }

    private static String trimTrailingSlash(String str) {
        return str.endsWith("/") ? str.substring(0, str.length() - 1) : str;
    }

    /**
     * 判断一个文件是否已存在
     */
    public boolean isFileExisted(String bucketName, String fileName) throws Exception {
        MinioClient minioClient = getInstance();
        // Walks the bucket listing item by item until a name matches, so the cost grows with the
        // number of objects in the bucket.
        Iterable<Result<Item>> results = minioClient.listObjects(bucketName);
        for (Result<Item> itemResult : results) {
            // get() throws on a listing error instead of skipping the item; the match is exact and
            // case-sensitive on the whole object name.
            if (itemResult.get().objectName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

}
