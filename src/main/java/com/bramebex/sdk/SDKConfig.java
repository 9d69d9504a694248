/*
 * Holds SDK settings fetched from the server, with hard-coded fallbacks. readConfig posts the game
 * id to the config endpoint and copies the response into the static configBean. The string getters
 * return the config value when it is non-empty and the default otherwise, so they return defaults
 * until a response arrives or after a failed request.
 */
package com.bramebex.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.ConfigBean;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class SDKConfig {

    private static final String TAG = SDKConfig.class.getSimpleName();

    public static String DEFAULT_SERVICE_QQ = "1000000001";
    public static String DEFAULT_SERVICE_QQ_GROUB = "100000002";
    /**
     * Three days in seconds: 3*24*60*60 = 259200.
     */
    public static long DEFAULT_BIND_PROMPT = 3*24*60*60;
    public static String DEFAULT_SERVICE__PHONE = "4000000000";
    /**
     * Written by the network callback in readConfig and read by every getter below; readConfig
     * overwrites its fields rather than replacing the object.
     */
    public static ConfigBean configBean = new ConfigBean();

    public static boolean isVerified() {
        return configBean.is_verified;
    }



    public static String getService_qq_group() {
        return TextUtils.isEmpty(configBean.service_qq_group)?DEFAULT_SERVICE_QQ_GROUB:configBean.service_qq_group;
    }

    public static String getServiceQQ() {
        return TextUtils.isEmpty(configBean.service_qq)?DEFAULT_SERVICE_QQ:configBean.service_qq;
    }

    public static String getServicePhone() {
        return TextUtils.isEmpty(configBean.service_phone)?DEFAULT_SERVICE__PHONE:configBean.service_phone;
    }


    /**
     * Returns the default only; nothing in configBean affects it.
     */
    public static long getBindPrompt() {
        return DEFAULT_BIND_PROMPT;
    }

    public static void readConfig(Activity act) {
        LogUtil.i(TAG, "readConfig");
        UserInfo user = UserDao.getInstance(act).getCurrentUser();
        // When no current user is stored, a fresh random UUID goes to BrameBexSDK.setRnd before
        // the request is sent.
        if (user == null) {
            BrameBexSDK.setRnd(UUID.randomUUID().toString());
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("game_id", BrameBexSDK.getCPInfo().getAppId());

        new NormalThreadPhp(act).excute4Post(
                DataInterface.getPHPURL("setting/config.html"),
                map, new NetBase(){

                    @Override
                    public void success(String url, String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // optBoolean gives false and optString gives an empty string for
                            // missing keys, so an absent key clears the old value and the string
                            // getters fall back to defaults. If parsing fails, fields set before
                            // the exception keep their new values.
                            configBean.is_verified = object.optBoolean("is_verified");
                            configBean.service_phone = object.optString("service_phone");
                            configBean.service_qq = object.optString("service_qq");
                            configBean.service_qq_group = object.optString("service_qq_group");
                            configBean.is_gift = object.optBoolean("is_gift");
                            configBean.is_service = object.optBoolean("is_service");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void prepare(String id) {

                    }

                    @Override
                    public void fail(String id, int err, String msg) {
                        // On failure only the message is logged, and configBean keeps its previous
                        // values.
                        LogUtil.e(TAG, msg);
                    }
                });

    }

}
