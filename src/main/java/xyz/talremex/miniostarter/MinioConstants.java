/*
 * Holds the minio property prefix, which is shared by the MinioProperties binding and the enabled
 * switch, plus two fixed numbers; the throwing private constructor blocks instantiation.
 */
package xyz.talremex.miniostarter;

public final class MinioConstants {
    private MinioConstants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static final String MINIO_CLIENT_PREFIX = "minio";
    /**
     * 雪花算法 datacenterId
     */
    public static final long DATACENTER_ID = 3;
    /**
     * 雪花算法 machineCode
     */
    public static final long MACHINE_CODE = 1;
}
