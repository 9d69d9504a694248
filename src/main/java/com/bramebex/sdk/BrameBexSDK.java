/*
 * The SDK's entry point: a game calls it to set up the SDK, open login and payment screens, show
 * the floating ball, report role data and sign out. The session state shared with other classes
 * sits in static fields: user info, rnd, CP info, the login flag and isAdd. init must run first,
 * because it loads manifest meta-data and channel info into HttpUtil and stores the CPInfo.
 * addFloatBall and setRoleData then read both userInfo and cpInfo, so a user must already be set.
 * showPay stores the pay callback, the game sets the login and logout callbacks, and logout calls
 * the logout callback.
 */
package com.bramebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bramebex.sdk.entity.CPInfo;
import com.bramebex.sdk.entity.OrderInfo;
import com.bramebex.sdk.entity.Role;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.inter.LoginCallback;
import com.bramebex.sdk.inter.LogoutCallback;
import com.bramebex.sdk.inter.PayCallback;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.HttpUtil;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.ui.MyBaseActivity;
import com.bramebex.sdk.ui.activity.BramebexPayTypeActivity;
import com.bramebex.sdk.ui.activity.StartActivity;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.LogUtil;
import com.bramebex.sdk.utils.PhoneUtil;
import com.bramebex.sdk.utils.Preferences;
import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * sdk主体类
 */
public class BrameBexSDK {
	private static final String TAG = BrameBexSDK.class.getSimpleName();
	/**
	 * Created when the class loads; the constructor is private, so getInstance always returns this
	 * one object.
	 */
	private static BrameBexSDK sInstance = new BrameBexSDK();
	private static final String VERSION = "1.1";
	private static UserInfo userInfo;
	private static String rnd = "";
	private static CPInfo cpInfo;
	/**
	 * logout clears this flag and gameLogout branches on it.
	 */
	public static boolean login = false;
	private LoginCallback loginCallback;
	private PayCallback payCallback;
	private LogoutCallback logoutCallback;

	public LoginCallback getLoginCallback() {
		return loginCallback;
	}

	public void setLoginCallback(LoginCallback loginCallback) {
		this.loginCallback = loginCallback;
	}

	public PayCallback getPayCallback() {
		return payCallback;
	}

	public void setPayCallback(PayCallback payCallback) {
		this.payCallback = payCallback;
	}

	public LogoutCallback getLogoutCallback() {
		return logoutCallback;
	}

	public void setLogoutCallback(LogoutCallback logoutCallback) {
		this.logoutCallback = logoutCallback;
	}

	/** 初始化sdk **/
	private BrameBexSDK() {
		LogUtil.i(TAG, "初始化sdk");
	}

	/** 获取SDK版本号 **/
	public static String getVersion() {
		return VERSION;
	}

	/** 获取MaoWanSDK实例对象 **/
	public static BrameBexSDK getInstance() {
		return sInstance;
	}

	public static UserInfo getUserInfo() {
		return userInfo;
	}

	public static void setUserInfo(UserInfo info) {
		userInfo = info;
	}

	public static String getRnd() {
		return rnd;
	}

	public static void setRnd(String rnd) {
		BrameBexSDK.rnd = rnd;
	}

	public static CPInfo getCPInfo() {
		return cpInfo;
	}

	public static void setCPInfo(CPInfo info) {
		cpInfo = info;
	}

	/**
	 * Blocks a second ball from being added by repeated addFloatBall calls;
	 * FloatBallMgr.removeFloatball clears it again.
	 */
	public static boolean isAdd = false;

	/**
	 * 在游戏里添加悬浮按钮 <br>
	 * <t> 悬浮按钮依据游戏开启而开启，玩家不能关闭，只能最小化悬浮按钮至屏幕边缘。</t>
	 * 
	 * @param act
	 *            需要展示悬浮钮界面的游戏Activity
	 */
	public void addFloatBall(Activity act) {
		if (!isAdd) {
			welcomeUser(act);
			// The stored time is in seconds and defaults to 0, so the first check uses the whole
			// epoch-seconds count as the interval.
			long preTime = Preferences.getLong(act, "bindtime", 0);
			LogUtil.i(TAG, "上次弹框时间:" + preTime);

			long time = System.currentTimeMillis() / 1000;
			LogUtil.i(TAG, "当前弹框时间:" + time);
			// For a user with no phone number, once at least getBindPrompt seconds have passed the
			// current time is stored and no notice is requested; otherwise a notice is requested.
			// Math.abs makes a clock set backwards count as elapsed time. Example: preTime 1000,
			// time 4600, prompt 3600 gives 3600 >= 3600, so 4600 is stored.
			if (TextUtils.isEmpty(userInfo.getPhoneNum())) {
				LogUtil.i(TAG, "时间间隔:" + (time - preTime));
				if (Math.abs((time - preTime)) >= SDKConfig.getBindPrompt()) {
					Preferences.put(act, "bindtime", time);
				} else {
					NoticeMgr.getInstance().requestNotice(act);
				}
			} else {
				NoticeMgr.getInstance().requestNotice(act);
			}
			// isAdd is set only after this call, so FloatBallMgr's handler and window manager
			// exist whenever isAdd is true.
			FloatBallMgr.getInstance().initFloatBall(act);
			isAdd = true;
		}

	}

