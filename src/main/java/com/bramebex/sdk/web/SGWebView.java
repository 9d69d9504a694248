/*
 * A WebView whose three constructors all run the same init, which takes focus and applies one
 * fixed set of settings. Those settings enable JavaScript, file access, zoom support, DOM storage
 * and saved form data, default to UTF-8 text, and serve cached content before going to the
 * network.
 */
package com.bramebex.sdk.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SGWebView extends WebView {

    public SGWebView(Context context) {
        super(context);
        init();
    }

    public SGWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SGWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("WrongConstant")
    private void init() {
        // Focus is requested while the view is still being constructed, before any settings are
        // applied.
        requestFocusFromTouch();
        requestFocus();
        setHorizontalScrollBarEnabled(false);// 横向滚动条
        getSettings().setJavaScriptEnabled(true);// 启用JS
        requestFocusFromTouch();
        getSettings().setAllowFileAccess(true);// 启用或禁用WebView访问文件数据
        getSettings().setDefaultTextEncodingName("UTF-8");
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setSupportZoom(true);
        getSettings().setLoadsImagesAutomatically(true);
        getSettings().setUseWideViewPort(false);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setSaveFormData(true);
        getSettings().setDomStorageEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired and goes to the
        // network only when nothing is cached, so pages can be stale.
        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

}
