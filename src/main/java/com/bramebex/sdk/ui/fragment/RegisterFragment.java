/*
 * Runs the SDK's sign-up screen, which has two tabs. The quick tab asks the server for a generated
 * account name as soon as the view is built. The phone tab needs an SMS code, then registers and
 * logs in with the same phone and password. The isFast and isAgree flags, set by the tab and
 * checkbox listeners, decide what the login button does. Every successful login ends in checkAuth,
 * which either stores the ID-card data, fires the host's login callback and closes the activity,
 * or opens the identity-verification screen. A countdown timer blocks the code button for 60
 * seconds after a code is sent and is cancelled when the view is destroyed.
 */
package com.bramebex.sdk.ui.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.SDKConfig;
import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.HttpUtil;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.ui.MyBaseFragment;
import com.bramebex.sdk.utils.LogUtil;
import com.bramebex.sdk.utils.VerifyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面，注册登陆界面
 * 
 */
public class RegisterFragment extends MyBaseFragment {

	/**
	 * Tag for every LogUtil call in this fragment, taken from the runtime class name.
	 */
	String TAG = this.getClass().getSimpleName();

	RadioGroup radioGroup;

	/**
	 * A new timer is made on every code-button click, but it is only started once the server
	 * confirms the code was sent; onDestroyView cancels whichever one is current.
	 */
	VerifyCodeTimer verifyCodeTimer;

	// 头部控件
	TextView tvLogin, tvBack, tvAgrrement;

	// 快速登陆页面控件
	View llFastContainer;
	EditText etNameFast, etPasswordFast;

	// 手机注册页面控件
	View llPhoneContainer;
	EditText etName, etVerifyCode, etPassword;
	TextView tvVerifyCodeGet;
	// 是否快速登陆
	boolean isFast = true;

	/**
	 * Its listener copies the checked state into isAgree; isAgree starts true and only changes
	 * when the box is toggled.
	 */
	CheckBox cbAgrrement;

	// 是否同意协议
	boolean isAgree = true;

	@Override
	protected int getLayoutId() {
		// The layout is looked up by resource name through findXmlId rather than by an R constant.
		return findXmlId("bramebex_fragment_register");
	}

