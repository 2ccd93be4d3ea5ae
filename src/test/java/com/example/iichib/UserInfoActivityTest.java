package com.example.iichib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import loginserver.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startLoginServer();
        AppTestSupport.plugIn(null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopLoginServer(server);
    }

    @Test
    public void avatarShowsTheLoggedInUser() {
        PackageSelectionActivity selection =
                AppTestSupport.openAfterOnlineLogin(PackageSelectionActivity.class, server.getPort());
        selection.findViewById(R.id.avatar_button).performClick();
        Intent next = shadowOf(selection).getNextStartedActivity();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, next).setup().get();
        assertEquals("Demo user", text(info, R.id.tv_nickname));
        assertEquals("1", text(info, R.id.tv_user_id));
        assertEquals("1级用户", text(info, R.id.tv_user_level));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)),
                text(info, R.id.tv_create_time));
        assertEquals("127.0.0.1", text(info, R.id.tv_client_ip));
        assertEquals("正常", text(info, R.id.tv_ip_blacklist_state));
        assertEquals("0", text(info, R.id.tv_remarks));
    }

    private static String text(UserInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
