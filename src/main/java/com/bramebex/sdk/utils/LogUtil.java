/*
 * Thin wrappers over android.util.Log that turn a null message into "null" through String.valueOf.
 */
package com.bramebex.sdk.utils;

import android.util.Log;

/**
 * 日志工具，统一走 android.util.Log。
 * msg 为 null 时按 "null" 输出，避免 Log.println 因空消息抛异常。
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * 打印异常及其堆栈
     */
    public static void e(String tag, Throwable tr) {
        // A null throwable logs "null" with no stack trace, and a throwable without a message also
        // logs "null" as its text.
        Log.e(tag, tr == null ? "null" : String.valueOf(tr.getMessage()), tr);
    }
}
