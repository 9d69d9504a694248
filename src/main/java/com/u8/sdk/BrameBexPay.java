/*
 * U8 pay plug-in that declares "pay" as its only method and hands each PayParams straight to the
 * BrameBexSDK singleton, keeping no state of its own.
 */
package com.u8.sdk;

import android.app.Activity;

import com.u8.sdk.utils.Arrays;

/**
 * U8 pay plugin that delegates to BrameBexSDK. Channel initialisation is left to BrameBexUser.
 */
public class BrameBexPay implements IPay {

    private String[] supportedMethods = {"pay"};

    public BrameBexPay(Activity context) {

    }

    @Override
    public boolean isSupportMethod(String funName) {
        return Arrays.contain(supportedMethods, funName);
    }

    @Override
    public void pay(PayParams data) {

        BrameBexSDK.getInstance().pay(data);
    }
}