	@Override
	public void onView(View view, Bundle savedInstanceState) {

		// init view
		radioGroup = (RadioGroup) findView("rgTab");

		// 头部控件
		tvBack = (TextView) findView("tvBack");
		tvBack.setOnClickListener(onClickListener);
		tvLogin = (TextView) findView("tvLogin");
		tvLogin.setOnClickListener(onClickListener);
		tvAgrrement = (TextView) findView("tvAgrrement");
		tvAgrrement.setOnClickListener(onClickListener);

		// 快速登陆
		llFastContainer = findView("llFastContainer");
		etNameFast = (EditText) findView("etNameFast");
		etPasswordFast = (EditText) findView("etPasswordFast");

		// 手机注册页面控件
		llPhoneContainer = findView("llPhoneContainer");
		etName = (EditText) findView("etName");
		etPassword = (EditText) findView("etPassword");
		etVerifyCode = (EditText) findView("etVerifyCode");
		tvVerifyCodeGet = (TextView) findView("tvVerifyCodeGet");
		tvVerifyCodeGet.setOnClickListener(onClickListener);

		// Shows one container and hides the other, keeping isFast in step; ids are compared
		// against findId lookups, so any other checked id leaves the screen unchanged.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedRadioButtonId) {

						if (checkedRadioButtonId == findId("rbRegisterFast")) {
							llPhoneContainer.setVisibility(View.GONE);
							llFastContainer.setVisibility(View.VISIBLE);
							isFast = true;
						} else if (checkedRadioButtonId == findId("rbRegisterPhone")) {
							llPhoneContainer.setVisibility(View.VISIBLE);
							llFastContainer.setVisibility(View.GONE);
							isFast = false;
						}
					}
				});

		cbAgrrement = (CheckBox) findView("cbAgrrement");
		cbAgrrement
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						isAgree = isChecked;
					}
				});

		// 一进来注册界面就要获取快速登陆的账号
		getUserFastLogin();
	}

	/**
	 * One listener serves four views and picks the action by comparing the clicked view with each
	 * field by identity.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// 返回
			if (v == tvBack) {
				mActivity.fragmentClose();
			}
			// 登录或者注册
			else if (v == tvLogin) {
				// The agreement gate applies to both the quick tab and the phone tab.
				if(!isAgree){
					showToats("请先勾选同意用户服务协议");
					return;
				}
				
				if (isFast) {
					loginFast(etNameFast.getText().toString(), etPasswordFast
							.getText().toString());
				} 
				else {
					register(etName.getText().toString(), etVerifyCode.getText()
							.toString(), etPassword.getText().toString());

				}
			}
			// 获取验证码
			else if (v == tvVerifyCodeGet) {
				// 60 000 ms in total with a tick every 1 000 ms.
				verifyCodeTimer = new VerifyCodeTimer(60 * 1000, 1000);
				getRegistCode(etName.getText().toString());
			}
			// 用户服务协议
			else if (v == tvAgrrement) {
				// The agreement screen is added on top, into fragment_container.
				mActivity.fragmentAdd(new AgrrementFragment(), findId("fragment_container"));
			}
		}
	};

	// 登陆
	private void login(final String name, final String pwd) {
		// Used after phone registration; only empty fields are rejected here, and the server does
		// the rest.
		if (TextUtils.isEmpty(name)) {
			showToats("账号不能为空");
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			showToats("密码不能为空");
			return;
		}

		// 开始登录
		new NormalThreadPhp(mActivity).excute4Post(
				DataInterface.getURL("user/login.html"),
				DataInterface.getLogin(mActivity, name, pwd), new NetBase() {

					@Override
					public void success(String showmsg, String data) {
						showToats(showmsg);

						// The flag is set before the data is parsed, so it stays true even when no
						// UserInfo can be built from the response.
						BrameBexSDK.login = true; // 登录标志位

						UserInfo user = UserInfo.newUserInfoWithJson(data);

						if (user == null) {
							LogUtil.d(TAG, "用户信息null");
							return;
						}

						// 设置userinfo
						BrameBexSDK.setUserInfo(user);

						// 保存用户名密码到数据库，用于帐号管理
						UserDao.getInstance(getActivity()).insertUser(
								new UserInfo(name, pwd));

						// Without a host login callback the user is stored and saved, but
						// checkAuth is skipped, so no verification check runs and the activity
						// stays open.
						if (BrameBexSDK.getInstance().getLoginCallback() == null) {
							LogUtil.d(TAG, "没有设置登录回调");
							return;
						}

						checkAuth(user);

					}

					@Override
					public void fail(String url, int errorCode,
							String errorCodeMsg) {
						showToats(errorCodeMsg);
					}
				});
	}

	// 快速登陆
	private void loginFast(final String name, final String pwd) {
		// Same checks and success path as login, but it posts to user/rapidlogin.html.
		if (TextUtils.isEmpty(name)) {
			showToats("账号不能为空");
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			showToats("密码不能为空");
			return;
		}

		// 开始登录
		new NormalThreadPhp(mActivity).excute4Post(
				DataInterface.getURL("user/rapidlogin.html"),
				DataInterface.getLogin(mActivity, name, pwd), new NetBase() {

					@Override
					public void success(String showmsg, String data) {
						showToats(showmsg);

						BrameBexSDK.login = true; // 登录标志位

						UserInfo user = UserInfo.newUserInfoWithJson(data);

						if (user == null) {
							LogUtil.d(TAG, "用户信息null");
							return;
						}

						// 设置userinfo
						BrameBexSDK.setUserInfo(user);

						// 保存用户名密码到数据库，用于帐号管理
						UserDao.getInstance(getActivity()).insertUser(
								new UserInfo(name, pwd));

						if (BrameBexSDK.getInstance().getLoginCallback() == null) {
							LogUtil.d(TAG, "没有设置登录回调");
							return;
						}

						checkAuth(user);

					}

					@Override
					public void fail(String url, int errorCode,
							String errorCodeMsg) {
						showToats(errorCodeMsg);
					}
				});

	}

	// 检查是否实名认证
	public void checkAuth(final UserInfo user) {
		// bind/exist.html identifies the user by all three ids from the login response.
		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("ucid", user.ucid);
		hashmap.put("uuid", user.uuid);
		hashmap.put("uid", user.uid);

		// This check runs without the progress dialog.
		new NormalThreadPhp(mActivity).isShowDialog(false).excute4Post(
				DataInterface.getURL("bind/exist.html"), hashmap,
				new NetBase() {

					@Override
					public void success(String showmsg, String data) {

						try {
							JSONObject j = new JSONObject(data);
							// getString throws when num or name is missing; that error is passed
							// to fail below, which treats the user as not verified.
							user.setIdcardNum(j.getString("num"));
							user.setIdcardName(j.getString("name"));

							BrameBexSDK.setUserInfo(user);

							// 登陆成功的回调
							loginSuccess();

							// The whole activity closes only after the host callback has run.
							mActivity.activityClose();

						} catch (JSONException e) {
							e.printStackTrace();
							fail(showmsg, 0, "未知错误");
						}

					}

					@Override
					public void fail(String url, int errorCode,
							String errorCodeMsg) {
						// Every failure, whether from the server, the network or the JSON parsing
						// above, leads the user to the verification screen.
						LogUtil.d(TAG, "还没有实名验证, verified=>"
								+ SDKConfig.isVerified());
						showToats("请进行实名认证");
						// fragmentClose is called before the verification fragment is added only
						// when SDKConfig.isVerified() is false.
						if (!SDKConfig.isVerified()) {
							mActivity.fragmentClose();
						}
						mActivity.fragmentAdd(new AuthIdentifyFragment(),
								findId("fragment_container"));
					}
				});
	}

	// 登录成功的回调
	private void loginSuccess() {
		// Reads the global user that checkAuth just updated; the callback is non-null here because
		// login and loginFast return before checkAuth when it is missing.
		BrameBexSDK
				.getInstance()
				.getLoginCallback()
				.onLoginSuccess(BrameBexSDK.getUserInfo().uid,
						BrameBexSDK.getUserInfo().uuid,
						BrameBexSDK.getUserInfo().ucid);

	}

	// 获取快速登陆注册账号
	private void getUserFastLogin() {
		HashMap<String, String> hashmap = new HashMap<String, String>();

		// Sends the channel and game ids; the server's reply carries the generated username, which
		// fills the quick name field and leaves the password for the user to type.
		hashmap.put("channel_id", HttpUtil.channelId);
		hashmap.put("game_id", BrameBexSDK.getCPInfo().getAppId());

		new NormalThreadPhp(mActivity).excute4Post(DataInterface
				.getPHPURL("user/quickregistration.html"), hashmap,
				new NetBase() {

					@Override
					public void success(String msg, String response) {
						LogUtil.i(TAG, "response==" + response);
						 // This toast shows on every success, even if the response cannot be
						 // parsed.
						 showToats("用户创建成功，请登录");

						try {
							JSONObject j = new JSONObject(response);
							// optString gives an empty string when username is absent, which
							// clears the name field.
							String name = j.optString("username");

							etNameFast.setText(name);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void fail(String url, int errorCode, String msg) {
						showToats(msg);
					}
				});

	}

	// 获取验证码
	private void getRegistCode(String name) {
		if (TextUtils.isEmpty(name)) {
			showToats("手机号码不能为空");
			return;
		}
		// The format rule lives in VerifyUtils.isPhoneNumber.
		if (!VerifyUtils.isPhoneNumber(name)) {
			showToats("手机号码格式不对");
			return;
		}

		new NormalThreadPhp(mActivity).excute4Post(
				DataInterface.getPHPURL("user/code.html"),
				DataInterface.getCode(name), new NetBase() {

					@Override
					public void success(String msg, String response) {
						showToats(msg);
						// prepare disables the button for the request and both outcomes enable it
						// again; after a success, each tick of the timer disables it until
						// onFinish.
						tvVerifyCodeGet.setClickable(true);
						verifyCodeTimer.start();
					}

					@Override
					public void fail(String url, int errorCode, String msg) {
						tvVerifyCodeGet.setClickable(true);
					}

					@Override
					public void prepare(String msg) {
						tvVerifyCodeGet.setClickable(false);
					}
				});
	}

	// 手机号码注册
	private void register(final String phone, String code, final String pwd) {

		if (TextUtils.isEmpty(phone)) {
			showToats("手机号码不能为空");
			return;
		}
		if (!VerifyUtils.isPhoneNumber(phone)) {
			showToats("手机号码格式错误");
			return;
		}
		if (TextUtils.isEmpty(code)) {
			showToats("验证码不能为空");
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			showToats("密码不能为空");
			return;
		}
		// For example, "12345" is rejected, while six or more characters pass.
		if (pwd.length() < 6) {
			showToats("密码不能少于6位");
			return;
		}

		HashMap<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("phone", phone);
		hashmap.put("code", code);
		hashmap.put("password", pwd);
		hashmap.put("channel_id", HttpUtil.channelId);
		hashmap.put("game_id", BrameBexSDK.getCPInfo().getAppId());

		new NormalThreadPhp(mActivity).excute4Post(DataInterface
				.getPHPURL("user/phonereg.html"), hashmap, new NetBase() {

			@Override
			public void success(String msg, String response) {
				LogUtil.i(TAG, "response=register111=" + response);
				showToats(msg);

				// Logs in through user/login.html with the phone number as the account name, so a
				// successful registration flows straight into checkAuth.
				login(phone, pwd);

			}

			@Override
			public void fail(String url, int errorCode, String msg) {
				showToats(msg);
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The timer is still null if no code was ever requested.
		if (verifyCodeTimer != null) {
			verifyCodeTimer.cancel();
		}
	}

	// 倒计时
	private class VerifyCodeTimer extends CountDownTimer {

		public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			tvVerifyCodeGet.setText("获取验证码");
			tvVerifyCodeGet.setClickable(true);
			// Calling cancel here stops the timer once it has finished.
			cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			tvVerifyCodeGet.setClickable(false);
			// Integer division truncates, so 59 400 ms left shows "59s".
			tvVerifyCodeGet.setText("重新发送(" + millisUntilFinished / 1000
					+ "s)");
		}
	}
}
