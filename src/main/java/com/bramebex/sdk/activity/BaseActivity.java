/*
 * Provides a shared shell for the SDK's screens: onCreate inflates a common layout with a title
 * bar, a back control and a back-to-game control, asks the subclass for its body through
 * onCreateView and its heading through getAnfanTitle, and places the body inside a scroll
 * container. It then calls the bindListener and requestData hooks, in that order. Every created
 * instance is kept in a static list until onDestroy, so finishAll can close all of them at once.
 * Clicks on the two header controls are handled here, and any other click is passed to onMyClick.
 */
package com.bramebex.sdk.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity基类
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the subclass body; it is set in onCreate, so getContainer returns null before then.
	 */
	private ScrollView container; // activity容器，子类Activity继承此类不用再添加setContentView方法

	/**
	 * Static registry of live instances, filled in onCreate and emptied by onDestroy or finishAll;
	 * being static, it outlives any single screen.
	 */
	public static List<BaseActivity> sListActivitys = new ArrayList<BaseActivity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        sListActivitys.add(this);

        LinearLayout activityView = (LinearLayout) View.inflate(this, AFResourceUtil.getLayoutId(this, "anfan_container"), null);
        container = activityView.findViewById(AFResourceUtil.getId(this, "anfan_container"));
        mAnfanTitle = activityView.findViewById(AFResourceUtil.getId(this, "anfan_title"));
        mLLBack = activityView.findViewById(AFResourceUtil.getId(this, "anfan_back"));
        mTVBackGame = activityView.findViewById(AFResourceUtil.getId(this, "anfan_back_game"));
        // Both header controls report to this activity's onClick, which tells them apart by
        // reference.
        mLLBack.setOnClickListener(this);
        mTVBackGame.setOnClickListener(this);
        ((TextView) activityView.findViewById(AFResourceUtil.getId(this, "tv_title"))).setText(getAnfanTitle());


        // A null body leaves the container empty rather than failing.
        View view = onCreateView();
        if (view != null) {
            // 为顶部以外的View容器中添加子类自定义View
            container.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        setContentView(activityView);


        // 绑定事件
        bindListener();
        // 请求数据
        requestData();
    }

    public ScrollView getContainer() {
        return container;
    }

    /**
     * 子类自定义View
     *
     * @return
     */
    public abstract View onCreateView();

    /**
     * 顶部标题
     *
     * @return
     */
    public abstract String getAnfanTitle();

    /**
     * 关闭所有Activity
     */
    public static void finishAll() {
        // finish only schedules destruction, so onDestroy does not shrink the list during this
        // loop; the list is then cleared, so those later removals find nothing.
        for (int i = 0; i < sListActivitys.size(); i++) {
            Activity activity = sListActivitys.get(i);
            if (activity != null) {
                activity.finish();
            }
        }

        sListActivitys.clear();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sListActivitys.remove(this);
    }

    @Override
    public void onClick(View v) {

        // Any other view a subclass wires to this listener falls through to onMyClick, which does
        // nothing unless overridden.
        if (v == mLLBack) {
            // 返回
            onBackPressed();
        } else if (v == mTVBackGame) {
            finishAll();
        } else {
            onMyClick(v);
        }
    }

    /**
     * 自定义按钮点击
     *
     * @param v
     */
    protected void onMyClick(View v) {

    }

    private View mAnfanTitle;
    private View mLLBack;
    private TextView mTVBackGame;

    // 绑定事件
    protected void bindListener() {

    }

    // 请求数据
    protected void requestData() {

    }

    /**
     * 获取Activity
     *
     * @return
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * 设置是否显示标题
     *
     * @param b
     */
    public void setAnfanTitleVisibility(boolean b) {
        // GONE rather than INVISIBLE, so the hidden header frees its space.
        mAnfanTitle.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置BackGameTextView隐藏显示
     *
     * @param b
     */
    public void setAnfanBackGameVisibility(boolean b) {
        mTVBackGame.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    protected View findViewByName(View contentView, String name) {
        return contentView.findViewById(AFResourceUtil.getId(getActivity(), name));
    }

    protected View inflateViewByXML(String viewName) {
        return View.inflate(getActivity(), AFResourceUtil.getLayoutId(getActivity(), viewName), null);
    }

    protected int getStringId(String string) {
        return AFResourceUtil.getStringId(getActivity(), string);
    }

    /**
     * Resolves the string by resource name through getStringId rather than by a generated id.
     */
    protected String getString(String name) {
        return getResources().getString(getStringId(name));
    }

    /**
     * Simple class name, used as the log tag in adjustWindowSize and by subclasses.
     */
    protected String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * 显示长时间的通知
     *
     * @param toast
     */
    public void showToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
    }

    /**
     * 显示短时间的通知
     *
     * @param toast
     */
    public void showShortToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sizes the window by orientation, with height following content: portrait takes 90% of screen
     * width, so 1080 px gives 972; landscape takes 45%, so 2340 px gives 1053. Any other
     * orientation leaves the window unchanged.
     */
    protected void adjustWindowSize() {
        Configuration mConfiguration = this.getResources().getConfiguration();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        WindowManager.LayoutParams p = getWindow().getAttributes();
        if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            LogUtil.i(getTag(), "竖屏");
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            p.width = (int) (screenWidth * 0.9);
            getWindow().setAttributes(p);
        } else if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtil.i(getTag(), "横屏");
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            p.width = (int) (screenWidth * 0.45);
            getWindow().setAttributes(p);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
