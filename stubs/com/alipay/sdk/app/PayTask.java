/*
 * Stand-in for Alipay's PayTask (a billing service, not rebuilt). It answers unpaid, as a player
 * who backs out would (resultStatus 6001), unless a test's own call to payNext() lets the next
 * payment through (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static boolean payNext = false;

    public PayTask(Activity activity) {
    }

    /** Test hook only: the next pay() answers paid. */
    public static synchronized void payNext() {
        payNext = true;
    }

    /**
     * Opens no Alipay screen and ignores isShowPayLoading, unlike Alipay's PayTask.
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        synchronized (PayTask.class) {
            if (payNext) {
                payNext = false;
                return "resultStatus={9000};memo={};result={" + orderInfo + "}";
            }
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
