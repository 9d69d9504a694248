/*
 * Shows a form that binds a phone number to the current user. The typed number is checked locally,
 * a verification code is requested from the server, and then the number and the code are posted to
 * the bind endpoint. A successful bind writes the number into the shared user object, stores it
 * through the SDK and the local user store, refreshes the host activity and closes the fragment.
 * After each successful code request, a 60-second countdown keeps the code button unclickable.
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

public class PhoneBindFragment extends MyBaseFragment implements View.OnClickListener {
	private EditText et_phone;
	private EditText et_code;
	/**
	 * Holds the number last read from the input by either button, and the request methods receive
	 * it from here.
	 */
	private String mPhoneNumOrEmail = "";
	private TimeCount mTimer;
	ImageView iv_close;
	TextView tv_getcode;
	/**
	 * Read once when the fragment is created. The bind request sends it, and on success this same
	 * object is changed in place and handed back to the SDK and the store.
	 */
	UserInfo user = BrameBexSDK.getUserInfo();
	RelativeLayout rlt_ok;
	@Override
	protected int getLayoutId() {
		return findXmlId("bramebex_fragment_phone_bind");
	}

	@Override
	protected void onView(View view, Bundle savedInstanceState) {
		// Views are looked up by resource name, so the layout must define these ids. All three
		// listeners route to onClick below.
		iv_close = (ImageView) findView("iv_close");
		et_phone = (EditText) findView("et_phone");
		et_code = (EditText) findView("et_code");
		tv_getcode = (TextView) findView("tv_getcode");
		rlt_ok = (RelativeLayout)findView("rlt_ok");

		rlt_ok.setOnClickListener(this);
		iv_close.setOnClickListener(this);
		tv_getcode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view identity: close the fragment, request a code, or submit the bind.
		if (v == iv_close) {
			((MenuActivity) getActivity()).closeFragment(this, 0);
		} else if (v == tv_getcode) {

			mPhoneNumOrEmail = et_phone.getText().toString();
			// An empty input and a number rejected by VerifyUtils each show their own toast and
			// send nothing.
			if (TextUtils.isEmpty(mPhoneNumOrEmail)) {
				showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_phone")));
			} else if (!VerifyUtils.isPhoneNumber(mPhoneNumOrEmail)) {
				showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "error_phone")));
			} else {
				// A new timer is built on each valid request but started only in the success
				// callback, so a failed request leaves the button usable.
				mTimer = new TimeCount(60000, 1000);
				getCode(mPhoneNumOrEmail);
			}
		} else if (v == rlt_ok) {
			mPhoneNumOrEmail = et_phone.getText().toString();
			// The code is trimmed, so a code made only of spaces counts as empty.
			String code = et_code.getText().toString().trim();
			if (TextUtils.isEmpty(mPhoneNumOrEmail)) {
				showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_phone")));
			} else if (!VerifyUtils.isPhoneNumber(mPhoneNumOrEmail)) {
				showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "error_phone")));
			} else if (TextUtils.isEmpty(code)) {
				showShortToast(getString(AFResourceUtil.getStringId(getActivity(), "empty_code")));
			} else {
				boundPhone(mPhoneNumOrEmail,code);
			}
		}
	}

	private void showShortToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	private void getCode(String tel) {
		// Posts the number to the code endpoint. Only success is handled here: it shows the server
		// message and starts the timer that onClick just assigned.
		new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("user/code.html"), DataInterface.getCode(tel), new NetBase() {
			@Override
			public void success(String message, String data) {
				showShortToast(message);
				mTimer.start();
			}
		});
	}
	/**
	 * 绑定手机号
	 */
	private void boundPhone(final String phoneNumber,String code){
		new NormalThreadPhp(getActivity())
				.excute4Post(DataInterface.getURL("user/authphone.html"), DataInterface.getBindPhone(phoneNumber,code,user), new NetBase() {
			@Override
			public void success(String message, String jsonStr) {
				showShortToast(message);
				// The number is set before the object is stored, so what the SDK and the store
				// receive already carries it.
				user.setPhoneNum(phoneNumber);
				((MenuActivity) getActivity()).userInfoUpdate();

				BrameBexSDK.setUserInfo(user);
				UserDao.getInstance(getActivity()).insertUser(user);
				((MenuActivity) getActivity()).userInfoUpdate();

				((MenuActivity) getActivity()).closeFragment(PhoneBindFragment.this, 0);
			}

			@Override
			public void fail(String url, int errorCode, String message) {
				// Only the server message is shown, and the form stays open for another try.
				showShortToast(message);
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
			// Integer division floors the remaining time; for example, 45300 ms left shows 45s.
			tv_getcode.setText("重新发送("+ millisUntilFinished / 1000 + "s)");
		}
	}
}
