package xyz.talremex.common.core;

/**
 * 把雪花算法 id 编码为短字符串，用作上传文件名
 */
public class Hashids extends org.hashids.Hashids {

    /**
     * A snowflake id is larger than the biggest number hashids takes, so it is passed as its high
     * and low 32 bits; different ids still give different strings.
     */
    public String encodeWithSnowFlake(long snowFlakeId) {
        return encode(snowFlakeId >>> 32, snowFlakeId & 0xFFFFFFFFL);
    }
}
