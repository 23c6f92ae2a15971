/*
 * Boots a minimal auto-configured context with server-uri, access-key and secret-key set, and
 * checks when the starter contributes a MinioTemplate. It expects one bean with minio.enabled=true
 * and none without that flag. An application's own bean must be left in place. A blank server
 * address must stop startup with an IllegalArgumentException as root cause.
 */
package xyz.talremex.miniostarter;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

import xyz.talremex.miniostarter.properties.MinioProperties;

/**
 * The starter as an application loads it: through spring.factories and minio.* settings.
 */
class MinioClientAutoConfigureTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    /**
     * Shared base; each test adds properties to a new runner, and a later value for the same key,
     * such as the empty server-uri below, overrides the one set here.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Application.class)
            .withPropertyValues("minio.server-uri=http://127.0.0.1:9000", "minio.access-key=minio",
                    "minio.secret-key=minio123");

    @Test
    void enabledWithSettingsGivesTemplate() {
        runner.withPropertyValues("minio.enabled=true")
                .run(context -> assertThat(context).hasSingleBean(MinioTemplate.class));
    }

    @Test
    void withoutEnabledGivesNoTemplate() {
        runner.run(context -> assertThat(context).doesNotHaveBean(MinioTemplate.class));
    }

    @Test
    void applicationsOwnTemplateIsKept() {
        MinioProperties properties = new MinioProperties();
        properties.setServerUri("http://127.0.0.1:9001");
        properties.setAccessKey("own");
        properties.setSecretKey("own");
        // Built directly with a different port, so isSameAs proves the starter neither replaced
        // this bean nor added a second one, which would make getBean fail.
        MinioTemplate own = new MinioTemplate(properties);
        runner.withPropertyValues("minio.enabled=true").withBean(MinioTemplate.class, () -> own)
                .run(context -> assertThat(context).getBean(MinioTemplate.class).isSameAs(own));
    }

    @Test
    void missingServerUriStopsContext() {
        runner.withPropertyValues("minio.enabled=true", "minio.server-uri=")
                .run(context -> assertThat(context).hasFailed().getFailure().getRootCause()
                        .isInstanceOf(IllegalArgumentException.class).hasMessage("文件服务器地址不能为空"));
    }
}
