package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import adapter.LockedModule;
import adapter.SimulatedAdapter;
import cn.zenmerel.ch347lib.CH347Manager;

/** The QSFP home page (PageQsfpMian) from the app's start, on the simulated adapter. */
@RunWith(RobolectricTestRunner.class)
public class PageQsfpMianTest {
    static final String IMAGE = "stubs/data/qsfp.bin";

    QsfpMainActivity activity;

    PageQsfpMian open(String image) throws Exception {
        AppTestSupport.plugIn(image);
        activity = AppTestSupport.openAfterOfflineLogin(QsfpMainActivity.class);
        return (PageQsfpMian) page("f1");
    }

    Fragment page(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    <T extends View> T view(String tag, int id) {
        return page(tag).requireView().findViewById(id);
    }

    String text(int id) {
        return this.<TextView>view("f1", id).getText().toString();
    }

    void autoRead(boolean on) {
        this.<CheckBox>view("f3", R.id.checkbox_auto_read).setChecked(on);
    }

    void click(int id) {
        this.<TextView>view("f1", id).performClick();
    }

    void clickAndWait(int id, String status) {
        click(id);
        AppTestSupport.waitFor(() -> text(R.id.tv_status).equals(status));
    }

    PageQsfpMian openAndRead() throws Exception {
        PageQsfpMian page = open(IMAGE);
        autoRead(false);
        clickAndWait(R.id.read_button, "Read succeeded");
        return page;
    }

    /** Reads the module again into the page (auto read off, every segment). */
    void readBack() {
        this.<TextView>view("f1", R.id.tv_status).setText("");
        clickAndWait(R.id.read_button, "Read succeeded");
    }

    @Test
    public void readShowsTheModuleFields() throws Exception {
        PageQsfpMian page = openAndRead();
        assertEquals("ACME OPTICS", text(R.id.vendor_edit));
        assertEquals("QSFP-100G-LR4", text(R.id.part_edit));
        assertEquals("QA2312000001", text(R.id.serial_edit));
        assertEquals("A1", text(R.id.rev_edit));
        assertEquals("009065", text(R.id.oui_edit));
        assertEquals("231201", text(R.id.time_edit));
        assertEquals("1310", text(R.id.wavelength_edit));
        assertEquals("3.5", text(R.id.max_power_edit));
        assertEquals("10", text(R.id.mtd_sm_edit));
        assertEquals(4, this.<Spinner>view("f1", R.id.power_class_spinner).getSelectedItemPosition());
        byte[] image = Files.readAllBytes(new File(IMAGE).toPath());
        byte[] expected = Arrays.copyOf(image, 512);
        System.arraycopy(image, 640, expected, 256, 256); // upper pages 02 and 03
        assertArrayEquals(expected, page.getQsfpDataBuffer());
        // handed to the DDM page: channel 2 receives above its high alarm
        assertEquals(Color.RED, this.<TextView>view("f2", R.id.ch2_rx_current).getCurrentTextColor());
    }

    @Test
    public void noModuleOrNoAdapterSaysSoAndChangesNothing() throws Exception {
        PageQsfpMian page = open(null);
        autoRead(false);
        clickAndWait(R.id.read_button, "Read failed: no ACK");
        assertArrayEquals(new byte[512], page.getQsfpDataBuffer());
        assertEquals("", text(R.id.vendor_edit));

        UsbDevice adapter = CH347Manager.getInstance().getConnectedDevices().get(0);
        SimulatedAdapter.unplug(AppTestSupport.context());
        // the manager is one per process: its receiver belongs to the first test's application
        CH347Manager.getInstance().usbDeviceDetach(adapter);
        AppTestSupport.idle();
        clickAndWait(R.id.write_button, "USB device not connected");
        clickAndWait(R.id.read_button, "USB device not connected");
        assertArrayEquals(new byte[512], page.getQsfpDataBuffer());
    }

    @Test
    public void writeUsesTheConfigPageSettingsAndPasswordFirst() throws Exception {
        openAndRead();
        this.<CheckBox>view("f3", R.id.checkbox_auto_page_size).setChecked(false);
        this.<Spinner>view("f3", R.id.spinner_page_size).setSelection(4); // 16 bytes
        this.<EditText>view("f3", R.id.edittext_write_wait).setText("100");
        this.<EditText>view("f3", R.id.enter_password_edit).setText("12345678");
        this.<TextView>view("f3", R.id.button_save_config).performClick();
        LocalPasswordActivity.addPassword(AppTestSupport.context()
                .getSharedPreferences("LocalPasswordPrefs", Context.MODE_PRIVATE), "A1B2C3D4");
        this.<CheckBox>view("f1", R.id.checkbox_a0l).setChecked(false);
        this.<EditText>view("f1", R.id.vendor_edit).setText("NEW VENDOR");
        this.<EditText>view("f1", R.id.wavelength_edit).setText("1271");

        clickAndWait(R.id.write_button, "Write succeeded");
        String log = text(R.id.log_text_view);
        assertTrue(log, log.contains("Write succeeded with page size 16"));
        int ms = Integer.parseInt(log.replaceAll("(?s).*Write succeeded in (\\d+) ms.*", "$1"));
        assertTrue(log, ms >= 8 * 100);

        this.<CheckBox>view("f1", R.id.checkbox_a0l).setChecked(true);
        readBack();
        assertEquals("NEW VENDOR", text(R.id.vendor_edit));
        assertEquals("1271", text(R.id.wavelength_edit));
        byte[] buffer = ((PageQsfpMian) page("f1")).getQsfpDataBuffer();
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, Arrays.copyOfRange(buffer, 0x7B, 0x7F));
        int sum = 0;
        for (int i = 128; i < 191; i++) sum += buffer[i] & 0xFF;
        assertEquals((byte) sum, buffer[191]);
    }

