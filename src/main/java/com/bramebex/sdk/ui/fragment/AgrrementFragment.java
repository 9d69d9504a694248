/*
 * Shows the agreement page. onView finds the WebView and the back view by id name, installs a
 * plain WebViewClient and loads API.AGRREMENT. The back view asks the host MyBaseActivity to close
 * this fragment, and loading is stopped when the view is torn down.
 */
package com.bramebex.sdk.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramebex.sdk.net.API;
import com.bramebex.sdk.ui.MyBaseFragment;

/**
 * 用户服务协议
 */
public class AgrrementFragment extends MyBaseFragment {

    private WebView webView;
    private View ivBack;

    @Override
    protected int getLayoutId() {
        return findXmlId("bramebex_fragment_agrrement");
    }

    @Override
    protected void onView(View view, Bundle savedInstanceState) {
        webView = (WebView) findView("webView");
        ivBack = findView("ivBack");
        // Both views must exist in the layout, because findView returns null for a missing id.
        ivBack.setOnClickListener(onClickListener);

        // 协议页里的链接也在本页打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(API.AGRREMENT);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Stops any page still loading once the fragment's view is gone.
            webView.stopLoading();
        }
        super.onDestroyView();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == ivBack) {
                // This relies on mActivity, which is set only when the host is a MyBaseActivity.
                mActivity.fragmentClose();
            }
        }
    };
}
