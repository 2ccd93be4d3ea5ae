package com.example.iichib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import adapter.SimulatedAdapter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The id stubs/data/flash.bin holds: epoch 1700000000, name "demo". */
    private static final String DEVICE_ID = new SimpleDateFormat("yyMMdd-mmss").format(new Date(1700000000000L)) + "-demo";

    @After
    public void tearDown() {
        AppTestSupport.closeAdapter();
    }

    private static String deviceId(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.device_id_edit)).getText().toString();
    }

    private static void clickUsb(MainActivity activity) {
        activity.findViewById(R.id.usb_button).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void termsDialogOnFirstRunIsStoredOnceAccepted() {
        AppTestSupport.startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.terms_checkbox)).setChecked(true);
        dialog.findViewById(R.id.terms_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppTestSupport.context().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE)
                .getBoolean("terms_accepted", false));

        AppTestSupport.startMain();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void usbButtonReadsTheAdapterIdFromFlashAndClosesOnSecondClick() throws Exception {
        AppTestSupport.plugIn(null);
        AppTestSupport.acceptTerms();
        MainActivity activity = AppTestSupport.startMain();
        clickUsb(activity);
        assertEquals(DEVICE_ID, deviceId(activity));
        clickUsb(activity);
        assertEquals("", deviceId(activity));
        assertEquals(activity.getString(R.string.usb_button_disconnected),
                ((TextView) activity.findViewById(R.id.usb_button)).getText().toString());
    }

    @Test
    public void usbButtonWithoutAdapterShowsItsToastAndNoId() {
        AppTestSupport.acceptTerms();
        AppTestSupport.context().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("toastEnabled", true).commit();
        MainActivity activity = AppTestSupport.startMain();
        clickUsb(activity);
        assertEquals(activity.getString(R.string.device_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("", deviceId(activity));
    }

    @Test
    public void usbDeviceAttachedOpensTheAdapter() throws Exception {
        AppTestSupport.plugIn(null);
        AppTestSupport.acceptTerms();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE,
                AppTestSupport.context().getSystemService(UsbManager.class).getDeviceList().get(SimulatedAdapter.DEVICE_NAME));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, attached).setup().get();
        AppTestSupport.waitFor(() -> DEVICE_ID.equals(deviceId(activity)));
    }

    @Test
    public void offlineLoginWithTokenOpensPackageSelection() throws Exception {
        AppTestSupport.plugIn(null);
        AppTestSupport.acceptTerms();
        assertOfflinePackageSelection(AppTestSupport.offlineLogin(AppTestSupport.startMain(), AppTestSupport.OFFLINE_TOKEN));

        MainActivity connected = AppTestSupport.startMain();
        clickUsb(connected);
        assertEquals(DEVICE_ID, deviceId(connected));
        assertOfflinePackageSelection(AppTestSupport.offlineLogin(connected, AppTestSupport.OFFLINE_TOKEN));
    }

    private static void assertOfflinePackageSelection(Intent next) {
        assertNotNull(next);
        assertEquals(PackageSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_offline_login", false));
    }

    @Test
    public void offlineLoginWithWrongTokenIsRefused() throws Exception {
        AppTestSupport.plugIn(null);
        AppTestSupport.acceptTerms();
        AppTestSupport.context().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("toastEnabled", true).commit();
        assertNull(AppTestSupport.offlineLogin(AppTestSupport.startMain(), "wrong"));
        assertEquals("Token must be: " + AppTestSupport.OFFLINE_TOKEN, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void helpOpens() {
        AppTestSupport.acceptTerms();
        MainActivity activity = AppTestSupport.startMain();
        activity.findViewById(R.id.help_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsingHelpActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(UsingHelpActivity.class, next).setup().get().findViewById(R.id.back_button));
    }

    @Test
    public void fiveTitleTapsAndAdminTextShowTestTools() {
        AppTestSupport.acceptTerms();
        MainActivity activity = AppTestSupport.startMain();
        View admin = activity.findViewById(R.id.admin_edit);
        View testTools = activity.findViewById(R.id.test_tools_button);
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.nav_title).performClick();
        assertEquals(View.GONE, admin.getVisibility());
        activity.findViewById(R.id.nav_title).performClick();
        assertEquals(View.VISIBLE, admin.getVisibility());
        ((EditText) admin).setText("admin");
        assertEquals(View.GONE, testTools.getVisibility());
        ((EditText) admin).setText("administrator");
        assertEquals(View.VISIBLE, testTools.getVisibility());
        testTools.performClick();
        assertEquals(TestToolsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionCheckOffersUpdateWhenTheAssetNamesANewerVersion() {
        Context context = AppTestSupport.context();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "0.9";
        AppTestSupport.acceptTerms();
        AppTestSupport.startMain();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("1.0"));
    }
}
