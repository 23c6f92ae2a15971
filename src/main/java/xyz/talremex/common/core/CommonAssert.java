/*
 * Static guards that turn a null argument, or a string that is null, empty or whitespace-only,
 * into an IllegalArgumentException carrying the caller's message.
 */
package xyz.talremex.common.core;

import org.springframework.util.StringUtils;

/**
 * 参数校验，不满足时抛出 IllegalArgumentException
 */
public final class CommonAssert {
    private CommonAssert() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void hasText(String text, String message) {
        if (!StringUtils.hasText(text)) {
            throw new IllegalArgumentException(message);
        }
    }
}
