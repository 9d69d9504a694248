/*
 * Shows the payment page in a WebView. onCreate reads url and pay_url from the intent and loads
 * url, adding a Referer header when pay_url is set. The WebViewClient keeps http and https links
 * in the page and hands every other scheme to an external app through ACTION_VIEW. The back view
 * finishes the activity, and onDestroy stops and destroys the WebView.
 */
package com.bramebex.sdk.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信 H5 支付页面
 * <p>
 * Intent 参数：url 下单返回的 mweb_url；pay_url 商户的支付页地址，作为 Referer 提交
 * （微信 H5 支付校验 Referer 是否为商户登记的域名）。
 * 返回后由打开它的界面在 onResume 里查询订单是否已支付。
 */
public class WXPayCallActivity extends Activity {
    private static final String TAG = WXPayCallActivity.class.getSimpleName();

    private static final String URL = "url";
    private static final String PAY_URL = "pay_url";

    private WebView webView;
    private View ivBack;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AFResourceUtil.getLayoutId(this, "bramebex_activity_wxpay_call"));

        webView = findViewById(AFResourceUtil.getId(this, "webView"));
        ivBack = findViewById(AFResourceUtil.getId(this, "ivBack"));
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebSettings settings = webView.getSettings();
        // These settings are applied before any load, so the page's scripts and storage work from
        // the first request.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The client is set before loadUrl, so redirects on the first load already go through
        // shouldOverrideUrlLoading.
        webView.setWebViewClient(mWebViewClient);

        String url = getIntent().getStringExtra(URL);
        String payUrl = getIntent().getStringExtra(PAY_URL);
        LogUtil.i(TAG, "url=" + url + ", pay_url=" + payUrl);
        // With no url the activity stays open on a blank page until the back view is pressed.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "支付地址为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(payUrl)) {
            webView.loadUrl(url);
        } else {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Referer", payUrl);
            webView.loadUrl(url, headers);
        }
    }

    /**
     * As a field initialiser this is created before onCreate runs, so it is ready when it is
     * installed.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return true;
            }
            // Returning false lets the WebView load the link itself.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // 网页留在本页面打开
                return false;
            }
            // weixin:// 等协议交给微信客户端
            try {
                // If no installed app handles the scheme, startActivity throws
                // ActivityNotFoundException, which is logged and answered with a toast.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                LogUtil.e(TAG, e);
                Toast.makeText(WXPayCallActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
            }
            // true in every non-web case, so the WebView never tries to load a scheme it cannot
            // show.
            return true;
        }
    };

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that never reached the findViewById for webView.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
