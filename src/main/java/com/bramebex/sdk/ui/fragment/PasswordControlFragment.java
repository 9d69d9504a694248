/*
 * Shows the password-recovery choice screen and routes taps: back closes this fragment, and the
 * phone or customer-service option pushes the matching recovery fragment into the host's
 * `fragment_container`. The layout and views are looked up by name through the base-class helpers,
 * so `onView` must bind the views before any click can match them.
 */
package com.bramebex.sdk.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramebex.sdk.ui.MyBaseFragment;

/**
 * Notes:  找回密码
 */

public class PasswordControlFragment extends MyBaseFragment {
    ImageView ivBack;
    TextView tvPhoneGet;
    TextView tvServiceGet;


    @Override
    protected int getLayoutId() {
        return findXmlId("bramebex_fragment_password_control");
    }

    @Override
    public void onView(View view, Bundle savedInstanceState) {
        ivBack = (ImageView) findView("ivBack");
        ivBack.setOnClickListener(onClickListener);
        tvPhoneGet = (TextView) findView("tvPhoneGet");
        tvServiceGet = (TextView) findView("tvServiceGet");

        tvPhoneGet.setOnClickListener(onClickListener);
        tvServiceGet.setOnClickListener(onClickListener);
    }

    /**
     * Matches taps by view identity, so it depends on the fields assigned in `onView`. Added
     * fragments stack over this one rather than replacing it.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == ivBack) {
                mActivity.fragmentClose();
            } else if (v == tvPhoneGet) {
                //手机找回
                mActivity.fragmentAdd(new PasswordPhoneFragment(), findId("fragment_container"));
            } else if (v == tvServiceGet) {
                //客服找回
                mActivity.fragmentAdd(new PasswordServiceFragment(), findId("fragment_container"));
            }
        }
    };

}
