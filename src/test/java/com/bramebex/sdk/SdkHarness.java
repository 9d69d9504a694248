/*
 * Base class for the Robolectric tests. Before each test it starts the shared SdkServer once and
 * points the SDK at it, then uses reflection to reset the static singletons of the SDK, the U8
 * host and the payment library, and grants the phone-state and storage permissions. Tests create
 * accounts through the SDK's own request protocol with post and createAccount, drive screens with
 * next, top, type and click, and wait for background answers with await, which keeps running the
 * main looper. answer lets a test replace one server route, and restoreAnswers puts every replaced
 * route back after the test.
 */
package com.bramebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bramebex.demo.DemoGameActivity;
import com.bramebex.sdk.activity.BaseActivity;
import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.ConfigBean;
import com.bramebex.sdk.entity.Role;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.HttpUtil;
import com.bramebex.sdk.ui.MyBaseActivity;
import com.bramebex.sdk.ui.activity.StartActivity;
import com.bramebex.sdk.ui.fragment.LoginFragment;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.server.SdkServer;
import com.u8.sdk.U8SDK;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: one server stand-in per sandbox (the SDK reads its settings once), the
 * SDK's and the hosts' singletons reset before each test, and helpers that drive the screens as a
 * player would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {

    /**
     * Static, so one server serves every test in the same class loader; accounts made by earlier
     * tests stay on it.
     */
    protected static SdkServer server;

    @Before
    public void resetSdk() throws Exception {
        // Started only once; useAsSdkServer then points the SDK's requests at it.
        if (server == null) {
            server = SdkServer.start();
            server.useAsSdkServer();
        }
        set(U8SDK.class, "instance", null);
        set(com.u8.sdk.BrameBexSDK.class, "instance", null);
        set(BrameBexSDK.class, "sInstance", newInstance(BrameBexSDK.class));
        set(BrameBexSDK.class, "userInfo", null);
        set(BrameBexSDK.class, "cpInfo", null);
        // Static flags and the list on BrameBexSDK carry over between tests in the same sandbox,
        // so they are reset by hand.
        BrameBexSDK.login = false;
        BrameBexSDK.isAdd = false;
        BrameBexSDK.list.clear();
        set(UserDao.class, "sInstance", null);
        set(FloatBallMgr.class, "sInstance", null);
        set(Role.class, "role", null);
        ((List<?>) get(MyBaseActivity.class, "activityList")).clear();
        BaseActivity.sListActivitys.clear();
        // Nulled so each test sets the ids it needs before HttpUtil's plain requests read them.
        HttpUtil.appId = null;
        HttpUtil.channelId = null;
        HttpUtil.deviceId = null;
        // A fresh ConfigBean, so config read in an earlier test does not carry over.
        SDKConfig.configBean = new ConfigBean();
        set(PayTask.class, "payNext", false);
        // Granted by default; a test can deny them again, as the permission test does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Until the test ends, the server answers {@code path} with status 1 and this payload. */
    @SuppressWarnings("unchecked")
    protected static void answer(String path, String payload) throws Exception {
        // ok is private and static in SdkServer; it builds the status 1 reply once, with an empty
        // first argument, and that same object then answers every later call.
        Method ok = SdkServer.class.getDeclaredMethod("ok", String.class, String.class);
        ok.setAccessible(true);
        Object reply = ok.invoke(null, "", payload);
        Map<String, Function<Object, Object>> routes =
                (Map<String, Function<Object, Object>>) get(SdkServer.class, server, "routes");
        // routes.put returns the route being replaced; putIfAbsent keeps only the first one, so
        // answering the same path twice still restores the server's own route, not the first
        // override.
        replaced.putIfAbsent(path, routes.put(path, p -> reply));
    }

    /**
     * Original routes keyed by path, filled by answer and emptied after every test.
     */
    private static final Map<String, Function<Object, Object>> replaced = new HashMap<>();

    @After
    @SuppressWarnings("unchecked")
    public void restoreAnswers() throws Exception {
        ((Map<String, Object>) get(SdkServer.class, server, "routes")).putAll(replaced);
        // Cleared so the next test's overrides start from the restored routes.
        replaced.clear();
    }

    /** The demo game as the U8 host starts it: init, then login opens the SDK's StartActivity. */
    protected DemoGameActivity startGame() {
        // The extra hands the U8 host the server's U8 address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemoGameActivity.class)
                .putExtra("u8_server_url", server.u8Url());
        // setup runs the activity through create, start and resume.
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class, intent).setup().get();
        // The config answer arrives on a background thread; waiting for service_phone ensures that
        // later reads of SDKConfig see it.
        await("config read", () -> SDKConfig.configBean.service_phone != null);
        return game;
    }

    /** A new mainland mobile number for each call (the server keeps its accounts across tests). */
    protected static String newPhone() {
        // Formats the counter as eight digits after 139, giving 11 digits; for example a counter
        // of 1234567 becomes 1234568 and gives 13901234568.
        return String.format("139%08d", ++counter);
    }

    /**
     * Seeded from nanoTime modulo 10,000,000 so separate runs start at different numbers, because
     * the server keeps accounts across tests and each call must register an unused phone.
     */
    private static int counter = (int) (System.nanoTime() % 10000000);

    /** An id number whose check digit is right. */
    protected static final String ID_NUMBER = "11010519491231002X";

    /**
     * An account made through the SDK's own request protocol: a code, phone registration, and a
     * real-name record when asked for. Returns the server's copy.
     */
    protected static Map<String, String> createAccount(String password, boolean realName)
            throws Exception {
        String phone = newPhone();
        post("user/code.html", "phone", phone);
        post("user/phonereg.html", "phone", phone, "code", server.lastCode(phone),
                "password", password);
        // The real-name record uses the account's ucid from the server and the fixed id number.
        if (realName) {
            post("bind/validateidcard.html", "ucid", server.account(phone).get("ucid"),
                    "name", "张三", "num", ID_NUMBER, "phone", phone);
        }
        return server.account(phone);
    }

    /** One request as NormalThreadPhp sends it; fails unless the server answers status 1. */
    protected static JSONObject post(String path, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // Arguments are read as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        JSONObject answer = new JSONObject(
                HttpUtil.postPHPRequest(DataInterface.getURL(path), params, 10000));
        // The failure message includes the path and the full answer, so a refused step names which
        // request failed and why.
        assertEquals(path + ": " + answer, 1, answer.getInt("status"));
        return answer;
    }

    /** The game started and the player logged in on the SDK's login screen. */
    protected DemoGameActivity loginAs(String uid, String password) throws Exception {
        DemoGameActivity game = startGame();
        loginOnScreen(game, uid, password);
        // Waits until exactly one U8 result carries the login prefix 4:.
        await("login result", () -> results("4:") == 1);
        return game;
    }

    /** The account typed into the login screen the game opened, and submitted. */
    protected StartActivity loginOnScreen(DemoGameActivity game, String uid, String password) {
        // Consumes the intent the game started and opens it as the SDK's login activity.
        StartActivity start = next(game);
        LoginFragment login = top(start);
        type(login, "etName", uid);
        type(login, "etPassword", password);
        click(login, "tvLogin");
        return start;
    }

    /** How many U8 results start with the prefix, e.g. "4:". */
    protected static int results(String prefix) {
        int n = 0;
        // results is the U8 host's record of callbacks, each a code, a colon and text.
        for (String result : U8SDK.getInstance().results) {
            if (result.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /** Opens the activity that {@code from} last started, as the system would. */
    protected static <T extends Activity> T next(Activity from) {
        return SdkHarness.<T>nextController(from).get();
    }

    /** Like next(from), but keeps the controller so a test can pause and resume the screen. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> nextController(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("nothing started from " + from.getClass().getSimpleName());
        }
        try {
            // The class comes from the intent's component name, so the activity type follows
            // whatever the code started.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    protected static void await(String what, BooleanSupplier condition) {
        // A 15-second deadline; each pass runs pending main-looper work first, so callbacks posted
        // from background threads can change the condition.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short pause lets the background threads make progress without spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Asks for a code, then closes the screen mid-countdown: the button's text stays as it was. */
    protected static void assertCountdownStops(Fragment fragment, String button, String close) {
        click(fragment, button);
        // The countdown has started once the button text begins with 重新发送.
        await("countdown", () -> text(fragment, button).startsWith("重新发送"));
        TextView shown = view(fragment, button);
        String text = shown.getText().toString();
        click(fragment, close);
        // Advances the main looper's clock by three seconds; a countdown still running would have
        // changed the text by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(text, shown.getText().toString());
    }

    protected static void awaitToast(String text) {
        // Compares with the latest toast only, so a matching toast followed by another one does
        // not count.
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The visible fragment on top of an SDK screen. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T top(MyBaseActivity activity) {
        try {
            // fragmentList is private to MyBaseActivity, and its last entry is taken as the one on
            // top; an empty list throws, which surfaces as an AssertionError.
            List<Fragment> fragments = (List<Fragment>) get(MyBaseActivity.class, activity, "fragmentList");
            return (T) fragments.get(fragments.size() - 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static <T extends View> T view(Activity activity, String name) {
        // Resolves the id from the resource name, then finds the view in the activity.
        return activity.findViewById(AFResourceUtil.getId(activity, name));
    }

    protected static <T extends View> T view(Fragment fragment, String name) {
        // Fragment views are searched from the fragment's root view, with the id resolved through
        // its activity.
        return fragment.getView().findViewById(AFResourceUtil.getId(fragment.getActivity(), name));
    }

    protected static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    protected static String text(Fragment fragment, String name) {
        return ((TextView) view(fragment, name)).getText().toString();
    }

    protected static void type(Fragment fragment, String name, String text) {
        ((TextView) view(fragment, name)).setText(text);
    }

    protected static void click(Fragment fragment, String name) {
        view(fragment, name).performClick();
        // Runs posted main-thread work, so the click's immediate effects are visible on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // With a null target, only static fields can be set this way.
        f.set(null, value);
    }

    protected static Object get(Class<?> type, String field) throws Exception {
        return get(type, null, field);
    }

    /**
     * A null target reads a static field; otherwise the field belongs to that object.
     */
    protected static Object get(Class<?> type, Object target, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    private static Object newInstance(Class<?> type) throws Exception {
        // setAccessible lets this reach a private no-argument constructor, so resetSdk can make a
        // fresh BrameBexSDK.
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}
