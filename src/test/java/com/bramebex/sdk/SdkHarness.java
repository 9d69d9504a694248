package com.bramebex.sdk;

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
import com.bramebex.sdk.net.HttpUtil;
import com.bramebex.sdk.ui.MyBaseActivity;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.server.SdkServer;
import com.u8.sdk.U8SDK;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: one server stand-in per sandbox (the SDK reads its settings once), the
 * SDK's and the hosts' singletons reset before each test, and helpers that drive the screens as a
 * player would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {

    protected static SdkServer server;

    @Before
    public void resetSdk() throws Exception {
        if (server == null) {
            server = SdkServer.start();
            server.useAsSdkServer();
        }
        set(U8SDK.class, "instance", null);
        set(com.u8.sdk.BrameBexSDK.class, "instance", null);
        set(BrameBexSDK.class, "sInstance", newInstance(BrameBexSDK.class));
        set(BrameBexSDK.class, "userInfo", null);
        set(BrameBexSDK.class, "CPInfo", null);
        BrameBexSDK.login = false;
        BrameBexSDK.isAdd = false;
        BrameBexSDK.list.clear();
        set(UserDao.class, "sInstance", null);
        set(FloatBallMgr.class, "sInstance", null);
        set(Role.class, "role", null);
        ((List<?>) get(MyBaseActivity.class, "activityList")).clear();
        BaseActivity.sListActivitys.clear();
        HttpUtil.appId = null;
        HttpUtil.channelId = null;
        HttpUtil.deviceId = null;
        SDKConfig.configBean = new ConfigBean();
        set(PayTask.class, "payNext", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The demo game as the U8 host starts it: init, then login opens the SDK's StartActivity. */
    protected DemoGameActivity startGame() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemoGameActivity.class)
                .putExtra("u8_server_url", server.u8Url());
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class, intent).setup().get();
        await("config read", () -> SDKConfig.configBean.service_phone != null);
        return game;
    }

    /** Opens the activity that {@code from} last started, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("nothing started from " + from.getClass().getSimpleName());
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The visible fragment on top of an SDK screen. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T top(MyBaseActivity activity) throws Exception {
        List<Fragment> fragments = (List<Fragment>) get(MyBaseActivity.class, activity, "fragmentList");
        return (T) fragments.get(fragments.size() - 1);
    }

    protected static <T extends View> T view(Activity activity, String name) {
        return activity.findViewById(AFResourceUtil.getId(activity, name));
    }

    protected static <T extends View> T view(Fragment fragment, String name) {
        return fragment.getView().findViewById(AFResourceUtil.getId(fragment.getActivity(), name));
    }

    protected static void type(Fragment fragment, String name, String text) {
        ((TextView) view(fragment, name)).setText(text);
    }

    protected static void click(Fragment fragment, String name) {
        view(fragment, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Object get(Class<?> type, String field) throws Exception {
        return get(type, null, field);
    }

    protected static Object get(Class<?> type, Object target, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    private static Object newInstance(Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}
