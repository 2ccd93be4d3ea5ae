package com.example.iichib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Package selection after an offline login: its pages, the screens it opens and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class PackageSelectionTest {

    @After
    public void tearDown() {
        AppTestSupport.closeAdapter();
    }

    private static PackageSelectionActivity open() throws Exception {
        AppTestSupport.plugIn("stubs/data/sfp.bin");
        return AppTestSupport.openAfterOfflineLogin(PackageSelectionActivity.class);
    }

    /** Clicks the view and starts the screen it asks for, with the intent it gives. */
    private static Activity clickAndStart(Activity from, int id, Class<? extends Activity> expected) {
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(expected, next).setup().get();
        AppTestSupport.idle();
        assertFalse(started.isFinishing());
        return started;
    }

    @Test
    public void opensTheModuleScreensAndUserInfo() throws Exception {
        PackageSelectionActivity activity = open();
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.view_pager)).getCurrentItem());
        clickAndStart(activity, R.id.sfp_button, SfpMainActivity.class);
        clickAndStart(activity, R.id.qsfp_button, QsfpMainActivity.class);
        clickAndStart(activity, R.id.xfp_button, XfpMainActivity.class);
        clickAndStart(activity, R.id.cmis_button, CmisMainActivity.class);
        Activity user = clickAndStart(activity, R.id.avatar_button, UserInfoActivity.class);
        assertTrue(user.getIntent().getBooleanExtra("is_offline_login", false));
    }

    @Test
    public void settingsPageStoresLogToastAndHideServerFirmware() throws Exception {
        PackageSelectionActivity activity = open();
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(0, false);
        AppTestSupport.idle();
        ((CheckBox) activity.findViewById(R.id.checkbox_log_enabled)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkbox_toast_enabled)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkbox_hide_server_firmware)).setChecked(true);
        activity.findViewById(R.id.button_save_config).performClick();
        AppTestSupport.idle();
        SharedPreferences prefs = activity.getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("logEnabled", false));
        assertTrue(MainActivity.isToastEnabled(activity));
        assertTrue(prefs.getBoolean("hideServerFirmware", false));
        assertEquals(1, pager.getCurrentItem());

        PackageSelectionActivity again = AppTestSupport.openAfterOfflineLogin(PackageSelectionActivity.class);
        ((ViewPager2) again.findViewById(R.id.view_pager)).setCurrentItem(0, false);
        AppTestSupport.idle();
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_hide_server_firmware)).isChecked());

        ((CheckBox) again.findViewById(R.id.checkbox_toast_enabled)).setChecked(true);
        again.findViewById(R.id.button_reset_config).performClick();
        assertEquals("已恢复默认配置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerKeepsADisabledButtonDisabled() throws Exception {
        PackageSelectionActivity activity = open();
        activity.findViewById(R.id.csfp_button).setEnabled(false);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        AppTestSupport.idle();
        drawer.closeDrawer(GravityCompat.START, false);
        AppTestSupport.idle();
        assertFalse(activity.findViewById(R.id.csfp_button).isEnabled());
        assertTrue(activity.findViewById(R.id.sfp_button).isEnabled());
    }

    @Test
    public void notificationSoundSettingsAreStored() throws Exception {
        Activity sound = clickAndStart(open(), R.id.menu_notification_sound, NotificationSoundActivity.class);
        ((CheckBox) sound.findViewById(R.id.cb_write_failure)).setChecked(false);
        sound.findViewById(R.id.btn_save).performClick();
        assertTrue(sound.isFinishing());
        assertFalse(NotificationSoundActivity.shouldPlaySound(sound, 3));
        assertTrue(NotificationSoundActivity.shouldPlaySound(sound, 2));
    }

    @Test
    public void soundPickedAfterTheScreenIsRecreatedIsStored() {
        ActivityController<NotificationSoundActivity> sound = Robolectric.buildActivity(NotificationSoundActivity.class).setup();
        sound.get().findViewById(R.id.btn_select_write_failure_sound).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(sound.get()).getNextStartedActivityForResult();
        sound.recreate();
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        sound.get().getActivityResultRegistry().dispatchResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), sound.get().getSharedPreferences("notification_sound_settings", Context.MODE_PRIVATE)
                .getString("write_failure_sound", null));
    }
}
