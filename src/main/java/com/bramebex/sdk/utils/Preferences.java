/*
 * Reads and writes long values in one private SharedPreferences file shared by every SDK caller;
 * put uses commit, so the write has finished before it returns and the next getLong sees it.
 */
package com.bramebex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 自己的 SharedPreferences 文件读写
 */
public class Preferences {

    private static final String PREFS_NAME = "bramebex_sdk";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    public static void put(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }
}
