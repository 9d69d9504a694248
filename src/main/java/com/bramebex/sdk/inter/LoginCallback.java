package com.bramebex.sdk.inter;

/**
 * 游戏必须实现回调
 *
 */
public interface LoginCallback {

    /**
     * 此回调方法必须实现
     *
     * @param uid    uid
     * @param uuid   uuid
     * @param ucId ucId
     */
    void onLoginSuccess(String uid, String uuid, String ucId);

    //登录取消
    void onLoginCancel();

    //登录失败
    void onLoginFailure();
}
