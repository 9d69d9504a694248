/*
 * Shows the logged-in user's account page: masked phone number, account ids, whether ID
 * verification is done and the coin balance, all read from the SDK-wide UserInfo. onView binds the
 * views and fills them, then calls updateFMoney, which sends a signed balance query and writes the
 * returned payfee back into the user before redrawing the balance. onResume reads the user again
 * so the verification label reflects changes made in screens opened from here. Clicks open
 * sub-screens through MenuActivity, so the host activity must be a MenuActivity; for phone and
 * verification, whether the user's fields are empty decides which of two screens opens.
 */
package com.bramebex.sdk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.activity.MenuActivity;
import com.bramebex.sdk.entity.CPInfo;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.security.Rsa;
import com.bramebex.sdk.ui.MyBaseFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 用户中心界面
 */
public class UserCenterFragment extends MyBaseFragment {
	/**
	 * 是否自动登录
	 */
	public static final String ISAUTOLOGIN = "isMemory";

	TextView  tv_fmoney,    tvPhone, tvUid, tv_name, tvIdentifyValue, tvService;

	View llt_fmoney,  tvPasswordChange,  llAuth,  llt_change_user;

	/**
	 * Cached copies that are refreshed from BrameBexSDK in onView, onResume and setUiInfo.
	 */
	private CPInfo cpInfo;
	private UserInfo user;

	private boolean isAutoLogin;

	public UserCenterFragment() {
		cpInfo = BrameBexSDK.getCPInfo();
		isAutoLogin = false;
	}

	@Override
	protected int getLayoutId() {
		return findXmlId("bramebex_fragment_user_center");
	}

	@Override
	public void onResume() {
		super.onResume();
		 // Runs after onView and does not null-check the user, unlike setUiInfo.
		 user = BrameBexSDK.getUserInfo();
		 
		 cpInfo = BrameBexSDK.getCPInfo();
		 
		 // 刷新认证
		 if (TextUtils.isEmpty(user.idcardName)
				 || TextUtils.isEmpty(user.idcardNum)) {
				 tvIdentifyValue.setText("未认证");
		 } else {
				 tvIdentifyValue.setText("已认证");
		 }
	}
	
	
	@Override
	protected void onView(View view, Bundle savedInstanceState) {
		user = BrameBexSDK.getUserInfo();
		cpInfo = BrameBexSDK.getCPInfo();
			tvUid = (TextView) findView("tvUid");
			tv_name = (TextView) findView("tv_name");
			tv_fmoney = (TextView) findView("tv_fmoney");
			 tvPasswordChange =  findView("tvPasswordChange");
			 tvIdentifyValue = (TextView) findView("tvIdentifyValue");
			 llAuth = findView("llAuth");
			 llAuth.setOnClickListener(clickListener);
			 tvService = (TextView) findView("tvService");
			 tvService.setOnClickListener(clickListener);
			 tvPhone = (TextView) findView("tvPhone");
			 tvPhone.setOnClickListener(clickListener);
			
			 // setUiInfo, called below, overwrites this with the masked number.
			 if (TextUtils.isEmpty(user.phoneNum)) {
				 tvPhone.setText("未绑定");
			 }else{
				 tvPhone.setText(user.phoneNum);
			 }
			 if (TextUtils.isEmpty(user.idcardName)
					 || TextUtils.isEmpty(user.idcardNum)) {
				 tvIdentifyValue.setText("未认证");
			 } else {
					 tvIdentifyValue.setText("已认证");
			 }
			 llt_fmoney = findView("llt_fmoney");
			 llt_change_user = findView("llt_change_user");
			
			 tvPasswordChange.setOnClickListener(clickListener);
			 llt_fmoney.setOnClickListener(clickListener);
			 llt_change_user.setOnClickListener(clickListener);
			
			// The cached balance is drawn first; updateFMoney then replaces it with the server's
			// figure.
			setUiInfo();
			updateFMoney();
	
	}

