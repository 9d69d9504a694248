/*
 * Shows a payment-choice screen for an order passed in by Intent, lets the user put their 猫币
 * balance toward the price, then has the server create the order and pays the rest by 猫币, WeChat
 * Pay (a web page) or Alipay. onCreate fills the views and starts a chain: getMoney refreshes the
 * balance, then getConfig shows only the enabled payment buttons. A pay click runs createOrder,
 * which saves the server's order id into mOrderInfo before payByFMoney, payByWeixin or payByAli
 * read it. Results reach the shared PayCallback through paySuccess, payFailure or
 * onPayCancelCallback; the first two also finish the screen. The WeChat result is queried in
 * onResume after the web page returns, and the Alipay result arrives through MyHandler on the main
 * thread.
 */
package com.bramebex.sdk.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bramebex.sdk.BrameBexSDK;
import com.bramebex.sdk.PayResult;
import com.bramebex.sdk.SDKConfig;
import com.bramebex.sdk.entity.CPInfo;
import com.bramebex.sdk.entity.OrderInfo;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.inter.PayCallback;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.HttpUtil;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.security.Rsa;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.AppUtil;
import com.bramebex.sdk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付选择界面
 */
public class BramebexPayTypeActivity extends Activity implements View.OnClickListener {
    /**
     * Log tag used by MyHandler.
     */
    private static final String TAG = BramebexPayTypeActivity.class.getSimpleName();
    /**
     * Intent extra key for the Parcelable OrderInfo; onCreate dereferences it at once, so callers
     * must always supply it.
     */
    public static final String ORDERINFO = "orderInfo";
    /**
     * msg.what the Alipay worker thread posts; MyHandler acts on this value only and ignores all
     * others.
     */
    public static final int SDK_PAY_FLAG = 1;  //支付宝支付结果
    /**
     * Handler
     */
    private MyHandler handler = new MyHandler();

    /**
     * OrderGoodsInfo
     */
    private OrderInfo mOrderInfo;

    /**
     * 猫玩币
     */
    private double mFmoney = 0;
    /**
     * 消耗的的猫币
     */
    private double mUsedFMoney = 0;
    private TextView mTVGoodsName;
    private TextView mTVGoodsAmount;
    /**
     * Balance text; the leading number is drawn in red.
     */
    TextView mTVUserBalance;
    private CheckBox mCBAmount;
    TextView mTVPayAmount;
    /**
     * Pay button. The network callbacks of each payment path set it clickable again once they
     * finish.
     */
    private RelativeLayout mBtnPay;
    /**
     * 需要在这里付钱的金额
     */
    double payAmount = -1;
    /**
     * 订单金额
     */
    double orderAmount = 0;
    /**
     * 微信/M/支付宝结果回调.
     */
    PayCallback payCallback = BrameBexSDK.getInstance().getPayCallback();
    /**
     * mUserInfo and cpInfo are read once from BrameBexSDK when the activity is constructed.
     * onCreate and getMoney use them without a null check, so a user and CP info must already be
     * set before this screen starts.
     */
    private UserInfo mUserInfo = BrameBexSDK.getUserInfo();
    private CPInfo cpInfo = BrameBexSDK.getCPInfo();
    /**
     * Notify URL from the "notifyUrl" extra; it is only passed on to DataInterface.createOrder.
     */
    private String mNotifyUrl;
    private String orderId;
    /**
     * Both payment radio buttons stay hidden until getConfig turns them on.
     */
    RadioButton payAlipay;
    RadioButton payWechat;
    private View llt_back;
    /**
     * Kept in step with the checked radio button's tag. If the user never picks one, the default
     * of 1 sends createOrder down the WeChat path.
     */
    private int paytype = 1; //1微信 2支付宝
    RadioGroup rg_paytype;
    /**
     * Created lazily in queryOrderStatus and reused on later calls.
     */
    private Timer mTimer;
    private TimerTask mQueryTask;
    TextView tv_tishi;
    /**
     * 微信支付返回后需要检测的订单
     */
    boolean isNeedCheckWechatOrder = false;

