/*
 * Robolectric tests that drive the player's account screens through StartActivity's fragments the
 * way a player would, typing into fields and clicking views by resource name. They then check the
 * server's accounts, the accounts UserDao keeps on the device, the toasts shown and the login
 * results U8SDK receives. Some tests change the server's config or answers and put the config back
 * in finally blocks. The helpers open the registration screen, capture the toast of a check that
 * answers at once, and tap rows of the saved-account drop-down at exact pixel positions.
 */
package com.bramebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.net.API;
import com.bramebex.sdk.ui.activity.StartActivity;
import com.bramebex.sdk.ui.fragment.AgrrementFragment;
import com.bramebex.sdk.ui.fragment.AuthIdentifyFragment;
import com.bramebex.sdk.ui.fragment.LoginFragment;
import com.bramebex.sdk.ui.fragment.PasswordControlFragment;
import com.bramebex.sdk.ui.fragment.PasswordPhoneFragment;
import com.bramebex.sdk.ui.fragment.PasswordServiceFragment;
import com.bramebex.sdk.ui.fragment.RegisterFragment;
import com.bramebex.sdk.view.AccountListView;
import com.bramebex.sdk.view.ClearTextView;
import com.u8.sdk.U8SDK;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The player's account screens: registration, saved accounts, forgotten password, real name. */
public class AccountScreensTest extends SdkHarness {

    /**
     * The quick name that the registration screen fills in becomes the account uid. After the
     * real-name screen appears, the server and UserDao both hold the typed password, and closing
     * that screen reports exactly one login with that uid and finishes StartActivity.
     */
    @Test
    public void fastRegistrationCreatesTheQuickAccountAndLogsIn() throws Exception {
        StartActivity start = next(startGame());
        RegisterFragment register = openRegister(start);
        String uid = text(register, "etNameFast");
        type(register, "etPasswordFast", "quick123");
        click(register, "tvLogin");
        await("real-name screen", () -> top(start) instanceof AuthIdentifyFragment);

        assertEquals("quick123", server.account(uid).get("password"));
        UserInfo saved = UserDao.getInstance(start).getCurrentUser();
        assertEquals(uid, saved.uid);
        assertEquals("quick123", saved.password);
        // No "4:" result exists while the real-name screen is open; the close below is what
        // produces it.
        assertEquals(0, results("4:"));
        click(top(start), "ivClose");   // the config does not require a real name
        assertEquals(1, results("4:"));
        assertEquals(uid, new JSONObject(U8SDK.getInstance().loginResults.get(0)).getString("uid"));
        assertTrue(start.isFinishing());
    }

    /**
     * The agreement link loads API.AGRREMENT in a WebView, and its back button returns to the
     * same, visible registration fragment. The test then registers with a phone number, the
     * server's SMS code and a password.
     */
    @Test
    public void phoneRegistrationAndTheAgreementScreen() throws Exception {
        StartActivity start = next(startGame());
        RegisterFragment register = openRegister(start);
        click(register, "tvAgrrement");
        AgrrementFragment agreement = top(start);
        WebView page = view(agreement, "webView");
        assertEquals(API.AGRREMENT, shadowOf(page).getLastLoadedUrl());
        click(agreement, "ivBack");
        // assertSame proves that the registration fragment was kept rather than recreated while
        // the agreement screen was shown.
        assertSame(register, top(start));
        assertFalse(register.isHidden());

        String phone = newPhone();
        click(register, "rbRegisterPhone");
        type(register, "etName", phone);
        click(register, "tvVerifyCodeGet");
        // The code is only known once the server has recorded one for this phone, so the test
        // waits for it before typing it.
        await("SMS code", () -> server.lastCode(phone) != null);
        type(register, "etVerifyCode", server.lastCode(phone));
        type(register, "etPassword", "phone123");
        click(register, "tvLogin");
        await("real-name screen", () -> top(start) instanceof AuthIdentifyFragment);

        assertEquals("phone123", server.account(phone).get("password"));
        UserInfo saved = UserDao.getInstance(start).getCurrentUser();
        assertEquals(phone, saved.uid);
        assertEquals("phone123", saved.password);
    }

