/*
 * Runs the coin top-up screen: it shows the account and coin balance, a grid of fixed amounts and
 * a radio group of payment types. `getConfig` asks the server which payment buttons to reveal, and
 * checking a button sets `paytype` from its tag. On confirm, `onClick` builds a local order, and
 * `toCreateOrder` gets a server order id and hands off to `payByWeixin` or `payByAli`. The WeChat
 * path opens a web page and sets `isNeedCheckWechatOrder`, so `onResume` later asks the server for
 * the order status. The Alipay path runs `PayTask` on a worker thread and posts the result to
 * `MyHandler`; both paths end in `showCompletedDialog`.
 */
package com.bramebex.sdk.ui.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.PayResult;
import com.bramebex.sdk.activity.MenuActivity;
import com.bramebex.sdk.entity.CPInfo;
import com.bramebex.sdk.entity.OrderInfo;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.security.Rsa;
import com.bramebex.sdk.ui.activity.WXPayCallActivity;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.AppUtil;
import com.bramebex.sdk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyChargeFragment extends Fragment implements View.OnClickListener {
    ImageView iv_close;
    TextView tv_account;
    TextView tv_fmoney;
    RelativeLayout rlt_ok;
    RadioGroup rg_paytype;
    GridView gridview;
    private View payAlipay;
    private View payWechat;
    private View payUniPay;
    /**
     * Top-up amounts as strings; `onClick` parses the selected one as a double, and the grid
     * labels each entry with the same number as both price and coins.
     */
    private String[] amounts = {"10", "50", "100", "200",};
    /**
     * Index into `amounts`; it starts at the first entry and only `GridAdapter.setSelection`
     * changes it.
     */
    int selectedIndex = 0;
    /**
     * Payment type sent with the order and switched on after creation: 1 leads to WeChat and 2 to
     * Alipay. It is overwritten from the tag of the checked radio button.
     */
    int paytype = 1;
    /**
     * Set to the user's uid on each confirm and sent as "uid" in the create-order and payment
     * requests.
     */
    String payAccount;
    /**
     * Rebuilt on every confirm and later given the server order id; `wechatOrderCheck` does
     * nothing while it is null.
     */
    private OrderInfo mOrderInfo;

    /**
     * Both are read once, when the fragment object is constructed. `toCreateOrder` reads the user
     * info again from `BrameBexSDK` instead.
     */
    private CPInfo cpInfo = BrameBexSDK.getCPInfo();
    private UserInfo user = BrameBexSDK.getUserInfo();
    /**
     * Server-generated order id, set in `toCreateOrder`'s success callback and sent as "vorderid"
     * by `wechatOrderCheck`.
     */
    String orderId;
    private double mUsedFMoney = 0;
    private View rootView;
    /**
     * `what` code that marks Alipay results in `MyHandler`.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * A no-argument `Handler` binds to the looper of the constructing thread, so results sent from
     * the Alipay worker thread are handled on that thread.
     */
    private MyHandler handler = new MyHandler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is looked up by name at runtime. `rootView` is kept because
        // `findViewByName(String)` searches it.
        rootView = inflater.inflate(AFResourceUtil.getLayoutId(getActivity(), "bramebex_fragment_money_charge"), container, false);
        return rootView;
    }

    /**
     * Works only after `onCreateView` has set `rootView`.
     */
    protected View findViewByName(String name) {
        return rootView.findViewById(AFResourceUtil.getId(getActivity(), name));
    }

    /**
     * Overload for views outside `rootView`, such as the result dialog and grid items.
     */
    protected View findViewByName(View v, String name) {
        return v.findViewById(AFResourceUtil.getId(getActivity(), name));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iv_close = (ImageView) findViewByName("iv_close");
        tv_account = (TextView) findViewByName("tv_account");
        tv_fmoney = (TextView) findViewByName("tv_fmoney");
        rlt_ok = (RelativeLayout) findViewByName("rlt_ok");
        rg_paytype = (RadioGroup) findViewByName("rg_paytype");
        gridview = (GridView) findViewByName("gridview");
        payAlipay = findViewByName("btn_pay0");
        payWechat = findViewByName("btn_pay1");
        payUniPay = findViewByName("btn_pay2");
        // All payment buttons start hidden, and only the server flags in `getConfig` reveal them.
        payAlipay.setVisibility(View.GONE);
        payWechat.setVisibility(View.GONE);
        payUniPay.setVisibility(View.GONE);
        initData(view);
        rlt_ok.setOnClickListener(this);
        iv_close.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set after the WeChat pay page is launched, so the first resume after
        // returning queries the order once. Clearing it stops later resumes from querying again.
        if (isNeedCheckWechatOrder) {
            wechatOrderCheck();
            isNeedCheckWechatOrder = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initData(View view) {
        // With no user, only a toast is shown: no adapter, no radio listener and no config fetch,
        // so every payment button stays hidden.
        if (user == null) {
            Toast.makeText(getActivity(), "请重新登录", Toast.LENGTH_SHORT).show();
        } else {
            tv_account.setText("账号:" + user.getUid());
            // The balance string is parsed and reformatted to two decimals, for example "12.5"
            // becomes "12.50". A non-numeric value throws `NumberFormatException` here.
            String fmoney = new DecimalFormat("0.00").format(Double.parseDouble(user.getFmoney()));
            tv_fmoney.setText("猫币:" + AppUtil.textChangerColor(fmoney, Color.RED, 0, fmoney.length()));
            GridAdapter adapter = new GridAdapter();
            gridview.setAdapter(adapter);
            rg_paytype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Each radio button's tag must hold an integer, because that tag becomes
                    // `paytype`.
                    int radioButtonId = radioGroup.getCheckedRadioButtonId();
                    RadioButton rb = view.findViewById(radioButtonId);
                    paytype = Integer.parseInt(rb.getTag().toString());
                }
            });
            getConfig();
        }
    }

    private void getConfig() {
        HashMap<String, String> hashmap = new HashMap<String, String>();
        hashmap.put("game_id", "" + BrameBexSDK.getCPInfo().getGameId());
        new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("setting/configpay.html"), hashmap, new NetBase() {

            @Override
            public void success(String url, String response) {
                try {
                    Log.i("xxx", response);

                    // The response is read as comma-separated flags in button order: Alipay,
                    // WeChat, UniPay. For example, "1,0,1" reveals Alipay and UniPay. Fewer than
                    // three fields throws, and the catch below swallows it after any earlier
                    // buttons are shown.
                    String[] state = response.split(",");
                    if (TextUtils.equals(state[0], "1")) {
                        payAlipay.setVisibility(View.VISIBLE);
                    }
                    if (TextUtils.equals(state[1], "1")) {
                        payWechat.setVisibility(View.VISIBLE);
                    }
                    if (TextUtils.equals(state[2], "1")) {
                        payUniPay.setVisibility(View.VISIBLE);
                    }
                    // Checks the first visible button, which fires the change listener and sets
                    // `paytype` from its tag. If none is visible, nothing is checked and `paytype`
                    // keeps its default of 1.
                    for (int i = 0; i < rg_paytype.getChildCount(); i++) {
                        View child = rg_paytype.getChildAt(i);
                        if (child.getVisibility() == View.VISIBLE) {
                            rg_paytype.check(child.getId());
                            return;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(String url, int code, String msg) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Two separate checks rather than else-if; a view matches at most one of them.
        if (view == iv_close) {
            ((MenuActivity) getActivity()).closeFragment(this, 0);
        }
        if (view == rlt_ok) {
            if (user == null) {
                Toast.makeText(getActivity(), "请重新登录", Toast.LENGTH_SHORT).show();
            } else {
                payAccount = user.getUid();
                // The amount comes from the grid selection, and a non-positive value makes the
                // confirm do nothing.
                double realAmount = Double.parseDouble(amounts[selectedIndex]);
                if (realAmount <= 0) {
                } else {
                    //拿到订单号
                    String orderId = AppUtil.createOrderId(user.getUcid());
                    // For "50", the amount is "50.00" and the description is "50.0个猫币", because
                    // concatenating a double keeps ".0".
                    mOrderInfo = new OrderInfo(orderId, new DecimalFormat("0.00").format(realAmount), realAmount + "个猫币", "充值猫币");
                    toCreateOrder(mOrderInfo);
                }
            }
        }
    }


    /**
     * Set by `payByWeixin` once the pay page is started, and read and cleared in `onResume`.
     */
    boolean isNeedCheckWechatOrder = false;

    /**
     * Queries the server by `ucid` and `orderId`, then shows the returned status in the result
     * dialog. A network failure shows a toast with the message.
     */
    private void wechatOrderCheck() {
        if (mOrderInfo != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ucid", user.getUcid());
            map.put("vorderid", orderId);
            new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("wxpay/getorder.html"), map,
                    new NetBase() {

                        @Override
                        public void success(String url, String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String vorderid = jsonObject.getString("vorderid");
                                LogUtil.i(getTag(), "vorderid=>" + vorderid);
                                int status = jsonObject.getInt("status");
                                // The int status is turned into a string to match the cases in
                                // `showCompletedDialog`.
                                showCompletedDialog("" + status);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void fail(String url, int code, String msg) {
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * @param status 0.失败 1.成功 2.待付款 3.成功
     */
    private void showCompletedDialog(String status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        View view = View.inflate(getActivity(), AFResourceUtil.getLayoutId(getActivity(), "bramebex_dialog_pay_completed"), null);
        builder.setView(view);
        ImageView ivIcon = (ImageView) findViewByName(view, "ivIcon");
        TextView tvTips = (TextView) findViewByName(view, "tvTips");
        // An unknown status shows its raw text with the success icon, since neither default is
        // replaced. Statuses "0" and "2" use the failure icon.
        String tips = status;
        String iconName = "pay_success";
        switch (status) {
            case "0":
                tips = "充值失败";
                iconName = "pay_fail";
                break;
            case "1":
                tips = "充值成功";
                iconName = "pay_success";
                break;
            case "2":
                tips = "订单待支付";
                iconName = "pay_fail";
                break;
            case "3":
                tips = "充值成功";
                iconName = "pay_success";
                break;
        }
        tvTips.setText(tips);
        ivIcon.setImageResource(AFResourceUtil.getDrawableId(getActivity(), iconName));
        TextView tvConfirm = (TextView) findViewByName(view, "tvConfirm");
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled, so this button is its only exit, and it finishes
                // the whole host activity.
                getActivity().finish();
            }
        });
        builder.create().show();
    }

    private void toCreateOrder(OrderInfo orderInfo) {
        // Request parameters come from `DataInterface.createOrderFmoney`, which uses the current
        // `paytype` and a fresh read of the user info.
        new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("fcoin/getorder.html"), DataInterface.createOrderFmoney(orderInfo, payAccount, cpInfo, BrameBexSDK.getUserInfo(), paytype), new NetBase() {

            @Override
            public void success(String url, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The server order id is kept in both `mOrderInfo` and `orderId`; the payment
                    // calls send it as "sn" and the WeChat status check as "vorderid".
                    mOrderInfo.setGenerateOrderId(jsonObject.getString("order_id"));
                    orderId = mOrderInfo.getGenerateOrderId();
                    String ucid = jsonObject.getString("ucid");
                    // Only `paytype` 1 (WeChat) and 2 (Alipay) lead to a payment step after the
                    // order exists.
                    switch (paytype) {
                        case 1:
                            payByWeixin(ucid);
                            break;
                        case 2:
                            payByAli(ucid);
                            break;
                    }
                } catch (JSONException e) {
                    // A response that isn't JSON or lacks `order_id` or `ucid` ends here with a
                    // toast.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "创建订单失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void fail(String url, int code, String msg) {
                LogUtil.i(getTag(), "创建订单失败....");
            }


        });
    }


    private void payByWeixin(String ucid) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("vid", cpInfo.getAppId());
        hashMap.put("sn", mOrderInfo.getGenerateOrderId());
        hashMap.put("ucid", user.getUcid());
        hashMap.put("usef", "0.00");
        hashMap.put("uid", payAccount);
        hashMap.put("trade_type", "MWEB");// MWEB为h5支付
        hashMap.put("type", "Android");
        hashMap.put("app_name", "猫玩支付");
        hashMap.put("package_name", "com.bramebex.sdk");
        // `TreeMap` sorts the keys, so the signed text is key=value pairs joined by "&" in
        // alphabetical key order, such as "app_name=…&package_name=…&sn=…". "sign" is added only
        // afterwards, so it is never part of the signed text.
        TreeMap<String, String> treeMap = new TreeMap<>(hashMap);
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : treeMap.keySet()) {
            stringBuilder.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        // Drops the trailing "&" left by the loop.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        // Signed with the app key from `CPInfo`, then URL-encoded as UTF-8 for the form value; if
        // that encoding is unsupported, the raw signature is sent.
        String sign = Rsa.sign(stringBuilder.toString(), cpInfo.getAppKey());
        try {
            hashMap.put("sign", URLEncoder.encode(sign, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            hashMap.put("sign", sign);
        }

        new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("Wxpay/createorder.html"), hashMap, new NetBase() {

            @Override
            public void success(String url, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // `optString` returns an empty string for a missing key, so the activity can
                    // receive empty URLs.
                    String wx = jsonObject.optString("mweb_url");
                    String pay_url = jsonObject.optString("pay_url");
                    Intent intent = new Intent(getActivity(), WXPayCallActivity.class);
                    intent.putExtra("url", wx);
                    intent.putExtra("pay_url", pay_url);
                    startActivity(intent);
                    // Set only after `startActivity`, so the status check in `onResume` runs on
                    // return from the pay page.
                    isNeedCheckWechatOrder = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(String url, int code, String msg) {
            }
        });
    }

    /**
     * Builds a smaller signed parameter set than the WeChat path, with the same sorting and
     * signing steps.
     */
    private void payByAli(String ucid) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("vid", cpInfo.getAppId());
        hashMap.put("sn", mOrderInfo.getGenerateOrderId());
        hashMap.put("uid", payAccount);
        hashMap.put("ucid", user.getUcid());
        hashMap.put("usef", "0.00");
        TreeMap<String, String> treeMap = new TreeMap<>(hashMap);
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : treeMap.keySet()) {
            stringBuilder.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        String sign = Rsa.sign(stringBuilder.toString(), cpInfo.getAppKey());
        try {
            hashMap.put("sign", URLEncoder.encode(sign, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            hashMap.put("sign", sign);
        }
        new NormalThreadPhp(getActivity()).excute4Post(DataInterface.getURL("alipay/createorder.html"), hashMap, new NetBase() {

            @Override
            public void success(String url, String response) {
                // The whole server response is passed unchanged to the Alipay SDK as its order
                // string.
                final String data = response;
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // `PayTask.pay` blocks until the user finishes, so it runs on its own
                            // thread; `true` asks the SDK to show its loading view. The result
                            // goes back through `handler`.
                            PayTask alipay = new PayTask(getActivity());
                            String result = alipay.pay(data, true);
                            Message msg = handler.obtainMessage();
                            msg.what = SDK_PAY_FLAG;
                            Bundle b = new Bundle();
                            b.putString("data", result);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }

            @Override
            public void fail(String url, int code, String msg) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateMoney() {
        String fmoney = new DecimalFormat("0.00").format(Double.parseDouble(user.getFmoney()));
        tv_fmoney.setText(AppUtil.textChangerColor(fmoney, Color.RED, 0, fmoney.length()));
    }

    private void paySuccess() {
        showCompletedDialog("1");
    }

    /**
     * Parses the Alipay result: "9000" shows the success dialog, "8000" (pending) shows nothing,
     * and any other status shows nothing either.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = msg.getData().getString("data");
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult(data);
                    String resultStatus = payResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, "9000")) {
                        paySuccess();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                    }
                    break;
                }

            }
        }
    }

    /**
     * Draws one radio button per amount, while the selection itself lives in the fragment's
     * `selectedIndex`. A click stores the position and redraws the grid, so only the clicked entry
     * renders as checked.
     */
    class GridAdapter extends BaseAdapter {

        public void setSelection(int position) {
            selectedIndex = position;
        }

        @Override
        public int getCount() {
            return amounts.length;
        }

        @Override
        public Object getItem(int i) {
            return amounts[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // A fresh item is inflated on every call, so a recycled view never carries an old
            // checked state.
            convertView = LayoutInflater.from(getActivity()).inflate(AFResourceUtil.getLayoutId(getActivity(), "bramebex_gridview_item"), null);
            RadioButton bt_amount_0 = (RadioButton) findViewByName(convertView, "bt_amount_0");
            bt_amount_0.setText(amounts[position] + "元" + " (" + amounts[position] + "猫币)");
            if (selectedIndex == position) {
                bt_amount_0.setChecked(true);
            } else {
                bt_amount_0.setSelected(false);
            }
            bt_amount_0.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setSelection(position);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

    }

}
