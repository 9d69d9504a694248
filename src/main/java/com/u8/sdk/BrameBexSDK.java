/*
 * Adapts U8 calls to the channel SDK com.bramebex.sdk.BrameBexSDK. initSDK must run first because
 * every other method uses the mActivity and sdk it sets. The channel itself is set up only when U8
 * delivers onCreate to the activity callback that initSDK registers. Outcomes go back to U8 as
 * numeric codes through onResult: 1 for init, 4 for login success, 5 for login cancel or failure,
 * and 10, 11 or 33 for payment.
 */
package com.u8.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.bramebex.sdk.activity.MenuActivity;
import com.bramebex.sdk.entity.CPInfo;
import com.bramebex.sdk.entity.OrderInfo;
import com.bramebex.sdk.inter.LoginCallback;
import com.bramebex.sdk.inter.LogoutCallback;
import com.bramebex.sdk.inter.PayCallback;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Connects U8SDK to the BrameBex channel SDK. The single instance holds the activity and channel SDK
 * used by every call.
 */
public class BrameBexSDK {

    private static final String TAG = "U8SDK";

    private com.bramebex.sdk.BrameBexSDK sdk;

    private static BrameBexSDK instance;

    private Activity mActivity;

    private BrameBexSDK(){

    }

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static BrameBexSDK getInstance() {
        if(instance == null){
            instance = new BrameBexSDK();
        }
        return instance;
    }

    public void initSDK(final SDKParams params) {

        // mActivity and sdk are set straight away, but sdk.init runs only later, when the onCreate
        // callback below fires.
        mActivity = U8SDK.getInstance().getContext();

        sdk = com.bramebex.sdk.BrameBexSDK.getInstance();

        U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {

            @Override
            public void onCreate() {
                super.onCreate();

                String appKey = params.getString("APPKEY");
                CPInfo info = new CPInfo(appKey);

                // The login and logout callbacks are registered right after init, so channel login
                // results reach U8 only from this point on.
                sdk.init(mActivity, info);
                sdk.setLoginCallback(loginCallback);
                sdk.setLogoutCallback(logoutCallback);

                U8SDK.getInstance().onResult(1,"init success");
            }


        });
    }

    public void login() {

        Log.d(TAG,"login==");
        sdk.showLogin(mActivity);
    }

    /**
     * Switching account only logs out of the channel; logoutCallback then tells U8 and opens the
     * login screen again.
     */
    public void switchLogin() {
        sdk.logout(mActivity);
    }

    /**
     * Tells U8 about the logout without calling the channel SDK's logout.
     */
    public void logout() {
        U8SDK.getInstance().onLogout();
    }

    public void showUserCenter() {
        // Opens the user centre as a tap on the float ball does; before login there is no account.
        if (com.bramebex.sdk.BrameBexSDK.login) {
            mActivity.startActivity(new Intent(mActivity, MenuActivity.class));
        }
    }

    public void exit() {
        // Confirming finishes the activity and ends the process; cancelling just closes the
        // dialog.
        new AlertDialog.Builder(mActivity).setMessage("是否确定退出游戏")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public void submitGameData(UserExtraData data) {
        Log.d(TAG, "dateType==" + data.getDataType() );
        Log.d(TAG, "submitGameData,RoleID=="+data.getRoleID()+";RoleName=="+data.getRoleName()
                +";RoleLevel=="+data.getRoleLevel()+";RoleCreateTime=="+data.getRoleCreateTime()
                +";RoleLevelUpTime=="+data.getRoleLevelUpTime()+";ServerID=="+data.getServerID()
                +";ServerName=="+data.getServerName()+";VIP=="+data.getVip());
        // Only data types 2 and 3 reach the channel, with the server ID turned into a String; any
        // other type is only logged.
        if (data.getDataType() == 3 || data.getDataType() == 2) {
            sdk.setRoleData(mActivity, data.getRoleID(), data.getRoleName(), data.getRoleLevel(),
                    String.valueOf(data.getServerID()), data.getServerName());
        }
    }

    public void pay(PayParams data) {
        // The order id, price, product name and description go to the channel as an OrderInfo,
        // with the price turned into a String; the extension is passed alongside it.
        OrderInfo info = new OrderInfo(data.getOrderID(), String.valueOf(data.getPrice()),data.getProductName(), data.getProductDesc());
        sdk.showPay(mActivity, info, data.getExtension(), new PayCallback() {
            @Override
            public void onPaySuccess(String orderId) {
                // Each pay outcome reports its own result code: success 10, failure 11, cancel 33.
                U8SDK.getInstance().onResult(10, "pay success");
            }

            @Override
            public void onPayFailure(String message) {
                U8SDK.getInstance().onResult(11, "pay fail");
            }

            @Override
            public void onPayCancel() {
                U8SDK.getInstance().onResult(33, "pay cancel");
            }
        });
    }

    public void showToast(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when BigDecimal accepts the text: "12.5" or "-3e2" give true, while "" or "abc"
     * give false. A null argument throws NullPointerException, which the catch below does not
     * handle.
     */
    public boolean isNumber(String strNumber) {
        boolean bolResult = false; 
    
        try { 
          new BigDecimal(strNumber);
          bolResult = true; 
        } catch (NumberFormatException e) { 
              e.getStackTrace(); 
        } 
    
        return bolResult; 
    }

    private LoginCallback loginCallback = new LoginCallback(){

        @Override
        public void onLoginSuccess(String uid, String uuid, String ucId) {
            try {
                // Login data is sent as JSON with keys uid, uuid and ucid. U8 receives it
                // twice: as code 4 with a "token=" prefix, and raw through onLoginResult.
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("uid", uid);
                jsonObj.put("uuid", uuid);
                jsonObj.put("ucid", ucId);

                U8SDK.getInstance().onResult(4, "token="+jsonObj.toString());
                U8SDK.getInstance().onLoginResult(jsonObj.toString());

                // The float ball is added only after both U8 notifications succeed; if anything in
                // the try block throws, the exception is only printed.
                sdk.addFloatBall(mActivity);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoginCancel() {
            // Cancel and failure both report code 5 with an empty message, so U8 cannot tell them
            // apart.
            U8SDK.getInstance().onResult(5, "");
        }

        @Override
        public void onLoginFailure() {
            U8SDK.getInstance().onResult(5, "");
        }
    };

    private LogoutCallback logoutCallback = new LogoutCallback(){

        @Override
        public void onLogout() {

            U8SDK.getInstance().onLogout();

            // After a channel logout the login screen opens again right away.
            sdk.showLogin(mActivity);
        }
    };

}