    @Test
    public void emptyPasswordAddressWritesWithoutPassword() throws Exception {
        openAndRead();
        this.<EditText>view("f3", R.id.enter_addr_edit).setText("");
        this.<EditText>view("f1", R.id.vendor_edit).setText("NEW VENDOR");
        clickAndWait(R.id.write_button, "Write succeeded");
        assertTrue(text(R.id.log_text_view).contains("Address is empty, write skipped"));
        readBack();
        assertEquals("NEW VENDOR", text(R.id.vendor_edit));
    }

    @Test
    public void failedVerifyAfterWriteSaysSo() throws Exception {
        openAndRead();
        this.<CheckBox>view("f3", R.id.checkbox_auto_page_size).setChecked(false);
        for (int id : new int[]{R.id.checkbox_a0l, R.id.checkbox_a2l, R.id.checkbox_a2u}) {
            this.<CheckBox>view("f1", id).setChecked(false);
        }
        this.<EditText>view("f1", R.id.vendor_edit).setText("OTHER");
        LockedModule.insert(new File(IMAGE));
        click(R.id.write_button);
        AppTestSupport.waitFor(() -> text(R.id.tv_status).equals("Verify after write failed"));
    }

    @Test
    public void autoReadReadsEachInsertedModuleUntilPageOneIsLeft() throws Exception {
        open(IMAGE);
        click(R.id.read_button);
        assertEquals("Stop", text(R.id.read_button));
        AppTestSupport.waitFor(() -> text(R.id.vendor_edit).equals("ACME OPTICS"));
        SimulatedAdapter.setModule(null);
        AppTestSupport.waitFor(() -> text(R.id.log_text_view).contains("Module removed"));
        this.<EditText>view("f1", R.id.vendor_edit).setText("");
        SimulatedAdapter.setModule(new File(IMAGE));
        AppTestSupport.waitFor(() -> text(R.id.vendor_edit).equals("ACME OPTICS"));

        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        assertEquals("Read", text(R.id.read_button));
        this.<EditText>view("f1", R.id.vendor_edit).setText("");
        SimulatedAdapter.setModule(null);
        SimulatedAdapter.setModule(new File(IMAGE));
        Thread.sleep(700);
        AppTestSupport.idle();
        assertEquals("", text(R.id.vendor_edit));
    }

    @Test
    public void autoWriteWritesEachInsertedModuleWithTheNextSerial() throws Exception {
        PageQsfpMian page = openAndRead();
        autoRead(true);
        this.<CheckBox>view("f1", R.id.checkbox_increment_sn).setChecked(true);
        click(R.id.write_button);
        assertEquals("Stop", text(R.id.write_button));
        AppTestSupport.waitFor(() -> text(R.id.serial_edit).equals("QA2312000002"));
        assertTrue(text(R.id.log_text_view).contains("Write succeeded with page size 128"));
        SimulatedAdapter.setModule(null);
        AppTestSupport.waitFor(() -> text(R.id.log_text_view).contains("Module removed"));
        SimulatedAdapter.setModule(new File(IMAGE));
        AppTestSupport.waitFor(() -> text(R.id.serial_edit).equals("QA2312000003"));
        click(R.id.read_button);
        assertEquals("Auto write is running, cannot read", text(R.id.tv_status));

        page.stopAutoOperations();
        assertEquals("Write", text(R.id.write_button));
        autoRead(false);
        readBack();
        assertEquals("QA2312000002", text(R.id.serial_edit));
    }