    /**
     * Two accounts stored through UserDao before start appear in the login drop-down. Tapping a
     * row left of its mark fills both fields and closes the popup. Tapping on the mark asks for
     * confirmation and then deletes that account from UserDao and from the list adapter.
     */
    @Test
    public void savedAccountsDropDownPicksOneAndDeletesOne() throws Exception {
        UserDao dao = UserDao.getInstance(RuntimeEnvironment.getApplication());
        dao.insertUser(new UserInfo("first01", "pass01"));
        dao.insertUser(new UserInfo("second02", "pass02"));
        StartActivity start = next(startGame());
        LoginFragment login = top(start);
        // Emptying both fields first means the values checked after the tap can only have come
        // from the picked row.
        type(login, "etName", "");
        type(login, "etPassword", "");

        click(login, "ivUserSelect");
        // The popup is read from LoginFragment's private mPulldownPW field; its content view is
        // the AccountListView whose rows are tapped.
        PopupWindow popup = (PopupWindow) get(LoginFragment.class, login, "mPulldownPW");
        AccountListView list = (AccountListView) popup.getContentView();
        tapRow(list, "first01", false);
        assertEquals("first01", text(login, "etName"));
        assertEquals("pass01", text(login, "etPassword"));
        assertFalse(popup.isShowing());

        // Picking a row closed the popup, so it is opened again before the second row is tapped.
        click(login, "ivUserSelect");
        tapRow(list, "second02", true);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除该账号信息?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work queued by the positive button run before UserDao
        // and the adapter are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dao.getAllUserInfo().size());
        assertEquals("first01", dao.getAllUserInfo().get(0).uid);
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Contact details set in the server config before StartActivity starts appear on the service
     * screen. The defaults are restored in finally, so later tests see them even if the start
     * fails. A phone reset then changes the password on both the server and the device and reports
     * one login that carries the account's ucid.
     */
    @Test
    public void forgotPasswordByPhoneLogsInAndServiceScreenShowsContacts() throws Exception {
        Map<String, String> account = createAccount("oldpass1", true);
        String phone = account.get("phone");
        server.setConfig("service_phone", "4005556666");
        server.setConfig("service_qq", "12345678");
        StartActivity start;
        try {
            start = next(startGame());
        } finally {
            server.setConfig("service_phone", "4001234567");
            server.setConfig("service_qq", "800800800");
        }
        click(top(start), "tvPasswordForget");
        PasswordControlFragment control = top(start);
        click(control, "tvServiceGet");
        PasswordServiceFragment service = top(start);
        assertEquals("客服电话：4005556666", text(service, "tvPhone"));
        assertEquals("客服QQ：12345678", text(service, "tvService"));
        click(service, "ivBack");

        click(control, "tvPhoneGet");
        PasswordPhoneFragment reset = top(start);
        type(reset, "etName", phone);
        click(reset, "tvVerifyCodeGet");
        // The toast shows that the code request has finished, so server.lastCode(phone) is set by
        // the time it is read below.
        awaitToast("验证码已发送");
        type(reset, "etVerifyCode", server.lastCode(phone));
        type(reset, "etPassword", "newpass1");
        click(reset, "tvLogin");
        await("screens closed", start::isFinishing);

        assertEquals("newpass1", server.account(phone).get("password"));
        assertEquals("newpass1", UserDao.getInstance(start).getCurrentUser().password);
        assertEquals(1, results("4:"));
        assertEquals(account.get("ucid"),
                new JSONObject(U8SDK.getInstance().loginResults.get(0)).getString("ucid"));
    }

    /**
     * For an account created with false, login leads to the real-name screen. Confirming a name
     * and ID_NUMBER stores both on the server account, reports the login and finishes
     * StartActivity.
     */
    @Test
    public void realNameCheckAfterLoginRecordsTheIdAndReportsLogin() throws Exception {
        Map<String, String> account = createAccount("realpw1", false);
        StartActivity start = loginOnScreen(startGame(), account.get("uid"), "realpw1");
        await("real-name screen", () -> top(start) instanceof AuthIdentifyFragment);
        AuthIdentifyFragment auth = top(start);
        assertEquals(0, results("4:"));

        type(auth, "etName", "李四");
        type(auth, "etIdentify", ID_NUMBER);
        click(auth, "tvConfirm");
        await("login result", () -> results("4:") == 1);
        assertEquals("李四", server.account(account.get("uid")).get("idcard_name"));
        assertEquals(ID_NUMBER, server.account(account.get("uid")).get("idcard_num"));
        assertTrue(start.isFinishing());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void loginScreenChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        // An empty account and then an empty password are refused with a toast before any request
        // is made. A wrong password reaches the server, whose refusal appears as a toast, with no
        // login result and no current user saved.
        Map<String, String> account = createAccount("rightpw1", true);
        StartActivity start = next(startGame());
        LoginFragment login = top(start);
        assertEquals("账号不能为空", toastAfter(login, "tvLogin"));
        type(login, "etName", account.get("uid"));
        assertEquals("密码不能为空", toastAfter(login, "tvLogin"));
        type(login, "etPassword", "wrongpw1");
        click(login, "tvLogin");
        awaitToast("密码错误");
        assertEquals(0, results("4:"));
        assertNull(UserDao.getInstance(start).getCurrentUser());
    }

    /**
     * Checks the validation order on the phone registration and reset forms. The phone format is
     * checked when a code is requested, and the password length (six characters at least, so
     * "12345" fails) is checked before the agreement. No account reaches the server.
     */
    @Test
    public void phoneFormsRefuseBadPhonesShortPasswordsAndNoAgreement() throws Exception {
        StartActivity start = next(startGame());
        RegisterFragment register = openRegister(start);
        click(register, "rbRegisterPhone");
        // Ten digits starting with 2 fail the phone pattern of 1 followed by ten digits.
        type(register, "etName", "2391234567");
        assertEquals("手机号码格式不对", toastAfter(register, "tvVerifyCodeGet"));
        String phone = newPhone();
        type(register, "etName", phone);
        type(register, "etVerifyCode", "123456");
        type(register, "etPassword", "12345");
        assertEquals("密码不能少于6位", toastAfter(register, "tvLogin"));
        // Earlier registrations succeed without touching cbAgrrement, so the box starts ticked and
        // this click unticks it. With a six-character password the agreement check is now what
        // refuses.
        click(register, "cbAgrrement");
        type(register, "etPassword", "123456");
        assertEquals("请先勾选同意用户服务协议", toastAfter(register, "tvLogin"));
        assertNull(server.account(phone));

        // tvBack leaves registration; the forgotten-password path then leads from that screen to
        // the phone reset form.
        click(register, "tvBack");
        click(top(start), "tvPasswordForget");
        click(top(start), "tvPhoneGet");
        PasswordPhoneFragment reset = top(start);
        type(reset, "etName", "1391234");
        assertEquals("手机号码格式不对", toastAfter(reset, "tvVerifyCodeGet"));
        type(reset, "etName", phone);
        type(reset, "etVerifyCode", "123456");
        type(reset, "etPassword", "12345");
        assertEquals("密码不能少于6位", toastAfter(reset, "tvLogin"));
    }

    /**
     * The ID number is checked before the name, and both checks run before any request. A
     * filled-in name with an ID number the server refuses shows the toast, leaves idcard_num
     * empty, reports no login and keeps the screen on top.
     */
    @Test
    public void realNameScreenChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        Map<String, String> account = createAccount("realpw2", false);
        StartActivity start = loginOnScreen(startGame(), account.get("uid"), "realpw2");
        await("real-name screen", () -> top(start) instanceof AuthIdentifyFragment);
        AuthIdentifyFragment auth = top(start);
        assertEquals("身份证不能为空", toastAfter(auth, "tvConfirm"));
        type(auth, "etIdentify", ID_NUMBER);
        assertEquals("姓名不能为空", toastAfter(auth, "tvConfirm"));
        type(auth, "etName", "王五");
        type(auth, "etIdentify", "110105194912310021");   // wrong check digit
        click(auth, "tvConfirm");
        awaitToast("身份证号码不正确");
        assertEquals("", server.account(account.get("uid")).get("idcard_num"));
        assertEquals(0, results("4:"));
        assertSame(auth, top(start));
    }

