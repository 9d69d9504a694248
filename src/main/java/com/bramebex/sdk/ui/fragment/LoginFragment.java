/*
 * Drives account login. It pre-fills the form with the first saved account, lets the user pick
 * another saved account from a drop-down, and posts the name and password to the login endpoint. A
 * successful login stores the returned user, saves the typed name and password as a local account,
 * and asks the server whether an ID is already bound. If it is, the SDK's login callback is
 * notified and the activity closes; otherwise the ID form is shown. The saved-account list is
 * loaded once and shared by autoFill and the drop-down.
 */
package com.bramebex.sdk.ui.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.SDKConfig;
import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.ui.MyBaseFragment;
import com.bramebex.sdk.utils.LogUtil;
import com.bramebex.sdk.view.AccountListView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends MyBaseFragment {

    private ImageView ivUserSelect;
    private TextView tvLogin, tvPasswordForget, tvRegister;
    private EditText etName, etPassword;

    /**
     * Loaded lazily from UserDao and then kept for the fragment's lifetime. Accounts saved later
     * are not listed until a new fragment instance loads the list again.
     */
    List<UserInfo> userInfoList;
    private PopupWindow mPulldownPW;

    @Override
    protected int getLayoutId() {
        return findXmlId("bramebex_fragment_login");
    }

    @Override
    public void onView(View view, Bundle savedInstanceState) {
        etName = (EditText) findView("etName");
        etPassword = (EditText) findView("etPassword");
        ivUserSelect = (ImageView) findView("ivUserSelect");
        tvLogin = (TextView) findView("tvLogin");
        tvPasswordForget = (TextView) findView("tvPasswordForget");
        tvPasswordForget.setOnClickListener(onClickListener);
        tvRegister = (TextView) findView("tvRegister");
        ivUserSelect.setOnClickListener(onClickListener);
        tvLogin.setOnClickListener(onClickListener);
        tvRegister.setOnClickListener(onClickListener);
        autoFill();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == ivUserSelect) {
                showUserListWindow();
            } else if (v == tvLogin) {
                login(etName.getText().toString(), etPassword.getText().toString());
            } else if (v == tvRegister) {
                mActivity.fragmentAdd(new RegisterFragment(), findId("fragment_container"));

            } else if (v == tvPasswordForget) {
                mActivity.fragmentAdd(new PasswordControlFragment(), findId("fragment_container"));

            }
        }
    };


    /**
     * 初始化用户信息，选取第一个用户
     */
    private void autoFill() {
        if (userInfoList == null) {
            userInfoList = UserDao.getInstance(mActivity).getAllUserInfo();
        }
        // With no saved accounts the fields stay empty. Otherwise the first stored entry fills
        // both name and password.
        if (userInfoList != null && userInfoList.size() != 0) {
            UserInfo user = userInfoList.get(0);
            etName.setText(user.uid);
            etPassword.setText(user.password);
        }
    }

    /**
     * 显示下拉用户列表
     */
    private void showUserListWindow() {
        if (userInfoList == null) {
            userInfoList = UserDao.getInstance(mActivity).getAllUserInfo();
        }
        // The popup and its list are built once, on first open, using the width etName has at that
        // moment. Later opens reuse them.
        if (mPulldownPW == null) {
            AccountListView accountLV = new AccountListView(mActivity, etName.getCompoundPaddingLeft());
            accountLV.setAccountData(userInfoList);
            accountLV.setOnItemClickListener(new AccountListView.OnItemClickListener() {
                @Override
                public void onItemClick(UserInfo user) {
                    etName.setText(user.uid);
                    etPassword.setText(user.password);
                    mPulldownPW.dismiss();
                }
            });
            mPulldownPW = new PopupWindow(accountLV, etName.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPulldownPW.setOutsideTouchable(true);
            // A background drawable is set alongside setOutsideTouchable so that touches outside
            // close the popup.
            mPulldownPW.setBackgroundDrawable(new BitmapDrawable());
        }
        mPulldownPW.showAsDropDown(etName, 0, 0);
    }

    /**
     * An empty name is reported before an empty password. A request is sent only when both are
     * present.
     */
    private void login(String name, String pwd) {
        if (TextUtils.isEmpty(name)) {
            showToats("账号不能为空");
        } else if (TextUtils.isEmpty(pwd)) {
            showToats("密码不能为空");
        } else {
            new NormalThreadPhp(mActivity).excute4Post(DataInterface.getURL("user/login.html"), DataInterface.getLogin(mActivity, name, pwd), new NetBase() {

                @Override
                public void success(String msg, String content) {
					showToats(msg);
					// The login flag is set before the response is parsed, so it stays true even
					// when no user can be built from the content.
					BrameBexSDK.login = true;
                    UserInfo user = UserInfo.newUserInfoWithJson(content);
                    if (user == null) {
                        LogUtil.d(TAG, "用户信息为null");
                    } else {
                        /**
                         * 保存当前登录的用户信息
                         */
                        BrameBexSDK.setUserInfo(user);
                        /**
                         * 存入新的账号
                         */
                        UserDao.getInstance(getActivity()).insertUser(new UserInfo(name, pwd));
                        // Without a login callback the bind check is skipped and the activity
                        // stays open. The user and the account are already saved at this point.
                        if (BrameBexSDK.getInstance().getLoginCallback() == null) {
                            LogUtil.d(TAG, "没有设置登录回调");
                        } else {
                            checkAuth(user);
                        }
                    }
                }

                @Override
                public void fail(String url, int errorCode, String content) {
                	showToats(content);
                }
            });
        }
    }

    private void loginSuccess(){
        BrameBexSDK.getInstance().getLoginCallback().onLoginSuccess(BrameBexSDK.getUserInfo().uid, BrameBexSDK.getUserInfo().uuid,
                BrameBexSDK.getUserInfo().ucid);
    }




    /**
     * Posts ucid, uuid and uid without a progress dialog. A success response means an ID is bound:
     * its name and number are copied into user and saved, the callback is told, and the activity
     * closes.
     */
    public void checkAuth(final  UserInfo user) {
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("ucid", user.ucid);
        hashmap.put("uuid", user.uuid);
        hashmap.put("uid", user.uid);


        new NormalThreadPhp(mActivity).isShowDialog(false).excute4Post(DataInterface.getURL("bind/exist.html"), hashmap, new NetBase() {
            @Override
            public void success(String msg, String content) {
                try {
                    // A JSON error is passed to fail, so a malformed success response also falls
                    // back to the ID form.
                    JSONObject j = new JSONObject(content);
                   user.setIdcardNum(j.getString("num"));
                    user.setIdcardName(j.getString("name"));
                    BrameBexSDK.setUserInfo(user);
                    loginSuccess();
                    mActivity.activityClose();
                } catch (JSONException e) {
                    e.printStackTrace();
                    fail(msg, 0, "未知错误");
                }
            }

            @Override
            public void fail(String url, int errorCode, String content) {
                // Any failure leads to the ID form. While isVerified() is false, the login
                // fragment is closed first so the ID form stands alone. When it is true, the ID
                // form is added without closing the login fragment.
                if(!SDKConfig.isVerified()) {
                    mActivity.fragmentClose();
                }
                 mActivity.fragmentAdd(new AuthIdentifyFragment(), findId("fragment_container"));

            }
        });
    }



}
