/*
 * A U8 IUser plugin whose constructor calls initSDK with U8's parameters and which forwards login,
 * switch, logout, exit, account centre and role data to the BrameBexSDK singleton. For role data
 * of type 3 it also sends a GET request to the U8 server's /user/upserveruser on an AsyncTask,
 * then hands the data to the channel. The four interface methods missing from supportedMethods
 * have empty bodies.
 */
package com.u8.sdk;

import android.app.Activity;
import android.os.AsyncTask;

import com.u8.sdk.log.Log;
import com.u8.sdk.utils.Arrays;
import com.u8.sdk.utils.U8HttpUtils;

import java.util.HashMap;

/**
 * U8 user plugin that delegates to BrameBexSDK. Constructing it starts channel initialisation.
 */
public class BrameBexUser implements IUser{    
    
    /**
     * isSupportMethod checks names against this array.
     */
    private String[] supportedMethods = {"login","switchLogin","submitExtraData","showAccountCenter","logout","exit"};

    public BrameBexUser(Activity context) {

        BrameBexSDK.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
    }

    @Override
    public boolean isSupportMethod(String funName) {
        return Arrays.contain(supportedMethods, funName);
    }

    @Override
    public void login() {

        BrameBexSDK.getInstance().login();
    }

    @Override
    public void exit() {

        BrameBexSDK.getInstance().exit();
    }

    @Override
    public void submitExtraData(final UserExtraData extraData) {
        if (extraData.getDataType() == 3) {

            final String url = U8SDK.getInstance().getU8ServerURL() + "/user/upserveruser";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userID", U8SDK.getInstance().getUToken().getUserID() + "");
            params.put("appID", U8SDK.getInstance().getAppID() + "");
            params.put("ServerID", extraData.getServerID() + "");
            params.put("ServerName", extraData.getServerName());
            params.put("ServerType", "2");
            params.put("roleID", extraData.getRoleID());
            params.put("roleName", extraData.getRoleName());
            params.put("roleLevel", extraData.getRoleLevel());
            params.put("channelIDA", U8SDK.getInstance().getCurrChannel() + "");

            try {
                // firstLogin is "1" only for a level that parses to 1 or less. For example, "5"
                // gives "0", "1" gives "1", and "abc" or a null level throws
                // NumberFormatException, which is caught and gives "0".
                int roleLevel = Integer.parseInt(extraData.getRoleLevel());
                if (roleLevel > 1) {
                    params.put("firstLogin", "0");
                } else {
                    params.put("firstLogin", "1");
                }
            } catch (Exception e) {
                params.put("firstLogin", "0");
            }

            // The request runs in doInBackground, which keeps the network call off the main
            // thread; its result is only logged.
            SubmitTask task = new SubmitTask(new ISubmitListener() {

                @Override
                public void run() {
                    String result = U8HttpUtils.httpGet(url, params);
                    Log.e("U8SDK", "result==" + result);
                }
            });
            task.execute();

        }

        // Runs for every data type, right after the request is queued and without waiting for it.
        BrameBexSDK.getInstance().submitGameData(extraData);

    }

    interface ISubmitListener {
        public void run();
    }

    /**
     * Runs the listener on the AsyncTask's background thread; with a null listener the task does
     * nothing.
     */
    class SubmitTask extends AsyncTask<Void, Void, Void> {

        private ISubmitListener runListener;

        public SubmitTask(ISubmitListener run) {
            runListener = run;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (runListener != null) {
                runListener.run();
            }
            return null;
        }
    }

    @Override
    public void switchLogin() {

        BrameBexSDK.getInstance().switchLogin();
    }


    @Override
    public void realNameRegister() {
        
    }


    @Override
    public void queryAntiAddiction() {
        
    }


    @Override
    public void logout() {
        BrameBexSDK.getInstance().logout();
    }


    @Override
    public boolean showAccountCenter() {

        BrameBexSDK.getInstance().showUserCenter();
        // Returns false even after the user centre has been opened.
        return false;
    }


    @Override
    public void loginCustom(String customParams) {
        
    }


    @Override
    public void postGiftCode(String code) {
        
    }

}
