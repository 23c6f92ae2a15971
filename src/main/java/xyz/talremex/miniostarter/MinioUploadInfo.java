/*
 * Serializable record of one private upload: the cleaned original name used in the download
 * header, the generated object name, and the bucket, which is enough to request a presigned URL
 * later.
 */
package xyz.talremex.miniostarter;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用于保存 Minio 文件上传后的相关信息
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MinioUploadInfo implements Serializable {

    private static final long serialVersionUID = 3950624036291282248L;

    private String fileOriginName;
    private String uploadedFileName;
    private String bucketName;
}
