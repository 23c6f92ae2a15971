/*
 * Produces unique 64-bit ids from one shared, synchronized generator. The milliseconds since
 * START_TIMESTAMP are shifted left by 22 bits, above the datacenter id, the machine code and a
 * per-millisecond counter. Both middle values come from MinioConstants, so every id from this JVM
 * carries the same middle bits and uniqueness rests on the time and sequence parts.
 */
package xyz.talremex.common.utils;

import xyz.talremex.miniostarter.MinioConstants;

/**
 * 雪花算法 id 生成器：41 位时间戳 + 5 位 datacenterId + 5 位 machineCode + 12 位序列号
 */
public final class SnowFlakeIdUtils {
    /**
     * 起始时间戳 2020-01-01
     */
    private static final long START_TIMESTAMP = 1577836800000L;
    private static final long SEQUENCE_BITS = 12;
    private static final long MACHINE_BITS = 5;
    private static final long DATACENTER_BITS = 5;
    /**
     * All low 12 bits set, 4095; masking with it makes the counter wrap from 4095 back to 0.
     */
    private static final long MAX_SEQUENCE = ~(-1L << SEQUENCE_BITS);

    private static final SnowFlakeIdUtils INSTANCE =
            new SnowFlakeIdUtils(MinioConstants.DATACENTER_ID, MinioConstants.MACHINE_CODE);

    private final long datacenterId;
    private final long machineCode;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    private SnowFlakeIdUtils(long datacenterId, long machineCode) {
        this.datacenterId = datacenterId;
        this.machineCode = machineCode;
    }

    public static SnowFlakeIdUtils getInstance() {
        return INSTANCE;
    }

    public synchronized long nextId() {
        // 时钟回拨时沿用上次的时间戳，靠序列号保持唯一
        long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & MAX_SEQUENCE;
            // 同一毫秒内序列号用完，等待下一毫秒
            while (sequence == 0 && timestamp <= lastTimestamp) {
                timestamp = System.currentTimeMillis();
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return (timestamp - START_TIMESTAMP) << (SEQUENCE_BITS + MACHINE_BITS + DATACENTER_BITS)
                | datacenterId << (SEQUENCE_BITS + MACHINE_BITS)
                | machineCode << SEQUENCE_BITS
                | sequence;
    }
}
