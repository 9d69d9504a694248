/*
 * Runs one HTTP request per call off the UI thread and reports the parsed outcome to a NetBase
 * callback, with an optional progress dialog. An excute4* method checks the URL, callback and
 * context, stores the callback and starts a NormalAsyncTask that copies it. onPreExecute calls
 * netBase.prepare, doInBackground sends a POST when parameters are given and a GET otherwise, and
 * onPostExecute turns the body into success or fail. The context and dialog are shared by every
 * task started from one instance, so isShowDialog should be set before a request starts.
 */
package com.bramebex.sdk.net;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.bramebex.sdk.entity.Response;
import com.bramebex.sdk.utils.LogUtil;

import java.util.Map;

import org.json.JSONObject;

public class NormalThreadPhp {

    public static final String TAG = "NormalThread";
    /**
     * Shared by the tasks of this instance; null after isShowDialog(false), and never built when
     * the no-argument constructor left the context null, so then no dialog is shown.
     */
    private ProgressDialog progressDialog;
    private AsyncTask<Void, Void, Object> asyncTask;
    private NetBase netBase;
    private Context context;
    private boolean isShowDialog = true;

    @Deprecated
    public NormalThreadPhp() {

    }

    public NormalThreadPhp(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("提交中...");
        progressDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Builds a dialog only when none exists, showing is enabled and a context is set, so
     * isShowDialog(false) followed by isShowDialog(true) gives the next request a fresh dialog.
     */
    private void createProgressDialog() {
        if (isShowDialog && context != null && progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("提交中...");
            progressDialog.setCanceledOnTouchOutside(true);
        }
    }

    public NormalThreadPhp isShowDialog(boolean isShowDialog) {
        this.isShowDialog = isShowDialog;
        if (!isShowDialog) {
            progressDialog = null;
        }
        return this;
    }


    /**
     * When BuildUtil.hasHoneycomb() is true the task goes to AsyncTask.THREAD_POOL_EXECUTOR, so
     * several requests can overlap; otherwise execute() is used.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void runTask(String srcUrl) {
        asyncTask = new NormalAsyncTask(srcUrl);
        if (BuildUtil.hasHoneycomb()) {// android 3.0 以上使用多线程执行
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void runTask(String srcUrl, Map<String, String> rawParams) {
        asyncTask = new NormalAsyncTask(srcUrl, rawParams);
        if (BuildUtil.hasHoneycomb()) {// android 3.0 以上使用多线程执行
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void runTask(String srcUrl, Map<String, String> rawParams, int is_encrypt) {
        asyncTask = new NormalAsyncTask(srcUrl, rawParams, is_encrypt);
        if (BuildUtil.hasHoneycomb()) {// android 3.0 以上使用多线程执行
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }


    /**
     * Returns false and starts nothing when the URL is empty or the context or callback is null;
     * with no parameters the task takes the GET path.
     */
    public boolean excute4Get(Context context, String srcUrl, NetBase netBase, HandleJson handleJson) {
        boolean isRun = false;
        if (!TextUtils.isEmpty(srcUrl) && netBase != null && context != null) {
            isRun = true;
            this.context = context;
            this.netBase = netBase;
            runTask(srcUrl);
        }
        return isRun;
    }

    @Deprecated
    public boolean excute4Post(Context context, String srcUrl, NetBase netBase, Map<String, String> rawParams) {
        boolean isRun = false;
        if (!TextUtils.isEmpty(srcUrl) && netBase != null && context != null) {
            isRun = true;
            this.context = context;
            this.netBase = netBase;
            runTask(srcUrl, rawParams);
        }
        return isRun;
    }

    /**
     * Relies on the context given to the constructor, so on an instance made with the no-argument
     * constructor it returns false.
     */
    public boolean excute4Post(String srcUrl, Map<String, String> rawParams, NetBase netBase) {
        boolean isRun = false;
        if (!TextUtils.isEmpty(srcUrl) && netBase != null && context != null) {
            isRun = true;
            this.netBase = netBase;
            runTask(srcUrl, rawParams);
        }
        return isRun;
    }


    /**
     * is_encrypt picks the POST helper: 2 selects HttpUtil.postPHPRequestNormal, any other value
     * HttpUtil.postPHPRequest.
     */
    public boolean excute4Post(Context context, String srcUrl, NetBase netBase, Map<String, String> rawParams, int is_encrypt) {
        boolean isRun = false;
        if (!TextUtils.isEmpty(srcUrl) && netBase != null && context != null) {
            isRun = true;
            this.context = context;
            this.netBase = netBase;
            runTask(srcUrl, rawParams, is_encrypt);
        }
        return isRun;
    }

    /**
     * 正常异步请求数据
     */
    private class NormalAsyncTask extends AsyncTask<Void, Void, Object> {
        String srcUrl;
        Map<String, String> rawParams;
        int is_encrypt;
        /**
         * Read when the task object is built, which runTask does after the callback was stored, so
         * a later call that replaces the outer callback does not reach a task already running.
         */
        NetBase netBase = NormalThreadPhp.this.netBase;

        public NormalAsyncTask(String url) {
            srcUrl = url;
            createProgressDialog();
        }

        public NormalAsyncTask(String url, Map<String, String> params) {
            srcUrl = url;
            rawParams = params;
            createProgressDialog();
        }


        /**
         * Unlike the other two constructors this one does not call createProgressDialog, so
         * onPreExecute shows only a dialog the outer object already holds.
         */
        public NormalAsyncTask(String url, Map<String, String> params, int is_encrypt) {
            srcUrl = url;
            rawParams = params;
            this.is_encrypt = is_encrypt;
        }

        /**
         * Runs on the UI thread before doInBackground, so prepare reaches the callback before
         * success or fail.
         */
        @Override
        protected void onPreExecute() {
            if (progressDialog != null)
                progressDialog.show();
            netBase.prepare(srcUrl);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... params) {
            String result = null;
            boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
            if (!isNetworkAvailable)
                return result;

            int timeout = 10000;
            try {
                // An empty map counts as no map, so a POST call without parameters is sent as a
                // GET; the timeout is passed only to the POST helpers.
                if (rawParams != null && rawParams.size() != 0) {
                    // 发送参数
                    if (is_encrypt == 2) {
                        result = HttpUtil.postPHPRequestNormal(srcUrl, rawParams, timeout);
                    } else {
                        result = HttpUtil.postPHPRequest(srcUrl, rawParams, timeout);
                    }
                    LogUtil.d(TAG, "srcUrl=" + srcUrl + " httping " + rawParams.toString());

                } else {
                    // 获取Json数据
                    result = HttpUtil.getRequest(srcUrl);
                }
            } catch (Exception e) {
                // The exception is logged and swallowed; if the request itself threw, result stays
                // null and the callback gets fail instead of the app crashing.
                e.printStackTrace();
                LogUtil.i(TAG, "请求数据异常：srcUrl=" + srcUrl + "  Exception " + e.getMessage());
            }
            LogUtil.i(TAG, "url=>" + srcUrl + ", result=>" + result);
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();

            if (result == null) {
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
                // With no network, the toast tells why and netBase fails with an empty reason.
                if (!isNetworkAvailable) {
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                    netBase.fail(srcUrl, 0, "");
                } else
                    netBase.fail(srcUrl, 0, "返回内容为空");
            } else {
                // 先读取状态和信息
                int status = 0;
                // These defaults remain when the body is not valid JSON, so fail is then called
                // with code 0 and this default message.
                String msg = "未知错误";
                String data = null;
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result.toString());
                    status = jsonObject.optInt("status");
                    msg = jsonObject.optString("message");
                    // optString gives an empty string for a missing key, so the payload comes from
                    // msg when that is non-empty and otherwise from data; for
                    // {"status":1,"data":"x"} data becomes x.
                    data = jsonObject.optString("msg");
                    if (TextUtils.isEmpty(data)) {
                        data = jsonObject.optString("data");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Success is checked first; otherwise status 0, which also covers a missing status
                // key, fails with code 0, and any other status fails with code -1.
                if (Response.STATUS_SUCCESS == status) {// 成功
                    netBase.success(msg, data);
                } else if (status == 0) {
                    netBase.fail(srcUrl, 0, msg);
                } else {
                    netBase.fail(srcUrl, -1, msg);
                }
            }
        }
    }
}
