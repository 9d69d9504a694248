/*
 * Shows a web page inside the BaseActivity shell, taking the address and heading from the Intent
 * extras URL and TITLE. onCreateView builds the WebView, progress bar and clients during
 * super.onCreate, and onCreate then loads the address, so that order must hold. Navigation stays
 * in this view for http and https links, and the bar tracks load progress and is hidden shortly
 * after a page finishes. Page script can reach a small Java object named "sdk" to dial a number or
 * open a download link. Subclasses can hook page completion, handler messages and the script
 * object.
 */
package com.bramebex.sdk.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramebex.sdk.utils.AppUtil;
import com.bramebex.sdk.utils.LogUtil;

/**
 * Web页面Activity
 * <p>
 * Intent参数 URL TITLE
 */
public class WebActivity extends BaseActivity {
    protected static final String TAG = WebActivity.class.getSimpleName();

    private ProgressBar mPB; // 水平加载进度条
    WebView mWebView;
    public TextView mTvNoData;

    public static final String URL = "url";
    public static final String TITLE = "title";

    @SuppressLint("HandlerLeak")
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }

    };

    protected void onHandleMessage(Message msg) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mWebView exists here only because super.onCreate has already called onCreateView.
        loadUrl(mWebView);

    }

    @Override
    protected void onDestroy() {
        // Dropping pending callbacks first keeps the delayed progress-bar hide from running after
        // the view is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mWebView.clearCache(true);// 清除缓存
        mWebView.clearHistory();// 清除历史记录
        mWebView.destroy();
        super.onDestroy();
    }

    public void loadUrl(WebView wv) {
        String url = getIntent().getStringExtra(WebActivity.URL);
        // Any other scheme, or a missing extra, loads nothing and the page stays blank.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            wv.loadUrl(getIntent().getStringExtra(WebActivity.URL));
        }
    }

    WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.e(TAG, "加载的url----》》" + url);
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                mWebView.loadUrl(url);
            }
            // Returning true means the WebView never follows links by itself: http and https links
            // are loaded here explicitly, and every other scheme is dropped.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mPB.setVisibility(View.GONE);
            LogUtil.e(TAG, "页面加载失败");

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.e(TAG, "页面加载完成");
            // Hidden 500 ms later through mHandler, so onDestroy can cancel it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPB.setVisibility(View.GONE);
                }
            }, 500);
            // 回调
            onMyPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil.e(TAG, "页面加载开始");


        }
    };


    /**
     * WebView加载完成回调
     *
     * @param view
     */
    protected void onMyPageFinished(WebView view, String url) {

    }

    WebChromeClient mChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            LogUtil.e(TAG, "当前加载进度:" + newProgress);
            mPB.setProgress(newProgress);
        }

    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView() {
        View view = inflateViewByXML("anfeng_webview");
        mPB = (ProgressBar) findViewByName(view, "progressBar_top");
        mWebView = (WebView) findViewByName(view, "webView");
        mTvNoData = (TextView) findViewByName(view, "tv_noData");

        mWebView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE always fetches from the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8"); // 设置默认为utf-8编码

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);

        if (getJsCallJavaInterface() != null) {
            // Exposed to page script as the object "sdk"; a subclass returning null skips this.
            mWebView.addJavascriptInterface(getJsCallJavaInterface(), INTERFACE_NAME);
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and leaves the activity only when there is none.
        if (mWebView.getVisibility() == View.VISIBLE && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 实现此接口时，子类自定义继承此接口，来处理JS交互交给子类处理
     *
     * @return
     */
    public JSCallJavaInterface getJsCallJavaInterface() {

        return new MyJavaScript();
    }

    private static final String INTERFACE_NAME = "sdk";

    public interface JSCallJavaInterface {

    }

    @Override
    public String getAnfanTitle() {
        String title = getIntent().getStringExtra(TITLE);

        // Runs during BaseActivity.onCreate after the header views exist, so the back-to-game
        // control can already be hidden for this title.
        if ("用户协议".equals(title)) {
            setAnfanBackGameVisibility(false);
        }
        return title;
    }


    private class MyJavaScript implements JSCallJavaInterface {

        @JavascriptInterface
        public void call(final String phone) {
            LogUtil.i(getTag(), "---拨打电话--");
            // Bridge methods are invoked off the main thread, so the dial Intent is started from
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ACTION_DIAL only prefills the dialer, using the number exactly as the page
                    // gave it.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void download(String url) {
            AppUtil.openBrowser(WebActivity.this, url);
        }
    }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }
}
