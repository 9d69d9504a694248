/*
 * Binds a list of message entities to rows and calls the server when a row is opened or a message
 * is deleted. getView reuses row views through a ViewHolder. On a tap it opens a MsgContentDialog,
 * marks the entity read locally and posts a read request. deleteItem posts a delete request and
 * drops the entity from the list only when the server reports success. Both requests share one
 * progress dialog, shown in prepare and dismissed in success or fail, and both end with
 * notifyDataSetChanged so the list redraws.
 */
package com.bramebex.sdk.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.entity.MsgEntity;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.view.MsgContentDialog;

import java.util.HashMap;
import java.util.List;

/**
 * 消息列表
 */
public class MsgListAdapter extends BaseAdapter {
    private Context context;                        //运行上下文
    /**
     * The caller's list itself is kept, not a copy, so deletions made here also change the
     * caller's list.
     */
    private List<MsgEntity> listItems;            //消息对象数组
    private LayoutInflater listLayoutInflater;        //视图容器
    private ProgressDialog prodia;            // 弹出框

    public MsgListAdapter(Context context, List<MsgEntity> aData) {
        this.context = context;
        listItems = aData;

        this.listLayoutInflater = LayoutInflater.from(context);

        // One dialog serves all requests; touching outside only hides it and does not stop a
        // request in flight.
        prodia = new ProgressDialog(context);
        prodia.setMessage("提交中...");
        prodia.setCanceledOnTouchOutside(true);
    }

    /**
     * -1 means nothing is selected; the adapter only stores this value and getView does not read
     * it.
     */
    private int selectedPosition = -1;// 选中的位置

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getCount() {
        return listItems.size();
    }

    public Object getItem(int position) {
        return listItems.get(position);
    }

    public long getItemId(int position) {
        // The row position serves as the id, so ids shift after a deletion.
        return position;
    }

    public void deleteItem(MsgEntity entity) {

        // Deletion is server-first: the entity leaves the list in the success callback, so a
        // failed request keeps the row.
        deleteMsg(entity.getId(), entity);
    }

    /**
     * 标记消息为已读
     *
     * @param msgId
     */
    private void readMsg(String msgId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", BrameBexSDK.getUserInfo().getUcid());
        params.put("id", "" + msgId);
        params.put("is_encrypt", "2");

        NormalThreadPhp ntp = new NormalThreadPhp();
        ntp.excute4Post(context, DataInterface.getPHPURL("api/message/readmessage"), new NetBase() {

            @Override
            public void success(String url, String response) {
                prodia.dismiss();
                // is_read was already set at tap time, so this redraw hides the unread marker; a
                // failed request still leaves the local flag set.
                notifyDataSetChanged();
            }

            @Override
            public void fail(String url, int code, String response) {
                prodia.dismiss();

            }

            @Override
            public void prepare(String url) {
                prodia.show();
            }
        }, params);
    }

    /**
     * 删除消息
     *
     * @param msgId
     */
    private void deleteMsg(String msgId, final MsgEntity entity) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", BrameBexSDK.getUserInfo().getUcid());
        params.put("msg_id", "" + msgId);
        params.put("is_encrypt", "2");

        NormalThreadPhp ntp = new NormalThreadPhp();
        ntp.excute4Post(context, DataInterface.getPHPURL("api/message/delmessage"), new NetBase() {

            @Override
            public void success(String url, String response) {
                prodia.dismiss();
                // remove(Object) matches by equals, so the entity passed to deleteItem must match
                // one held in this list.
                listItems.remove(entity);
                notifyDataSetChanged();
            }

            @Override
            public void fail(String url, int code, String response) {
                prodia.dismiss();
            }

            @Override
            public void prepare(String url) {
                prodia.show();
            }
        }, params);
    }

    /**
     * ListView Item设置
     */
    @SuppressLint("WrongConstant")
    public View getView(int position, View convertView, ViewGroup parent) {
        // 获取position这一项视图的缓冲
        ViewHolder holder;
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // child views are cached in a new holder; otherwise the holder stored in the tag is
        // reused.
        if (convertView == null) {
            holder = new ViewHolder();
            // 获取list_item布局文件的视图
            convertView = listLayoutInflater.inflate(AFResourceUtil.getLayoutId(context, "msg_list_item"), null);
            // 获取控件对象
            holder.tv_title = convertView.findViewById(AFResourceUtil.getId(context, "tv_title"));
            holder.tv_content = convertView.findViewById(AFResourceUtil.getId(context, "tv_content"));
            holder.tv_content1 = convertView.findViewById(AFResourceUtil.getId(context, "tv_content1"));
            holder.rlt_ok = convertView.findViewById(AFResourceUtil.getId(context, "rlt_ok"));
            holder.iv_tag = convertView.findViewById(AFResourceUtil.getId(context, "iv_tag"));
            // 设置控件集到contentView
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MsgEntity msgEntity = listItems.get(position);
        // The listener is replaced on every bind because recycled rows move to new positions, so
        // it must capture this position's entity.
        holder.rlt_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new MsgContentDialog(context, msgEntity, MsgListAdapter.this);
                readMsg("" + msgEntity.getId());
                // Marked read locally at once, without waiting for the server.
                msgEntity.setIs_read("1");
            }
        });
        if (msgEntity != null) {
            holder.tv_title.setText(msgEntity.getTitle());
            // Leading full-width spaces indent the first line of the content.
            holder.tv_content1.setText("　　" + msgEntity.getContent());
            // Any value other than "1" counts as unread and shows the tag.
            if (msgEntity.getIs_read().equals("1")) {
                holder.iv_tag.setVisibility(View.GONE);
            } else {
                holder.iv_tag.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }


    static class ViewHolder {
        TextView tv_title;        //标题
        TextView tv_content;    //内容
        TextView tv_content1;    //内容
        ImageView iv_tag;        //未读标记
        RelativeLayout rlt_ok;    //查看详情
    }
}
