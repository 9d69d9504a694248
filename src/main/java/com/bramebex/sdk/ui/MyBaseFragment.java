/*
 * Base class for the SDK's fragments. Subclasses supply a layout id and onView: onCreateView
 * inflates the layout, and onViewCreated then passes the inflated root to onView. Because
 * getView() is already set at that point, findView works inside onView. Ids are looked up by name
 * through AFResourceUtil against the host activity, and mActivity is set only when that host is a
 * MyBaseActivity.
 */
package com.bramebex.sdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bramebex.sdk.utils.AFResourceUtil;

/**
 * SDK 各界面 Fragment 的基类：按名字加载布局，onView 里初始化控件。
 * 所在的 Activity 须是 MyBaseActivity，通过 mActivity 切换/关闭 Fragment。
 */
public abstract class MyBaseFragment extends Fragment {

    /**
     * Taken from the runtime class, so every subclass logs under its own name.
     */
    protected String TAG = this.getClass().getSimpleName();

    /**
     * Stays null before onAttach and when the host is not a MyBaseActivity.
     */
    protected MyBaseActivity mActivity;

    /**
     * 布局 id，一般用 findXmlId("布局名")
     */
    protected abstract int getLayoutId();

    /**
     * 布局加载完成后初始化控件
     */
    protected abstract void onView(View view, Bundle savedInstanceState);

    /**
     * The Activity form is still called when the framework attaches to an activity host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MyBaseActivity) {
            mActivity = (MyBaseActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false the container only supplies layout params; the fragment manager
        // adds the returned view itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onView(view, savedInstanceState);
    }

    /**
     * 按名字找布局 id
     */
    protected int findXmlId(String xmlName) {
        // Before attach getActivity() is null, so the lookup gives 0.
        return AFResourceUtil.getLayoutId(getActivity(), xmlName);
    }

    /**
     * 按名字找控件 id
     */
    protected int findId(String idName) {
        return AFResourceUtil.getId(getActivity(), idName);
    }

    /**
     * 在本 Fragment 的布局里按 id 名字找控件，找不到返回 null
     */
    protected View findView(String idName) {
        // getView() is null before the view is created and after it is destroyed.
        View root = getView();
        if (root == null) {
            return null;
        }
        // A name that is not found gives id 0, and that is passed to findViewById as is.
        return root.findViewById(findId(idName));
    }

    /**
     * 短提示
     */
    protected void showToats(String msg) {
        Context context = getActivity();
        // Does nothing when detached or when there is no text to show.
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
