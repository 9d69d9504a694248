/*
 * Lets a user reset a forgotten password by phone number and then signs them in with the new
 * password. Tapping the code button validates the number and requests a code; on success it starts
 * a 60-second countdown that keeps the button disabled. Tapping login validates all fields and
 * posts the reset; on success it moves on to login and then to the identity check. Each step runs
 * only from the previous request's success callback, so a failure stops the chain with a toast.
 * The last step either reports success to the SDK login callback and closes the activity, or opens
 * the identity form.
 */
package com.bramebex.sdk.ui.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.SDKConfig;
import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.ui.MyBaseFragment;
import com.bramebex.sdk.utils.AppUtil;
import com.bramebex.sdk.utils.LogUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordPhoneFragment extends MyBaseFragment {

    @Override
    protected int getLayoutId() {
        return findXmlId("bramebex_fragment_password_phone");
    }

    ImageView ivBack;
    EditText etName;
    EditText etPassword;
    EditText etVerifyCode;
    TextView tvVerifyCodeGet;
    TextView tvLogin;


    @Override
    public void onView(View view, Bundle savedInstanceState) {
        // Views are looked up by resource name through the base class; only the back, code and
        // login views get the shared listener.
        ivBack = (ImageView) findView("ivBack");
        ivBack.setOnClickListener(onClickListener);
        etName = (EditText) findView("etName");
        etPassword = (EditText) findView("etPassword");
        etVerifyCode = (EditText) findView("etVerifyCode");
        tvVerifyCodeGet = (TextView) findView("tvVerifyCodeGet");
        tvVerifyCodeGet.setOnClickListener(onClickListener);
        tvLogin = (TextView) findView("tvLogin");
        tvLogin.setOnClickListener(onClickListener);

    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == ivBack) {
                mActivity.fragmentClose();
            } else if (v == tvVerifyCodeGet) {
                // The timer is built before the request but started only in the request's success
                // callback, so a failed send leaves the button text unchanged.
                verifyCodeTimer = new VerifyCodeTimer(60*1000,1000);
                getPasswordCode(etName.getText().toString());
            } else if (v == tvLogin) {
                passwordUpdate(etName.getText().toString(), etVerifyCode.getText().toString(), etPassword.getText().toString());
            }
        }
    };

    private void getPasswordCode(String phone){
        // Empty is checked before format, so a blank field shows only the empty-number message.
        if (TextUtils.isEmpty(phone)) {
            showToats("手机号码不能为空");
        } else if (!AppUtil.checkPhoneNumber(phone)) {
            showToats("手机号码格式不对");
        } else {
            new NormalThreadPhp(mActivity).excute4Post(DataInterface.getURL("user/code.html"), DataInterface.getCode(phone), new NetBase() {
                @Override
                public void success(String msg, String data) {
                    showToats(msg);
                    tvVerifyCodeGet.setClickable(true);
                    verifyCodeTimer.start();
                }

                @Override
                public void fail(String url, int status, String msg) {
                    tvVerifyCodeGet.setClickable(true);
                }

                @Override
                public void prepare(String msg) {
                    // prepare runs before the request and disables the button so repeated taps
                    // cannot send parallel requests. Both success and fail re-enable it, and on
                    // success the timer's first tick disables it again.
                    tvVerifyCodeGet.setClickable(false);
                }
            });
        }
    }

    private void passwordUpdate(final String name,String verifyCode,final String password){
        // Checks run in order and stop at the first failure, e.g. a valid number with a code and
        // the password "12345" passes every check until the last and is rejected for being under 6
        // characters.
        if (TextUtils.isEmpty(name)) {
            showToats("手机号码不能为空");
        } else if (!AppUtil.checkPhoneNumber(name)) {
            showToats("手机号码格式不对");
        }else if (TextUtils.isEmpty(verifyCode)) {
            showToats("验证码不能为空");
        }else if (TextUtils.isEmpty(password)) {
            showToats("密码不能为空");
        }else if (password.length()<6) {
            showToats("密码不能少于6位");
        } else {
            new NormalThreadPhp(mActivity).excute4Post(DataInterface.getURL("user/resetpassword.html"), DataInterface.getResetPassword(name, password,verifyCode,""), new NetBase() {
                @Override
                public void success(String msg, String data) {
                    // Resetting does not sign the user in, so the same phone number and new
                    // password are reused as login credentials.
                    login(name,password);
                }

                @Override
                public void fail(String url, int status, String msg) {
                    showToats(msg);
                }

            });
        }
    }

    private void login(final String name,final String password) {
        if (TextUtils.isEmpty(name)) {
            showToats("账号不能为空");
        } else if (TextUtils.isEmpty(password)) {
            showToats("密码不能为空");
        } else {
            new NormalThreadPhp(mActivity).excute4Post(DataInterface.getURL("user/login.html"), DataInterface.getLogin(mActivity, name, password), new NetBase() {
                @Override
                public void success(String msg, String data) {
                    showToats(msg);
                    // The login flag is set before the response data is parsed, so it stays true
                    // even when the user info below comes back null.
                    BrameBexSDK.login = true;
                    UserInfo user = UserInfo.newUserInfoWithJson(data);
                    if (user == null) {
                        LogUtil.d(TAG, "用户信息null");
                    } else {
                        BrameBexSDK.setUserInfo(user);
                        // The entered name and password are stored locally only after the response
                        // parsed into a user.
                        UserDao.getInstance(getActivity()).insertUser(new UserInfo(name, password));
                        // Without a registered login callback the flow stops here: the user info
                        // is stored, but neither the identity check nor the activity close
                        // happens.
                        if (BrameBexSDK.getInstance().getLoginCallback() == null) {
                            LogUtil.d(TAG, "没有设置登录回调");
                        } else {
                            checkAuth(user);
                        }
                    }
                }

                @Override
                public void fail(String url, int status, String msg) {
                    showToats(msg);
                }

            });
        }
    }

    private void loginSuccess() {
        // Reads the ids from the user info stored by setUserInfo, so it must run after checkAuth
        // has saved the updated user.
        BrameBexSDK.getInstance().getLoginCallback().onLoginSuccess(BrameBexSDK.getUserInfo().uid,
                BrameBexSDK.getUserInfo().uuid, BrameBexSDK.getUserInfo().ucid);
    }

    /**
     * 验证是否实名认证
     *
     * */
    public void checkAuth(final UserInfo user) {
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("ucid", user.ucid);
        hashmap.put("uuid", user.uuid);
        hashmap.put("uid", user.uid);
        // Sends the three ids with the dialog turned off. A success response means identity data
        // exists; any failure is treated as not yet verified.
        new NormalThreadPhp(mActivity).isShowDialog(false).excute4Post(DataInterface.getURL("bind/exist.html"), hashmap, new NetBase() {
            @Override
            public void success(String msg, String data) {
                //验证实名认证
                try {
                    JSONObject json = new JSONObject(data);
                    // Both keys are required: a missing key throws JSONException, which is routed
                    // to fail with status 0, so the user is sent to the identity form.
                    user.setIdcardNum(json.getString("num"));
                    user.setIdcardName(json.getString("name"));
                    BrameBexSDK.setUserInfo(user);
                    loginSuccess();
                    mActivity.activityClose();
                } catch (JSONException e) {
                    e.printStackTrace();
                    fail(msg, 0, "未知错误");
                }
            }

            @Override
            public void fail(String url, int status, String msg) {
                LogUtil.d(TAG, "还没有实名验证" + ", verified=>" + SDKConfig.isVerified());
                showToats("请进行实名认证");
                // When SDKConfig.isVerified() returns false, the current fragment is closed before
                // the identity form is added; otherwise the form is stacked on top of it.
                if (!SDKConfig.isVerified()) {
                    mActivity.fragmentClose();
                }

                mActivity.fragmentAdd(new AuthIdentifyFragment(), findId("fragment_container"));
            }

        });
    }

    private class VerifyCodeTimer extends CountDownTimer {
        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            tvVerifyCodeGet.setText("获取验证码");
            tvVerifyCodeGet.setClickable(true);
            cancel();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tvVerifyCodeGet.setClickable(false);
            // Integer division drops the fraction, e.g. 59400 ms left shows 59s, so over 60000 ms
            // with 1000 ms ticks the label counts down from about 59.
            tvVerifyCodeGet.setText("重新发送(" + millisUntilFinished / 1000 + "s)");
        }
    }

    private VerifyCodeTimer verifyCodeTimer;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops ticks from writing to views that no longer exist once the view is
        // destroyed.
        if (verifyCodeTimer != null) {
            verifyCodeTimer.cancel();
        }
    }
}
