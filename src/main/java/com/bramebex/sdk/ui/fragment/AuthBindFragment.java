/*
 * Shows the signed-in user's bound identity read-only. The stored name, ID number and phone are
 * masked and written into three text fields, and the back button asks the hosting MenuActivity to
 * close this fragment.
 */
package com.bramebex.sdk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.activity.MenuActivity;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.ui.MyBaseFragment;

public class AuthBindFragment  extends MyBaseFragment {

	private ImageView ivBack;

	private EditText etName;
	private EditText etIdentify;
	private EditText etMobile;

	private UserInfo user;

	@Override
	protected int getLayoutId() {
		return findXmlId("bramebex_fragment_auth_bind");
	}

	@Override
	public void onView(View view, Bundle savedInstanceState) {
		user= BrameBexSDK.getUserInfo();
		
		etName=(EditText) findView("etName");
		etIdentify=(EditText) findView("etIdentify");
		ivBack=(ImageView) findView("ivBack");
		
		etMobile=(EditText) findView("etMobile");
		
		ivBack.setOnClickListener(onClickListener);

		String phone="";
		// Any failure skips all three setText calls and leaves the fields as they were. Examples
		// are a null user or name, or a name or ID too short for substring.
		try {
			String temp = user.getPhoneNum();
			if(!TextUtils.isEmpty(temp)&&temp.length()>8){
				// Keeps the first three characters and everything from the eighth on, so
				// "12345678901" shows as "123****8901". A null phone, or one of eight characters
				// or fewer, leaves phone empty.
				phone = temp.substring(0, 3) + "****" + temp.substring(7);
			}
			String name =user.getIdcardName().replaceFirst(user.getIdcardName().substring(1, user.getIdcardName().length()),"**");
			// Keeps the first and last four characters, so "ABCD1234567890WXYZ" shows as
			// "ABCD****WXYZ".
			String idnum =user.getIdcardNum().replaceFirst(user.getIdcardNum().substring(4, user.getIdcardNum().length()-4),"****");

			etName.setText("姓名："+name);
			etIdentify.setText("身份证：" + idnum);
			etMobile.setText("手机号："+phone);
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	
	
	View.OnClickListener onClickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 if(v==ivBack){
				((MenuActivity) getActivity()).closeFragment(AuthBindFragment.this,0);
			}

		}
	};
	
}
