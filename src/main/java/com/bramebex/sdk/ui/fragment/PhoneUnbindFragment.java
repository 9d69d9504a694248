/*
 * Shows a form that removes the phone number from the current user. It displays the stored number
 * masked and checks the typed number locally. It then requests a verification code and posts the
 * user's ids, the number and the code to the remove endpoint. On success the shared user object
 * loses its number, is stored through the SDK and the local user store, the host activity is
 * refreshed, and the fragment closes. The code button is unclickable while a code request is
 * pending and during the 60-second countdown after a code is sent, and the countdown is cancelled
 * when the view is destroyed.
 */
package com.bramebex.sdk.ui.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.bramebex.sdk.ui.MyBaseFragment;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.VerifyUtils;

import java.util.HashMap;

public class PhoneUnbindFragment extends MyBaseFragment implements View.OnClickListener {
    private EditText et_phone;
    private EditText et_code;
    private String mPhoneNumOrEmail;
    private TimeCount mTimer;
    ImageView iv_close;
    TextView tv_getcode;
    TextView tvPhone;
    /**
     * Read once at creation. It supplies the masked display and the ids in the remove request, and
     * on success it is changed in place.
     */
    UserInfo user = BrameBexSDK.getUserInfo();

    RelativeLayout rlt_ok;

    @Override
    protected int getLayoutId() {
        return findXmlId("bramebex_fragment_phone_unbind");
    }

    /**
     * Resolves the name to an id with AFResourceUtil and searches only under the given root view.
     */
    protected View findViewByName(View v, String name) {
        return v.findViewById(AFResourceUtil.getId(getActivity(), name));
    }

    @Override
    protected void onView(View view, Bundle savedInstanceState) {

        iv_close = (ImageView) findViewByName(view, "iv_close");
        iv_close.setOnClickListener(this);

        // tvPhone alone goes through the base class findView, while the other views search the
        // root passed in.
        tvPhone = (TextView) findView("tvPhone");
        et_phone = (EditText) findViewByName(view, "et_phone");
        et_code = (EditText) findViewByName(view, "et_code");
        tv_getcode = (TextView) findViewByName(view, "tv_getcode");
        tv_getcode.setOnClickListener(this);

        rlt_ok = (RelativeLayout) findViewByName(view, "rlt_ok");
        rlt_ok.setOnClickListener(this);

        // Masks the stored number as its first three characters, four asterisks, then everything
        // from index 7; for example, 12345678901 becomes 123****8901. A null number or one shorter
        // than seven characters throws, which is caught and leaves tvPhone unchanged.
        try {
            String temp =user.getPhoneNum();
            String newstr = temp.substring(0,3) + "****" + temp.substring(7);
            tvPhone.setText(newstr);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        if (v == iv_close) {
            ((MenuActivity) getActivity()).closeFragment(PhoneUnbindFragment.this, 0);
        } else if (v == tv_getcode) {
            // The number to remove comes from the input, not from user, and this typed value is
            // the one sent to the code endpoint.
            mPhoneNumOrEmail = et_phone.getText().toString();
            if (TextUtils.isEmpty(mPhoneNumOrEmail)) {
                showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_phone")));
            } else if (!VerifyUtils.isPhoneNumber(mPhoneNumOrEmail)) {
                showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "error_phone")));
            } else {
                // Built before the request but started only when the request succeeds.
                mTimer = new TimeCount(60000, 1000);
                getCode(mPhoneNumOrEmail);
            }
        } else if (v == rlt_ok) {
            mPhoneNumOrEmail = et_phone.getText().toString();
            // Trimmed, so a code made only of spaces counts as empty.
            String code = et_code.getText().toString().trim();
            if (TextUtils.isEmpty(mPhoneNumOrEmail)) {
                showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_phone")));
            } else if (!VerifyUtils.isPhoneNumber(mPhoneNumOrEmail)) {
                showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "error_phone")));
            } else if (TextUtils.isEmpty(code)) {
                showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_code")));
            } else {
                unBindPhone(mPhoneNumOrEmail,code);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mTimer stays null until a valid code request, hence the check. Cancelling stops ticks
        // from touching tv_getcode after the view is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void showShortToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private void getCode(String tel) {
        // prepare makes the button unclickable while the request runs, fail makes it clickable
        // again, and success starts the countdown, which then controls clickability until it
        // finishes.
        new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("user/code.html"), DataInterface.getCode(tel), new NetBase() {
            @Override
            public void success(String message, String data) {
                showShortToast(message);
                mTimer.start();
            }

            @Override
            public void fail(String url, int errorCode, String message) {
                tv_getcode.setClickable(true);
            }

            @Override
            public void prepare(String message) {
                tv_getcode.setClickable(false);
            }
        });
    }

    /**
     * 解绑手机号
     */
    private void unBindPhone(final String phoneNumber, String code) {
        // The request body is built here field by field, and new_uid carries the same value as
        // uid.
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("uid",user.getUid());
        hashmap.put("uuid",user.getUuid());
        hashmap.put("ucid",user.getUcid());
        hashmap.put("phone",phoneNumber);
        hashmap.put("new_uid",user.getUid());
        hashmap.put("code",code);

        new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("user/removephone.html"), hashmap, new NetBase() {
            @Override
            public void success(String message, String jsonStr) {
                showShortToast(message);

                // The number is cleared on the shared object before it is stored, so the SDK, the
                // local record and the refreshed activity all see no bound phone.
                user.setPhoneNum(null);
                BrameBexSDK.setUserInfo(user);
                UserDao.getInstance(getActivity()).insertUser(user);
                ((MenuActivity) getActivity()).userInfoUpdate();
                ((MenuActivity) getActivity()).closeFragment(PhoneUnbindFragment.this, 0);
            }

            @Override
            public void fail(String url, int errorCode, String message) {
                // Passes the server message to showToats, and the form stays open.
                showToats(message);
            }
        });
    }

    /**
     * 按钮倒计时
     */
    private class TimeCount extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to {@link #start()}
         *                          until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            // onClick passes 60000 and 1000, giving sixty seconds with a tick about every second.
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When time runs out, the label and clickability are restored so a new code can be
            // requested.
            tv_getcode.setText("获取验证码");
            tv_getcode.setClickable(true);
            mTimer.cancel();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tv_getcode.setClickable(false);
            // Remaining time is floored to whole seconds; for example, 12800 ms left shows 12s.
            tv_getcode.setText("重新发送(" + millisUntilFinished / 1000 + "s)");
        }
    }
}
