package com.bramebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramebex.demo.DemoGameActivity;
import com.bramebex.sdk.engine.UserDao;
import com.bramebex.sdk.entity.UserInfo;
import com.bramebex.sdk.ui.activity.StartActivity;
import com.bramebex.sdk.ui.fragment.LoginFragment;
import com.u8.sdk.U8SDK;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class U8HostTest extends SdkHarness {

    @Test
    public void initReportsSuccessAndReadsTheServerConfig() throws Exception {
        server.setConfig("service_phone", "4009998888");
        DemoGameActivity game = startGame();
        assertEquals("1:init success", U8SDK.getInstance().results.get(0));
        assertEquals("4009998888", SDKConfig.getServicePhone());
        StartActivity start = next(game);
        assertTrue(top(start) instanceof LoginFragment);
    }

    @Test
    public void loginSavesTheAccountAndHandsTheTokenToU8() throws Exception {
        Map<String, String> account = createAccount("secret1", true);
        DemoGameActivity game = loginAs(account.get("uid"), "secret1");

        JSONObject token = new JSONObject(U8SDK.getInstance().loginResults.get(0));
        assertEquals(account.get("ucid"), token.getString("ucid"));
        assertEquals("4:token=" + token, U8SDK.getInstance().results.get(1));
        UserInfo saved = UserDao.getInstance(game).getCurrentUser();
        assertEquals(account.get("uid"), saved.uid);
        assertEquals("secret1", saved.password);
        assertTrue(BrameBexSDK.isAdd);
    }
}
