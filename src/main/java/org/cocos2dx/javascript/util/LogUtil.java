/*
 * Accepts log messages, with or without a tag, and does nothing with them.
 */
package org.cocos2dx.javascript.util;

public final class LogUtil {
    public static void log(String message) {
    }

    public static void logWithTag(String tag, String message) {
    }
}
