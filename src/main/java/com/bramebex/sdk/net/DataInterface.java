/*
 * Builds the request parameter maps for the SDK's server calls, one static method per action, and
 * turns API paths into full URLs. The login builder adds device identifiers and the app and
 * channel ids held statically in HttpUtil. The two order builders sort their parameters into a
 * key=value string, sign it with the CPInfo app key through Rsa, and attach the result as sign.
 * Nothing is sent here: each method only returns a fresh HashMap for the caller to submit.
 */
package com.bramebex.sdk.net;

import android.content.Context;

import com.bramebex.sdk.entity.CPInfo;
import com.bramebex.sdk.entity.OrderInfo;
import com.bramebex.sdk.entity.Role;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.security.Rsa;
import com.bramebex.sdk.utils.LogUtil;
import com.bramebex.sdk.utils.PhoneUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DataInterface {
	//手游URL
	public static final String BASE_URL = System.getProperty("bramebex.base_url", "https://api.sdk-host.example/");

	public static String getURL(String action){
		return BASE_URL+action;
	}

	public static String getPHPURL(String action){
		return BASE_URL+action;
	}

	/**
	 * 登录 快速登录
	 */
	public static Map<String, String> getLogin(Context context, String name, String pwd) {
		// HttpUtil.appId and channelId are read at call time, so they must be set before this
		// runs.
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid",name );
		map.put("pwd",pwd);
		map.put("game_id", HttpUtil.appId);
		map.put("channel_id", HttpUtil.channelId);

		map.put("imei", PhoneUtil.getIMEI(context));
		map.put("device_id", PhoneUtil.getDeviceId(context));

		return map;
	}

	/**
	 * 验证码
	 */
	public static Map<String, String> getCode(String phone) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);

		return map;
	}

	/**
	 * 重设密码
	 */
	public static Map<String, String> getResetPassword(String phone,String pwd,String authCode,String uid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("password", pwd);
		map.put("uid",uid);
		map.put("code",authCode);
		return map;
	}

	/**
	 * 获取用户信息
	 */
	public static Map<String, String> getUserInfo(String name,String ucid,String uuid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("ucid",ucid);
		map.put("uuid",uuid);
		return map;
	}

	/**
	 * 绑定电话
	 * @param phone 手机号
	 * @param code 验证码
	 * @param uinfo 当前用户
	 */
	public static Map<String, String> getBindPhone(String phone, String code, UserInfo uinfo) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid",uinfo.getUid());
		map.put("ucid",uinfo.getUcid());
		map.put("uuid",uinfo.getUuid());
		map.put("phone", phone);
		map.put("code", code);
		return map;
	}

	/**
	 * 获取公告
	 */
	public static Map<String, String> getNotice() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid","");

		return map;
	}
	/**
	 * 修改密码
	 */
	public static Map<String, String> getModifyPwd(String userId, String ucId, String token,
												   String newPwd, String oldPwd) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", userId);
		map.put("password",newPwd);
		map.put("pwd",oldPwd);

		return map;
	}

	/**
	 * Builds a signed order request paid from the given account. The eight keys put before signing
	 * are sorted and joined, for example
	 * body=Gems&channel_id=…&fee=12.50&pay_type_id=2&subject=…&uid=…&vid=…&vorderid=A1. That
	 * string is then signed with the CP app key.
	 */
	public static Map<String, String> createOrderFmoney(OrderInfo orderInfo, String payAccount, CPInfo cpInfo,
                                                UserInfo uinfo, int payTypeId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid",payAccount);
		map.put("vid",cpInfo.getAppId());
		map.put("vorderid", orderInfo.getOrderId());
		map.put("subject", orderInfo.getGoodsName());
		map.put("body",orderInfo.getGoodsDesc());
		// The two-decimal form is what gets signed and sent, so an amount of "12.5" becomes
		// fee=12.50.
		map.put("fee", orderInfo.getPayAmountFormat());
		map.put("pay_type_id", String.valueOf(payTypeId));
		map.put("channel_id", HttpUtil.channelId);
		// 按键名排序拼接 key=value& 作为签名内容
		TreeMap<String, String> result = new TreeMap<String, String>(map);
		StringBuilder builder = new StringBuilder();
		for (String key : result.keySet()) {
			builder.append(key).append("=").append(result.get(key)).append("&");
		}
		// Removes the trailing &; the map always has entries here, so the builder is never empty.
		builder.deleteCharAt(builder.length() - 1);
		String sign = Rsa.sign(builder.toString(), cpInfo.getAppKey());
		LogUtil.d("HttpUtil", "content.toString()=" + builder.toString());

		try {
			// The signature is URL-encoded before it is stored; the raw signature is kept only if
			// UTF-8 encoding throws.
			map.put("sign", URLEncoder.encode(sign, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			map.put("sign", sign);
		}
		// Added after signing, so ucid is sent but is not covered by the signature.
		map.put("ucid",uinfo.getUcid());
		LogUtil.d("HttpUtil", "sign=" + map.get("sign"));
		return map;
	}


	/**
	 * Uses the same signing scheme as createOrderFmoney, but the payer is uinfo's uid, and
	 * notify_url and rid also join the signed set. The sorted order becomes body, channel_id, fee,
	 * notify_url, pay_type_id, rid, subject, uid, vid, vorderid.
	 */
	public static Map<String, String> createOrder(OrderInfo orderInfo, String notifyUrl, UserInfo uinfo, CPInfo cpInfo,
			int payTypeId) {
        Map<String, String> map = new HashMap<String, String>();
		map.put("uid",uinfo.getUid());
		map.put("vid",cpInfo.getAppId());
        try {
            // Encoded before signing, so the signed string contains the percent-encoded URL rather
            // than the plain one.
            map.put("notify_url",URLEncoder.encode(notifyUrl,"utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            map.put("notify_url",notifyUrl);
        }

        map.put("vorderid", orderInfo.getOrderId());
        map.put("subject", orderInfo.getGoodsName());
        map.put("body",orderInfo.getGoodsDesc());
        map.put("fee", orderInfo.getPayAmountFormat());
        map.put("pay_type_id", String.valueOf(payTypeId));
        // Uses the role cached by Role.uploaded; if none has been uploaded yet, the default role
        // id from Role.getRole is signed and sent.
        map.put("rid",Role.getRole().getRoleId());
        map.put("channel_id", HttpUtil.channelId);
        // 按键名排序拼接 key=value& 作为签名内容
        TreeMap<String, String> result = new TreeMap<String, String>(map);
        StringBuilder builder = new StringBuilder();
        for (String key : result.keySet()) {
            builder.append(key).append("=").append(result.get(key)).append("&");
        }
        builder.deleteCharAt(builder.length() - 1);
        String sign = Rsa.sign(builder.toString(), cpInfo.getAppKey());
        LogUtil.d("HttpUtil", "content.toString()=" + builder.toString());

        try {
            map.put("sign", URLEncoder.encode(sign, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            map.put("sign", sign);
        }
        map.put("ucid",uinfo.getUcid());
        LogUtil.d("HttpUtil", "sign=" + map.get("sign"));
        return map;
	}
}