    /**
     * Answers of {} from bind/exist.html and bind/validateidcard.html carry no usable fields. The
     * first still leads to the real-name screen, even for an account created with true, and the
     * second ends in the unknown-error toast with no login result.
     */
    @Test
    public void unreadableRealNameAnswersLeadToTheCheckScreenAndItsMessage() throws Exception {
        Map<String, String> account = createAccount("realpw4", true);
        answer("bind/exist.html", "{}");
        StartActivity start = loginOnScreen(startGame(), account.get("uid"), "realpw4");
        await("real-name screen", () -> top(start) instanceof AuthIdentifyFragment);
        // This answer is replaced only once the screen is showing, so it affects the confirm
        // request below.
        answer("bind/validateidcard.html", "{}");
        AuthIdentifyFragment auth = top(start);
        type(auth, "etName", "李四");
        type(auth, "etIdentify", ID_NUMBER);
        click(auth, "tvConfirm");
        awaitToast("未知错误");
        assertEquals(0, results("4:"));
    }

    /**
     * Each phone form gets a new number so its code request passes the phone check, and
     * assertCountdownStops is given that form's own close control: tvBack on registration, ivBack
     * on reset.
     */
    @Test
    public void codeCountdownsStopWhenTheirScreenCloses() throws Exception {
        StartActivity start = next(startGame());
        RegisterFragment register = openRegister(start);
        click(register, "rbRegisterPhone");
        type(register, "etName", newPhone());
        assertCountdownStops(register, "tvVerifyCodeGet", "tvBack");
        click(top(start), "tvPasswordForget");
        click(top(start), "tvPhoneGet");
        PasswordPhoneFragment reset = top(start);
        type(reset, "etName", newPhone());
        assertCountdownStops(reset, "tvVerifyCodeGet", "ivBack");
    }

