/*
 * Binds the settings under the minio prefix, such as minio.server-uri, into a serializable holder
 * with Lombok accessors. MinioTemplate reads all four fields: the first three are required, while
 * internalServerUri is optional.
 */
package xyz.talremex.miniostarter.properties;

import java.io.Serializable;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

import xyz.talremex.miniostarter.MinioConstants;

@Data
@ConfigurationProperties(prefix = MinioConstants.MINIO_CLIENT_PREFIX)
public class MinioProperties implements Serializable {
    private static final long serialVersionUID = -1924540576864490706L;

    /**
     * 公网的文件服务器地址
     */
    private String serverUri;
    private String accessKey;
    private String secretKey;

    /**
     * <pre>
     *  注意：
     *   internalServerUri 可能为null
     *   它代表内网的文件服务器地址
     *   例如： http://127.0.0.1:9000
     * </pre>
     */
    private String internalServerUri;
}