    @Test
    public void detailTemplateAndPasswordScreensHandBackToTheBuffer() throws Exception {
        PageQsfpMian page = openAndRead();
        ShadowActivity shadow = shadowOf(activity);
        click(R.id.menu_detail);
        Intent detailIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals("ACME OPTICS", detailIntent.getStringExtra("vendor"));
        assertArrayEquals(page.getQsfpDataBuffer(), detailIntent.getByteArrayExtra("extra_data"));
        QsfpDetailActivity detail = Robolectric.buildActivity(QsfpDetailActivity.class, detailIntent).setup().get();
        EditText upper = detail.findViewById(R.id.dialog_hex_a0u_edit);
        upper.setText(upper.getText().toString().replaceFirst("41 43", "5A 43")); // 'A' -> 'Z' at 148
        detail.findViewById(R.id.apply_button).performClick();
        shadow.receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("ZCME OPTICS", text(R.id.vendor_edit));

        click(R.id.menu_template);
        Intent templateIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BinTemplateActivity.class.getName(), templateIntent.getComponent().getClassName());
        assertTrue(templateIntent.getBooleanExtra("is_offline_login", false));
        byte[] firmware = new byte[256];
        Arrays.fill(firmware, (byte) 0x20);
        System.arraycopy("TEMPLATE".getBytes(), 0, firmware, 148, 8);
        shadow.receiveResult(templateIntent, Activity.RESULT_OK, new Intent().putExtra("firmwareData", firmware)
                .putExtra("firmwareSize", 256).putExtra("loadA0U", true));
        assertEquals("TEMPLATE", text(R.id.vendor_edit));
        assertEquals(0x11, page.getQsfpDataBuffer()[0]); // lower page untouched

        click(R.id.menu_password);
        assertEquals(LocalPasswordActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = RecordingRingtoneManager.class)
    public void playsTheSoundOfEachReadAndWriteOutcome() throws Exception {
        android.content.SharedPreferences.Editor sounds = AppTestSupport.context()
                .getSharedPreferences("notification_sound_settings", Context.MODE_PRIVATE).edit();
        String[] keys = {"read_success_sound", "read_failure_sound", "write_success_sound", "write_failure_sound"};
        for (int i = 0; i < 4; i++) sounds.putString(keys[i], "content://sound/" + i);
        sounds.commit();
        RecordingRingtoneManager.played.clear();
        openAndRead();
        clickAndWait(R.id.write_button, "Write succeeded");
        SimulatedAdapter.setModule(null);
        clickAndWait(R.id.read_button, "Read failed: no ACK");
        clickAndWait(R.id.write_button, "Write failed with every page size");
        assertEquals(Arrays.asList("content://sound/0", "content://sound/2", "content://sound/1",
                "content://sound/3"), RecordingRingtoneManager.played);
    }

