/*
 * Supplies a device identifier without throwing or returning null: getDeviceId uses the IMEI from
 * getIMEI and falls back to ANDROID_ID, while getIMEI turns a missing permission, a missing
 * telephony service or a null id into an empty string.
 */
package com.bramebex.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 设备信息。没有 READ_PHONE_STATE 权限或系统不再给出 IMEI 时都不抛异常。
 */
public class PhoneUtil {

    /**
     * 取 IMEI，取不到时返回 ""
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 设备标识：IMEI，取不到时用 ANDROID_ID，从不返回 null
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String id = getIMEI(context);
        if (TextUtils.isEmpty(id)) {
            // ANDROID_ID can also come back null, which the return below turns into an empty
            // string.
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }
}
