/*
 * Bridges JavaScript calls from a WebView to the Handler it was built with, and does no work of
 * its own. Each exposed method posts one message with its own what code (0 openImage, 1
 * saveQRcode, 11 loginOk, 12 loginErr) and its argument. JavascriptInterface methods run on a
 * WebView background thread, so the Handler's owner does the work on the Handler's thread.
 */
package com.bramebex.sdk.web;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

public class JsToBrowser {

    private Handler handler;
    Context mContext;

    public JsToBrowser(Context context, Handler handler) {
        mContext = context;
        this.handler = handler;
    }

    @JavascriptInterface
    public void openImage(int x) {
        // The int is boxed into an Integer and sent as the message obj.
        handler.obtainMessage(0, x).sendToTarget();
    }

    @JavascriptInterface
    public void saveQRcode(String img) {
        handler.obtainMessage(1, img).sendToTarget();
    }

    /**
     * js调用免注册登录保存用户名密码方法
     */
    @JavascriptInterface
    public void loginOk(final String user, final String pwd) {
        // The credentials go in a Bundle under the keys "username" and "pwd" rather than in obj,
        // so the receiver must read them with getData().
        Message message = new Message();
        message.what = 11;
        Bundle b = new Bundle();
        b.putString("username", user);
        b.putString("pwd", pwd);
        message.setData(b);
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void loginErr() {
        handler.obtainMessage(12).sendToTarget();
    }
}
