/*
 * Runs one request off the UI thread and reports the result to a NetBase callback, calling
 * HttpUtil directly. A task that has params posts through the encrypted HttpUtil.postRequest, and
 * one without params does a plain HttpUtil.getRequest. excute4Get can attach a HandleJson to turn
 * the reply into an entity, and excute4Post clears it. The task copies netBase and handleJson when
 * it is created and keeps the raw reply in its json field. onPostExecute then reports success,
 * fail, or, for a non-string entity, success with that raw reply.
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

public class NormalThread {

    public static final String TAG = "NormalThread";

    private Context context;
    private NetBase netBase;
    private HandleJson handleJson;

    /**
     * Holds only the most recently started task. Starting a new one does not cancel the previous
     * task.
     */
    private AsyncTask<Void, Void, Object> asyncTask = null;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void runTask(String url) {
        asyncTask = new NormalAsyncTask(url);
        if (BuildUtil.hasHoneycomb()) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void runTask(String url, Map<String, String> rawParams) {
        asyncTask = new NormalAsyncTask(url, rawParams);
        // On Honeycomb and later, this uses the thread pool so concurrent requests are not run one
        // after another.
        if (BuildUtil.hasHoneycomb()) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * @param context
     * @param url
     * @param netBase    接口必须实现的 ，业务回调
     * @param handleJson 非必须实现。如果返回 json数据，需要转换为 对象实体，需要实现
     *                   其他的不需要实现
     * @return
     */
    public boolean excute4Get(Context context, String url, NetBase netBase,
                              HandleJson handleJson) {
        // With an empty url or a null netBase or context, the method returns false and nothing
        // runs.
        boolean isRun = true;
        if (TextUtils.isEmpty(url) || netBase == null || context == null) {
            isRun = false;
        } else {
            this.context = context;
            this.netBase = netBase;
            this.handleJson = handleJson;
        }

        if (isRun) {

            runTask(url);
        }

        return isRun;
    }

    /**
     * @param context
     * @param url
     * @param netBase
     * @param rawParams request normal params
     * @return
     */
    public boolean excute4Post(Context context, String url, NetBase netBase,
                               Map<String, String> rawParams) {
        boolean isRun = true;
        if (TextUtils.isEmpty(url) || netBase == null || context == null) {
            isRun = false;
        } else {
            this.context = context;
            this.netBase = netBase;
            // Cleared so a converter left over from an earlier excute4Get is not applied to this
            // POST reply.
            this.handleJson = null;
        }

        if (isRun) {

            // If rawParams is null, the task has no params and performs a GET instead of a POST.
            runTask(url, rawParams);
        }

        return isRun;
    }

    private class NormalAsyncTask extends AsyncTask<Void, Void, Object> {
        String srcUrl;
        Map<String, String> rawParams;
        /**
         * Field initializers run at construction, so each task keeps the netBase and handleJson
         * that were current when it was started.
         */
        NetBase netBase = NormalThread.this.netBase;
        HandleJson handleJson = NormalThread.this.handleJson;
        /**
         * The raw reply is kept here so onPostExecute can pass text to success even when the
         * result is a converted entity.
         */
        String json;

        public NormalAsyncTask(String url) {
            this.srcUrl = url;
        }

        public NormalAsyncTask(String url, Map<String, String> rawParams) {
            this.srcUrl = url;
            this.rawParams = rawParams;
        }

        @Override
        protected void onPreExecute() {
            netBase.prepare(srcUrl);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object result = null;
            boolean isNetworkAvailable = true;
            if (!NetworkUtil.isNetworkAvailable(context)) {
                isNetworkAvailable = false;
            }
            if (isNetworkAvailable) {
                LogUtil.i(TAG, "srcUrl=" + srcUrl + "  normal begin");
                json = null;
                try {
                    // The request method is chosen by whether rawParams is null, not by which
                    // excute method was called.
                    if (rawParams != null) {
                        // This overload swallows its own exceptions and returns null on any
                        // failure or non-200 status, using a 5000 ms timeout.
                        json = HttpUtil.postRequest(srcUrl, rawParams);
                        LogUtil.d(TAG, "srcUrl=" + srcUrl + " httping " + rawParams.toString());

                    } else {
                        // getRequest returns null for a non-200 status and throws on transport
                        // errors, which the catch below logs.
                        json = HttpUtil.getRequest(srcUrl);
                    }

                } catch (Exception e) {
                    LogUtil.i(TAG, "请求数据异常：srcUrl=" + srcUrl + "  Exception " + e.getMessage());
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(json)) {
                    result = null;
                } else {
                    LogUtil.i(TAG, "result  http ok  " + json);
                    if (handleJson != null) {
                        try {
                            // A null entity or a conversion exception returns null, which
                            // onPostExecute reports as fail.
                            result = handleJson.HandlerJsonToEntity(json);
                            if (result != null) {
                                LogUtil.i(TAG, "srcUrl=" + srcUrl + "  handleJson OK");
                            } else {
                                return null;
                            }
                        } catch (Exception e) {
                            LogUtil.i(TAG, "转json异常：srcUrl=" + srcUrl + "  Exception " + e.getMessage());
                            return null;
                        }

                    } else {
                        // Without a converter, the raw reply string itself becomes the result.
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
            // Non-empty string results, which occur only when no converter was set, are passed
            // straight to success.
            if (result instanceof String && !TextUtils.isEmpty((String) result)) {
                netBase.success(srcUrl, (String) result);
            } else if (result == null) {
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                }
                netBase.fail(srcUrl, 0, "");
            } else {
                // A converted entity is not handed to netBase. success receives the raw json text
                // from the task's field instead.
                netBase.success(srcUrl, json);
            }
        }
    }

}
