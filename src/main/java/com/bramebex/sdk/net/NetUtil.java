/*
 * Two request entry points. post hands the parameters unchanged to HttpUtil.postRequest. get
 * builds a URL-encoded query string and sends it with HttpUtil.getRequest.
 */
package com.bramebex.sdk.net;

import java.net.URLEncoder;
import java.util.Map;

/**
 * NormalRequestThread 使用的请求入口
 */
public class NetUtil {

	/**
	 * POST，走 HttpUtil.postRequest 的加密协议
	 *
	 * @return 解密后的返回内容，失败为 null
	 */
	public static String post(String url, Map<String, String> rawParams) {
		return HttpUtil.postRequest(url, rawParams);
	}

	/**
	 * GET，参数 URL 编码后拼到 url 后面
	 *
	 * @return 返回内容，响应码不是 200 时为 null
	 */
	public static String get(String url, Map<String, String> rawParams) throws Exception {
		StringBuilder builder = new StringBuilder(url);
		// A null or empty map leaves the URL as given.
		if (rawParams != null && !rawParams.isEmpty()) {
			builder.append(url.indexOf('?') >= 0 ? '&' : '?');
			boolean first = true;
			// Pairs follow the map's iteration order.
			for (Map.Entry<String, String> entry : rawParams.entrySet()) {
				if (!first) {
					builder.append('&');
				}
				first = false;
				// A null value is sent as an empty one, for example "k=".
				String value = entry.getValue() == null ? "" : entry.getValue();
				builder.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=')
						.append(URLEncoder.encode(value, "utf-8"));
			}
		}
		return HttpUtil.getRequest(builder.toString());
	}
}
