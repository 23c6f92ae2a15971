/*
 * Uploads multipart files to a MinIO server and returns URLs for the stored objects. The
 * constructor checks and stores the connection settings. getInstance builds one MinioClient on
 * first use and keeps it in a static field, so every instance of this class reuses the first
 * client built. uploadFile creates the bucket if it is missing, streams the file in, and passes
 * the raw object URL through replaceWithPrefix, which getObjectUrl also uses.
 * uploadFileWithAutoGeneFileName first names the object with a snowflake id plus the original
 * extension.
 */
package xyz.talremex.miniostarter;

import io.minio.MinioClient;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import xyz.talremex.commoncore.CommonAssert;
import xyz.talremex.commoncore.CommonUtils;
import xyz.talremex.commoncore.SnowFlake;
import xyz.talremex.miniostarter.properties.MinioProperties;

@Component
public class MinioFileTemplate {

    private static final Logger log = LoggerFactory.getLogger(MinioFileTemplate.class);

    private String serverUri;
    private String accessKey;
    private String secretKey;
    private String serverPrefix;

    private static volatile MinioClient instance;

    /**
     * One generator for every call, so names made in the same millisecond get distinct sequence numbers.
     */
    private static final SnowFlake SNOW_FLAKE =
            new SnowFlake(MinioConstants.DATACENTER_ID, MinioConstants.MACHINE_CODE);

    public MinioFileTemplate(MinioProperties prop) {
        CommonAssert.notNull(prop, "minio 配置不能为空");
        CommonAssert.hasText(prop.getServerUri(), "文件服务器地址不能为空");
        CommonAssert.hasText(prop.getAccessKey(), "accessKey 不能为空");
        CommonAssert.hasText(prop.getSecretKey(), "secretKey 不能为空");
        // One trailing slash is trimmed so that replaceWithPrefix compares a URI and a prefix in
        // the same slash-free form.
        this.serverUri = trimTrailingSlash(prop.getServerUri());
        this.accessKey = prop.getAccessKey();
        this.secretKey = prop.getSecretKey();
        // serverPrefix is not checked, and a null or blank value turns URL rewriting off.
        this.serverPrefix = prop.getServerPrefix();
    }


    public String uploadFile(MultipartFile file, String fileName, String bucketName) throws Exception {

        MinioClient minioClient = getInstance();
        // The read policy below is set only when this call creates the bucket, so a bucket that
        // already exists keeps its current policy.
        if (!minioClient.bucketExists(bucketName)) {
            minioClient.makeBucket(bucketName);

            // Lets anyone call GetObject on every object in the new bucket, so the returned URLs
            // work without credentials.
            String policy = "{\n" +
                    "  \"Version\":\"2012-10-17\",\n" +
                    "  \"Statement\":[\n" +
                    "    {\n" +
                    "      \"Sid\":\"AddPerm\",\n" +
                    "      \"Effect\":\"Allow\",\n" +
                    "      \"Principal\": \"*\",\n" +
                    "      \"Action\":[\"s3:GetObject\"],\n" +
                    "      \"Resource\":[\"arn:aws:s3:::" + bucketName + "/*\"]\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}";
            minioClient.setBucketPolicy(bucketName, policy);
        }

        // try-with-resources closes the upload stream even when putObject throws.
        try (InputStream in = file.getInputStream()) {
            minioClient.putObject(bucketName, fileName, in, file.getContentType());
        }

        String url = minioClient.getObjectUrl(bucketName, fileName);

        // replace url
        String facadeUrl = replaceWithPrefix(url);

        log.info("File upload succ : {} , facade url : {} ", url, facadeUrl);

        return facadeUrl;
    }

    public String uploadFileWithAutoGeneFileName(MultipartFile file, String bucketName) throws Exception {
        String fileName = generateFileName(file);
        return uploadFile(file, fileName, bucketName);
    }

    /**
     * Each call returns a new name, so a caller must keep the value it gets back rather than call
     * this again for the same file.
     */
    public String generateFileName(MultipartFile file) {
        // 采用雪花算法生成文件名 （避免存储新文件时文件名重复，应用集群化时注意分配不同的WorkerId）
        // The extension comes from the client-supplied original filename.
        return SNOW_FLAKE.nextId() + CommonUtils.getFileExtension(file.getOriginalFilename());
    }


    public MinioClient getInstance() throws Exception {
        // Double-checked locking, where volatile makes a client built by one thread visible to the
        // others and the inner check stops two threads from each building one.
        if (instance == null) {
            synchronized (MinioClient.class) {
                if (instance == null) {
                    // build client
                    instance = new MinioClient(serverUri, accessKey, secretKey);
                }
            }
        }
        return instance;
    }

    public String getObjectUrl(String bucketName, String objectName) throws Exception {
        String objectUrl = getInstance().getObjectUrl(bucketName, objectName);
        return replaceWithPrefix(objectUrl);
    }

    /**
     * Replaces every occurrence of the server URI, not only a leading one. With serverUri S and
     * prefix P/, the URL S/b/x.png becomes P/b/x.png.
     */
    public String replaceWithPrefix(String fileRawUrl) {
        if (StringUtils.hasText(this.serverPrefix)) {
            fileRawUrl = fileRawUrl.replace(trimTrailingSlash(this.serverUri), trimTrailingSlash(this.serverPrefix));
        }
        return fileRawUrl;
    }

    /**
     * Removes at most one slash, so a//, becomes a/. An empty string comes back unchanged.
     */
    private static String trimTrailingSlash(String str) {
        return str.endsWith("/") ? str.substring(0, str.length() - 1) : str;
    }
}
