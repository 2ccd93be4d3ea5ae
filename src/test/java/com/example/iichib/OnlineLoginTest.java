package com.example.iichib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.Duration;

import loginserver.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineLoginTest {
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startLoginServer();
        AppTestSupport.plugIn(null);
        AppTestSupport.acceptTerms();
        AppTestSupport.context().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("toastEnabled", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopLoginServer(server);
    }

    @Test
    public void loginOpensPackageSelectionWithTheUserAndStartsHeartbeat() {
        MainActivity main = AppTestSupport.startMain();
        Intent next = AppTestSupport.onlineLogin(main, server.getPort(), "123456");
        assertNotNull(next);
        assertEquals(PackageSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("user_id", 0));
        assertEquals("Demo user", next.getStringExtra("nickname"));
        assertEquals(1, next.getIntExtra("permissions", 0));
        assertEquals(1700000000000L, next.getLongExtra("create_time", 0));
        assertEquals("127.0.0.1", next.getStringExtra("client_ip"));
        AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedService() != null);
        assertEquals(HeartbeatService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());

        // Logged in already: the button goes straight on, with no second login
        Intent again = AppTestSupport.onlineLogin(main, server.getPort(), "123456");
        assertEquals(PackageSelectionActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("已经登录，直接跳转", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.port_edit)).setText("");
        assertEquals(PackageSelectionActivity.class.getName(),
                AppTestSupport.onlineLogin(main, server.getPort(), "123456").getComponent().getClassName());
    }

    @Test
    public void aSessionThatTheServerEndsIsLoggedInAgain() throws Exception {
        AppTestSupport.onlineLogin(AppTestSupport.startMain(), server.getPort(), "123456");
        SocketClient client = SocketClient.getInstance();
        int port = server.getPort();
        server.close();
        AppTestSupport.waitFor(() -> !client.isConnected());
        server = new LoginServer("127.0.0.1", port, Path.of("stubs/loginserver/data"));
        // The heartbeat counts a failure every 5 s from its first beat at 3 s and logs in again after the third
        AppTestSupport.waitFor(() -> client.isConnected() && client.isHeartbeatRunning(), 30000);
    }

    @Test
    public void heartbeatStopsThirtyMinutesAfterItsLatestStart() {
        ServiceController<HeartbeatService> heartbeat = Robolectric.buildService(HeartbeatService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        heartbeat.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertFalse(shadowOf(heartbeat.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertTrue(shadowOf(heartbeat.get()).isStoppedBySelf());
    }

    @Test
    public void wrongPasswordShowsItsMessage() {
        assertNull(AppTestSupport.onlineLogin(AppTestSupport.startMain(), server.getPort(), "654321"));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldIsRefused() {
        MainActivity main = AppTestSupport.startMain();
        main.findViewById(R.id.usb_button).performClick(); // the empty-field check runs with USB connected
        AppTestSupport.idle();
        assertNull(AppTestSupport.onlineLogin(main, server.getPort(), ""));
        assertEquals(main.getString(R.string.please_fill_all_fields), ShadowToast.getTextOfLatestToast());
    }
}
