/*
 * Shows the customer-service phone number and QQ contact read from SDKConfig, with a back button
 * that closes the fragment through the host activity. It makes no network calls and keeps no state
 * beyond its views.
 */
package com.bramebex.sdk.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramebex.sdk.SDKConfig;
import com.bramebex.sdk.ui.MyBaseFragment;

public class PasswordServiceFragment extends MyBaseFragment {

    @Override
    protected int getLayoutId() {
        return findXmlId("bramebex_fragment_password_service");
    }

    private ImageView ivBack;
    TextView tvPhone;
    TextView tvService;

    @Override
    public void onView(View view, Bundle savedInstanceState) {
        ivBack = (ImageView) findView("ivBack");
        ivBack.setOnClickListener(onClickListener);
        tvPhone = (TextView) findView("tvPhone");
        tvService = (TextView) findView("tvService");
        // Both values are read once, when the view is built.
        tvPhone.setText("客服电话："+SDKConfig.getServicePhone());
        tvService.setText("客服QQ："+SDKConfig.getServiceQQ());
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == ivBack) {
                mActivity.fragmentClose();
            }
        }
    };

}
