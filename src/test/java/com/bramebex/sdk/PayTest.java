/*
 * Robolectric tests of the payment flow that starts when the demo game calls its U8 pay plug-in.
 * The pay screen loads the balance and the pay types, and the player pays with coins, WeChat or
 * Alipay. U8SDK receives 10: for success, 11: for failure and 33: for cancel. The assertions check
 * the server's orders and balances, the dialogs and toasts, and the order signature against a
 * freshly generated RSA key. A WeChat payment is confirmed when the pay screen resumes, which the
 * tests trigger with pause().resume() on its ActivityController after marking the order paid on
 * the server.
 */
package com.bramebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bramebex.demo.DemoGameActivity;
import com.bramebex.sdk.activity.MenuActivity;
import com.bramebex.sdk.entity.CPInfo;
import com.bramebex.sdk.entity.OrderInfo;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.HttpUtil;
import com.bramebex.sdk.ui.activity.BramebexPayTypeActivity;
import com.bramebex.sdk.ui.activity.WXPayCallActivity;
import com.bramebex.sdk.ui.fragment.MoneyChargeFragment;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PayTest extends SdkHarness {

    /**
     * Several tests change the pay flags, so "1,1,0" is put back after each one and every test
     * starts from the same flags whatever the run order.
     */
    @After
    public void restorePayFlags() {
        server.setPayFlags("1,1,0");
    }

    /**
     * A balance of 100 covers a price of 6, so ticking cb_amount leaves 0.00 to pay. After
     * confirming, the server balance drops to 94.00, the order is paid with pay_type_id 4, and the
     * SDK's cached user info shows the same 94.00.
     */
    @Test
    public void payingWithCoinsReportsSuccessAndSpendsTheBalance() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        server.setBalance(account.get("uid"), "100");
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");

        BramebexPayTypeActivity pay = openPayScreen(game, 6).get();
        assertEquals("Gems", text(pay, "tv_goods_name"));
        assertEquals("6元", text(pay, "tv_amount"));
        assertTrue(text(pay, "tv_balance").startsWith("100.0"));
        view(pay, "cb_amount").performClick();
        assertEquals("需要支付:0.00元", text(pay, "tv_pay_amount"));
        dialogAfter(() -> view(pay, "rlt_ok").performClick())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("pay result", () -> results("10:") == 1);

        assertEquals("10:pay success", last());
        assertEquals("94.00", server.account(account.get("uid")).get("fmoney"));
        Map<String, String> order = server.order(orderId(pay));
        assertEquals("paid", order.get("status"));
        assertEquals("4", order.get("pay_type_id"));
        assertEquals("94.00", BrameBexSDK.getUserInfo().getFmoney());
    }

    /**
     * With pay flags "0,1,0" only btn_pay1 shows. Choosing it opens WXPayCallActivity on the
     * server's wxpay/h5 page for this order, with pay_type_id 1. Once the server marks the order
     * paid, resuming the pay screen shows the success dialog and reports one 10: result.
     */
    @Test
    public void wechatPaymentIsConfirmedWhenThePlayerComesBack() throws Exception {
        server.setPayFlags("0,1,0");
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        ActivityController<BramebexPayTypeActivity> screen = openPayScreen(game, 6);
        BramebexPayTypeActivity pay = screen.get();
        assertEquals(View.GONE, view(pay, "btn_pay0").getVisibility());

        view(pay, "btn_pay1").performClick();
        view(pay, "rlt_ok").performClick();
        WXPayCallActivity wechat = awaitNext(pay);
        String orderId = orderId(pay);
        assertEquals(server.baseUrl() + "wxpay/h5?sn=" + orderId,
                wechat.getIntent().getStringExtra("url"));
        assertEquals("1", server.order(orderId).get("pay_type_id"));

        server.payOrder(orderId);
        // pause().resume() is how the test brings the player back from the WeChat page; the order
        // check that follows ends in this dialog.
        AlertDialog done = dialogAfter(() -> screen.pause().resume());
        assertEquals("充值成功", dialogText(done, "tvTips"));
        assertEquals(1, results("10:"));
    }

    /**
     * Resuming while the order is still unpaid shows the pending dialog and reports 11:pay fail.
     * For a second order, an answer that carries the screen's own order id and status 3 is taken
     * as paid and reports 10:pay success.
     */
    @Test
    public void wechatOrderCheckReportsAnUnpaidOrderAsElevenAndStatusThreeAsTen() throws Exception {
        server.setPayFlags("0,1,0");
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        ActivityController<BramebexPayTypeActivity> unpaid = wechatOrder(game);
        assertEquals("订单待支付", dialogText(dialogAfter(() -> unpaid.pause().resume()), "tvTips"));
        assertEquals("11:pay fail", last());

        ActivityController<BramebexPayTypeActivity> screen = wechatOrder(game);
        answer("wxpay/getorder.html", "{\"vorderid\":\"" + orderId(screen.get()) + "\",\"status\":3}");
        assertEquals("充值成功", dialogText(dialogAfter(() -> screen.pause().resume()), "tvTips"));
        assertEquals("10:pay success", last());
    }

    /**
     * An order-check answer without vorderid or status reports 11:, and so does a create-order
     * answer that is not JSON, which also closes the pay screen. The count reaches 2 because
     * U8SDK's results build up over the whole test.
     */
    @Test
    public void wechatAnswersThePayScreenCannotReadReportEleven() throws Exception {
        server.setPayFlags("0,1,0");
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        ActivityController<BramebexPayTypeActivity> screen = wechatOrder(game);
        answer("wxpay/getorder.html", "{}"); // JSON without vorderid or status
        screen.pause().resume();
        await("order check result", () -> results("11:") == 1);

        answer("Wxpay/createorder.html", "0,1,0"); // not JSON
        BramebexPayTypeActivity pay = openPayScreen(game, 6).get();
        view(pay, "btn_pay1").performClick();
        view(pay, "rlt_ok").performClick();
        await("create result", () -> results("11:") == 2);
        assertTrue(pay.isFinishing());
    }

    /**
     * The back link finishes the pay screen with 33:pay cancel. Setting the cached ucid to "0"
     * then makes the server refuse the next screen's balance request, which reports 11:, shows the
     * account-missing toast and closes that screen.
     */
    @Test
    public void theBackLinkReportsCancelAndABalanceTheServerRefusesReportsEleven() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        BramebexPayTypeActivity pay = openPayScreen(game, 6).get();
        view(pay, "llt_back").performClick();
        assertTrue(pay.isFinishing());
        assertEquals("33:pay cancel", last());

        BrameBexSDK.getUserInfo().ucid = "0";
        game.pay.pay(new PayParams());
        BramebexPayTypeActivity unloaded = next(game);
        await("pay result", () -> results("11:") == 1);
        awaitToast("账号不存在");
        assertTrue(unloaded.isFinishing());
    }

    /**
     * With flags "1,0,0" only btn_pay0 shows and the order gets pay_type_id 2. The first Alipay
     * attempt reports 33:, and after PayTask.payNext() the next attempt reports 10: with no 11: in
     * between.
     */
    @Test
    public void alipayCancelReportsThirtyThreeAndAPaidOneTen() throws Exception {
        server.setPayFlags("1,0,0");
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        BramebexPayTypeActivity pay = openPayScreen(game, 6).get();
        assertEquals(View.GONE, view(pay, "btn_pay1").getVisibility());

        view(pay, "btn_pay0").performClick();
        view(pay, "rlt_ok").performClick();
        await("cancel result", () -> results("33:") == 1);
        assertEquals("2", server.order(orderId(pay)).get("pay_type_id"));

        PayTask.payNext();
        BramebexPayTypeActivity again = openPayScreen(game, 6).get();
        view(again, "btn_pay0").performClick();
        view(again, "rlt_ok").performClick();
        await("pay result", () -> results("10:") == 1);
        assertEquals(0, results("11:"));
    }

    /**
     * A balance of 3 meets a price of 10. Ticking cb_amount switches the amount due between 10.00
     * and 7.00, and the third tick leaves coins in use. The WeChat order is therefore marked
     * pay_type_id 5 with usef 3.00, and paying it empties the balance on the server and in the
     * cached user info.
     */
    @Test
    public void coinsCoveringPartOfThePriceAreUsedAndMarkedPayTypeFive() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        server.setBalance(account.get("uid"), "3");
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        ActivityController<BramebexPayTypeActivity> screen = openPayScreen(game, 10);
        BramebexPayTypeActivity pay = screen.get();

        assertEquals("需要支付:10.00元", text(pay, "tv_pay_amount"));
        view(pay, "cb_amount").performClick();
        assertEquals("需要支付:7.00元", text(pay, "tv_pay_amount"));
        view(pay, "cb_amount").performClick();
        assertEquals("需要支付:10.00元", text(pay, "tv_pay_amount"));
        view(pay, "cb_amount").performClick();

        view(pay, "btn_pay1").performClick();
        view(pay, "rlt_ok").performClick();
        awaitNext(pay);
        Map<String, String> order = server.order(orderId(pay));
        assertEquals("5", order.get("pay_type_id"));
        assertEquals("3.00", order.get("usef"));

        server.payOrder(orderId(pay));
        screen.pause().resume();
        await("pay result", () -> results("10:") == 1);
        assertEquals("0.00", server.account(account.get("uid")).get("fmoney"));
        assertEquals("0.00", BrameBexSDK.getUserInfo().getFmoney());
    }

    /**
     * The screen loads a balance of 100, and then the server balance is cut to 1 before paying.
     * The screen still offers a full coin payment, which the server refuses: the result is 11:,
     * the insufficient-balance toast, an unpaid order and a balance that stays at 1.00.
     */
    @Test
    public void coinPaymentRefusedForAShortBalanceReportsEleven() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        server.setBalance(account.get("uid"), "100");
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        BramebexPayTypeActivity pay = openPayScreen(game, 6).get();
        server.setBalance(account.get("uid"), "1");

        view(pay, "cb_amount").performClick();
        dialogAfter(() -> view(pay, "rlt_ok").performClick())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("pay result", () -> results("11:") == 1);

        awaitToast("余额不足");
        assertEquals(0, results("10:"));
        assertEquals("unpaid", server.order(orderId(pay)).get("status"));
        assertEquals("1.00", server.account(account.get("uid")).get("fmoney"));
    }

    /**
     * Builds CPInfo from a new RSA private key in Base64 PKCS#8 form, so the signature can be
     * checked with the matching public key. Both order kinds are signed over their sorted
     * parameters with ucid left out.
     */
    @Test
    public void orderParametersAreSignedWithTheGamesKeyLeavingUcidOut() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        CPInfo cp = new CPInfo(Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
        cp.setAppId("77");
        UserInfo user = new UserInfo("player1", "pw");
        user.ucid = "10077";
        HttpUtil.channelId = "3";
        OrderInfo goods = new OrderInfo("G1", "6", "Gems", "Gems pack");

        Map<String, String> order = DataInterface.createOrder(goods, "http://game.example/n?a=1",
                user, cp, 5);
        // In the expected text the keys are in alphabetical order, the fee has two decimals,
        // notify_url is percent-encoded, and rid and channel_id are included. Pay type 5 comes
        // from createOrder's last argument.
        assertSigned(order, keys, "body=Gems pack&channel_id=3&fee=6.00"
                + "&notify_url=http%3A%2F%2Fgame.example%2Fn%3Fa%3D1&pay_type_id=5&rid=99999999"
                + "&subject=Gems&uid=player1&vid=77&vorderid=G1");

        // The recharge order has neither notify_url nor rid, and its pay type 1 comes from the
        // last argument.
        Map<String, String> recharge = DataInterface.createOrderFmoney(goods, "player1", cp, user, 1);
        assertSigned(recharge, keys, "body=Gems pack&channel_id=3&fee=6.00&pay_type_id=1"
                + "&subject=Gems&uid=player1&vid=77&vorderid=G1");
    }

    /**
     * Opens the coin recharge in MenuActivity from the float ball and buys the 50 option by WeChat
     * (kind recharge, fee 50.00, pay_type_id 1). After the server marks it paid, resuming the menu
     * shows success and credits 50.00. An Alipay recharge allowed by PayTask.payNext() then shows
     * the success dialog straight away.
     */
    @Test
    public void rechargingCoinsByWechatCreditsThePaidAmountAndAPaidAlipayOneShowsSuccess()
            throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        ((View) get(FloatBallMgr.class, FloatBallMgr.getInstance(), "mFloatball")).performClick();
        // The float-ball click above starts MenuActivity, which is taken as a controller so it can
        // be paused and resumed later.
        ActivityController<MenuActivity> menu = nextController(game);
        view(menu.get(), "llt_fmoney").performClick();
        // Idling lets the fragment change started by llt_fmoney run, so MoneyChargeFragment can
        // then be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        MoneyChargeFragment charge = (MoneyChargeFragment) menu.get().getFragmentManager()
                .findFragmentByTag("MoneyChargeFragment");
        await("pay types", () -> view(charge, "btn_pay1").getVisibility() == View.VISIBLE);

        GridView grid = view(charge, "gridview");
        // Position 1 of the amount grid holds the 50 option, and its button is found inside that
        // item's view by the id for bt_amount_0.
        RadioButton fifty = grid.getAdapter().getView(1, null, grid)
                .findViewById(AFResourceUtil.getId(game, "bt_amount_0"));
        assertEquals("50元 (50猫币)", fifty.getText().toString());
        fifty.performClick();
        click(charge, "btn_pay1");
        click(charge, "rlt_ok");
        WXPayCallActivity wechat = awaitNext(menu.get());
        String url = wechat.getIntent().getStringExtra("url");
        // The order id is everything after "sn=" in the page URL; the +3 skips those three
        // characters.
        String orderId = url.substring(url.indexOf("sn=") + 3);
        Map<String, String> order = server.order(orderId);
        assertEquals("recharge", order.get("kind"));
        assertEquals("50.00", order.get("fee"));
        assertEquals("1", order.get("pay_type_id"));

        server.payOrder(orderId);
        AlertDialog done = dialogAfter(() -> menu.pause().resume());
        assertEquals("充值成功", dialogText(done, "tvTips"));
        assertEquals("50.00", server.account(account.get("uid")).get("fmoney"));

        PayTask.payNext();
        click(charge, "btn_pay0");
        AlertDialog paid = dialogAfter(() -> click(charge, "rlt_ok"));
        assertEquals("充值成功", dialogText(paid, "tvTips"));
    }

    /**
     * In the German locale a default-locale number format uses a decimal comma, so "6.00" shows
     * that the fee ignores the default locale. The locale is restored in finally.
     */
    @Test
    public void theFeeKeepsItsDotInAnyLocaleAndTheGameIdTravelsInAParcel() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("6.00", new OrderInfo("G1", "6", "Gems", "Gems pack").getPayAmountFormat());
        } finally {
            Locale.setDefault(locale);
        }
        CPInfo cp = new CPInfo("key");
        cp.setGameId(77);
        Parcel parcel = Parcel.obtain();
        cp.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound to 0 before reading.
        parcel.setDataPosition(0);
        assertEquals(77, CPInfo.CREATOR.createFromParcel(parcel).getGameId());
    }

    // ------------------------------------------------------------------ helpers

    /** The game hands a pay request to the U8 pay plug-in; the pay screen opens and loads. */
    private ActivityController<BramebexPayTypeActivity> openPayScreen(DemoGameActivity game,
            int price) throws Exception {
        PayParams params = new PayParams();
        // The nanoTime suffix gives each call its own game order id, so every pay screen creates a
        // separate order on the server.
        params.setOrderID("G" + System.nanoTime());
        params.setPrice(price);
        params.setProductName("Gems");
        params.setProductDesc("Gems pack");
        params.setExtension("http://game.example/notify");
        game.pay.pay(params);
        ActivityController<BramebexPayTypeActivity> screen = nextController(game);
        BramebexPayTypeActivity pay = screen.get();
        // The pay types have loaded once at least one pay button is visible; which buttons appear
        // depends on the pay flags.
        await("pay types", () -> view(pay, "btn_pay0").getVisibility() == View.VISIBLE
                || view(pay, "btn_pay1").getVisibility() == View.VISIBLE);
        return screen;
    }

    /** A WeChat order placed on a new pay screen; the player is on WeChat's page. */
    private ActivityController<BramebexPayTypeActivity> wechatOrder(DemoGameActivity game)
            throws Exception {
        ActivityController<BramebexPayTypeActivity> screen = openPayScreen(game, 6);
        view(screen.get(), "btn_pay1").performClick();
        view(screen.get(), "rlt_ok").performClick();
        // The order is created by a request, so the test waits until WXPayCallActivity has
        // started. The returned controller lets the caller pause and resume the pay screen.
        awaitNext(screen.get());
        return screen;
    }

    /** The signature verifies with the game's public key over exactly the given text. */
    private static void assertSigned(Map<String, String> params, KeyPair keys, String signedText)
            throws Exception {
        // ucid travels with the order but is left out of the signed text.
        assertEquals("10077", params.get("ucid"));
        // TreeMap orders keys by their natural String order, which matches the alphabetical order
        // of the expected text.
        TreeMap<String, String> signed = new TreeMap<String, String>(params);
        signed.remove("sign");
        signed.remove("ucid");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        assertEquals(signedText, text.toString());
        String sign = params.get("sign");
        // The Base64 signature is URL-encoded. A 1024-bit key gives a 128-byte signature, which is
        // 43 Base64 groups ending in one '=' of padding. That '=' appears as %3D, and no raw '='
        // may remain.
        assertTrue(sign, sign.endsWith("%3D") && !sign.contains("="));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(signedText.getBytes("UTF-8"));
        // The signature is URL-decoded, then Base64-decoded, then verified with SHA1withRSA over
        // the UTF-8 bytes of the expected text.
        assertTrue(verifier.verify(Base64.getDecoder().decode(URLDecoder.decode(sign, "UTF-8"))));
    }

    /**
     * Reads the text of a named TextView inside a dialog, using the id that AFResourceUtil.getId
     * returns for that name.
     */
    private static String dialogText(AlertDialog dialog, String name) {
        return ((TextView) dialog.findViewById(AFResourceUtil.getId(dialog.getContext(), name)))
                .getText().toString();
    }

    /**
     * The latest result U8SDK received; get(-1) throws when nothing has been reported yet.
     */
    private static String last() {
        List<String> results = U8SDK.getInstance().results;
        return results.get(results.size() - 1);
    }

    /**
     * The generated order id from the pay screen's private mOrderInfo, which is the key used to
     * look up the server's orders.
     */
    private static String orderId(BramebexPayTypeActivity pay) throws Exception {
        return ((OrderInfo) get(BramebexPayTypeActivity.class, pay, "mOrderInfo")).getGenerateOrderId();
    }

    /** The dialog that the action (or the request it starts) shows, not a request's progress one. */
    private static AlertDialog dialogAfter(Runnable action) {
        // Remembering the latest dialog from before the action stops an older dialog from being
        // returned.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        await("dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so the progress dialogs of requests have to be
            // skipped explicitly.
            return d != before && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until {@code from} starts an activity (after a request), then opens it. */
    private <T extends Activity> T awaitNext(Activity from) {
        // peekNextStartedActivity leaves the started intent in place for next to pick up.
        await("activity started", () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }
}
