/*
 * Serves three HTTP endpoints over the MinioTemplate bean that the starter supplies. POST /public
 * stores the multipart file in bucket public-files under a generated name and returns its URL.
 * POST /private stores it in private-files and answers with a presigned link. GET /exists checks
 * one object name in a bucket. Each handler is a single template call, and any exception it throws
 * propagates to Spring MVC.
 */
package xyz.talremex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import xyz.talremex.miniostarter.MinioTemplate;
import xyz.talremex.miniostarter.MinioUploadInfo;

/**
 * 示例应用：通过 starter 注入的 MinioTemplate 上传文件、获取访问路径、判断文件是否存在
 */
@SpringBootApplication
@RestController
public class ExampleApplication {
    private final MinioTemplate minioTemplate;

    /**
     * Sole constructor, so Spring injects the template here. The context cannot start without a
     * MinioTemplate bean, and MinioClientAutoConfigureTest shows the starter gives one with
     * minio.enabled=true and none without it.
     */
    public ExampleApplication(MinioTemplate minioTemplate) {
        this.minioTemplate = minioTemplate;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * 以自动生成的文件名上传到公开的 bucket，返回公开访问路径
     */
    @PostMapping("/public")
    public String uploadToPublic(@RequestParam MultipartFile file) throws Exception {
        return minioTemplate.uploadFileToPublic(file, minioTemplate.generateFileNameWithHashId(file), "public-files");
    }

    /**
     * 上传到私有的 bucket，返回一小时内有效的分享 URL
     */
    @PostMapping("/private")
    public String uploadToPrivate(@RequestParam MultipartFile file) throws Exception {
        MinioUploadInfo uploadInfo = minioTemplate.uploadFileToPrivateWithInfo(file, "private-files");
        return minioTemplate.getPresignedObjectUrlFromPrivate(uploadInfo, 3600);
    }

    /**
     * 判断一个文件是否已存在
     */
    @GetMapping("/exists")
    public boolean exists(@RequestParam String bucket, @RequestParam String fileName) throws Exception {
        return minioTemplate.isFileExisted(bucket, fileName);
    }
}
