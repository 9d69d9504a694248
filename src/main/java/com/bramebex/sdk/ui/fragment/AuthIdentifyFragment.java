/*
 * Collects a real name, ID number and phone, and posts them for ID validation. On success it
 * stores the returned ID name and number in the SDK's user info, closes the activity and reports
 * login success through the SDK's login callback. SDKConfig.isVerified() controls how the user can
 * leave. When it is false, the user may leave through back or close without binding and is still
 * reported as logged in. When it is true, back only closes this fragment.
 */
package com.bramebex.sdk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.SDKConfig;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.ui.MyBaseFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthIdentifyFragment  extends MyBaseFragment {

	private ImageView ivBack,ivClose;
	private TextView tvConfirm;

	private EditText etName;
	private EditText etIdentify;
	private EditText etMobile;
	@Override
	protected int getLayoutId() {
		return findXmlId("bramebex_fragment_auth_identify");
	}

	@Override
	public void onView(View view, Bundle savedInstanceState) {
		etName=(EditText) findView("etName");
		etIdentify=(EditText) findView("etIdentify");
		tvConfirm=(TextView) findView("tvConfirm");
		ivBack=(ImageView) findView("ivBack");
		ivClose=(ImageView) findView("ivClose");
		etMobile=(EditText) findView("etMobile");

		tvConfirm.setOnClickListener(onClickListener);
		ivBack.setOnClickListener(onClickListener);

		// The close button is offered only while isVerified() is false. Otherwise it stays hidden
		// and gets no listener.
		if(!SDKConfig.isVerified()) {
			ivClose.setVisibility(View.VISIBLE);
			ivClose.setOnClickListener(onClickListener);

		}else{
			ivClose.setVisibility(View.GONE);
		}

	}

	View.OnClickListener onClickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == tvConfirm) {
				authValidate();
			}else if(v==ivBack){
                if(!SDKConfig.isVerified()){
                    mActivity.activityClose();
                    loginSuccess();
                }else{
                    mActivity.fragmentClose();

                }
			}else if(v==ivClose){
                mActivity.activityClose();
                loginSuccess();
            }

		}
	};
	
	
	
	
	
	/**
	 * Checks the ID field before the name field, so only the first missing one is reported. Phone
	 * is sent even when empty. Nothing is sent if there is no current user.
	 */
	public void authValidate() {
		if (TextUtils.isEmpty(etIdentify.getText().toString())) {
			showToats("身份证不能为空");
		}  else if (TextUtils.isEmpty(etName.getText().toString())) {
			showToats("姓名不能为空");
		} else {
			final  UserInfo userInfo = BrameBexSDK.getUserInfo();
			if (userInfo != null) {
				 HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("ucid", userInfo.getUcid());
				hashmap.put("uuid", userInfo.getUuid());
				hashmap.put("name", etName.getText().toString());
				hashmap.put("num", etIdentify.getText().toString());
                 hashmap.put("phone", etMobile.getText().toString());

                 new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("bind/validateidcard.html"), hashmap, new NetBase() {
					@Override
					public void success(String msg, String content) {
                        showToats(msg);
						try {
							 // The content is expected to be JSON with num and name. A missing key
							 // throws before setUserInfo is reached and is routed to fail, which
							 // shows a generic message.
							 JSONObject j = new JSONObject(content);
							userInfo.setIdcardNum(j.getString("num"));
							userInfo.setIdcardName(j.getString("name"));
                            BrameBexSDK.setUserInfo(userInfo);
                            mActivity.activityClose();
                            loginSuccess();

						} catch (JSONException e) {
							e.printStackTrace();
							fail(msg, 0, "未知错误");
						}

					}

					@Override
					public void fail(String url, int errorCode, String content) {
                        showToats(content);
					}
				});
			}
		}
	}


    /**
     * Reads the current user three times and needs a login callback to be set. LoginFragment opens
     * this fragment only after checking that.
     */
    private void loginSuccess(){
        BrameBexSDK.getInstance().getLoginCallback().onLoginSuccess(BrameBexSDK.getUserInfo().uid, BrameBexSDK.getUserInfo().uuid,
                BrameBexSDK.getUserInfo().ucid);
    }
}
