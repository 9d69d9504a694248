/*
 * Runs one request off the UI thread and reports the result to a NetBase callback. excute4Get or
 * excutePost validates the arguments, stores context and netBase, and starts a NormalAsyncTask
 * tagged "GET" or "post". The task calls netBase.prepare, checks the network, fetches through
 * NetUtil, and then calls success with a non-empty string or fail otherwise. Each call replaces
 * the stored context and netBase, but a started task keeps the netBase it captured.
 */
package com.bramebex.sdk.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.bramebex.sdk.utils.LogUtil;

import java.util.Map;

public class NormalRequestThread {
	public static final String TAG = "NormalThread";
	private Context context;
	private NetBase netBase;
	private HandleJson handleJson;
	private AsyncTask<Void, Void, Object> asyncTask = null;
	String TYPE;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void runTask(String url) {
		asyncTask = new NormalAsyncTask(url);
		// On Honeycomb and later, plain execute() runs AsyncTasks one at a time. The thread pool
		// lets several requests run in parallel.
		if (BuildUtil.hasHoneycomb()) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void runTask(String url, Map<String, String> rawParams, String TYPE) {
		asyncTask = new NormalAsyncTask(url, rawParams, TYPE);
		if (BuildUtil.hasHoneycomb()) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}


	/**
	 * 
	 * @param context
	 * @param url
	 * @param rawParams
	 * @param netBase
	 *            接口必须实现的 ，业务回调
	 * @return
	 */
	public boolean excute4Get(Context context,
			String url, Map<String, String> rawParams, NetBase netBase) {
		// When validation fails, the method returns false without starting a task or calling any
		// callback.
		boolean isRun = true;
		if (TextUtils.isEmpty(url) || netBase == null || context == null) {
			isRun = false;
		} else {
			this.context = context;
			this.netBase = netBase;
		}
		if (isRun) {
			runTask(url, rawParams, "GET");
		}

		return isRun;
	}

	/**
	 * 
	 * @param context
	 * @param url
	 * @param rawParams
	 * @param netBase
	 * @return
	 */
	public boolean excutePost(Context context,
			String url, Map<String, String> rawParams, NetBase netBase) {
		boolean isRun = true;
		if (TextUtils.isEmpty(url) || netBase == null || context == null) {
			isRun = false;
		} else {
			this.context = context;
			this.netBase = netBase;
		}
		if (isRun) {
			// doInBackground compares the tag with "GET" exactly, so this lowercase value and any
			// other value take the POST branch.
			runTask(url, rawParams, "post");
		}

		return isRun;
	}

	private class NormalAsyncTask extends AsyncTask<Void, Void, Object> {
		String srcUrl;
		Map<String, String> rawParams;
		/**
		 * The initializer runs when the task is constructed. This pins the netBase for this task
		 * even if a later call replaces the outer one.
		 */
		NetBase netBase = NormalRequestThread.this.netBase;
		String TYPE;

		public NormalAsyncTask(String url) {
			this.srcUrl = url;
		}

		public NormalAsyncTask(String url, Map<String, String> rawParams,
				String TYPE) {
			this.TYPE = TYPE;
			this.srcUrl = url;
			this.rawParams = rawParams;
		}

		public NormalAsyncTask(String url, Map<String, String> rawParams) {
			this.srcUrl = url;
			this.rawParams = rawParams;
		}

		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before doInBackground, so prepare is always called before
			// success or fail.
			netBase.prepare(srcUrl);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;
			boolean isNetworkAvailable = true;
			// context is read from the outer instance when the task runs, not when it was created.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				isNetworkAvailable = false;
			}
			if (isNetworkAvailable) {
				LogUtil.i(TAG, "srcUrl=" + srcUrl + "  normal begin");
				String json = null;
				try {
					if (!TYPE.equals("GET")) {
						json = NetUtil.post(srcUrl, rawParams);
						LogUtil.d(TAG,
								"srcUrl=" + srcUrl + " httping "
										+ rawParams.toString());
					} else {
						json = NetUtil.get(srcUrl, rawParams);

					}

				} catch (Exception e) {
					LogUtil.i(TAG, "请求数据异常：srcUrl=" + srcUrl + "  Exception "
							+ e.getMessage());
					e.printStackTrace();
				}

				// An exception above leaves json null, so the result falls through to null and
				// later to fail.
				if (TextUtils.isEmpty(json)) {
					result = null;
				} else {
					LogUtil.i(TAG, "result  http ok  " + json);
					// handleJson is never assigned in this class, so a non-empty reply is always
					// returned as the raw string.
					if (handleJson != null) {
						try {
							result = handleJson.HandlerJsonToEntity(json);
							if (result != null) {
								LogUtil.i(TAG, "srcUrl=" + srcUrl
										+ "  handleJson OK");
							} else {
								return null;
							}
						} catch (Exception e) {
							LogUtil.i(TAG, "转json异常：srcUrl=" + srcUrl
									+ "  Exception " + e.getMessage());
							return null;
						}

					} else {
						result = json;
					}

				}
			} else {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Only a non-empty String counts as success. A non-null result of any other type
			// triggers neither callback.
			if (result instanceof String && !TextUtils.isEmpty((String) result)) {
				netBase.success(srcUrl, (String) result);
			} else if (result == null) {
				if (!NetworkUtil.isNetworkAvailable(context)) {
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				}
				// Failure always reports code 0 with an empty reason. The toast appears only if
				// the network check fails again at this point.
				netBase.fail(srcUrl, 0, "");
			}
		}
	}

}
