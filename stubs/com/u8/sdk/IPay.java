/*
 * Stand-in for the U8 host's pay plug-in interface.
 */
package com.u8.sdk;

public interface IPay {

    boolean isSupportMethod(String funName);

    void pay(PayParams data);
}
