/*
 * Shows saved accounts in a ListView where each row is a ClearTextView with one user's uid as its
 * text. setAccountData appends users to mUsers, and the inner adapter reads that same list, so
 * changes made through either one show in both. When a row's clear callback reports isClicked as
 * true, a confirmation dialog removes the entry, refreshes the list and deletes the stored user
 * through UserDao. Otherwise the row's user is passed to the OnItemClickListener, if one is
 * registered.
 */
package com.bramebex.sdk.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.LogUtil;
import com.bramebex.sdk.utils.SizeUtil;

import java.util.ArrayList;
import java.util.List;

public class AccountListView extends ListView {
    protected static final String TAG = "AccountListView";
    /**
     * The adapter is given this same list object, so its removals shrink mUsers too, and users
     * appended here appear in the adapter.
     */
    ArrayList<UserInfo> mUsers = new ArrayList<>();
    Context mContext;
    /**
     * Applied as each row's left padding in getView; the other three sides get 10dp converted to
     * pixels.
     */
    int mLeftPadding;
    UserInfoAdapter mAdapter;
    OnItemClickListener mOnItemClickListener;

    public AccountListView(Context context, int leftPadding) {
        super(context);
        mContext = context;
        mLeftPadding = leftPadding;
        init();
    }

    private void init() {
        // A cache colour hint of 0 is fully transparent, so no solid colour is drawn behind the
        // rows while they scroll.
        setCacheColorHint(0);
        setBackgroundResource(AFResourceUtil.getDrawableId(mContext, "anfan_shape_manager"));
        setDivider(new ColorDrawable(Color.GRAY));
        setDividerHeight(1);

        mAdapter = new UserInfoAdapter(mUsers);
        setAdapter(mAdapter);
    }

    /**
     * Adds to the existing entries rather than replacing them, so passing the same list twice
     * shows each user twice; a null list throws from addAll.
     */
    public void setAccountData(List<UserInfo> users) {
        mUsers.addAll(users);
        mAdapter.notifyDataSetChanged();
    }

    private class UserInfoAdapter extends BaseAdapter{

        private List<UserInfo> userInfos;

        public UserInfoAdapter(List<UserInfo> userInfos){
            this.userInfos = userInfos;
        }

        @Override
        public int getCount() {
            return userInfos.size();
        }

        @Override
        public UserInfo getItem(int position) {
            return userInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift down by one after any earlier row is
            // removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only a new row is inflated and recycled rows are reused; the cast requires the
            // inflated layout's root to be a ClearTextView.
            if (convertView==null) {
                convertView = (ClearTextView) View.inflate(mContext,
                        AFResourceUtil.getLayoutId(mContext, "anfan_account_item"), null);
            }
            int padding = SizeUtil.dip2px(mContext, 10);
            // Padding and text are set on every bind, new or recycled, so a reused row shows the
            // uid at the current position.
            convertView.setPadding(mLeftPadding, padding, padding, padding);
            ((ClearTextView) convertView).setText(userInfos.get(position).getUid());

            final ClearTextView clearTextView = (ClearTextView)convertView;
            // A new listener is attached on every bind and replaces the previous one, so the
            // captured position always matches the uid the row is showing.
            clearTextView.setOnClearClickListenr(new ClearTextView.OnClearTextViewClickListenr() {
                @Override
                public void onClearClick(final boolean isClicked) {
                    if (isClicked) {
                        new AlertDialog.Builder(mContext)
                                .setMessage("确定删除该账号信息?")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        LogUtil.i(TAG, "触发了点击事件1");
                                        // Removes the entry at the position captured when the row
                                        // was bound, refreshes the adapter, then deletes the
                                        // stored record by the removed user's uid.
                                        String uid = userInfos.remove(position).getUid();
                                        mAdapter.notifyDataSetChanged();
                                        UserDao.getInstance(mContext).removeUser(uid);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();

                    } else {
                        if(mOnItemClickListener != null) {
                            // mUsers is the same list as userInfos, so this is the user shown in
                            // the tapped row.
                            mOnItemClickListener.onItemClick(mUsers.get(position));
                        }
                    }

                }
            });

            return convertView;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
    public interface OnItemClickListener {
        public void onItemClick(UserInfo user);
    }
}
