/*
 * Stand-in for the U8 host's activity callback: the host forwards the game activity's onCreate.
 */
package com.u8.sdk;

public class ActivityCallbackAdapter {

    public void onCreate() {
    }
}