	/**
	 * Function: 设置用户uid、ucid
	 */
	public void setUiInfo() {
		user = BrameBexSDK.getUserInfo();

		if (user != null) {
			
			 if (TextUtils.isEmpty(user.phoneNum)) {
				 tvPhone.setText("未绑定");
			 }else{
				 // For example, "12345678901" becomes "123****8901"; a number shorter than seven
				 // characters throws inside substring, and the exception is caught, so the
				 // unmasked text set in onView stays.
				 try {
						String temp=user.getPhoneNum();
						// 隐藏第4到第7位
						String newStr=temp.substring(0, 3) + "****" + temp.substring(7);
						tvPhone.setText(newStr);
					} catch (Exception e) {
						e.printStackTrace();
						 
					}
			 }
			 
			 // The name label shows the uid, and the ID label shows the ucid.
			 tv_name.setText(user.getUid());
			 tvUid.setText("账号ID:" + user.getUcid());
			 if (TextUtils.isEmpty(user.idcardName)
					 || TextUtils.isEmpty(user.idcardNum)) {
				 tvIdentifyValue.setText("未认证");
			 } else {
					 tvIdentifyValue.setText("已认证");
			 }
			
			 if (!TextUtils.isEmpty(user.getFmoney())) {
				 // Always two decimals, for example "12.5" becomes "12.50".
				 String result = new DecimalFormat("0.00").format(Double.parseDouble(user.getFmoney()));
				 tv_fmoney.setText("猫币余额:" + result);
			 }
				
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// 修改密码
			if (v == tvPasswordChange) {
				((MenuActivity) getActivity())
						.showNewFrag(new PasswordUpdateFragment());

			}
			// 实名认证
			else if (v == llAuth) {
				//先执行实名认证
				if(TextUtils.isEmpty(user.idcardName)
						|| TextUtils.isEmpty(user.idcardNum)){
					((MenuActivity) getActivity())
							.showNewFrag(new AuthIdentifyInFragment());
				}else{
					((MenuActivity) getActivity())
							.showNewFrag(new AuthBindFragment());
				}
				
			}
			// 手机绑定
			else if (v == tvPhone) {
				// The user is read again so that a bind or unbind made in another screen picks the
				// right screen here.
				user = BrameBexSDK.getUserInfo();
				if(TextUtils.isEmpty(user.phoneNum )){
					((MenuActivity) getActivity())
					.showNewFrag(new PhoneBindFragment());
				}else{
					((MenuActivity) getActivity())
					.showNewFrag(new PhoneUnbindFragment());
				}
				
				
			} // 猫币充值
			else if (v == llt_fmoney) {
				((MenuActivity) getActivity())
						.showNewFrag(new MoneyChargeFragment());

			}
			// 切换帐号
			else if (v == llt_change_user) {
				// Switching accounts is handled entirely by the SDK logout.
				BrameBexSDK.getInstance().logout(getActivity());

			}
			// 玩家客服
			else if (v == tvService) {
				((MenuActivity) getActivity())
						.showNewFrag(new PasswordServiceFragment());

			}

		}
	};

	private void updateMoney() {
		// Called only after the success handler has stored payfee in the user.
		String result = new DecimalFormat("0.00").format(Double.parseDouble(user.getFmoney()));
		tv_fmoney.setText("猫币余额:" +result);
	}
	
	/**
	 * Function: 猫币账户查询
	 * */
	public void updateFMoney(){

		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("vid", cpInfo.getAppId());
		hashMap.put("uid", user.getUid());
		hashMap.put("ucid", user.getUcid());
		hashMap.put("uuid", user.getUuid());
		// TreeMap sorts the keys, so the signed text is always "ucid=…&uid=…&uuid=…&vid=…";
		// deleteCharAt removes the trailing "&".
		TreeMap<String,String> treeMap = new TreeMap<String,String>(hashMap);
		StringBuilder builder = new StringBuilder();
		for(String k : treeMap.keySet()){
			builder.append(k).append("=").append(treeMap.get(k)).append("&");
		}
		builder.deleteCharAt(builder.length() - 1);
		
		// Signed with the app key from CPInfo before "sign" is put in the map, so the signature
		// never covers itself.
		String sign = Rsa.sign(builder.toString(), cpInfo.getAppKey());
		try {
			// The signature is URL-encoded, and the raw value is sent if UTF-8 is unavailable.
			hashMap.put("sign",URLEncoder.encode(sign, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			hashMap.put("sign",sign);
		}
		new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("user/payvc.html"), hashMap, new NetBase() {

			@Override
			public void success(String showmsg, String response) {
				try {
					JSONObject j = new JSONObject(response);
					user.setFmoney(j.optString("payfee"));
					updateMoney();
					
				 } catch (JSONException e) {
					e.printStackTrace();
				 }
				
			}
			
			// On failure the balance already on screen stays as it is.
			@Override
			public void fail(String url, int errorCode, String errorCodeMsg) {
			}
		});	
	}
}
