/*
 * Sends the SDK's requests to the server and returns the reply as a string. getRequest does a
 * plain GET through the shared HttpClient. The three POST methods sort the parameters into a
 * "key=value&..." string, split its UTF-8 bytes into 117-byte chunks, encrypt each chunk with
 * Rsa.pubencode under SERVER_KEY, and post the joined hex. They differ in whether the common IDs
 * are added, whether values are URL-encoded, and how the reply is decoded. All of them read the
 * body through readContents and use the static appId and channelId, which callers must set before
 * posting.
 */
package com.bramebex.sdk.net;

import com.bramebex.sdk.security.Rsa;
import com.bramebex.sdk.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	/**
	 * These are shared by the whole process. postRequest sends them as game_id, channel_id and
	 * device_id, and every POST puts appId and channelId in its headers. A null here makes
	 * URLEncoder.encode throw NullPointerException in postRequest.
	 */
	public static String appId;
	public static String channelId;
	public static String deviceId;
	/**
	 * Every getRequest call goes through this one client instance.
	 */
	public static HttpClient httpClient = new DefaultHttpClient();
	private static final String TAG = "HttpUtil";
	/** 服务器公钥，可由系统属性 bramebex.server_key 指定 */
	private static final String SERVER_KEY = System.getProperty("bramebex.server_key",
			"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDebKpTt0Qm79N2jvtmkrgsfurmSQFMLtJxNCKCpNd6zFaqyPCrJwU3IALxDA6pxF6vnrKPwiBHwjzpOVl/xVkmWYGpYbI1h1y57Ufr4x7+ldvWas8HM7m3jjRAo5sx/pLgzNqfbKDtl49LeaZGSl7ETlfOewL99w7X9y6b6y8VIwIDAQAB");

	/**
	 * Returns the body only for status 200. For any other status it returns null rather than
	 * throwing.
	 */
	public static String getRequest(String url) throws Exception {
		String result = null;
		HttpGet get = new HttpGet(url);
		HttpResponse httpResponse = httpClient.execute(get);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {
			result = EntityUtils.toString(httpResponse.getEntity());
		} else {
			// The unused body is consumed so the client can release the connection and reuse it.
			EntityUtils.consume(httpResponse.getEntity());
		}
		return result;
	}

	/**
	 * Uses a 5000 ms connect and read timeout. Any exception is printed and swallowed, so callers
	 * see null for both failures and non-200 replies.
	 */
	public static String postRequest(String url, Map<String, String> rawParams) {
		String json = null;
		try {
			json = postRequest(url, rawParams, 5 * 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 参数按 117 字节分段公钥加密后以 POST 提交，返回数据按 128 字节分段公钥解密
	 * 
	 * @param url
	 *            服务器地址
	 * @param rawParams
	 *            post请求数据
	 * @param time_out
	 *            read/connection TimeOut
	 * @return 解密后的返回字符串，响应码不是 200 时为 null
	 * @throws Exception
	 */
	public static String postRequest(String url, Map<String, String> rawParams, int time_out)
			throws Exception {

		String result = null;
		// 所有请求都附加公共参数
		if (rawParams == null) {
			rawParams = new HashMap<String, String>();
		}
		// These keys replace any same-named entries from the caller. The caller's own map is
		// modified, not a copy.
		rawParams.put("game_id", HttpUtil.appId);
		rawParams.put("channel_id", HttpUtil.channelId);
		rawParams.put("device_id", HttpUtil.deviceId);

	
		// 代参数转变为字符串格式
		List<String> keys = new ArrayList<String>(rawParams.keySet());
		// Sorting fixes the order regardless of map type. For example, {b=2, a=1} becomes
		// "a=1&b=2".
		Collections.sort(keys);
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = rawParams.get(key);
			content.append(key).append("=").append(URLEncoder.encode(value, "utf-8")).append("&");
		}
		// Removes the trailing '&'. The content is never empty here, because the three common keys
		// are always present.
		content.deleteCharAt((content.length() - 1));

		byte[] oldData = content.toString().getBytes("UTF-8");
		StringBuilder endData = new StringBuilder();
		// Each chunk is encrypted separately and its hex is appended. For example, 250 bytes give
		// chunks of 117, 117 and 16 bytes.
		for (int i = 0; i < oldData.length; i += 117) {
			byte[] byteOld = new byte[117];
			if (i + 117 > oldData.length) {
				// Only the last chunk can be shorter than 117 bytes, and it is sized to the bytes
				// that remain.
				byteOld = new byte[oldData.length - i];
			}
			System.arraycopy(oldData, i, byteOld, 0, byteOld.length);
			endData.append(Rsa.encodeHex(Rsa.pubencode(byteOld,
					SERVER_KEY)));
		}
		URL serverUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) serverUrl
				.openConnection();

		connection.setRequestMethod("POST");
		connection.setReadTimeout(time_out);
		connection.setConnectTimeout(time_out);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("X-ANFAN-PRODUCTID", appId);
		connection.setRequestProperty("X-ANFAN-RETAILER", channelId);

		// The body is the bare hex string, with no form encoding and no parameter names.
		connection.getOutputStream().write(endData.toString().getBytes());
		connection.getOutputStream().flush();
		connection.getOutputStream().close();

		// This call sends the request and blocks until the status arrives, bounded by time_out.
		int code = connection.getResponseCode();
		LogUtil.d(TAG, "code=" + code);
		// For non-200 codes the body is never read, and the method returns null.
		if (code == HttpURLConnection.HTTP_OK) {

			String res = readContents(connection);
			LogUtil.d(TAG, "res=" + res);
			// The decoded reply is processed in whole 128-byte blocks. Its length must be a
			// multiple of 128, or System.arraycopy throws on the last partial block.
			byte[] enbytes = Rsa.decodeHex(res);
			ArrayList<Byte> desjson = new ArrayList<Byte>();
			for (int i = 0; i < enbytes.length; i += 128) {
				byte[] byteOld = new byte[128];
				System.arraycopy(enbytes, i, byteOld, 0, byteOld.length);

				// Decrypted blocks can differ in length, so their bytes are collected in a growing
				// list instead of a fixed-size array.
				byte[] src = Rsa
						.pubdecode(
								byteOld,
								SERVER_KEY);
				for (int j = 0; j < src.length; j++) {
					desjson.add(src[j]);
				}
			}
			byte[] restor = new byte[desjson.size()];
			for (int i = 0; i < restor.length; i++) {
				restor[i] = desjson.get(i);
			}
			// The text is decoded as UTF-8 only after every block is joined. This keeps a
			// multi-byte character that spans two blocks intact.
			result = new String(restor, "utf-8");

		}
		connection.disconnect();
		return result;
	}

	/**
	 * Unlike postRequest, this method adds no common IDs and does not URL-encode values. It logs
	 * the plaintext and passes the whole reply to Rsa.pridecode. rawParams must be non-null and
	 * non-empty: null fails at keySet(), and an empty map makes deleteCharAt(-1) throw.
	 */
	public static String postPHPRequest(String url,
			Map<String, String> rawParams, int time_out) throws Exception {
		String result = null;

		// params
		List<String> keys = new ArrayList<String>(rawParams.keySet());
		Collections.sort(keys);
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = rawParams.get(key);
			// Values are appended exactly as given, without URLEncoder.
			content.append(key).append("=").append(value).append("&");
		}
		content.deleteCharAt((content.length() - 1));
		LogUtil.i(TAG, "加密前：" + content.toString());

		byte[] oldData = content.toString().getBytes("UTF-8");
		StringBuilder endData = new StringBuilder();
		for (int i = 0; i < oldData.length; i += 117) {
			byte[] byteOld = new byte[117];
			if (i + 117 > oldData.length) {
				byteOld = new byte[oldData.length - i];
			}
			System.arraycopy(oldData, i, byteOld, 0, byteOld.length);
			endData.append(Rsa.encodeHex(Rsa.pubencode(byteOld,
					SERVER_KEY)));
		}
		LogUtil.i(TAG, "加密后：" + endData.toString());
		URL serverUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) serverUrl
				.openConnection();

		connection.setRequestMethod("POST");
		connection.setReadTimeout(time_out);
		connection.setConnectTimeout(time_out);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("X-ANFAN-PRODUCTID", appId);
		connection.setRequestProperty("X-ANFAN-RETAILER", channelId);

		connection.getOutputStream().write(endData.toString().getBytes());
		connection.getOutputStream().flush();
		connection.getOutputStream().close();

		int code = connection.getResponseCode();
		LogUtil.d(TAG, "code=" + code);
		if (code == HttpURLConnection.HTTP_OK) {

			String res = readContents(connection);
			LogUtil.i(TAG, "返回的原始数据：" + res);
			// The reply string goes to Rsa.pridecode as a whole, with no hex decoding or 128-byte
			// splitting here.
			result = Rsa.pridecode(res);
			LogUtil.i(TAG, "私钥解密后：" + result);
		}
		connection.disconnect();
		return result;
	}
	
	/**
	 * Builds the same encrypted body as postRequest, with URL-encoded values but no common IDs.
	 * The reply is returned as raw text without decryption. The same non-null, non-empty rule for
	 * rawParams applies.
	 */
	public static String postPHPRequestNormal(String url,
			Map<String, String> rawParams, int time_out) throws Exception {
		String result = null;

		// params
		List<String> keys = new ArrayList<String>(rawParams.keySet());
		Collections.sort(keys);
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = rawParams.get(key);
			content.append(key).append("=").append(URLEncoder.encode(value,"utf-8")).append("&");
		}
		content.deleteCharAt((content.length() - 1));
		LogUtil.i(TAG, "加密前：" + content.toString());

		byte[] oldData = content.toString().getBytes("UTF-8");
		StringBuilder endData = new StringBuilder();
		for (int i = 0; i < oldData.length; i += 117) {
			byte[] byteOld = new byte[117];
			if (i + 117 > oldData.length) {
				byteOld = new byte[oldData.length - i];
			}
			System.arraycopy(oldData, i, byteOld, 0, byteOld.length);
			endData.append(Rsa.encodeHex(Rsa.pubencode(byteOld,
					SERVER_KEY)));
		}
		URL serverUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) serverUrl
				.openConnection();

		connection.setRequestMethod("POST");
		connection.setReadTimeout(time_out);
		connection.setConnectTimeout(time_out);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("X-ANFAN-PRODUCTID", appId);
		connection.setRequestProperty("X-ANFAN-RETAILER", channelId);

		connection.getOutputStream().write(endData.toString().getBytes());
		connection.getOutputStream().flush();
		connection.getOutputStream().close();

		int code = connection.getResponseCode();
		LogUtil.d(TAG, "code=" + code);
		if (code == HttpURLConnection.HTTP_OK) {

			result = readContents(connection);
			LogUtil.i(TAG, "返回的原始数据：" + result);
		}
		connection.disconnect();
		return result;
	}

	/**
	 * Reads the body with the platform default charset and drops line terminators. For example,
	 * "ab\ncd" comes back as "abcd". The finally block closes the reader and disconnects even when
	 * reading throws.
	 */
	private static String readContents(HttpURLConnection connection)
			throws IOException {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			StringBuffer temp = new StringBuffer();
			String inputLine = in.readLine();
			while (inputLine != null) {
				temp.append(inputLine);
				inputLine = in.readLine();
			}
			return temp.toString();
		} finally {
			if (in != null) {
				in.close();
			}
			connection.disconnect();
		}
	}
}
