/*
 * Runs stubs/MinioServer.java as a child process on a free local port, waits until it accepts
 * connections, and gives each test a fresh auto-configured context aimed at that port. Uploads,
 * URLs, bucket policies and existence checks therefore go over real HTTP. The server's output goes
 * to a temp log, which the last test reads for the Host header of each request. The process is
 * destroyed after all tests.
 */
package xyz.talremex.miniostarter;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.StreamUtils;

/**
 * MinioTemplate's jobs against the stand-in of stubs/, which one process serves for every test: the
 * template's clients are static, so the first server-uri stays for the whole JVM.
 */
class MinioTemplateTest {
    private static final byte[] CONTENT = "minio starter".getBytes(StandardCharsets.UTF_8);

    private static Process server;
    private static File serverLog;
    private static int port;

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    private ApplicationContextRunner runner() {
        return new ApplicationContextRunner().withUserConfiguration(Application.class).withPropertyValues(
                "minio.enabled=true", "minio.server-uri=http://127.0.0.1:" + port, "minio.access-key=minio",
                "minio.secret-key=minio123");
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed at once so the server
        // process can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        serverLog = File.createTempFile("minio-stand-in", ".log");
        serverLog.deleteOnExit();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the single source file with this JVM's own java binary. The relative path needs the
        // project root as working directory, and the file's records and HexFormat need JDK 17 or
        // newer.
        server = new ProcessBuilder(java, "stubs/MinioServer.java", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(serverLog).start();
        // Up to 301 connect attempts 100 ms apart, about 30 seconds. A dead process, for instance
        // one whose source failed to compile, ends the wait at once with the connect error.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (attempt == 300 || !server.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopStandIn() {
        server.destroy();
    }

    private static MockMultipartFile file(String originalName) {
        return new MockMultipartFile("file", originalName, "image/png", CONTENT);
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static byte[] read(String url) throws IOException {
        return StreamUtils.copyToByteArray(open(url).getInputStream());
    }

    @Test
    void uploadFileToPublicMakesReadableBucket() {
        runner().run(context -> {
            MinioTemplate template = context.getBean(MinioTemplate.class);
            String url = template.uploadFileToPublic(file("a.png"), "a.png", "public-bucket");

            assertThat(url).isEqualTo("http://127.0.0.1:" + port + "/public-bucket/a.png");
            assertThat(read(url)).isEqualTo(CONTENT);
            // The template must have set a policy naming s3:GetObject on every key of the bucket,
            // which is the grant the server checks before an unsigned GET.
            assertThat(template.getInstance().getBucketPolicy("public-bucket"))
                    .contains("\"s3:GetObject\"", "arn:aws:s3:::public-bucket/*");

            // A bucket made beforehand has no policy, so the test expects the upload to leave it
            // private and the plain URL to get 403.
            template.getInstance().makeBucket("existing-bucket");
            String existingUrl = template.uploadFileToPublic(file("b.png"), "b.png", "existing-bucket");
            assertThat(open(existingUrl).getResponseCode()).isEqualTo(403);
        });
    }

    @Test
    void uploadFileWithAutoGeneFileNameUsesGeneratedName() {
        runner().run(context -> {
            String url = context.getBean(MinioTemplate.class).uploadFileWithAutoGeneFileName(file("c.png"),
                    "public-bucket");

            // The generated name must be letters and digits followed by the original .png
            // extension.
            assertThat(url).matches("http://127\\.0\\.0\\.1:" + port + "/public-bucket/[0-9A-Za-z]+\\.png");
            assertThat(read(url)).isEqualTo(CONTENT);
        });
    }

    @Test
    void generateFileNameWithHashIdKeepsOnlyExtension() {
        runner().run(context -> {
            MinioTemplate template = context.getBean(MinioTemplate.class);
            String first = template.generateFileNameWithHashId(file("dir/a.png"));

            assertThat(first).matches("[0-9A-Za-z]+\\.png");
            // Two calls for the same file must give different names, and an original name with no
            // dot ends in a bare dot.
            assertThat(template.generateFileNameWithHashId(file("dir/a.png"))).isNotEqualTo(first);
            assertThat(template.generateFileNameWithHashId(file("README"))).matches("[0-9A-Za-z]+\\.");
        });
    }

    @Test
    void privateUploadIsReadOnlyThroughPresignedUrl() {
        runner().run(context -> {
            MinioTemplate template = context.getBean(MinioTemplate.class);
            // The original name has a directory part and non-ASCII letters; only the last segment
            // may be kept as origin name.
            MinioUploadInfo info = template.uploadFileToPrivateWithInfo(file("dir/照片.png"), "private-bucket");

            assertThat(info.getFileOriginName()).isEqualTo("照片.png");
            assertThat(info.getUploadedFileName()).matches("[0-9A-Za-z]+\\.png");
            assertThat(info.getBucketName()).isEqualTo("private-bucket");
            String unsigned = template.getPublicObjectUrl("private-bucket", info.getUploadedFileName());
            // The unsigned URL of a private object must be refused, as no policy grants GetObject
            // there.
            assertThat(open(unsigned).getResponseCode()).isEqualTo(403);

            HttpURLConnection presigned = open(template.getPresignedObjectUrlFromPrivate(info, 60));
            // The presigned URL must make the server return the origin name, UTF-8 URL-encoded, in
            // an attachment Content-Disposition header. The server copies that value from the
            // response-content-disposition query parameter.
            assertThat(presigned.getHeaderField("Content-Disposition"))
                    .isEqualTo("attachment;filename=" + URLEncoder.encode("照片.png", "UTF-8"));
            assertThat(StreamUtils.copyToByteArray(presigned.getInputStream())).isEqualTo(CONTENT);
        });
    }

    @Test
    void isFileExistedFindsExactName() {
        runner().run(context -> {
            MinioTemplate template = context.getBean(MinioTemplate.class);
            template.uploadFileToPublic(file("d.png"), "d.png", "exists-bucket");
            template.getInstance().makeBucket("empty-bucket");

            assertThat(template.isFileExisted("exists-bucket", "d.png")).isTrue();
            assertThat(template.isFileExisted("exists-bucket", "e.png")).isFalse();
            assertThat(template.isFileExisted("empty-bucket", "d.png")).isFalse();
        });
    }

    @Test
    void internalServerUriTakesUploadsButNotUrls() {
        runner().withPropertyValues("minio.internal-server-uri=http://localhost:" + port).run(context -> {
            String url = context.getBean(MinioTemplate.class).uploadFileToPublic(file("f.png"), "f.png",
                    "internal-bucket");

            assertThat(url).isEqualTo("http://127.0.0.1:" + port + "/internal-bucket/f.png");
            // The server logs method, URI and Host for each request, so a PUT line ending in
            // localhost shows which address the upload used.
            assertThat(Files.readAllLines(serverLog.toPath()))
                    .anyMatch(line -> line.startsWith("PUT /internal-bucket/f.png")
                            && line.endsWith("Host: localhost:" + port));
        });
    }
}
