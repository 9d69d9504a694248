/*
 * Stand-in for the U8 host's user plug-in interface, as the adapter implements it.
 */
package com.u8.sdk;

public interface IUser {

    boolean isSupportMethod(String funName);

    void login();

    void loginCustom(String customParams);

    void switchLogin();

    boolean showAccountCenter();

    void logout();

    void submitExtraData(UserExtraData extraData);

    void exit();

    void postGiftCode(String code);

    void realNameRegister();

    void queryAntiAddiction();
}
