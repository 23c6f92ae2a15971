/*
 * Registers a MinioTemplate bean built from the settings bound under the minio prefix. The
 * configuration applies only when MinioTemplate is on the classpath. The bean is created only when
 * minio.enabled is exactly "true" and no other MinioTemplate bean exists, so an application can
 * supply its own.
 */
package xyz.talremex.miniostarter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xyz.talremex.miniostarter.properties.MinioProperties;

/**
 * 条件配置
 */
@Configuration
@ConditionalOnClass(value = MinioTemplate.class)
@EnableConfigurationProperties(value = MinioProperties.class)
public class MinioClientAutoConfigure {
    /**
     * Injected from the MinioProperties bean registered by EnableConfigurationProperties, and read
     * only by minioClientService.
     */
    @Autowired
    private MinioProperties properties;

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = MinioConstants.MINIO_CLIENT_PREFIX, name = "enabled", havingValue = "true")
    MinioTemplate minioClientService() {
        // The constructor checks serverUri, accessKey and secretKey with CommonAssert before the
        // bean is handed out.
        return new MinioTemplate(properties);
    }
}
