package com.bramebex.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备信息。没有 READ_PHONE_STATE 权限或系统不再给出 IMEI 时都不抛异常。
 */
public class PhoneUtil {

    private static final String TAG = "PhoneUtil";
    private static final String PREFS_NAME = "bramebex_device";
    private static final String KEY_UUID = "device_uuid";

    /**
     * 取 IMEI，取不到时返回 ""
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIEMI(Context context) {
        if (context == null) {
            return "";
        }
        try {
            if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String imei = tm.getDeviceId();
                if (!TextUtils.isEmpty(imei)) {
                    return imei;
                }
            }
        } catch (SecurityException e) {
            LogUtil.w(TAG, "no permission to read imei: " + e.getMessage());
        } catch (Exception e) {
            LogUtil.w(TAG, "read imei failed: " + e.getMessage());
        }
        return "";
    }

    /**
     * 设备标识，从不返回 null：IMEI -> ANDROID_ID -> 本地保存的随机 UUID
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String id = getIEMI(context);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        if (context == null) {
            return "";
        }
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "read android_id failed: " + e.getMessage());
        }
        // 兜底：首次生成一个随机 UUID 并保存，之后一直用它，保证同一安装内稳定
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            id = sp.getString(KEY_UUID, null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString(KEY_UUID, id).commit();
            }
            return id;
        } catch (Exception e) {
            LogUtil.w(TAG, "save device uuid failed: " + e.getMessage());
        }
        return "";
    }
}