	public void init(Activity act, CPInfo info) {
		LogUtil.e(TAG, "---INIT---");
		try {
			// If the package lookup throws, the rest of init is skipped, SDKConfig.readConfig
			// included.
			Bundle bd = act.getPackageManager()
					.getApplicationInfo(act.getPackageName(),
							PackageManager.GET_META_DATA).metaData;
			if (bd != null) {
				ChannelInfo ci = WalleChannelReader.getChannelInfo(act);
				if (ci != null) {
					Map<String, String> extraInfo = ci.getExtraInfo();
					// The channel comes from the Walle extra info key "channelid"; if it is
					// absent, any earlier HttpUtil.channelId stays, and an empty value becomes
					// "1".
					String channel = extraInfo.get("channelid");
					if (!TextUtils.isEmpty(channel)) {
						HttpUtil.channelId = channel;
					}
				}
				if(TextUtils.isEmpty(HttpUtil.channelId)){
					HttpUtil.channelId = "1";
				}
				// Bundle.getInt returns 0 for a missing key or a non-int value, so appId then
				// becomes "0".
				HttpUtil.appId = String.valueOf(bd.getInt("appId"));
				HttpUtil.deviceId = PhoneUtil.getDeviceId(act);
				LogUtil.i(TAG, "appId = " + HttpUtil.appId);
				LogUtil.i(TAG, "channelId = " + HttpUtil.channelId);
				LogUtil.i(TAG, "appKey = " + info.getAppKey());
				try {
					// Parses the app id back to a number for gameId; if parsing fails, the
					// exception is printed and gameId keeps its old value.
					int gameId = Integer.valueOf(HttpUtil.appId);
					info.setGameId(gameId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.i(TAG, "gameId = " + info.getGameId());
				// cpInfo is stored only when the meta-data bundle exists; setRoleData reads its
				// app id.
				setCPInfo(info);
				cpInfo.setAppId(HttpUtil.appId);
			}
			// Runs whether or not the manifest has meta-data.
			SDKConfig.readConfig(act);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a Crouton with the user's uid and a switch-user link that calls logout.
	 */
	private void welcomeUser(final Activity act) {
		View view = act.getLayoutInflater().inflate(AFResourceUtil.getLayoutId(act,
				"bramebex_login_toast"), null);
		TextView tvName = view
				.findViewById(AFResourceUtil.getId(act, "tvName"));
		tvName.setText(userInfo.uid);
		TextView tvSwitch = view.findViewById(AFResourceUtil.getId(
				act, "tvUserSwitch"));
		tvSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout(act);
			}
		});

		Crouton.show(act, view);
	}

	/**
	 * The callback is stored on the singleton before the pay screen starts, replacing any earlier
	 * one; the order goes as an Intent extra, so OrderInfo must be Serializable or Parcelable.
	 */
	public void showPay(Activity activity, OrderInfo info, String notifyUrl, PayCallback callback) {
		setPayCallback(callback);
		Intent intent = new Intent(activity, BramebexPayTypeActivity.class);
		intent.putExtra("orderInfo", info);
		intent.putExtra("notifyUrl", notifyUrl);
		activity.startActivity(intent);
	}

	public void showLogin(Activity activity) {
		Intent intent = new Intent(activity, StartActivity.class);
		activity.startActivity(intent);
	}
	
	/** 切换用户 **/
	public void logout(Activity act) {
		// Order matters: clear the flag, remove the ball, close all SDK activities, and only then
		// notify the game.
		login = false;
		FloatBallMgr.getInstance().removeFloatball(act);
		MyBaseActivity.closeActivityAll();
		if (logoutCallback != null) {
			logoutCallback.onLogout();
		}
	}
	
	
	/**
	 * 退出游戏
	 * @param act
	 */
	public void gameLogout(Activity act){
		// While logged in this acts as a user switch; otherwise it removes the ball and finishes
		// the game's activity.
		if(login){
			logout(act);
		}else{
			removeFloatball(act);
			act.finish();
		}
		
	}
	
	/**
	 * 移除悬浮按钮
	 * @param acty
	 */
	public void removeFloatball(Activity acty){
		FloatBallMgr.getInstance().removeFloatball(acty);
	}
	
	
	public static List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	/**
	 * 设置角色相关信息
	 * 
	 * @param roleId
	 * @param roleName
	 * @param rolelevel
	 * @param zoneId
	 * @param zoneName
	 */
	public void setRoleData(final Activity act,String roleId, String roleName,
			String rolelevel, String zoneId, String zoneName) {
		// Needs init to have stored cpInfo and a user to be set, since both are read here.
		Role role = new Role(roleId, roleName, rolelevel, zoneId, zoneName,
				cpInfo.getAppId(), userInfo.getUcid());
		// uploaded() stops the same role from being sent twice.
		if (role.uploaded()) {
			LogUtil.w(TAG, "角色数据已上传过：" + role.toString());
		} else {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ucid", role.getUcId());
			// The "vid" field carries the app id.
			map.put("vid", role.getAppId());
			map.put("role_id", role.getRoleId());
			map.put("role_name", role.getRoleName());
			map.put("role_level", role.getRoleLevel());
			map.put("zone_id", role.getZoneId());
			map.put("zone_name", role.getZoneName());

			String url = DataInterface.getURL("user/role.html");
			// Posts with no progress dialog; success only logs the reply, and prepare and fail do
			// nothing.
			new NormalThreadPhp(act).isShowDialog(false).excute4Post(url, map,
					new NetBase() {

						@Override
						public void success(String action, String json) {
							LogUtil.w(TAG, "角色数据：" + json + ":" + action);
						}

						@Override
						public void prepare(String action) {
						}

						@Override
						public void fail(String action, int code, String msg) {
						}
					});
		}
	}
}
