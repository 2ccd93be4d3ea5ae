package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import adapter.LockedModule;
import adapter.SimulatedAdapter;
import cn.zenmerel.ch347lib.CH347Manager;

/** The CMIS screen from the app's start: home page, hex page, DDM page and config page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingRingtoneManager.class)
public class PageCmisMianTest {
    private static final String CMIS = "stubs/data/cmis.bin";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CmisMainActivity activity;

    @Before
    public void sounds() {
        RecordingRingtoneManager.played.clear();
        AppTestSupport.context().getSharedPreferences("notification_sound_settings", Context.MODE_PRIVATE).edit()
                .putString("read_success_sound", "sound:read-ok").putString("read_failure_sound", "sound:read-failed")
                .putString("write_success_sound", "sound:write-ok").putString("write_failure_sound", "sound:write-failed")
                .commit();
    }

    @Test
    public void readShowsTheModuleFields() throws Exception {
        PageCmisMian page = open(CMIS, false);
        click(page, R.id.read_button);
        waitForStatus(R.string.read_data_successful);
        assertEquals("IICHIB DEMO", text(R.id.vendor_edit));
        assertEquals("CMIS-400G-DR4", text(R.id.part_edit));
        assertEquals("CM2401000001", text(R.id.serial_edit));
        assertEquals("A1", text(R.id.rev_edit));
        assertEquals("001122", text(R.id.oui_edit));
        assertEquals("240115", text(R.id.time_edit));
        assertEquals("1310", text(R.id.wavelength_edit));
        assertEquals("12", text(R.id.max_power_edit));
        assertEquals("0.5", text(R.id.mtd_sm_edit));
        assertEquals(3, ((Spinner) page.getView().findViewById(R.id.power_class_spinner)).getSelectedItemPosition());
        assertArrayEquals(Arrays.copyOf(image(), 256), Arrays.copyOf(page.getCmisDataBuffer(), 256));
        assertEquals(0x4B, page.getCmisDataBuffer()[384]); // 02h页: 温度高告警 75 C
        assertTrue(RecordingRingtoneManager.played.contains("sound:read-ok"));
    }

    @Test
    public void readWithoutModuleOrAdapterSaysSoAndChangesNothing() throws Exception {
        PageCmisMian page = open(null, false);
        click(page, R.id.read_button);
        waitForStatus(R.string.read_data_failed_no_ack);
        assertArrayEquals(new byte[512], page.getCmisDataBuffer());
        assertEquals("", text(R.id.vendor_edit));
        assertTrue(RecordingRingtoneManager.played.contains("sound:read-failed"));

        SimulatedAdapter.unplug(AppTestSupport.context());
        click(page, R.id.read_button);
        waitForStatus(R.string.usb_device_not_connected);
        assertArrayEquals(new byte[512], page.getCmisDataBuffer());
    }

    @Test
    public void writePutsThePasswordAndTheSelectedSegmentsIntoTheModule() throws Exception {
        PageCmisMian page = open(CMIS, false);
        ((EditText) view("f3", R.id.enter_password_edit)).setText("11223344");
        ((CheckBox) view("f3", R.id.checkbox_auto_page_size)).setChecked(false);
        click(page, R.id.read_button);
        waitForStatus(R.string.read_data_successful);
        ((EditText) view("f1", R.id.vendor_edit)).setText("NEW VENDOR");
        ((CheckBox) view("f1", R.id.checkbox_a0l)).setChecked(false);
        click(page, R.id.write_button);
        waitFor(() -> text(R.id.tv_status).startsWith("Write succeeded in"));

        byte[] module = module(0);
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44}, Arrays.copyOfRange(module, 0x7B, 0x7F));
        assertEquals("NEW VENDOR      ", new String(module, 129, 16, StandardCharsets.US_ASCII));
        int sum = 0;
        for (int i = 128; i < 222; i++) sum += module[i] & 0xFF;
        assertEquals((byte) sum, module[222]);
        assertTrue(text(R.id.log_text_view).contains("Verify after write passed"));
        assertTrue(RecordingRingtoneManager.played.contains("sound:write-ok"));
    }

    @Test
    public void aFailedVerifySaysSo() throws Exception {
        PageCmisMian page = open(CMIS, false);
        ((CheckBox) view("f3", R.id.checkbox_auto_page_size)).setChecked(false);
        click(page, R.id.read_button);
        waitForStatus(R.string.read_data_successful);
        LockedModule.insert(new File(CMIS));
        ((EditText) view("f1", R.id.vendor_edit)).setText("NEW VENDOR");
        for (int id : new int[]{R.id.checkbox_a0l, R.id.checkbox_a2l, R.id.checkbox_a2u}) {
            ((CheckBox) view("f1", id)).setChecked(false);
        }
        click(page, R.id.write_button);
        waitForStatus(R.string.write_verify_failed);
        assertTrue(RecordingRingtoneManager.played.contains("sound:write-failed"));
    }

    @Test
    public void configSettingsAreStoredAndUsedByTheHomePage() throws Exception {
        PageCmisMian page = open(CMIS, false);
        ((CheckBox) view("f3", R.id.checkbox_verify_write_read)).setChecked(false);
        view("f3", R.id.button_save_config).performClick();
        AppTestSupport.idle();
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertFalse(AppTestSupport.context().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE)
                .getBoolean("cmis_verifyWriteRead", true));

        // 未填密码时使用本地密码库
        LocalPasswordActivity.addPassword(AppTestSupport.context()
                .getSharedPreferences("LocalPasswordPrefs", Context.MODE_PRIVATE), "A1B2C3D4");
        click(page, R.id.read_button);
        waitForStatus(R.string.read_data_successful);
        ((CheckBox) view("f1", R.id.checkbox_a0l)).setChecked(false);
        click(page, R.id.write_button);
        waitFor(() -> text(R.id.tv_status).startsWith("Write succeeded in"));
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4},
                Arrays.copyOfRange(module(0), 0x7B, 0x7F));
        assertFalse(text(R.id.log_text_view).contains("Verify after write"));
    }

    @Test
    public void autoReadAndAutoWriteHandleEachInsertedModuleUntilStopped() throws Exception {
        PageCmisMian page = open(CMIS, true);
        File other = imageWithVendor("OTHER VENDOR    ");
        click(page, R.id.read_button);
        assertEquals("Stop", text(R.id.read_button));
        waitFor(() -> text(R.id.vendor_edit).equals("IICHIB DEMO"));
        swapModule(other);
        waitFor(() -> text(R.id.vendor_edit).equals("OTHER VENDOR"));

        activity.getViewPager().setCurrentItem(2, false); // 离开第1页即停止
        AppTestSupport.idle();
        assertEquals("Read", text(R.id.read_button));
        swapModule(new File(CMIS));
        pause();
        assertEquals("OTHER VENDOR", text(R.id.vendor_edit));

        activity.getViewPager().setCurrentItem(1, false);
        ((CheckBox) view("f1", R.id.checkbox_increment_sn)).setChecked(true);
        click(page, R.id.write_button);
        assertEquals("Stop", text(R.id.write_button));
        waitFor(() -> text(R.id.serial_edit).equals("CM2401000002"));
        swapModule(new File(CMIS));
        waitFor(() -> text(R.id.serial_edit).equals("CM2401000003"));
        page.stopAutoOperations();
        AppTestSupport.idle();
        assertEquals("Write", text(R.id.write_button));
        swapModule(new File(CMIS));
        pause();
        assertEquals("CM2401000003", text(R.id.serial_edit));
    }

    @Test
    public void handsTheBufferToTheDetailAndTemplateScreens() throws Exception {
        PageCmisMian page = open(CMIS, false);
        click(page, R.id.read_button);
        waitForStatus(R.string.read_data_successful);

        click(page, R.id.menu_detail);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CmisDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertArrayEquals(page.getCmisDataBuffer(), detail.getByteArrayExtra("extra_data"));
        assertEquals("CMIS-400G-DR4", detail.getStringExtra("part"));
        assertFalse(detail.getBooleanExtra("extra_was_auto_read_running", true));
        byte[] edited = detail.getByteArrayExtra("extra_data").clone();
        System.arraycopy("EDITED".getBytes(StandardCharsets.US_ASCII), 0, edited, 129, 6);
        shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("result_data", edited));
        AppTestSupport.idle();
        assertArrayEquals(edited, page.getCmisDataBuffer());
        assertEquals("EDITED DEMO", text(R.id.vendor_edit));

        click(page, R.id.menu_template);
        Intent template = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BinTemplateActivity.class.getName(), template.getComponent().getClassName());
        byte[] firmware = new byte[512];
        Arrays.fill(firmware, (byte) 0x55);
        shadowOf(activity).receiveResult(template, Activity.RESULT_OK, new Intent()
                .putExtra("firmwareData", firmware).putExtra("firmwareSize", 512).putExtra("loadA2U", true));
        AppTestSupport.idle();
        assertArrayEquals(Arrays.copyOf(edited, 384), Arrays.copyOf(page.getCmisDataBuffer(), 384));
        assertEquals(0x55, page.getCmisDataBuffer()[511]);

        click(page, R.id.menu_password);
        assertEquals(LocalPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hexPageShowsAndAppliesEditsToTheBuffer() throws Exception {
        PageCmisMian page = open(CMIS, false);
        click(page, R.id.read_button);
        waitForStatus(R.string.read_data_successful);
        activity.getViewPager().setCurrentItem(0, false);
        AppTestSupport.idle();
        EditText upper = (EditText) view("f0", R.id.dialog_hex_a0u_edit);
        assertTrue(upper.getText().toString().startsWith("18 49 49 43 48 49 42"));
        upper.setText("18 58 58");
        view("f0", R.id.apply_button).performClick();
        AppTestSupport.idle();
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals("XXCHIB DEMO", text(R.id.vendor_edit));
        assertEquals(0x58, page.getCmisDataBuffer()[130]);
    }

    @Test
    public void ddmPageShowsValuesAndThresholdsOnceAndWithAutoRefresh() throws Exception {
        open(CMIS, false);
        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        view("f2", R.id.read_button).performClick();
        waitFor(() -> text("f2", R.id.temp_public).equals("25.50"));
        assertEquals("3.30", text("f2", R.id.voltage_public));
        assertEquals("75.00", text("f2", R.id.temp_max));
        assertEquals("4.00", text("f2", R.id.tx_max));
        assertEquals("100.00", text("f2", R.id.current_max));
        assertEquals("-10.00", text("f2", R.id.rx_min));
        assertEquals("1.00", text("f2", R.id.ch1_tx_current));
        assertEquals("47.00", text("f2", R.id.ch8_bias_current));
        assertEquals("-2.00", text("f2", R.id.ch8_rx_current));

        ((CheckBox) view("f2", R.id.checkbox_auto_refresh)).setChecked(true);
        view("f2", R.id.read_button).performClick();
        byte[] hotter = image();
        hotter[14] = 30;
        hotter[15] = 0;
        File file = tmp.newFile();
        Files.write(file.toPath(), hotter);
        SimulatedAdapter.setModule(file);
        waitFor(() -> text("f2", R.id.temp_public).equals("30.00"));
        ((CheckBox) view("f2", R.id.checkbox_auto_refresh)).setChecked(false);
    }

    @Test
    public void ddmAutoRefreshRedrawsAChannelWhenOnlyItsPowerChanges() throws Exception {
        open(CMIS, false);
        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        ((CheckBox) view("f2", R.id.checkbox_auto_refresh)).setChecked(true);
        view("f2", R.id.read_button).performClick();
        waitFor(() -> text("f2", R.id.ch1_tx_current).equals("1.00"));
        byte[] brighter = image();
        brighter[2586] = 0x4E; // 11h页 9Ah: 通道1发射 2 mW
        brighter[2587] = 0x20;
        File file = tmp.newFile();
        Files.write(file.toPath(), brighter);
        SimulatedAdapter.setModule(file);
        waitFor(() -> text("f2", R.id.ch1_tx_current).equals("3.01"));
        ((CheckBox) view("f2", R.id.checkbox_auto_refresh)).setChecked(false);
    }

    @Test
    public void ddmAutoRefreshShowsValuesAgainAfterThePageIsLeft() throws Exception {
        open(CMIS, false);
        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        ((CheckBox) view("f2", R.id.checkbox_auto_refresh)).setChecked(true);
        view("f2", R.id.read_button).performClick();
        waitFor(() -> text("f2", R.id.temp_public).equals("25.50"));
        activity.getViewPager().setCurrentItem(1, false);
        AppTestSupport.idle();
        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        assertEquals("--", text("f2", R.id.temp_public));
        view("f2", R.id.read_button).performClick();
        waitFor(() -> text("f2", R.id.temp_public).equals("25.50"));
        ((CheckBox) view("f2", R.id.checkbox_auto_refresh)).setChecked(false);
    }

    @Test
    public void ddmPageShowsADarkChannelAsMinus40Dbm() throws Exception {
        byte[] dark = image();
        dark[2586] = 0; // 11h页 9Ah: 通道1不发光
        dark[2587] = 0;
        File file = tmp.newFile();
        Files.write(file.toPath(), dark);
        open(file.getPath(), false);
        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        view("f2", R.id.read_button).performClick();
        waitFor(() -> text("f2", R.id.temp_public).equals("25.50"));
        assertEquals("-40.00", text("f2", R.id.ch1_tx_current));
    }

    private PageCmisMian open(String module, boolean autoRead) throws Exception {
        AppTestSupport.plugIn(module);
        activity = AppTestSupport.openAfterOfflineLogin(CmisMainActivity.class);
        ((CheckBox) view("f3", R.id.checkbox_auto_read)).setChecked(autoRead);
        return (PageCmisMian) activity.getSupportFragmentManager().findFragmentByTag("f1");
    }

    private android.view.View view(String tag, int id) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return text("f1", id);
    }

    private String text(String tag, int id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    private void click(PageCmisMian page, int id) {
        page.getView().findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private void waitForStatus(int message) {
        String expected = AppTestSupport.context().getString(message);
        AppTestSupport.waitFor(() -> text(R.id.tv_status).equals(expected));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        AppTestSupport.waitFor(condition);
    }

    private static byte[] image() throws Exception {
        return Files.readAllBytes(new File(CMIS).toPath());
    }

    private File imageWithVendor(String vendor) throws Exception {
        byte[] b = image();
        System.arraycopy(vendor.getBytes(StandardCharsets.US_ASCII), 0, b, 129, 16);
        File file = tmp.newFile();
        Files.write(file.toPath(), b);
        return file;
    }

    /** Pulls the module, waits until the page has seen it gone, and puts the given one in. */
    private void swapModule(File image) throws Exception {
        SimulatedAdapter.setModule(null);
        pause();
        SimulatedAdapter.setModule(image);
    }

    private static void pause() {
        long end = System.currentTimeMillis() + 1200;
        while (System.currentTimeMillis() < end) AppTestSupport.waitFor(() -> true);
        AppTestSupport.idle();
    }

    /** Lower page 00h and the upper half of the given page, read as the module holds them. */
    private static byte[] module(int page) throws Exception {
        CH347Manager manager = CH347Manager.getInstance();
        UsbDevice d = manager.getConnectedDevices().get(0);
        manager.CH347StreamI2C(d, 3, new byte[]{(byte) 0xA0, 0x7F, (byte) page}, 0, null);
        byte[] b = new byte[256];
        byte[] half = new byte[128];
        for (int offset = 0; offset < 256; offset += 128) {
            manager.CH347StreamI2C_RetAck(d, 2, new byte[]{(byte) 0xA0, (byte) offset}, 128, half);
            System.arraycopy(half, 0, b, offset, 128);
        }
        return b;
    }
}
