/*
 * Drives the demo game through the U8 host against the shared server: init and config, login from
 * the SDK's screen, refused permissions, switching account and logging out, role uploads and the
 * exit dialog. Each test creates its own account and logs in through loginAs. It then calls the
 * game's user or pay plugin and checks U8SDK's recorded results and counters, the server's role
 * lists and the activities the game started.
 */
package com.bramebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bramebex.demo.DemoGameActivity;
import com.bramebex.sdk.activity.MenuActivity;
import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.ui.MyBaseActivity;
import com.bramebex.sdk.ui.activity.StartActivity;
import com.bramebex.sdk.ui.fragment.LoginFragment;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class U8HostTest extends SdkHarness {

    @Test
    public void initReportsSuccessAndReadsTheServerConfig() throws Exception {
        // The server setting is changed only for this start and restored in finally, since later
        // tests share the server.
        server.setConfig("service_phone", "4009998888");
        DemoGameActivity game;
        try {
            game = startGame();
        } finally {
            server.setConfig("service_phone", "4001234567");
        }
        // The first host result comes from init.
        assertEquals("1:init success", U8SDK.getInstance().results.get(0));
        assertEquals("4009998888", SDKConfig.getServicePhone());
        StartActivity start = next(game);
        // The first SDK screen opens on the login fragment.
        assertTrue(top(start) instanceof LoginFragment);
    }

    @Test
    public void loginSavesTheAccountAndHandsTheTokenToU8() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");

        // loginResults holds the raw token, and results repeats it with the prefix 4:token= as the
        // second entry after init.
        JSONObject token = new JSONObject(U8SDK.getInstance().loginResults.get(0));
        assertEquals(account.get("ucid"), token.getString("ucid"));
        assertEquals("4:token=" + token, U8SDK.getInstance().results.get(1));
        UserInfo saved = UserDao.getInstance(game).getCurrentUser();
        assertEquals(account.get("uid"), saved.uid);
        // The store hands the password back as typed.
        assertEquals("secret1", saved.password);
        assertTrue(BrameBexSDK.isAdd);
    }

    @Test
    public void refusedPermissionsCloseTheLoginScreenWithAHintAndDestroyedItLeavesTheList()
            throws Exception {
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Denied before start; the result is then delivered by hand with request code 1000 and
        // both permissions refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        ActivityController<StartActivity> start = nextController(startGame());
        start.get().onRequestPermissionsResult(1000, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(start.get().isFinishing());
        awaitToast("请重新启动获取权限或手动配置权限");
        // Destroying the screen removes it from MyBaseActivity's list.
        start.pause().stop().destroy();
        assertFalse(((List<?>) get(MyBaseActivity.class, "activityList")).contains(start.get()));
    }

    @Test
    public void switchAccountLogsOutAndShowsLoginAgain() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        // Clears the login screen's start, so only what switchLogin starts is seen.
        shadowOf(game).clearNextStartedActivities();

        game.user.switchLogin();

        // switchLogin clears both flags, reports one logout to U8 and opens StartActivity again.
        assertFalse(BrameBexSDK.isAdd);
        assertFalse(BrameBexSDK.login);
        assertEquals(1, U8SDK.getInstance().logoutCount);
        assertEquals(StartActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutTellsU8Only() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        shadowOf(game).clearNextStartedActivities();

        game.user.logout();

        assertEquals(1, U8SDK.getInstance().logoutCount);
        // Unlike switchLogin, logout keeps isAdd and starts nothing.
        assertTrue(BrameBexSDK.isAdd);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void enteringTheGameUploadsTheRoleToU8AndTheSdkServer() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        // Counted first, since earlier tests left roles on the shared server.
        int u8Before = server.u8Roles().size();

        // Data type 3 with level 5.
        game.user.submitExtraData(role(3, "r" + account.get("ucid"), "5"));

        // Both servers answer in the background; the wait ends when U8 has one new role and the
        // SDK server's last role is this one.
        await("role uploads", () -> server.u8Roles().size() == u8Before + 1
                && lastRole().get("role_id").equals("r" + account.get("ucid")));
        Map<String, String> u8 = server.u8Roles().get(u8Before);
        assertEquals("r" + account.get("ucid"), u8.get("roleID"));
        assertEquals("1", u8.get("userID"));
        assertEquals("0", u8.get("firstLogin"));
        assertEquals(account.get("ucid"), lastRole().get("ucid"));
        assertEquals("5", lastRole().get("role_level"));
    }

    @Test
    public void aRoleGoesToTheSdkServerOnlyWhenItChanged() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");
        String roleId = "r" + account.get("ucid");

        game.user.submitExtraData(role(2, roleId, "1"));
        await("first upload", () -> roleId.equals(lastRole().get("role_id")));
        // Uploads so far, taken after the first type-2 submission arrived.
        int uploads = server.roles().size();
        game.user.submitExtraData(role(2, roleId, "1"));
        game.user.submitExtraData(role(1, roleId, "2"));
        game.user.submitExtraData(role(2, roleId, "2"));
        await("changed role", () -> "2".equals(lastRole().get("role_level")));

        // Only one upload for the three later calls: repeating an unchanged role sent nothing, and
        // level 2 arrived once.
        assertEquals(uploads + 1, server.roles().size());
    }

    @Test
    public void exitAsksFirstAndThePluginsNameWhatTheySupportAndTheAccountCentreOpens()
            throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = startGame();
        // Before login the account-centre call answers false.
        assertFalse(game.user.showAccountCenter());
        loginOnScreen(game, account.get("uid"), "secret1");
        await("login result", () -> results("4:") == 1);
        // loginOnScreen already took the login screen's intent, so anything left would have been
        // opened by the earlier showAccountCenter.
        assertNull("nothing opens before login", shadowOf(game).getNextStartedActivity());

        game.user.exit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否确定退出游戏", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the dialog and leaves the game running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());

        assertTrue(game.user.isSupportMethod("switchLogin"));
        assertFalse(game.user.isSupportMethod("pay"));
        assertTrue(game.pay.isSupportMethod("pay"));
        // After login the call still answers false, but it opens MenuActivity, which shows the
        // logged-in uid.
        assertFalse(game.user.showAccountCenter());
        MenuActivity menu = next(game);
        assertEquals(account.get("uid"), text(menu, "tv_name"));
    }

    /**
     * Server 7 and the names are fixed; only type, role id and level vary between calls.
     */
    private static UserExtraData role(int type, String roleId, String level) {
        UserExtraData data = new UserExtraData();
        data.setDataType(type);
        data.setRoleID(roleId);
        data.setRoleName("勇士");
        data.setRoleLevel(level);
        data.setServerID(7);
        data.setServerName("一区");
        return data;
    }

    private static Map<String, String> lastRole() {
        List<Map<String, String>> roles = server.roles();
        // An empty map while no role exists, so a condition reading a key gets null.
        return roles.isEmpty() ? new HashMap<String, String>() : roles.get(roles.size() - 1);
    }
}