    /**
     * With is_verified set to true in the config, the real-name screen hides ivClose. Its back
     * button returns to a visible login screen without reporting a login or finishing
     * StartActivity, and the flag is restored in finally.
     */
    @Test
    public void realNameRequiredByConfigHasNoCloseAndBackReturnsToLogin() throws Exception {
        Map<String, String> account = createAccount("realpw3", false);
        server.setConfig("is_verified", "true");
        StartActivity start;
        try {
            start = loginOnScreen(startGame(), account.get("uid"), "realpw3");
            await("real-name screen", () -> top(start) instanceof AuthIdentifyFragment);
        } finally {
            server.setConfig("is_verified", "false");
        }
        AuthIdentifyFragment auth = top(start);
        assertEquals(View.GONE, view(auth, "ivClose").getVisibility());
        click(auth, "ivBack");
        LoginFragment login = top(start);
        assertFalse(login.isHidden());
        assertEquals(0, results("4:"));
        assertFalse(start.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** The registration screen, once its quick name has arrived (and its toast been shown). */
    private static RegisterFragment openRegister(StartActivity start) throws Exception {
        click(top(start), "tvRegister");
        RegisterFragment register = top(start);
        // etNameFast is filled only after the quick name arrives, and callers read it as the new
        // account's uid.
        await("quick name", () -> !text(register, "etNameFast").isEmpty());
        return register;
    }

    /** The toast a click shows at once (input checks answer before any request). */
    private static String toastAfter(Fragment fragment, String name) {
        // Clearing the recorded toasts first stops a toast from an earlier step being returned
        // when the click shows none.
        ShadowToast.reset();
        click(fragment, name);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a row of the drop-down on its clear mark (x = width - totalPaddingRight) or just left of it. */
    private static void tapRow(AccountListView list, String uid, boolean onMark) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView asks the adapter for a new row that is not attached to anything,
            // so it has no size until it is measured and laid out below.
            ClearTextView row = (ClearTextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals(uid)) {
                // The width is fixed at exactly 600 px and the height is left free; without this
                // layout getWidth would be 0 and the mark position meaningless.
                row.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                row.layout(0, 0, 600, row.getMeasuredHeight());
                int mark = row.getWidth() - row.getTotalPaddingRight();
                // Only ACTION_UP is sent because ClearTextView reports on release. Since its check
                // is x >= width - totalPaddingRight, x equal to mark lands on the mark and mark -
                // 1 lands just left of it, at half the row's height.
                MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                        onMark ? mark : mark - 1, row.getHeight() / 2f, 0);
                row.dispatchTouchEvent(up);
                // Runs whatever the listener queued on the main looper, such as closing the popup
                // or showing the delete dialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row's text equals uid.
        fail("no row " + uid);
    }
}