    /**
     * Resolves the numeric id from a resource name through AFResourceUtil, then searches inside
     * the given view. Callers cast the result, so the layout must hold a view of that type under
     * that name.
     */
    protected View findViewByName(View ll, String name) {
        return ll.findViewById(AFResourceUtil.getId(this, name));
    }

    /**
     * Runtime simple class name, used as the log tag in the order-check and Alipay paths.
     */
    protected String getTag() {
        return this.getClass().getSimpleName();
    }

    public void showShortToast(String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Inflates a layout looked up by name, with no parent view.
     */
    protected View inflateViewByXML(String name) {
        return View.inflate(this, AFResourceUtil.getLayoutId(this, name), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取支付信息
        final View mainView = View.inflate(this,
                AFResourceUtil.getLayoutId(this, "bramebex_pay_type"), null);
        // The view must be set before findViewByName lookups run, because the listeners below also
        // search mainView.
        setContentView(mainView);
        Intent i = getIntent();
        // The OrderInfo extra is needed here; a missing extra makes the getGoodsName call below
        // throw.
        mOrderInfo = i.getParcelableExtra(ORDERINFO);
        mNotifyUrl = i.getStringExtra("notifyUrl");

        mTVGoodsName = (TextView) findViewByName(mainView, "tv_goods_name");
        mTVGoodsAmount = (TextView) findViewByName(mainView, "tv_amount");
        llt_back = findViewByName(mainView, "llt_back");
        mTVUserBalance = (TextView) findViewByName(mainView, "tv_balance");
        mCBAmount = (CheckBox) findViewByName(mainView, "cb_amount");
        mTVPayAmount = (TextView) findViewByName(mainView, "tv_pay_amount");
        mBtnPay = (RelativeLayout) findViewByName(mainView, "rlt_ok");
        rg_paytype = (RadioGroup) findViewByName(mainView, "rg_paytype");
        payAlipay = (RadioButton) findViewByName(mainView, "btn_pay0");
        payWechat = (RadioButton) findViewByName(mainView, "btn_pay1");
        // Hidden until getConfig reports which channels the game has enabled.
        payAlipay.setVisibility(View.GONE);
        payWechat.setVisibility(View.GONE);
        /**
         * 设置选择监听器
         */
        rg_paytype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup rgp, int checkedId) {

                // Reads the checked id from the group, then finds the button in mainView.
                int rid = rgp.getCheckedRadioButtonId();
                final RadioButton rb = mainView.findViewById(rid);
                // Each radio button's tag must hold an integer string, or parseInt throws. The
                // value becomes paytype, which createOrder maps 1 to payByWeixin and 2 to
                // payByAli.
                Object t = rb.getTag();
                paytype = Integer.parseInt(t.toString());

            }
        });

        mTVGoodsName.setText(mOrderInfo.getGoodsName());
        // Shows the order's amount string as given, with no formatting, unlike the to-pay line.
        mTVGoodsAmount.setText(mOrderInfo.getPayAmount() + "元");

        // 为按钮设置监听器
        mBtnPay.setOnClickListener(this);
        llt_back.setOnClickListener(this);

        mCBAmount.setChecked(false); // 设置猫玩币的按钮不选中
        // The order amount arrives as a string; a non-numeric value throws here and the screen
        // fails to start.
        orderAmount = Double.valueOf(mOrderInfo.getPayAmount()); // 获取商品的价格
        orderId = mOrderInfo.getGenerateOrderId();

        // Starts from the cached user balance. getMoney replaces it with the server's figure
        // shortly after.
        mFmoney = Double.parseDouble(mUserInfo.getFmoney());
        // Colors the number part only, from index 0 to its string length; for example a balance of
        // 12.5 colors the first four characters "12.5".
        mTVUserBalance.setText(AppUtil.textChangerColor(mFmoney + "(1个猫币可抵扣1元)", Color.RED, 0, String.valueOf(mFmoney).length()));
        /**
         * 默认需要使用其他(如支付宝微信)付的钱 = 付款 - 猫币(初始为0)
         */
        payAmount = orderAmount;
        // Two-decimal format, e.g. 6 becomes "6.00元".
        String formatTxt = new DecimalFormat("0.00").format(payAmount) + "元";
        // Start 5 skips the five-character prefix "需要支付:". End formatTxt.length()+4 is one short
        // of the whole string's length; "6.00元" gives 5 to 9 in a 10-character string.
        mTVPayAmount.setText(AppUtil.textChangerColor("需要支付:" + formatTxt, Color.RED, 5, formatTxt.length() + 4));

