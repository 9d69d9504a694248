/*
 * Robolectric tests that drive the float ball, the user-centre menu and its fragments, the web
 * screen and the message list the way a player would, against the HTTP server the harness keeps in
 * server. Most tests create an account, log in through DemoGameActivity and tap the ball to start
 * MenuActivity. They then type into and click views found by resource name, and check both the
 * screen and the server's records. Anything that depends on a server reply is waited for with
 * await, reading view text or a fresh copy of server state. The server is shared by all tests, so
 * notices are dropped after each one and phone numbers are made new per call.
 */
package com.bramebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramebex.demo.DemoGameActivity;
import com.bramebex.sdk.activity.MenuActivity;
import com.bramebex.sdk.activity.MsgListAdapter;
import com.bramebex.sdk.activity.WebActivity;
import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.MsgEntity;
import com.bramebex.sdk.ui.activity.StartActivity;
import com.bramebex.sdk.ui.fragment.AuthBindFragment;
import com.bramebex.sdk.ui.fragment.AuthIdentifyFragment;
import com.bramebex.sdk.ui.fragment.AuthIdentifyInFragment;
import com.bramebex.sdk.ui.fragment.LoginFragment;
import com.bramebex.sdk.ui.fragment.MoneyChargeFragment;
import com.bramebex.sdk.ui.fragment.PasswordServiceFragment;
import com.bramebex.sdk.ui.fragment.PasswordUpdateFragment;
import com.bramebex.sdk.ui.fragment.PhoneBindFragment;
import com.bramebex.sdk.ui.fragment.PhoneUnbindFragment;
import com.bramebex.sdk.ui.fragment.UserCenterFragment;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.SizeUtil;
import com.u8.sdk.U8SDK;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UserCentreTest extends SdkHarness {

    /** Notices stay on the shared server and would pop up after every later login: drop them. */
    @After
    public void dropNotices() {
        server.clearNotices();
    }

    @Test
    public void tappingTheBallOpensTheUserCentre() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        View ball = ball();
        // A down and an up at the same point with no move between is a tap; the tap starts
        // MenuActivity, which next(game) is expected to return.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_UP, 10, 10);
        MenuActivity menu = next(game);
        assertTrue(centre(menu).isVisible());
    }

    @Test
    public void aDraggedBallSnapsToTheNearerEdgeAndTucksAfterThreeSeconds() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        View ball = ball();
        int width = ball.getWidth();
        int screen = game.getResources().getDisplayMetrics().widthPixels;
        // The ball is 50dp wide, so the positions below are in pixels of that width: 50 px at
        // density 1, 100 px at density 2.
        assertEquals(SizeUtil.dip2px(game, 50), width);

        // Lifting at x = screen - 60 leaves the ball in the right half, so it must snap flush to
        // the right edge, x = screen - width.
        drag(ball, 10, 10, screen - 60, 200);
        assertEquals(screen - width, ballX(ball));
        // Running 3 s of the main looper's delayed work fires the tuck, after which only a third
        // of the ball shows: with width 50, x becomes screen - 16 (integer division).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(screen - width / 3, ballX(ball));

        // Lifting at x = 60 is in the left half, so the ball snaps to x = 0.
        drag(ball, 10, 10, 60, 150);
        assertEquals(0, ballX(ball));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Tucked on the left, two thirds sit off screen; the expression divides first, so width 50
        // gives -50/3*2 = -16*2 = -32.
        assertEquals(-width / 3 * 2, ballX(ball));
        assertNull("a drag opens nothing", shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void userCentreShowsTheAccountAndSwitchesAccount() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        // The server keeps balances with two decimals, so 12.5 is stored as 12.50, the text the
        // centre must show.
        server.setBalance(account.get("uid"), "12.5");
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        MenuActivity menu = openCentre(game);
        UserCenterFragment centre = centre(menu);
        String phone = account.get("phone");

        // The balance text is filled in only after its own request returns, hence await; the
        // fields checked below are already set when the centre is shown.
        await("balance", () -> "猫币余额:12.50".equals(text(centre, "tv_fmoney")));
        assertEquals(account.get("uid"), text(centre, "tv_name"));
        assertEquals("账号ID:" + account.get("ucid"), text(centre, "tvUid"));
        // Phones are masked as the first three digits, four stars and the last four: 13912345678
        // shows as 139****5678.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(centre, "tvPhone"));
        assertEquals("已认证", text(centre, "tvIdentifyValue"));

        click(centre, "tvService");
        PasswordServiceFragment service = shown(menu, PasswordServiceFragment.class);
        assertEquals("客服电话：" + SDKConfig.getServicePhone(), text(service, "tvPhone"));
        assertEquals("客服QQ：" + SDKConfig.getServiceQQ(), text(service, "tvService"));

        click(centre, "llt_change_user");
        assertEquals(1, U8SDK.getInstance().logoutCount);
        assertFalse(BrameBexSDK.isAdd);
        assertTrue(menu.isFinishing());
        StartActivity start = next(game);
        assertTrue(top(start) instanceof LoginFragment);
    }

    @Test
    public void changesThePasswordByOldPasswordAndByPhoneCode() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        String uid = account.get("uid");
        DemoGameActivity game = loginAs(uid, "secret1");
        MenuActivity menu = openCentre(game);

        click(centre(menu), "tvPasswordChange");
        PasswordUpdateFragment update = shown(menu, PasswordUpdateFragment.class);
        type(update, "et_oldpwd", "secret1");
        type(update, "et_newpwd", "secret2");
        type(update, "et_newpwd1", "secret2");
        click(update, "rlt_ok");
        // Both copies must change: the server's account and the current user's record in UserDao
        // on the device.
        await("new password", () -> "secret2".equals(server.account(uid).get("password")));
        await("saved", () -> "secret2".equals(UserDao.getInstance(game).getCurrentUser().password));

        click(centre(menu), "tvPasswordChange");
        PasswordUpdateFragment byPhone = shown(menu, PasswordUpdateFragment.class);
        // Each click builds a new PasswordUpdateFragment, so this pass works on a new instance,
        // not the one already filled in above.
        assertNotSame(update, byPhone);
        click(byPhone, "tv_changephone");
        // The phone-code form fills et_phone with the account's bound phone by itself.
        assertEquals(account.get("phone"), text(byPhone, "et_phone"));
        // The server marks a code used once a reset succeeds, so each flow requests its own code.
        String code = requestCode(byPhone, account.get("phone"));
        type(byPhone, "et_code", code);
        type(byPhone, "et_pnewpwd", "secret3");
        click(byPhone, "rlt_ok");
        await("reset password", () -> "secret3".equals(server.account(uid).get("password")));
        await("saved", () -> "secret3".equals(UserDao.getInstance(game).getCurrentUser().password));
    }

    @Test
    public void passwordChangeChecksItsInputBeforeAsking() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        MenuActivity menu = openCentre(game);
        click(centre(menu), "tvPasswordChange");
        PasswordUpdateFragment update = shown(menu, PasswordUpdateFragment.class);

        // et_oldpwd is left empty so the old-password check fails first; each later step fixes one
        // field and breaks the next, showing the checks run as old password, new length, then
        // match.
        type(update, "et_newpwd", "secret2");
        type(update, "et_newpwd1", "secret2");
        click(update, "rlt_ok");
        assertEquals("旧密码不能为空", ShadowToast.getTextOfLatestToast());
        type(update, "et_oldpwd", "secret1");
        // abc has three characters, below the six-character minimum.
        type(update, "et_newpwd", "abc");
        click(update, "rlt_ok");
        assertEquals("新密码不能少于6位", ShadowToast.getTextOfLatestToast());
        type(update, "et_newpwd", "secret2");
        type(update, "et_newpwd1", "secret9");
        click(update, "rlt_ok");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

        click(update, "tv_changephone");
        type(update, "et_pnewpwd", "secret2");
        // In phone-code mode, with a new password but no code, the code check is what fails.
        click(update, "rlt_ok");
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        // The stored password is untouched after all four refusals.
        assertEquals("secret1", server.account(account.get("uid")).get("password"));
    }

    @Test
    public void bindsAPhoneToAnAccountWithoutOneAndUnbindsIt() throws Exception {
        // quickAccount has no bound phone, so the centre shows the unbound text and tapping
        // tvPhone opens the bind form; once a phone is bound, the same tap opens the unbind form.
        Map<String, String> account = quickAccount("secret1");
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        MenuActivity menu = openCentre(game);
        UserCenterFragment centre = centre(menu);
        assertEquals("未绑定", text(centre, "tvPhone"));

        click(centre, "tvPhone");
        PhoneBindFragment bind = shown(menu, PhoneBindFragment.class);
        String phone = newPhone();
        type(bind, "et_phone", phone);
        type(bind, "et_code", requestCode(bind, phone));
        click(bind, "rlt_ok");
        // The server accepts the bind only for a phone with no other account, a valid unused code,
        // and an account that has no phone yet.
        await("bound", () -> phone.equals(server.account(account.get("uid")).get("phone")));
        String masked = phone.substring(0, 3) + "****" + phone.substring(7);
        // The centre's phone text changes only after the reply, so the masked number is awaited.
        await("masked phone", () -> masked.equals(text(centre, "tvPhone")));

        click(centre, "tvPhone");
        PhoneUnbindFragment unbind = shown(menu, PhoneUnbindFragment.class);
        assertEquals(masked, text(unbind, "tvPhone"));
        type(unbind, "et_phone", phone);
        // A fresh code is needed: the bind above marked its code used, and a new request replaces
        // the stored one for this phone.
        type(unbind, "et_code", requestCode(unbind, phone));
        click(unbind, "rlt_ok");
        // The server clears the phone to an empty string rather than removing the key, so get
        // never returns null here.
        await("unbound", () -> server.account(account.get("uid")).get("phone").isEmpty());
        await("no phone shown", () -> "未绑定".equals(text(centre, "tvPhone")));
    }

    @Test
    public void realNameFromTheUserCentreThenTheMaskedView() throws Exception {
        // The phone's 4th-7th digits also start it ("1391"): the mask must still hide those four.
        String phone = String.format("1391391%04d", ++repeats % 10000);
        // code.html stores a fresh six-digit code for the phone and phonereg.html consumes it;
        // phonereg refuses a phone that already has an account, hence the clock-seeded repeats
        // counter in the number.
        post("user/code.html", "phone", phone);
        post("user/phonereg.html", "phone", phone, "code", server.lastCode(phone), "password", "secret1");
        // Phone registration uses the phone number as the account's uid, so the account is found
        // by phone here.
        Map<String, String> account = server.account(phone);
        // A phone-registered account starts with empty real-name fields, so login stops at the
        // real-name check, which loginSkippingRealName closes.
        DemoGameActivity game = loginSkippingRealName(account.get("uid"), "secret1");
        MenuActivity menu = openCentre(game);
        UserCenterFragment centre = centre(menu);
        assertEquals("未认证", text(centre, "tvIdentifyValue"));

        click(centre, "llAuth");
        AuthIdentifyInFragment auth = shown(menu, AuthIdentifyInFragment.class);
        type(auth, "etName", "张三");
        type(auth, "etIdentify", ID_NUMBER);
        type(auth, "etMobile", phone);
        // The server trims and upper-cases the number and checks its GB 11643 check digit before
        // storing it, so ID_NUMBER must pass that check and already be upper case for the equality
        // below.
        click(auth, "tvConfirm");
        await("verified", () -> "已认证".equals(text(centre, "tvIdentifyValue")));
        assertEquals(ID_NUMBER, server.account(account.get("uid")).get("idcard_num"));
        assertEquals("张三", server.account(account.get("uid")).get("idcard_name"));

        click(centre, "llAuth");
        AuthBindFragment bound = shown(menu, AuthBindFragment.class);
        // The bound view masks all but the name's first character, all but the first and last four
        // ID characters, and the phone's middle four digits.
        assertEquals("姓名：张**", text(bound, "etName"));
        assertEquals("身份证：1101****002X", text(bound, "etIdentify"));
        assertEquals("手机号：139****" + phone.substring(7), text(bound, "etMobile"));
    }

    @Test
    public void codeCountdownsStopWhenTheirScreenCloses() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        MenuActivity menu = openCentre(loginAs(account.get("uid"), "secret1"));
        click(centre(menu), "tvPasswordChange");
        PasswordUpdateFragment update = shown(menu, PasswordUpdateFragment.class);
        click(update, "tv_changephone");
        assertCountdownStops(update, "tv_getcode", "iv_close");
        click(centre(menu), "tvPhone");
        PhoneUnbindFragment unbind = shown(menu, PhoneUnbindFragment.class);
        type(unbind, "et_phone", account.get("phone"));
        assertCountdownStops(unbind, "tv_getcode", "iv_close");
    }

    @Test
    public void unreadableRealNameAndRechargeAnswersShowAFailure() throws Exception {
        Map<String, String> account = createAccount("secret1", false);
        MenuActivity menu = openCentre(loginSkippingRealName(account.get("uid"), "secret1"));
        click(centre(menu), "llAuth");
        AuthIdentifyInFragment auth = shown(menu, AuthIdentifyInFragment.class);
        // Replies to bind/validateidcard.html become a bare {}, with neither status nor message,
        // so the screen has to fall back to its generic failure toast.
        answer("bind/validateidcard.html", "{}");
        type(auth, "etName", "张三");
        type(auth, "etIdentify", ID_NUMBER);
        click(auth, "tvConfirm");
        awaitToast("未知错误");

        click(auth, "ivBack");
        click(centre(menu), "llt_fmoney");
        // Same for order creation: a reply without order_id must end in the create-order failure
        // toast.
        answer("fcoin/getorder.html", "{}");
        click(shown(menu, MoneyChargeFragment.class), "rlt_ok");
        awaitToast("创建订单失败");
    }

    @Test
    public void noticesShowOneAfterAnother() throws Exception {
        // Starting from no notices makes these two the only ones, listed by the server in the
        // order they were added.
        server.clearNotices();
        // The last argument is closeApp: the notice with 0 is cancelable and the one with 1 is
        // not, as the checks below show.
        server.addNotice("<p>first</p>", 1, 0);
        server.addNotice("<p>second</p>", 1, 1);
        Map<String, String> account = createAccount("secret1", true);
        loginAs(account.get("uid"), "secret1");

        // Notices come from the announcement request after login; the latest AlertDialog may still
        // be null or some other dialog, so both are checked inside await.
        await("first notice", () -> notice() != null && "<p>first</p>".equals(noticeHtml(notice())));
        AlertDialog first = notice();
        assertTrue(shadowOf(first).isCancelable());
        // Closing the first dialog is what brings up the second.
        first.findViewById(id("iv_close")).performClick();
        await("second notice", () -> notice() != first);
        AlertDialog second = notice();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("<p>second</p>", noticeHtml(second));
        assertFalse(shadowOf(second).isCancelable());
    }

    @Test
    public void webScreenLoadsItsUrlShowsItsTitleAndBackToGameClosesIt() throws Exception {
        // sn=none matches no order, so the server answers with its 404 page; only the requested
        // URL and the title are checked.
        String url = server.baseUrl() + "wxpay/h5?sn=none";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.URL, url).putExtra(WebActivity.TITLE, "公告详情");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = view(web, "webView");
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals("公告详情", text(web, "tv_title"));
        view(web, "anfan_back_game").performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void agreementPageHasNoBackToGameGoesBackAndReleasesItsWebViewWhenDestroyed()
            throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.URL, server.baseUrl()).putExtra(WebActivity.TITLE, "用户协议");
        ActivityController<WebActivity> screen = Robolectric.buildActivity(WebActivity.class, intent).setup();
        WebActivity web = screen.get();
        // The agreement title hides the back-to-game button; anfan_back closes the screen instead.
        assertEquals(View.GONE, view(web, "anfan_back_game").getVisibility());
        view(web, "anfan_back").performClick();
        assertTrue(web.isFinishing());

        WebView webView = view(web, "webView");
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand
        // before the screen is torn down.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.baseUrl());
        // The full pause, stop, destroy order runs the screen's teardown; afterwards the WebView
        // must be destroyed and mHandler must hold no pending message with what 0.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(((Handler) get(WebActivity.class, web, "mHandler")).hasMessages(0));
    }

    @Test
    public void theMenuBesideABallOnTheRightUnfoldsFromItsOwnRightEdge() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        FloatBallMgr balls = FloatBallMgr.getInstance();
        balls.initFloatBall(game);
        // Puts the ball 10 px short of the right screen edge, the case under test.
        balls.mWMParams.x = game.getResources().getDisplayMetrics().widthPixels - 10;
        balls.showFloatMenu();
        Animation unfold = ((View) get(FloatBallMgr.class, balls, "mFloatmenu")).getAnimation();
        // The menu is taken as 300 by 50 px inside a 1000 by 1000 parent, and the animation starts
        // at time 0.
        unfold.initialize(300, 50, 1000, 1000);
        unfold.setStartTime(0);
        Transformation halfway = new Transformation();
        unfold.getTransformation(100, halfway);
        float[] rightEdge = {300, 0};
        halfway.getMatrix().mapPoints(rightEdge);
        // If the unfold scales about the menu's right edge, the point (300, 0) stays put: x' = 300
        // + s·(300 - 300) = 300 for any scale s; half a pixel of float rounding is allowed.
        assertEquals(300f, rightEdge[0], 0.5f);
    }

    @Test
    public void openingAMessageMarksItReadAndDeletingRemovesIt() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        // Messages are stored under the ucid, and the server reads or deletes one only when the
        // request's user_id equals it.
        int kept = server.addMessage(account.get("ucid"), "Kept", "stays");
        int gone = server.addMessage(account.get("ucid"), "Gone", "goes");
        // The ids point at the server's messages so read and delete requests find them; the list
        // is a resizable ArrayList, since deleting takes a row out of it.
        List<MsgEntity> items = new ArrayList<>(Arrays.asList(msg(kept, "Kept"), msg(gone, "Gone")));
        MsgListAdapter adapter = new MsgListAdapter(game, items);
        ListView list = new ListView(game);
        list.setAdapter(adapter);

        // Position 1 is the Gone message, built with no convertView; its unread tag shows because
        // it has not been opened yet.
        View row = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(id("iv_tag")).getVisibility());
        row.findViewById(id("rlt_ok")).performClick();
        Dialog dialog = messageDialog();
        assertEquals("Gone", ((TextView) dialog.findViewById(id("tv_title"))).getText().toString());
        await("read", () -> "1".equals(server.message(gone).get("is_read")));
        // Passing the old row back as convertView rebinds it, showing its state after the read.
        row = adapter.getView(1, row, list);
        assertEquals(View.GONE, row.findViewById(id("iv_tag")).getVisibility());

        dialog.findViewById(id("rlt_delete")).performClick();
        assertFalse(dialog.isShowing());
        await("deleted", () -> server.message(gone) == null);
        await("row removed", () -> adapter.getCount() == 1);
        assertEquals("Kept", ((MsgEntity) adapter.getItem(0)).getTitle());
        // Only the opened message changed: Kept is still unread on the server.
        assertEquals("0", server.message(kept).get("is_read"));
    }

    // ---------------------------------------------------------------- helpers

    private static int repeats = (int) (System.nanoTime() % 10000);

    /** An account without a phone, made as the SDK's fast registration does; real-named to log in. */
    private static Map<String, String> quickAccount(String password) throws Exception {
        // The server reserves a name of bb plus six digits and returns it as a JSON string inside
        // msg, hence the second parse.
        JSONObject quick = post("user/quickregistration.html", "game_id", "0");
        String name = new JSONObject(quick.getString("msg")).getString("username");
        // rapidlogin with a reserved name creates the account with this password (six characters
        // or more) and frees the reservation.
        post("user/rapidlogin.html", "uid", name, "pwd", password);
        // The real-name record is set by ucid, which exists only once the account has been created
        // above.
        post("bind/validateidcard.html", "ucid", server.account(name).get("ucid"),
                "name", "李四", "num", ID_NUMBER);
        return server.account(name);
    }

    /** Logs in an account without a real-name record: the check screen comes, the player closes it. */
    private DemoGameActivity loginSkippingRealName(String uid, String password) throws Exception {
        DemoGameActivity game = startGame();
        StartActivity start = loginOnScreen(game, uid, password);
        await("real-name check", () -> top(start) instanceof AuthIdentifyFragment);
        click(top(start), "ivClose");
        await("login result", () -> results("4:") == 1);
        return game;
    }

    private View ball() throws Exception {
        // Reads the singleton's private mFloatball field through get.
        return (View) get(FloatBallMgr.class, FloatBallMgr.getInstance(), "mFloatball");
    }

    private static int ballX(View ball) {
        // The ball lives in its own window, so its position is the x of its
        // WindowManager.LayoutParams, not a view offset.
        return ((WindowManager.LayoutParams) ball.getLayoutParams()).x;
    }

    private static void touch(View ball, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; with no offset, the given x and y serve as both
        // the view-relative and the raw coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        ball.dispatchTouchEvent(event);
        // The event came from the pool, so it is handed back once dispatched.
        event.recycle();
        // Runs whatever the touch posted to the main looper, so position changes are in place
        // before the next event or check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down at (x, y) on the ball, moved to (toX, toY) on the screen, then lifted. */
    private static void drag(View ball, float x, float y, float toX, float toY) {
        touch(ball, MotionEvent.ACTION_DOWN, x, y);
        touch(ball, MotionEvent.ACTION_MOVE, toX, toY);
        touch(ball, MotionEvent.ACTION_UP, toX, toY);
    }

    /** The user centre as the player opens it: a tap on the float ball. */
    private MenuActivity openCentre(DemoGameActivity game) throws Exception {
        View ball = ball();
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_UP, 10, 10);
        return next(game);
    }

    private static UserCenterFragment centre(MenuActivity menu) throws Exception {
        // Reads MenuActivity's private userCenterFragment; tests keep this one reference across
        // the sub-screens they open.
        return (UserCenterFragment) get(MenuActivity.class, menu, "userCenterFragment");
    }

    /** The fragment MenuActivity.showNewFrag put on top (tagged with its class name). */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MenuActivity menu, Class<T> type) {
        // Lets pending fragment transactions and posts run before the lookup, so a fragment just
        // requested by a click is found.
        shadowOf(Looper.getMainLooper()).idle();
        T fragment = (T) menu.getFragmentManager().findFragmentByTag(type.getSimpleName());
        assertTrue(type.getSimpleName() + " shown", fragment != null && fragment.isVisible());
        return fragment;
    }

    /** Taps tv_getcode and waits for the countdown (the server has sent the code). */
    private static String requestCode(Fragment fragment, String phone) {
        click(fragment, "tv_getcode");
        // The relabelled button means the server has answered the code request; before that,
        // lastCode could be stale or null.
        await("code sent", () -> text(fragment, "tv_getcode").startsWith("重新发送"));
        // Each code request replaces the phone's stored code, so this is the one just sent.
        return server.lastCode(phone);
    }

    private static int id(String name) {
        return AFResourceUtil.getId(RuntimeEnvironment.getApplication(), name);
    }

    private static AlertDialog notice() {
        // Robolectric's most recent AlertDialog, or null if none has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String noticeHtml(AlertDialog dialog) {
        WebView content = dialog.findViewById(id("tv_wvcontent"));
        // Notice text is loaded with loadDataWithBaseURL; a dialog without tv_wvcontent gives
        // null.
        return content == null ? null : shadowOf(content).getLastLoadDataWithBaseURL().data;
    }

    private static MsgEntity msg(int id, String title) {
        MsgEntity m = new MsgEntity();
        // The id must be the server's message id as text, so read and delete requests name that
        // message.
        m.id = String.valueOf(id);
        m.title = title;
        m.content = title.toLowerCase();
        return m;
    }

    /** The last shown dialog that is not a request's progress dialog. */
    private static Dialog messageDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scanning from the newest skips progress dialogs that requests showed after the message
        // dialog opened.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no message dialog");
    }
}
