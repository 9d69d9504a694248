/*
 * Base for full-screen activities that take their layout from getLayoutId and build views in
 * onView, while tracking live activities in a static list and each activity's fragments in its own
 * list. fragmentShow and fragmentAdd push a fragment and hide the one below it; fragmentClose and
 * onBackPressed drop the last entry and show the new top, so the last entry is the visible
 * fragment as long as fragments are changed only through these methods.
 */
package com.bramebex.sdk.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bramebex.sdk.utils.AFResourceUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class MyBaseActivity extends Activity {

    protected MyBaseActivity mActivity;
    /**
     * Ordered oldest to newest; the hide and show steps rely on the entry at size - 2 being the
     * fragment beneath the top.
     */
    List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Static and shared by every subclass. Entries are added in onCreate and removed in onDestroy
     * or by closeActivityAll.
     */
    static List<Activity> activityList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request has to come before setContentView, since window features cannot be
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity = this;

        // A layout id of 0 skips setContentView, leaving onView to set content itself.
        int layoutId = getLayoutId();
        if (layoutId != 0)
            setContentView(layoutId);

        onView();

        // Added only after onView returns, so an exception thrown in onView keeps the activity out
        // of the list.
        activityList.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityList.remove(this);
    }

    protected abstract int getLayoutId();

    protected abstract void onView();

    public void activityClose(){
        mActivity.finish();
    }

    /**
     * Pops the back stack and the list together: with [A, B] it shows A and leaves [A]. Fragments
     * placed by fragmentShow have no back-stack entry, so popBackStack does not remove them.
     */
    public void fragmentClose(){
        FragmentManager fm = getFragmentManager();
        fm.popBackStack();
        int size = fragmentList.size();
        if(size > 1){
            Fragment fragment = fragmentList.get(size - 2);
            visible(fragment);
        }
        if(size > 0){//移除最后一个
            fragmentList.remove(size-1);
        }
    }

    /**
     * Adds without a back-stack entry, unlike fragmentAdd, so the back key does not undo this
     * transaction.
     */
    public void fragmentShow(Fragment fragment, int id){
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(id, fragment, fragment.getTag());
        ft.commit();
        fragmentList.add(fragment);

        //hide
        int size = fragmentList.size();
        if(size > 1){
            Fragment f = fragmentList.get(size - 2);
            hide(f);
        }
    }

    public void fragmentAdd(Fragment fragment, int id){
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(id, fragment);
        ft.addToBackStack(fragment.getTag());
        ft.commit();
        fragmentList.add(fragment);
        //hide
        int size = fragmentList.size();
        if(size > 1){
            Fragment f = fragmentList.get(size - 2);
            hide(f);
        }
    }

    /**
     * finish does not run onDestroy during the loop, so the list is not changed while iterated,
     * and clearing it makes the later onDestroy removals no-ops.
     */
    public static void closeActivityAll(){
        for (Activity activity: activityList) {
            activity.finish();
        }
        activityList.clear();
    }

    private void visible(Fragment fragment){
        if(null != fragment){
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().show(fragment).commit();
        }
    }

    private void hide(Fragment fragment){
        if(null != fragment){
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction().hide(fragment).commit();
        }
    }

    /**
     * An IllegalArgumentException thrown while dispatching is printed and the event is reported as
     * not handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
            boolean isdispatch = false;
            try{
                isdispatch = super.dispatchTouchEvent(ev);
            }catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            return isdispatch;
    }

    @Override
    public void onBackPressed() {
        int size = fragmentList.size();
        if(size > 1){
            Fragment fragment = fragmentList.get(size - 2);
            visible(fragment);
        }
        if(size > 0){//移除最后一个
            fragmentList.remove(size-1);
        }
        // The list is trimmed before the platform handles the key, which pops the back stack or,
        // if it is empty, finishes the activity.
        super.onBackPressed();
    }

    /**
     * Wraps the height and sets the width to a share of the screen: 1080 pixels wide in portrait
     * gives 972, 1920 in landscape gives 1152; other orientations leave the window unchanged.
     */
    protected void adjustWindowSize() {
        Configuration newConfig = getResources().getConfiguration();
        //获得屏幕（分辨率，也是窗口）的大小
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels;
        //获取当前窗口属性
        WindowManager.LayoutParams p = getWindow().getAttributes();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            p.width = (int) (screenWidth * 0.9);
            getWindow().setAttributes(p);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            p.width = (int) (screenWidth * 0.6);
            getWindow().setAttributes(p);
        }
    }

    protected int findViewId(String viewName) {
        return AFResourceUtil.getId(this, viewName);
    }

    /**
     * The cast is unchecked, so a T that does not match the view's real type fails only where the
     * result is used.
     */
    protected <T extends View> T findView(String viewName) {
        return (T) findViewById(findViewId(viewName));
    }
    protected int findXmlId(String xmlName) {
        return AFResourceUtil.getLayoutId(this, xmlName);
    }
}
