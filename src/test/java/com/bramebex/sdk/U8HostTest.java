package com.bramebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramebex.demo.DemoGameActivity;
import com.bramebex.sdk.ui.activity.StartActivity;
import com.bramebex.sdk.ui.fragment.LoginFragment;
import com.u8.sdk.U8SDK;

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
}
