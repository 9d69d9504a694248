/*
 * Checks whether the running platform level is at least API 11.
 */
package com.bramebex.sdk.net;

import android.os.Build;

/**
 * 系统版本判断
 */
public class BuildUtil {

	/**
	 * Android 3.0 (API 11) 及以上
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
