package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenmerel.ch347lib.CH347Manager;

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
    public void cloudOptionFetchesThePackAndTheHomePageWritesWithIt() throws Exception {
        SfpMainActivity sfp = AppTestSupport.openAfterOnlineLogin(SfpMainActivity.class, server.getPort());
        sfp.getViewPager().setCurrentItem(3, false);
        AppTestSupport.idle();
        ConfigSfpFragment config = (ConfigSfpFragment) sfp.getSupportFragmentManager().findFragmentByTag("f3");
        config.getView().findViewById(R.id.checkbox_cloud_password).performClick();
        AppTestSupport.waitFor(() -> !config.getCloudPasswords().isEmpty());
        assertEquals(Arrays.asList("11223344", "AABBCCDD"), config.getCloudPasswords());

        View settings = config.getView();
        ((CheckBox) settings.findViewById(R.id.checkbox_auto_read)).setChecked(false);
        settings.findViewById(R.id.button_fastest).performClick();
        ((EditText) settings.findViewById(R.id.enter_password_edit)).setText("");
        View home = sfp.getSupportFragmentManager().findFragmentByTag("f1").getView();
        TextView status = home.findViewById(R.id.tv_status);
        home.findViewById(R.id.read_button).performClick();
        AppTestSupport.waitFor(() -> status.getText().toString().startsWith("Read succeeded"));
        ((CheckBox) home.findViewById(R.id.checkbox_a2l)).setChecked(false); // A2 would cover the password
        home.findViewById(R.id.write_button).performClick();
        AppTestSupport.waitFor(() -> status.getText().toString().startsWith("Write succeeded"));
        UsbDevice adapter = CH347Manager.getInstance().enumDevice().get(0);
        byte[] a2 = new byte[4];
        CH347Manager.getInstance().CH347StreamI2C_RetAck(adapter, 2, new byte[]{(byte) 0xA2, 0x7B}, 4, a2);
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44}, a2);
    }
}
