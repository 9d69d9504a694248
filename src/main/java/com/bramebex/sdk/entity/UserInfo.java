/*
 * Holds one account, built in one of two ways: the two-argument constructor takes a stored name
 * and password, while newUserInfoWithJson parses a login response. During parsing, missing keys
 * and JSON null both become "", uid is required, and an empty fmoney falls back to "0.00" so it
 * always parses as a number. Fields are public and the setters only overwrite them.
 */
package com.bramebex.sdk.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息：登录返回的账号数据，以及本地账号库里的账号/密码
 */
public class UserInfo {
    /**
     * 猫币余额为空时的默认值，界面会直接 Double.parseDouble(getFmoney())
     */
    private static final String DEFAULT_FMONEY = "0.00";

    public String uid;        // 账号（登录名）
    public String password;   // 密码，只在本地账号库中使用
    public String uuid;
    public String ucid;       // 账号 ID
    public String phoneNum;   // 绑定的手机号
    public String idcardName; // 实名认证姓名
    public String idcardNum;  // 实名认证身份证号
    public int status;        // 本地账号库中的在线状态，1 为当前账号
    public String fmoney = DEFAULT_FMONEY; // 猫币余额

    /**
     * This leaves every string null except fmoney, which keeps its default.
     */
    public UserInfo() {
    }

    public UserInfo(String uid, String password) {
        this.uid = uid;
        this.password = password;
    }

    /**
     * 解析登录返回的用户数据，键：uid, uuid, ucid, phone, idcard_name, idcard_num, fmoney
     *
     * @param json 登录接口返回的 JSON 对象文本
     * @return 用户信息；不是 JSON 或没有 uid 时返回 null
     */
    public static UserInfo newUserInfoWithJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            String uid = getString(obj, "uid");
            // A missing, null or empty uid makes the whole result null, even when the other keys
            // are present.
            if (TextUtils.isEmpty(uid)) {
                return null;
            }
            UserInfo user = new UserInfo();
            user.uid = uid;
            user.uuid = getString(obj, "uuid");
            user.ucid = getString(obj, "ucid");
            user.phoneNum = getString(obj, "phone");
            user.idcardName = getString(obj, "idcard_name");
            user.idcardNum = getString(obj, "idcard_num");
            String fmoney = getString(obj, "fmoney");
            // For example, "fmoney":"" or a missing key gives "0.00", while "fmoney":12.5 gives
            // "12.5" through optString.
            user.fmoney = TextUtils.isEmpty(fmoney) ? DEFAULT_FMONEY : fmoney;
            return user;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 取字符串值，缺省或 JSON null 时返回 ""
     */
    private static String getString(JSONObject obj, String key) {
        // isNull is true both for a missing key and for JSON null; without this check optString
        // would return the text "null" for a JSON null.
        if (obj.isNull(key)) {
            return "";
        }
        // Numbers and booleans come back as their text, for example 1001 becomes "1001".
        return obj.optString(key, "");
    }

    public String getUid() {
        return uid;
    }

    public String getUcid() {
        return ucid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getIdcardName() {
        return idcardName;
    }

    public void setIdcardName(String idcardName) {
        this.idcardName = idcardName;
    }

    public String getIdcardNum() {
        return idcardNum;
    }

    public void setIdcardNum(String idcardNum) {
        this.idcardNum = idcardNum;
    }

    public String getFmoney() {
        return fmoney;
    }

    public void setFmoney(String fmoney) {
        this.fmoney = fmoney;
    }
}
