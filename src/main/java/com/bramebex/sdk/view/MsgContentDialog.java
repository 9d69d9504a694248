/*
 * Builds and shows a dialog for one message as soon as it is constructed, with the title and the
 * scrollable content filled in from the MsgEntity. A tap on the delete area removes the message
 * through the MsgListAdapter it was given. A tap on the delete area or the close area then
 * dismisses the dialog.
 */
package com.bramebex.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramebex.sdk.activity.MsgListAdapter;
import com.bramebex.sdk.entity.MsgEntity;
import com.bramebex.sdk.utils.AFResourceUtil;

public class MsgContentDialog implements View.OnClickListener{

    MsgListAdapter mAdapter;
    Context mContext;
    MsgEntity msgEntity;
    long n = 0;
    Dialog dialog;
    TextView tv_content1;
    TextView tv_cannel;
    TextView tv_ok;
    RelativeLayout rlt_delete;
    RelativeLayout rlt_close;
    TextView tv_title;

    private MissListenerInterface clickListenerInterface;//定义一个监听接口的变量

    public interface MissListenerInterface {//定义一个监听接口类
        public void iscancel();

        public void isOk(long i);
    }

    public MsgContentDialog(Context context, MsgEntity msgEntity, MsgListAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
        this.msgEntity = msgEntity;
        dialog = new Dialog(context);
        // requestWindowFeature has to come before setContentView, which is why the window is
        // configured first; a transparent background leaves the layout to draw its own frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(AFResourceUtil.getLayoutId(context, "msg_content"));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // The views come from the layout set above, and their ids are looked up by name at runtime
        // through AFResourceUtil.
        rlt_delete = dialog.findViewById(AFResourceUtil.getId(context, "rlt_delete"));
        rlt_close = dialog.findViewById(AFResourceUtil.getId(context, "rlt_close"));
        tv_content1 = dialog.findViewById(AFResourceUtil.getId(context, "tv_content1"));
        tv_title = dialog.findViewById(AFResourceUtil.getId(context, "tv_title"));


        tv_title.setText(msgEntity.getTitle());
        // Two full-width spaces indent the first line. The scrolling movement method lets long
        // content scroll inside the TextView instead of being cut off.
        tv_content1.setText("　　" + msgEntity.getContent());
        tv_content1.setMovementMethod(ScrollingMovementMethod.getInstance());
        rlt_delete.setOnClickListener(this);
        rlt_close.setOnClickListener(this);
    }


    public void setMisslistener(MissListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    @Override
    public void onClick(View view) {
        // Delete removes the entry through the adapter, and then both delete and close fall
        // through to dismiss.
        if (view == rlt_delete) {
            mAdapter.deleteItem(msgEntity);
        }
        if (view == rlt_close) {
        }
        dialog.dismiss();
    }

}
