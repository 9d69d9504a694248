package com.bramebex.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bramebex.sdk.utils.LogUtil;

/**
 * 网络状态
 */
public class NetworkUtil {

	private static final String TAG = "NetworkUtil";

	/**
	 * 当前是否有已连接的网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (SecurityException e) {
			// 缺少 ACCESS_NETWORK_STATE 权限时无法判断，按有网处理，让请求自己去失败
			LogUtil.w(TAG, "no permission to read network state: " + e.getMessage());
			return true;
		}
	}
}
