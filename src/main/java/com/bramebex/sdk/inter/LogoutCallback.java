/*
 * The single callback the game implements to learn that the user logged out.
 */
package com.bramebex.sdk.inter;

/**
 * 注销
 */
public interface LogoutCallback {
    void onLogout();
}
