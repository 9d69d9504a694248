/*
 * Changes the signed-in user's password in one of two modes chosen by the tab views. Type 0 takes
 * the old password plus a new one typed twice; type 1 takes the phone number, an SMS code and a
 * new password. A single click handler switches modes, requests codes and submits, and submit
 * validates the inputs of the current mode before posting to the reset endpoint. On success the
 * user's uid and new password are saved through UserDao and the fragment is closed through
 * MenuActivity. A 60-second countdown, started only after a code was sent, keeps the code button
 * disabled.
 */
package com.bramebex.sdk.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.activity.MenuActivity;
import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.VerifyUtils;

public class PasswordUpdateFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    ImageView iv_close;
    LinearLayout llt_old_type, llt_phone_type;
    TextView tv_changeold, tv_changephone;
    /**
     * 0 selects the old-password mode and 1 the phone mode; onClick sets it together with the
     * visibility of the two layouts.
     */
    int type = 0;
    private EditText et_oldpwd, et_newpwd, et_newpwd1, et_phone;
    private EditText et_code, et_pnewpwd;
    TextView tv_getcode;
    RelativeLayout rlt_ok;
    /**
     * Holds the phone number last read from et_phone; attemptToResetPwd validates this field
     * rather than its own parameter.
     */
    private String mPhoneNumOrEmail = "";
    /**
     * Captured when the fragment is constructed, so requests use the ids of the user signed in at
     * that moment.
     */
    UserInfo user = BrameBexSDK.getUserInfo();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id is resolved by name at run time through AFResourceUtil rather than from a
        // generated resource class.
        rootView = inflater.inflate(AFResourceUtil.getLayoutId(getActivity(), "bramebex_fragment_password_update"), container, false);
        return rootView;
    }


    protected View findViewByName(View view, String name) {
        // Resolves a view id from its resource name and looks the view up under the given root.
        return view.findViewById(AFResourceUtil.getId(getActivity(), name));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iv_close = (ImageView) findViewByName(view, "iv_close");
        llt_old_type = (LinearLayout) findViewByName(view, "llt_old_type");
        llt_phone_type = (LinearLayout) findViewByName(view, "llt_phone_type");
        tv_changeold = (TextView) findViewByName(view, "tv_changeold");
        tv_changephone = (TextView) findViewByName(view, "tv_changephone");


        et_oldpwd = (EditText) findViewByName(view, "et_oldpwd");
        et_newpwd = (EditText) findViewByName(view, "et_newpwd");
        et_newpwd1 = (EditText) findViewByName(view, "et_newpwd1");
        et_phone = (EditText) findViewByName(view, "et_phone");
        et_code = (EditText) findViewByName(view, "et_code");
        et_pnewpwd = (EditText) findViewByName(view, "et_pnewpwd");
        tv_getcode = (TextView) findViewByName(view, "tv_getcode");
        rlt_ok = (RelativeLayout) findViewByName(view, "rlt_ok");

        rlt_ok.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_getcode.setOnClickListener(this);
        tv_changeold.setOnClickListener(this);
        tv_changephone.setOnClickListener(this);
        UserInfo userInfo = BrameBexSDK.getUserInfo();
        // The phone field is pre-filled only when the stored user has a phone number.
        if (!TextUtils.isEmpty(userInfo.getPhoneNum())) {
            et_phone.setText(userInfo.getPhoneNum());
        }
    }

    @Override
    public void onClick(View v) {
        // The checks are separate if statements rather than else-if, but each compares against a
        // different view, so at most one branch runs per click.
        if (v == iv_close) {
            ((MenuActivity) getActivity()).closeFragment(this, 0);
        }
        //更改密码 用户名
        if (v == tv_changeold) {
            llt_phone_type.setVisibility(View.GONE);
            llt_old_type.setVisibility(View.VISIBLE);
            type = 0;
        }

        //更改密码 手机
        if (v == tv_changephone) {
            llt_phone_type.setVisibility(View.VISIBLE);
            llt_old_type.setVisibility(View.GONE);
            type = 1;
        }
        //获取验证码
        if (v == tv_getcode) {
            mPhoneNumOrEmail = et_phone.getText().toString();
            if (TextUtils.isEmpty(mPhoneNumOrEmail)) {
                showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_phone")));
                return;
            }

            if (!VerifyUtils.isPhoneNumber(mPhoneNumOrEmail)) {
                showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "error_phone")));
                return;
            }

            // The timer is created before the request but started only in getCode's success
            // callback.
            mTimer = new TimeCount(1 * 60 * 1000, 1000);
            getCode(mPhoneNumOrEmail);

        }
        //提交
        if (v == rlt_ok) {
            //更改密码 用户名
            if (type == 0) {
                String oldpwd = et_oldpwd.getText().toString().trim();
                String newpwd = et_newpwd.getText().toString().trim();
                String newpwd2 = et_newpwd1.getText().toString().trim();
                // Inputs are trimmed, so leading or trailing spaces never become part of the
                // password sent.
                if (attemptToModifyPwd(oldpwd, newpwd, newpwd2))
                    modifyPwd(newpwd, oldpwd);
            }
            //更改密码 手机
            if (type == 1) {
                // The number is read again here, so the value validated and submitted is what the
                // field holds at submit time, not when the code was requested.
                mPhoneNumOrEmail = et_phone.getText().toString();
                String code = et_code.getText().toString().trim();
                String pwd = et_pnewpwd.getText().toString().trim();
                if (attemptToResetPwd(mPhoneNumOrEmail, code, pwd)) {
                    resetPwd(mPhoneNumOrEmail, code, pwd);
                }
            }
        }

    }

    private void showShortToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 尝试修改密码
     */
    private boolean attemptToModifyPwd(final String oldpwd, String newpwd, String newpwd2) {

        // Only the first failing check shows a toast. For example, old "abcdef", new "1234567" and
        // repeat "1234568" pass the length checks and fail on the match check.
        boolean cancel = false;

        // Check the old and new passwords.
        if (TextUtils.isEmpty(oldpwd)) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_old_password")));
            cancel = true;
        } else if (oldpwd.length() < 6) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "error_password")));
            cancel = true;
        } else if (TextUtils.isEmpty(newpwd)) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_new_password")));
            cancel = true;
        } else if (newpwd.length() < 6) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "error_new_password")));
            cancel = true;
        } else if (!TextUtils.equals(newpwd, newpwd2)) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "equals_password")));
            cancel = true;
        }

        if (cancel) {
            return false;
        } else {
            return true;
        }
    }

    private void modifyPwd(final String newPwd, String oldPwd) {
        // Both modes post to the same endpoint and differ only in their parameters; this one sends
        // the three ids and the new and old passwords.
        new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("user/resetpassword.html"), DataInterface.getModifyPwd(user.getUid(), user.getUcid(), user.getUuid(), newPwd, oldPwd), new NetBase() {
            @Override
            public void success(String msg, String data) {
                // Stores the new password under the uid so the locally saved credentials follow
                // the change.
                UserDao.getInstance(getActivity()).insertUser(new UserInfo(user.uid, newPwd));
                showShortToast(msg);
                ((MenuActivity) getActivity()).closeFragment(PasswordUpdateFragment.this, 0);
            }

            @Override
            public void fail(String url, int status, String msg) {
                showShortToast(msg);
            }

        });
    }



    private TimeCount mTimer;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops ticks from touching tv_getcode after the view is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void getCode(String tel) {
        new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("user/code.html"), DataInterface.getCode(tel), new NetBase() {
            @Override
            public void success(String msg, String data) {
                // mTimer is assigned in onClick just before this request, so it is set whenever
                // success runs.
                mTimer.start();
            }

            @Override
            public void fail(String url, int status, String msg) {
                showShortToast(msg);
            }

        });
    }

    //获取验证码计时器
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Restores the label and re-enables the button so a new code can be requested.
            tv_getcode.setText("获取验证码");
            tv_getcode.setClickable(true);
            mTimer.cancel();//停止计时器
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Each tick keeps the button disabled and shows whole seconds left, e.g. 30500 ms
            // gives 30s.
            tv_getcode.setClickable(false);
            tv_getcode.setText("重新发送(" + millisUntilFinished / 1000 + "s)");
        }
    }

    /**
     * 尝试重置密码.
     */
    private boolean attemptToResetPwd(String phoneNum, String code, String pwd) {

        boolean cancel = false;

        // Check the phone number, code and new password.
        if (TextUtils.isEmpty(mPhoneNumOrEmail)) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_phone")));
            cancel = true;
        } else if (!VerifyUtils.isPhoneNumber(mPhoneNumOrEmail)) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "error_phone")));
            cancel = true;
        } else if (TextUtils.isEmpty(code)) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_code")));
            cancel = true;
        } else if (TextUtils.isEmpty(pwd)) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_password")));
            cancel = true;
        } else if (pwd.length() < 6) {
            showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "error_password")));
            cancel = true;
        }

        if (cancel) {
            return false;
        } else {
            return true;
        }
    }

    private void resetPwd(String phoneNum, String code, String pwd) {
        // Unlike the reset on the phone login screen, this one passes the current user's uid as
        // the last argument.
        new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("user/resetpassword.html"), DataInterface.getResetPassword(phoneNum, pwd, code, user.getUid()), new NetBase() {
            @Override
            public void success(String msg, String data) {
                showShortToast(msg);
                // On success the uid is stored with the new password, in the same way as in
                // modifyPwd.
                UserDao.getInstance(getActivity()).insertUser(new UserInfo(user.uid, pwd));
                ((MenuActivity) getActivity()).closeFragment(PasswordUpdateFragment.this, 0);
            }

            @Override
            public void fail(String url, int status, String msg) {
                showShortToast(msg);
            }

        });
    }


}
