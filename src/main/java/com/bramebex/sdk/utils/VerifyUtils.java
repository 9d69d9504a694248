/*
 * Checks that a string is exactly 11 digits starting with 1: "13912345678" passes, while "1391234"
 * and null fail.
 */
package com.bramebex.sdk.utils;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class VerifyUtils {

    // 大陆手机号：1 开头的 11 位数字
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
