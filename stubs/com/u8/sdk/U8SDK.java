/*
 * Stand-in for the U8 host (the game-side plug-in host that loads this SDK's adapter). Not the
 * real U8: it keeps only what the adapter and the example call, prints each result the adapter
 * reports, and keeps them so a caller can read them.
 */
package com.u8.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class U8SDK {

    private static U8SDK instance;

    private Activity context;
    private SDKParams sdkParams;
    private ActivityCallbackAdapter activityCallback;
    private UToken uToken;
    private int nextUserID = 1;

    /** Each onResult as "code:msg", in order. */
    public final List<String> results = new ArrayList<String>();
    /** Each onLoginResult payload, in order. */
    public final List<String> loginResults = new ArrayList<String>();
    public int logoutCount = 0;

    public static U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    /** The host's start: the game activity and the SDK parameters of this channel. */
    public void init(Activity context, SDKParams params) {
        this.context = context;
        this.sdkParams = params;
    }

    /** Forwarded by the host from the game activity's onCreate. */
    public void onCreate() {
        if (activityCallback != null) {
            activityCallback.onCreate();
        }
    }

    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        this.activityCallback = callback;
    }

    public void onResult(int code, String msg) {
        System.out.println("[U8] onResult " + code + " " + msg);
        results.add(code + ":" + msg);
    }

    /** The host would verify the login with the U8 server; here it issues the next U8 user id. */
    public void onLoginResult(String result) {
        System.out.println("[U8] onLoginResult " + result);
        loginResults.add(result);
        uToken = new UToken(nextUserID++);
    }

    public void onLogout() {
        System.out.println("[U8] onLogout");
        logoutCount++;
    }

    public UToken getUToken() {
        return uToken;
    }

    public String getU8ServerURL() {
        return sdkParams.getString("U8_SERVER_URL");
    }

    public int getAppID() {
        return sdkParams.getInt("U8_APPID");
    }

    public int getCurrChannel() {
        return sdkParams.getInt("U8_CHANNEL");
    }
}