    @Test
    public void hexPageShowsTheBufferAndAppliesEdits() throws Exception {
        PageQsfpMian page = openAndRead();
        activity.getViewPager().setCurrentItem(0, false);
        AppTestSupport.idle();
        EditText upper = view("f0", R.id.dialog_hex_a0u_edit);
        assertTrue(upper.getText().toString().startsWith("11 C1 07"));
        upper.setText(upper.getText().toString().replaceFirst("41 43", "5A 43"));
        this.<TextView>view("f0", R.id.apply_button).performClick();
        AppTestSupport.idle();
        assertEquals('Z', page.getQsfpDataBuffer()[148]);
        assertEquals("ZCME OPTICS", text(R.id.vendor_edit));
        assertEquals(1, activity.getViewPager().getCurrentItem());
        this.<TextView>view("f0", R.id.save_bin_button).performClick();
        assertEquals("保存二进制文件功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ddmPageShowsEachChannelAgainstItsThresholdsOnceAndWithAutoRefresh() throws Exception {
        open(IMAGE);
        this.<TextView>view("f2", R.id.read_button).performClick();
        TextView ch1 = view("f2", R.id.ch1_rx_current), ch2 = view("f2", R.id.ch2_rx_current),
                ch3 = view("f2", R.id.ch3_rx_current);
        AppTestSupport.waitFor(() -> ch2.getCurrentTextColor() == Color.RED);
        assertEquals(Typeface.BOLD, ch2.getTypeface().getStyle()); // above the high alarm
        assertEquals(Color.RED, ch3.getCurrentTextColor()); // above the high warning
        assertTrue(ch3.getTypeface() == null || ch3.getTypeface().getStyle() == Typeface.NORMAL);
        assertEquals(Color.BLACK, ch1.getCurrentTextColor());
        assertEquals(Color.BLACK, this.<TextView>view("f2", R.id.ch2_bias_current).getCurrentTextColor());

        CheckBox autoRefresh = view("f2", R.id.checkbox_auto_refresh);
        autoRefresh.setChecked(true);
        this.<TextView>view("f2", R.id.read_button).performClick();
        byte[] image = Files.readAllBytes(new File(IMAGE).toPath());
        image[23] = 0x40; // another temperature
        image[36] = 0x13; // channel 2 back to 0.5 mW
        image[37] = (byte) 0x88;
        File changed = File.createTempFile("qsfp", ".bin");
        Files.write(changed.toPath(), image);
        SimulatedAdapter.setModule(changed);
        AppTestSupport.waitFor(() -> ch2.getCurrentTextColor() == Color.BLACK);
        autoRefresh.setChecked(false);
    }

    @Test
    public void ddmAutoRefreshRedrawsAChannelWhenOnlyItsPowerChanges() throws Exception {
        open(IMAGE);
        TextView ch2 = view("f2", R.id.ch2_rx_current);
        this.<CheckBox>view("f2", R.id.checkbox_auto_refresh).setChecked(true);
        this.<TextView>view("f2", R.id.read_button).performClick();
        AppTestSupport.waitFor(() -> ch2.getCurrentTextColor() == Color.RED);
        byte[] image = Files.readAllBytes(new File(IMAGE).toPath());
        image[36] = 0x13; // channel 2 back to 0.5 mW, nothing else changed
        image[37] = (byte) 0x88;
        File changed = File.createTempFile("qsfp", ".bin");
        Files.write(changed.toPath(), image);
        SimulatedAdapter.setModule(changed);
        AppTestSupport.waitFor(() -> ch2.getCurrentTextColor() == Color.BLACK);
        this.<CheckBox>view("f2", R.id.checkbox_auto_refresh).setChecked(false);
    }

    @Test
    public void configPageStoresItsSettingsForTheHomePage() throws Exception {
        openAndRead();
        assertTrue(this.<CheckBox>view("f3", R.id.checkbox_verify_write_read).isChecked()); // stored default
        this.<CheckBox>view("f3", R.id.checkbox_verify_write_read).setChecked(false);
        this.<CheckBox>view("f3", R.id.checkbox_auto_page_size).setChecked(false);
        this.<Spinner>view("f3", R.id.spinner_page_size).setSelection(5); // 32 bytes
        this.<TextView>view("f3", R.id.button_save_config).performClick();

        activity = Robolectric.buildActivity(QsfpMainActivity.class, activity.getIntent()).setup().get();
        AppTestSupport.idle();
        assertFalse(this.<CheckBox>view("f3", R.id.checkbox_verify_write_read).isChecked());
        assertFalse(this.<CheckBox>view("f3", R.id.checkbox_auto_read).isChecked());
        assertEquals(5, this.<Spinner>view("f3", R.id.spinner_page_size).getSelectedItemPosition());
        readBack();
        clickAndWait(R.id.write_button, "Write succeeded");
        assertTrue(text(R.id.log_text_view).contains("Write succeeded with page size 32"));

        this.<TextView>view("f3", R.id.button_reset_config).performClick();
        assertTrue(this.<CheckBox>view("f3", R.id.checkbox_save_after_read).isChecked());
    }

    @Test
    public void localPasswordPageUpperCasesAndKeepsOneLineBreak() {
        LocalPasswordActivity page = Robolectric.buildActivity(LocalPasswordActivity.class).setup().get();
        EditText password = page.findViewById(R.id.edit_text_password);
        for (char c : "abcdef123".toCharArray()) {
            password.append(String.valueOf(c));
        }
        assertEquals("ABCDEF12\n3", password.getText().toString());
        password.getText().delete(password.length() - 1, password.length());
        assertEquals("ABCDEF12\n", password.getText().toString());
        page.findViewById(R.id.button_save).performClick();
        assertEquals("ABCDEF12", page.getSharedPreferences("LocalPasswordPrefs", Context.MODE_PRIVATE).getString("password", ""));
    }
}