        /**
         * 根据选择卡币与否改变"还需要另外支付"的显示
         */
        mCBAmount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    /**
                     * 设置为使用猫币支付
                     */
                    payAmount = orderAmount - mFmoney; // 还需要再支付的金额
                    mUsedFMoney = mFmoney;
                    if (payAmount < 0) {
                        payAmount = 0;
                    }
                } else {
                    // Unchecking restores the full price and clears the coins used, so getPayType
                    // no longer returns 5.
                    payAmount = orderAmount; // 支付金额不变
                    mUsedFMoney = 0;
                }
                String formatTxt = new DecimalFormat("0.00").format(payAmount) + "元";
                mTVPayAmount.setText(AppUtil.textChangerColor("需要支付:" + formatTxt,
                                                              Color.RED, 5, formatTxt.length() +
                                                                            4));
            }
        });
        tv_tishi = (TextView) findViewByName(mainView, "tv_tishi");
        // The service phone number is read from SDKConfig at display time.
        tv_tishi.setText("温馨提示：\n　　支付成功后,可能会有5-10分钟延迟,若有问题请联系客服。客服电话："
                         + SDKConfig.getServicePhone() + " (周一到周五9:30-21:30)");
        // Starts the load chain: getConfig runs only after the balance request succeeds, and
        // either request failing closes the screen with a failure callback.
        getMoney();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // The flag is set only after payByWeixin opens the payment page. It is cleared after one
        // query, so later resumes, such as the first launch or returning from elsewhere, skip the
        // check.
        if (isNeedCheckWechatOrder) {

            wechatOrderCheck();
            isNeedCheckWechatOrder = false;
        }

    }

    //获取用户的余额
    private void getMoney() {

        // Signed request: the values are sorted by key in a TreeMap and joined as key=value pairs
        // with "&", giving "ucid=..&uid=..&uuid=..&vid=..". That string is signed with the app
        // key. The sign field is added afterwards, so it is not part of what is signed.
        HashMap<String, String> paramsMaps = new HashMap<String, String>();
        paramsMaps.put("vid", cpInfo.getAppId());
        paramsMaps.put("uid", mUserInfo.getUid());
        paramsMaps.put("ucid", mUserInfo.getUcid());
        paramsMaps.put("uuid", mUserInfo.getUuid());

        TreeMap<String, String> treeMap = new TreeMap<String, String>(paramsMaps);
        StringBuilder content = new StringBuilder();
        for (String key : treeMap.keySet()) {

            content.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        // Removes the trailing "&". The map always holds four entries here, so the builder is
        // never empty.
        content.deleteCharAt(content.length() - 1);
        String sign = Rsa.sign(content.toString(), cpInfo.getAppKey());

        try {
            // The signature is URL-encoded. UTF-8 is a required charset on every Java platform, so
            // the raw-signature fallback is not reached in practice.
            paramsMaps.put("sign", URLEncoder.encode(sign, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            paramsMaps.put("sign", sign);
        }
        //开启支付请求
        NormalThreadPhp normalThreadPhp = new NormalThreadPhp(this);
        normalThreadPhp.excute4Post(DataInterface.getURL("user/payvc.html"), paramsMaps, new NetBase() {

            @Override
            public void success(String url, String response) {

                try {
                    JSONObject j = new JSONObject(response);
                    // The server's "payfee" replaces the cached balance in the shared UserInfo and
                    // in mFmoney. A missing field throws JSONException and goes to the failure
                    // path.
                    mUserInfo.setFmoney(j.getString("payfee"));
                    mFmoney = Double.parseDouble(mUserInfo.getFmoney());
                    mTVUserBalance.setText(AppUtil.textChangerColor(mFmoney + "(1个猫币可抵扣1元)",
                                                                     Color.RED, 0,
                                                                     String.valueOf(mFmoney).length
                                                                             ()));
                    // Payment options are loaded only after the balance is known.
                    getConfig();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reuses fail with null info: no toast is shown, then payFailure reports the
                    // failure and finishes.
                    fail(url, 0, null);
                }
            }

            @Override
            public void fail(String url, int flag, String info) {

                if (!TextUtils.isEmpty(info)) {
                    showShortToast(info);
                }
                // The screen cannot go on without a balance, so it ends with a failure callback.
                payFailure();
            }
        });

    }

    private void getConfig() {

        HashMap<String, String> hashmap = new HashMap<String, String>();
        hashmap.put("game_id", BrameBexSDK.getCPInfo().getGameId() + "");
        NormalThreadPhp normalThreadPhp = new NormalThreadPhp(this);
        normalThreadPhp.excute4Post(DataInterface.getURL("setting/configpay.html"), hashmap, new NetBase() {

            @Override
            public void success(String url, String response) {

                // The response must contain at least two comma-separated fields. Field 0 enables
                // Alipay and field 1 enables WeChat, each only when it is exactly "1"; for
                // example, "1,0" shows only the Alipay button.
                String[] state = response.split(",");
                if (TextUtils.equals(state[0], "1")) {

                    payAlipay.setVisibility(View.VISIBLE);

                }
                if (TextUtils.equals(state[1], "1")) {

                    payWechat.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void fail(String url, int flag, String info) {

                if (!TextUtils.isEmpty(info)) {
                    showShortToast(info);
                }
                // Without the config no payment option can be shown, so the screen ends with a
                // failure callback.
                payFailure();
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Compared by reference, since both views were registered with this listener in onCreate.
        if (v == mBtnPay) {
            //点击付款
            // 1.创建订单
            // 2.跳转其他方式支付界面

            createOrder();

        } else if (v == llt_back) {

            // Finishes first, then tells the game the payment was cancelled.
            finish();
            onPayCancelCallback();
        }

    }

    /**
     * 支付类型：1 微信支付，2 支付宝，5 部分使用猫币余额；无需另外支付时为 4
     */
    private int getPayType() {

        // The order of checks matters. A zero remainder (coins cover everything) gives 4 before
        // the coin check can give 5. Order 6 with balance 2.5 checked gives 5 whatever the radio
        // choice is. With the box unchecked, paytype 2 gives 2.
        if (payAmount == 0) {
            return 4;
        } else if (mUsedFMoney > 0) {
            return 5;
        } else if (paytype == 1) {
            return 1;
        } else if (paytype == 2) {
            return 2;
        }

        return 4;
    }

    /**
     * 微信支付
     */
    private void payByWeixin() {

        // Uses the order id that createOrder just stored. "usef" sends the coins used with two
        // decimals, e.g. 2.5 becomes "2.50". All nine fields are sorted and signed the same way as
        // in getMoney.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("vid", cpInfo.getAppId());
        hashMap.put("sn", mOrderInfo.getGenerateOrderId());
        hashMap.put("ucid", mUserInfo.getUcid());
        hashMap.put("usef", new DecimalFormat("0.00").format(mUsedFMoney));
        hashMap.put("uid", mUserInfo.getUid());
        hashMap.put("trade_type", "MWEB");
        hashMap.put("type", "Android");
        hashMap.put("app_name", "猫玩支付");
        hashMap.put("package_name", "com.bramebex.sdk");
        TreeMap<String, String> treeMap = new TreeMap<String, String>(hashMap);
        StringBuilder content = new StringBuilder();
        for (String key : treeMap.keySet()) {

            content.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        content.deleteCharAt(content.length() - 1);
        LogUtil.d("bramebex", "content.toString()==" + content.toString());
        String sign = Rsa.sign(content.toString(), cpInfo.getAppKey());

        LogUtil.d("bramebex", "content.sign()==" + content.toString());

        try {
            hashMap.put("sign", URLEncoder.encode(sign, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            hashMap.put("sign", sign);
        }
        //开启支付请求
        NormalThreadPhp normalThreadPhp = new NormalThreadPhp(this);
        // The server returns the page URLs that WXPayCallActivity opens. optString yields an empty
        // string for a missing key, so only invalid JSON reaches payFailure.
        normalThreadPhp.excute4Post(DataInterface.getURL("Wxpay/createorder.html"), hashMap, new
                NetBase() {

                    @Override
                    public void success(String url, String response) {

                        mBtnPay.setClickable(true);
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            String mweb_url = jsonObject.optString("mweb_url");
                            String pay_url = jsonObject.optString("pay_url");
                            Intent intent = new Intent(BramebexPayTypeActivity.this, WXPayCallActivity
                                    .class);
                            intent.putExtra("url", mweb_url);
                            intent.putExtra("pay_url", pay_url);
                            startActivity(intent);
                            // Set after the page is started; this activity's onResume runs when
                            // the user comes back, and wechatOrderCheck asks the server for the
                            // result.
                            isNeedCheckWechatOrder = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            payFailure();
                        }
                    }

                    @Override
                    public void fail(String url, int flag, String info) {

                        mBtnPay.setClickable(true);
                        showShortToast(info);
                        payFailure();
                    }
                });

    }

    /**
     * 创建订单
     */
    private void createOrder() {
        // If any of the three objects is null the click does nothing, and no callback fires.
        if (cpInfo != null && mUserInfo != null && mOrderInfo != null) {

            NormalThreadPhp normalThreadPhp = new NormalThreadPhp(this);
            // getPayType is evaluated at click time, so the checkbox and radio state at that
            // moment decide the pay type sent to the server.
            normalThreadPhp.excute4Post(DataInterface.getURL("fcoin/fcoinpay.html"),
                                        DataInterface.createOrder(mOrderInfo, mNotifyUrl, mUserInfo,
                                                                  cpInfo, getPayType()),
                                        new NetBase() {

                                            @Override
                                            public void success(String url, String response) {

                                                try {
                                                    JSONObject JoMsg = new JSONObject(response);
                                                    // The server's order_id overwrites the order's id.
                                                    // The payment request and the success or failure
                                                    // callback that follow all report this new id.
                                                    mOrderInfo.setGenerateOrderId(JoMsg.getString
                                                            ("order_id"));

                                                    // A zero remainder goes straight to the 猫币
                                                    // confirmation; otherwise the radio choice decides.
                                                    // A paytype other than 1 or 2 does nothing.
                                                    if (payAmount == 0) {
                                                        // 需要支付的金额为0,即猫币支付
                                                        payByFMoney();
                                                    } else {

                                                        switch (paytype) {

                                                            case 1:
                                                                payByWeixin();

                                                                break;

                                                            case 2:
                                                                payByAli();//支付宝支付

                                                                break;

                                                            default:
                                                                break;

                                                        }

                                                    }

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // Covers bad JSON, a missing order_id and exceptions
                                                    // thrown while starting a payment method; all go to
                                                    // the failure path.
                                                    fail(url, 0, null);
                                                }
                                            }

                                            @Override
                                            public void fail(String url, int flag, String info) {

                                                showShortToast(info);
                                                payFailure();
                                            }
                                        });

        }
    }

    /**
     * 向服务器确认订单信息
     */
    private void wechatOrderCheck() {

        // Sends only ucid and the order id, without a signature. Status 1 or 3 counts as paid; any
        // other status, or an unparsable response, counts as failed.
        if (mUserInfo != null) {

            final HashMap<String, String> map = new HashMap<String, String>();
            map.put("ucid", mUserInfo.getUcid());
            map.put("vorderid", mOrderInfo.getGenerateOrderId());
            NormalThreadPhp normalThreadPhp = new NormalThreadPhp(this);
            normalThreadPhp.excute4Post(DataInterface.getURL("wxpay/getorder.html"), map, new
                    NetBase() {

                        @Override
                        public void success(String url, String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String vorderid = jsonObject.getString("vorderid");
                                LogUtil.i(getTag(), "vorderid=>" + vorderid);
                                int status = jsonObject.getInt("status");
                                LogUtil.i(getTag(), "status=>" + status);
                                if (status == 1 || status == 3) {

                                    paySuccess();
                                } else {
                                    payFailure();
                                }

                                // paySuccess or payFailure has already called finish(); the result
                                // dialog is then shown over the finishing screen.
                                showCompletedDialog(status + "");
                            } catch (Exception e) {
                                e.printStackTrace();
                                payFailure();
                            }

                        }

                        @Override
                        public void fail(String url, int flag, String info) {
                            // A network error only shows a toast. No callback fires and the screen
                            // stays open.
                            showShortToast(info);
                        }
                    });
        }
    }

    /**
     * 显示订单状态(已完成或者未完成)dialog
     */
    private void showCompletedDialog(String status) {
        // Not cancelable, so only the confirm button closes it. Status 0 and 2 get the fail icon;
        // 1 and 3 read 充值成功. Any other value shows the raw number with the default success icon.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View view = View.inflate(this, AFResourceUtil.getLayoutId(this,
                                                                  "bramebex_dialog_pay_completed"),
                                 null);
        builder.setView(view);
        ImageView ivIcon = (ImageView) findViewByName(view, "ivIcon");
        TextView tvTips = (TextView) findViewByName(view, "tvTips");
        String iconId = "pay_success";
        switch (status) {
            case "0":
                status = "充值失败"; //订单未支付
                iconId = "pay_fail";
                break;
            case "1":
                status = "充值成功"; // 订单支付成功
                iconId = "pay_success";
                break;
            case "2":
                status = "订单待支付"; //未付款
                iconId = "pay_fail";
                break;
            case "3":
                status = "充值成功";
                iconId = "pay_success";
                break;
        }
        tvTips.setText(status);
        ivIcon.setImageResource(AFResourceUtil.getDrawableId(this, iconId));

        TextView tvConfirm = (TextView) findViewByName(view, "tvConfirm");
        tvConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Confirm closes the payment screen.
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * 猫币支付
     */
    public void payByFMoney() {

        // Asks before spending coins. Cancel only closes the dialog, with no callback, and leaves
        // the screen open so the user can pay again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("本次支付将从您的账户猫币余额中扣除")
                .setCancelable(true)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                        HashMap<String, String> m = new HashMap<String, String>();
                        m.put("vid", cpInfo.getAppId());
                        // Only vid and sn are sorted and signed. uid, uuid and ucid are added
                        // after the signature is made, so they are not covered by it.
                        m.put("sn", mOrderInfo.getGenerateOrderId());

                        TreeMap<String, String> treeMap = new TreeMap<String, String>(m);
                        StringBuilder content = new StringBuilder();
                        for (String key : treeMap.keySet()) {

                            content.append(key).append("=").append(treeMap.get(key)).append("&");
                        }
                        content.deleteCharAt(content.length() - 1);
                        LogUtil.d("HttpUtil", "content.toString()=" + content.toString());
                        String sign = Rsa.sign(content.toString(), cpInfo.getAppKey());
                        try {
                            m.put("sign", URLEncoder.encode(sign, "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            m.put("sign", sign);
                        }
                        m.put("uid", mUserInfo.getUid());
                        m.put("uuid", mUserInfo.getUuid());
                        m.put("ucid", mUserInfo.getUcid());
                        NormalThreadPhp normalThreadPhp = new NormalThreadPhp(BramebexPayTypeActivity
                                                                                      .this);
                        normalThreadPhp.excute4Post(DataInterface.getURL("fcoin/pay.html"), m, new
                                NetBase() {

                                    @Override
                                    public void success(String url, String response) {

                                        // Any server success counts as paid; the response body is
                                        // not read.
                                        mBtnPay.setClickable(true);
                                        // 充币成功刷新UI变动信息(猫币减少)
                                        paySuccess();
                                    }

                                    @Override
                                    public void fail(String url, int flag, String info) {

                                        mBtnPay.setClickable(true);
                                        if (!TextUtils.isEmpty(info)) {
                                            showShortToast(info);
                                        }
                                        payFailure();
                                    }
                                });

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * 每次使用猫币支付动作完成后,刷新改变UI
     */
    private void refreshUserBalance() {
        // Runs only when coins were applied. orderAmount - payAmount is the amount the coins
        // actually covered: order 6 with balance 10 subtracts 6, leaving "4.00"; order 6 with
        // balance 2.5 subtracts 2.5, leaving "0.00". The result is written back to the shared
        // UserInfo.
        if (mUsedFMoney != 0) {
            double temp = Double.parseDouble(mUserInfo.getFmoney()) - (orderAmount - payAmount);
            LogUtil.i(getTag(), "余额:" + mUserInfo.getFmoney());
            LogUtil.i(getTag(), "被减掉的金额:" + (orderAmount - payAmount));
            mUserInfo.setFmoney(new DecimalFormat("0.00").format(temp));
        }
    }

    /**
     * Cancel is reported only to the game's callback; the caller decides whether to finish.
     */
    public void onPayCancelCallback() {
        if (payCallback != null) {
            payCallback.onPayCancel();
        }
    }

    /**
     * Builds a signed query (sn, uid and vid sorted and signed; ucid added afterwards) and appends
     * it to the shared BrameBexSDK.list. It then polls every 10 seconds, starting now. A later
     * call reuses the same task, and Timer rejects an already scheduled task with
     * IllegalStateException, which the catch swallows. The new map still joins the list the
     * running task walks.
     */
    private void queryOrderStatus(Context con, OrderInfo orderInfo) {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sn", orderInfo.getGenerateOrderId());
        map.put("uid", mUserInfo.getUid());
        map.put("vid", cpInfo.getAppId());

        TreeMap<String, String> treeMap = new TreeMap<String, String>(map);
        StringBuffer content = new StringBuffer();
        for (String key : treeMap.keySet()) {

            content.append(key + "=" + treeMap.get(key) + "&");
        }
        content.deleteCharAt(content.length() - 1);

        String sign = Rsa.sign(content.toString(), cpInfo.getAppKey());
        map.put("sign", sign);
        map.put("ucid", mUserInfo.getUcid());
        BrameBexSDK.list.add(map);
        if (mTimer == null) {

            mTimer = new Timer();
        }
        if (mQueryTask == null) {

            mQueryTask = new QueryTask();
        }

        try {

            mTimer.schedule(mQueryTask, 0, 10 * 1000);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Runs on the Timer thread. It posts each order's server reply to the main-thread handler,
     * with returnCode as msg.what and "msg" in the data Bundle.
     */
    private class QueryTask extends TimerTask {

        @Override
        public void run() {

            // The list size is read once per run, so entries added during a pass are picked up on
            // the next one.
            int n = BrameBexSDK.list.size();
            for (int i = 0; i < n; i++) {
                String result;
                try {
                    result = HttpUtil.postRequest(DataInterface.getURL("order/info"), BrameBexSDK.list
                            .get(i));
                    if (result != null) {

                        JSONObject jo = new JSONObject(result);
                        int code = jo.getInt("returnCode");
                        // The value is discarded, but getString throws if "message" is missing,
                        // and that entry is then skipped by the catch.
                        jo.getString("message");
                        String d = jo.getString("msg");
                        Message msg = handler.obtainMessage();
                        msg.what = code;
                        Bundle data = new Bundle();
                        data.putString("data", d);
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Uses the same sorted-and-signed scheme as payByWeixin, over five fields including the
     * two-decimal "usef".
     */
    private void payByAli() {

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("vid", cpInfo.getAppId());
        hashMap.put("sn", mOrderInfo.getGenerateOrderId());
        hashMap.put("uid", mUserInfo.getUid());
        hashMap.put("usef", new DecimalFormat("0.00").format(mUsedFMoney));
        hashMap.put("ucid", mUserInfo.getUcid());
        TreeMap<String, String> treeMap = new TreeMap<String, String>(hashMap);
        StringBuilder content = new StringBuilder();
        for (String key : treeMap.keySet()) {

            content.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        content.deleteCharAt(content.length() - 1);
        String sign = Rsa.sign(content.toString(), cpInfo.getAppKey());

        try {
            hashMap.put("sign", URLEncoder.encode(sign, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            hashMap.put("sign", sign);
        }
        //开启支付请求
        NormalThreadPhp normalThreadPhp = new NormalThreadPhp(this);
        normalThreadPhp.excute4Post(DataInterface.getURL("alipay/createorder.html"), hashMap, new
                NetBase() {

                    @Override
                    public void success(String url, String response) {
                        //返回的是订单数据,使用SDK 进行支付操作
                        LogUtil.i(getTag(), "请求成功");
                        // The response body is passed unchanged as the order string to the Alipay
                        // SDK.
                        final String data = response;


                        final Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // PayTask.pay blocks until the Alipay flow ends, so it runs on
                                    // its own thread. The result goes back through handler, so UI
                                    // work and callbacks run on the main thread.
                                    PayTask alipay = new PayTask(BramebexPayTypeActivity.this);
                                    //获取支付结果
                                    String result = alipay.pay(data, true);
                                    Message msg = handler.obtainMessage();
                                    msg.what = SDK_PAY_FLAG;
                                    Bundle b = new Bundle();
                                    b.putString("data", result);
                                    msg.setData(b);
                                    handler.sendMessage(msg);
                                } catch (Exception e) {
                                    // If pay throws, nothing is posted, so no callback fires and
                                    // the screen stays open.
                                    e.printStackTrace();
                                }
                            }
                        };

                        Thread payThread = new Thread(payRunnable);//创建支付子线程
                        payThread.start(); //开启子线程
                    }

                    @Override
                    public void fail(String url, int flag, String info) {

                        LogUtil.i(getTag(), "请求错误");
                        mBtnPay.setClickable(true);
                        if (!TextUtils.isEmpty(info)) {
                            showShortToast(info);
                        }
                        payFailure();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the game is then told the payment was cancelled.
        super.onBackPressed();
        onPayCancelCallback();
    }

    /**
     * 支付成功的回调
     */
    private void paySuccess() {
        // The balance is updated before the callback, so the game sees the reduced 猫币 in UserInfo.
        // The callback gets the server-issued order id.
        refreshUserBalance();
        if (payCallback != null) {
            payCallback.onPaySuccess(mOrderInfo.getGenerateOrderId());
        }
        finish();
    }

    /**
     * 支付失败的回调
     */
    private void payFailure() {
        // Reports the current order id, which is the server's id once createOrder has succeeded
        // and the caller's id before that.
        if (payCallback != null) {
            payCallback.onPayFailure(mOrderInfo.getGenerateOrderId());
        }
        finish();
    }

    /**
     * Created in a field initializer while the activity is constructed on the main thread. The
     * no-argument Handler binds to that thread's Looper, so handleMessage runs on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {

        @SuppressLint("WrongConstant")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // Both the Alipay thread and QueryTask put their payload under "data".
            String rData = data.getString("data");

            switch (msg.what) {

                case SDK_PAY_FLAG: {
                    mBtnPay.setClickable(true);
                    PayResult payResult = new PayResult(rData);
                    /**
                     * 对于支付结果,请商户依赖服务端的异步通知结果
                     */
                    String resultStatus = payResult.getResultStatus();
                    LogUtil.d(TAG, "resultStatus = " + resultStatus);
                    // PayResult's status decides the outcome: "9000" counts as success and "6001"
                    // as cancel; every other status is a failure. A cancel only notifies the
                    // callback and leaves the screen open for another try.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        paySuccess();
                    } else {
                        if (TextUtils.equals(resultStatus, "6001")) {
                            onPayCancelCallback();
                        } else {
                            payFailure();
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

}
