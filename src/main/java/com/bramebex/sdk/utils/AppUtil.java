/*
 * Small unrelated helpers: a phone number check that delegates to VerifyUtils, opening a browser,
 * recursive deletion, a coloured span and order id generation. RANDOM is shared by all order ids.
 */
package com.bramebex.sdk.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 杂项工具
 */
public class AppUtil {

    private static final String TAG = "AppUtil";
    private static final Random RANDOM = new Random();

    /**
     * 手机号格式校验，规则同 VerifyUtils.isPhoneNumber
     */
    public static boolean checkPhoneNumber(String phone) {
        return VerifyUtils.isPhoneNumber(phone);
    }

    /**
     * 用系统浏览器打开链接
     */
    public static void openBrowser(Context context, String url) {
        try {
            // When no app can view the URL, the failure is only logged and the caller gets no
            // signal.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, e);
        }
    }

    /**
     * 删除文件或目录（递归），成功返回 true
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children go first because a directory can only be deleted once it is empty; a failed
        // child shows up only as the final delete returning false.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * 把 text 中 [start, end) 的文字设为 color
     */
    public static SpannableStringBuilder textChangerColor(String text, int color, int start, int end) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // start and end must lie within text, or setSpan throws. For example, "Pay 10 now" with 4
        // and 6 colours "10".
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * 生成订单号：ucid + yyyyMMddHHmmss + 4 位随机数
     */
    public static String createOrderId(String ucid) {
        // The time is formatted in the device's default time zone.
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        int rnd = RANDOM.nextInt(10000);
        // For example, ucid "88" plus the 14-digit time plus rnd 42 padded to "0042". Two ids made
        // in the same second can repeat if the random draws match.
        return (ucid == null ? "" : ucid) + time + String.format(Locale.US, "%04d", rnd);
    }
}
