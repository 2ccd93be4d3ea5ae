package com.example.iichib;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import loginserver.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class CloudPasswordTest {
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startLoginServer();
        AppTestSupport.plugIn("stubs/data/sfp.bin");
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopLoginServer(server);
    }

    @Test
    public void cloudOptionFetchesThePackForTheHomePage() {
        SfpMainActivity sfp = AppTestSupport.openAfterOnlineLogin(SfpMainActivity.class, server.getPort());
        sfp.getViewPager().setCurrentItem(3, false);
        AppTestSupport.idle();
        ConfigSfpFragment config = (ConfigSfpFragment) sfp.getSupportFragmentManager().findFragmentByTag("f3");
        config.getView().findViewById(R.id.checkbox_cloud_password).performClick();
        AppTestSupport.waitFor(() -> !config.getCloudPasswords().isEmpty());
        assertEquals(Arrays.asList("11223344", "AABBCCDD"), config.getCloudPasswords());
    }
}
