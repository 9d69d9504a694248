/*
 * Stand-in for the U8 host's logger: hands on to android.util.Log.
 */
package com.u8.sdk.log;

public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
