/*
 * At startup this activity plays the host game. onCreate builds the channel parameters,
 * initialises the SDK singleton with them, creates the user and pay plug-ins, forwards onCreate to
 * the SDK and then starts login. These calls run in a fixed order: init with the params, then the
 * two plug-ins, then the SDK's onCreate, then login.
 */
package com.bramebex.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.u8.sdk.BrameBexPay;
import com.u8.sdk.BrameBexUser;
import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;

import java.security.KeyPairGenerator;

/**
 * A demo game doing the U8 host's part: it builds the channel's SDKParams, creates the two U8
 * plug-ins, forwards onCreate (which runs the SDK's init) and calls login. The U8 server's URL
 * comes in the "u8_server_url" extra.
 */
public class DemoGameActivity extends Activity {

    public BrameBexUser user;
    public BrameBexPay pay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the launching intent has no "u8_server_url" extra, so
        // in that case the server URL parameter is null.
        SDKParams params = new SDKParams()
                .put("APPKEY", generateAppKey())
                .put("U8_APPID", "1001")
                .put("U8_CHANNEL", "1")
                .put("U8_SERVER_URL", getIntent().getStringExtra("u8_server_url"));
        U8SDK.getInstance().init(this, params);
        user = new BrameBexUser(this);
        pay = new BrameBexPay(this);
        U8SDK.getInstance().onCreate();
        user.login();
    }

    /** The game's RSA private key, PKCS#8 Base64, as Rsa.sign reads it. */
    private static String generateAppKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Every call builds a new 1024-bit pair, so each launch signs with a different private
            // key.
            generator.initialize(1024);
            byte[] key = generator.generateKeyPair().getPrivate().getEncoded();
            // The key is returned on a single line, and Rsa.getPrivateKey decodes that form
            // directly.
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception e) {
            // The checked exceptions from key generation become unchecked here, so a failure
            // aborts onCreate.
            throw new IllegalStateException(e);
        }
    }
}
