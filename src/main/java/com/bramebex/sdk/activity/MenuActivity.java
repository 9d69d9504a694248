/*
 * Hosts a user-center fragment in the "rlt_container" view and stacks other fragments on top of
 * it. onView finds the close area, shows the user-center fragment and sets that area's layout
 * weight by orientation. showNewFrag hides the user center and pushes a fragment onto the back
 * stack, while closeFragment, updateFMoney and the back key return to the user center.
 * userCenterFragment is created once and afterwards only hidden or shown, so it keeps its state
 * across these switches.
 */
package com.bramebex.sdk.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;

import com.bramebex.sdk.ui.MyBaseActivity;
import com.bramebex.sdk.ui.fragment.UserCenterFragment;
import com.bramebex.sdk.utils.AFResourceUtil;

public class MenuActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Touch area that closes the menu; its layout weight changes with orientation.
     */
    View rlFinish;

    UserCenterFragment userCenterFragment;
    FragmentManager mFragmentManager;

    @Override
    protected int getLayoutId() {
        return findXmlId("bramebex_activity_menu");
    }

    @Override
    protected void onView() {
        rlFinish = findView("rlFinish");
        rlFinish.setOnClickListener(this);
        mFragmentManager = getFragmentManager();
        showUserCenterFragment();

        adjustWindowSize();
    }

    @Override
    public void onClick(View v) {
        if (v == rlFinish) {
            // Closes only while the user center is the visible fragment; when another fragment is
            // on top, taps here do nothing.
            if (userCenterFragment != null && userCenterFragment.isVisible()) {
                finish();
            }
        }
    }

    private void showUserCenterFragment() {
        mFragmentManager = getFragmentManager();
        // Popping first undoes any showNewFrag transaction, removing the pushed fragment and
        // unhiding the user center, before this transaction shows it.
        mFragmentManager.popBackStack();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        hideFragments(transaction);
        if (userCenterFragment == null) {
            userCenterFragment = new UserCenterFragment();
            transaction.add(AFResourceUtil.getId(this, "rlt_container"), userCenterFragment);
        } else {
            transaction.show(userCenterFragment);
        }
        // Allowing state loss lets this commit run even after the activity has saved its state,
        // where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }


    private void hideFragments(FragmentTransaction transaction) {
        if (userCenterFragment != null)
            transaction.hide(userCenterFragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayout.LayoutParams linearParams;
        // Same weights as adjustWindowSize: 4 in portrait, 1.3 in landscape; any other orientation
        // keeps the current params.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 4f);

            rlFinish.setLayoutParams(linearParams);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.3f);
            rlFinish.setLayoutParams(linearParams);
        }
    }

    @Override
    protected void adjustWindowSize() {
        Configuration newConfig = this.getResources().getConfiguration();
        LinearLayout.LayoutParams linearParams;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 4f);
            rlFinish.setLayoutParams(linearParams);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.3f);

            rlFinish.setLayoutParams(linearParams);
        }
    }


    /**
     * 显示新的Fragment,在回退栈添加，退出时，重新刷新显示
     *
     * @param fragment
     */
    public void showNewFrag(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        hideFragments(transaction);
        // Tagged with the fragment's simple class name so it can be found by that tag, and added
        // to the back stack so the back key reverses this transaction, removing the fragment and
        // showing the hidden user center again.
        transaction.add(AFResourceUtil.getId(this, "rlt_container"), fragment, fragment.getClass().getSimpleName());
        transaction.show(fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * 关闭fragment
     *
     * @param fragment
     */
    public void closeFragment(Fragment fragment, int tab) {
        // This removal is committed only after showUserCenterFragment has already popped the back
        // stack and committed its own transaction.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.remove(fragment);
        showUserCenterFragment();
        transaction.commitAllowingStateLoss();
    }

    public void remove(Fragment fragment) {
        // Removes the fragment without touching the back stack or the user center.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commitAllowingStateLoss();
    }

    public void userInfoUpdate() {
        // Relies on onView having already created userCenterFragment.
        userCenterFragment.setUiInfo();
    }

    public void updateFMoney() {
        // Back first pops the fragment on top, then the user center refreshes its money display.
        onBackPressed();
        userCenterFragment.updateFMoney();
    }
}
