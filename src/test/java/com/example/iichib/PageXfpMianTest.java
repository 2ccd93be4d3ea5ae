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
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adapter.LockedModule;
import adapter.SimulatedAdapter;
import cn.zenmerel.ch347lib.CH347Manager;

/** The XFP home page from the app's start, against the simulated adapter with an XFP module. */
@RunWith(RobolectricTestRunner.class)
public class PageXfpMianTest {
    static final String IMAGE = "stubs/data/xfp.bin";

    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    XfpMainActivity activity;
    PageXfpMian page;

    @Before
    public void setUp() throws Exception {
        // 提示音: 每种类型一个可辨认的地址, 播放即创建带此数据源的MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String[] keys = {"read_success_sound", "read_failure_sound", "write_success_sound", "write_failure_sound"};
        for (int type = 0; type < 4; type++) {
            AppTestSupport.context().getSharedPreferences("notification_sound_settings", Context.MODE_PRIVATE)
                    .edit().putString(keys[type], "content://sounds/" + type).commit();
        }
        AppTestSupport.plugIn(IMAGE);
        activity = AppTestSupport.openAfterOfflineLogin(XfpMainActivity.class);
        page = (PageXfpMian) activity.getSupportFragmentManager().findFragmentByTag("f1");
    }

    @After
    public void tearDown() {
        page.stopAutoOperations();
    }

    @Test
    public void readShowsFieldsAndHandsBufferOn() {
        read();
        assertEquals("ACME OPTICS", text(R.id.vendor_edit));
        assertEquals("XFP-10G-LR", text(R.id.part_edit));
        assertEquals("XF2312000001", text(R.id.serial_edit));
        assertEquals("A1", text(R.id.rev_edit));
        assertEquals("009065", text(R.id.oui_edit));
        assertEquals("231201", text(R.id.time_edit));
        assertEquals("1310", text(R.id.wavelength_edit));
        assertEquals("10", text(R.id.mtd_sm_edit));
        byte[] buffer = page.getXfpDataBuffer();
        assertEquals(0x06, buffer[256]);
        assertEquals('U', buffer[128]);
        assertTrue(played(0));
        // DDM页收到缓冲区; 读取后自动保存
        assertEquals("35.50", ((TextView) activity.getSupportFragmentManager().findFragmentByTag("f2")
                .getView().findViewById(R.id.temp_current)).getText().toString());
        assertTrue(new File(activity.getExternalFilesDir(null), "LocalFirmware/ACME OPTICS/XFP-10G-LR/XF2312000001.bin").isFile());
    }

    @Test
    public void noModuleOrNoAdapterSaysSoAndChangesNothing() throws Exception {
        read();
        byte[] before = page.getXfpDataBuffer().clone();
        SimulatedAdapter.setModule(null);
        click(R.id.read_button);
        waitForStatus(R.string.read_data_failed_no_ack);
        assertTrue(played(1));
        SimulatedAdapter.unplug(AppTestSupport.context());
        AppTestSupport.idle();
        click(R.id.read_button);
        waitForStatus(R.string.usb_device_not_connected);
        assertArrayEquals(before, page.getXfpDataBuffer());
        assertEquals("ACME OPTICS", text(R.id.vendor_edit));
    }

    @Test
    public void writesSelectedSegmentsAfterLocalPassword() throws Exception {
        LocalPasswordActivity.addPassword(AppTestSupport.context()
                .getSharedPreferences("LocalPasswordPrefs", Context.MODE_PRIVATE), "AABBCCDD");
        read();
        ((EditText) view(R.id.vendor_edit)).setText("NEW VENDOR");
        ((CheckBox) view(R.id.checkbox_increment_sn)).setChecked(true);
        ((CheckBox) view(R.id.checkbox_a0u)).setChecked(false);
        page.getXfpDataBuffer()[128] = 'X';
        click(R.id.write_button);
        waitForStatus(R.string.write_success);
        assertTrue(played(2));
        byte[] id = module(1, 0x80, 128);
        assertEquals("NEW VENDOR      ", new String(id, 20, 16, StandardCharsets.US_ASCII));
        int sum = 0;
        for (int i = 0; i < 63; i++) sum += id[i] & 0xFF;
        assertEquals((byte) sum, id[63]);
        assertEquals('U', module(2, 0x80, 1)[0]);
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD}, module(-1, 0x7B, 4));
        AppTestSupport.waitFor(() -> "XF2312000002".equals(text(R.id.serial_edit)));
    }

    @Test
    public void emptyPasswordAddressWritesWithoutPassword() throws Exception {
        ((CheckBox) configView(R.id.checkbox_auto_read)).setChecked(false);
        ((EditText) configView(R.id.enter_password_edit)).setText("12345678");
        ((EditText) configView(R.id.enter_addr_edit)).setText("");
        ((EditText) view(R.id.vendor_edit)).setText("NEW VENDOR");
        click(R.id.write_button);
        waitForStatus(R.string.write_success);
        assertEquals("NEW VENDOR      ", new String(module(1, 0x80, 128), 20, 16, StandardCharsets.US_ASCII));
    }

    @Test
    public void failedVerifySaysSo() throws Exception {
        read();
        ((CheckBox) configView(R.id.checkbox_auto_page_size)).setChecked(false);
        LockedModule.insert(new File(IMAGE));
        ((EditText) view(R.id.vendor_edit)).setText("NEW VENDOR");
        click(R.id.write_button);
        AppTestSupport.waitFor(() -> status().equals(activity.getString(R.string.write_verify_failed)));
        assertTrue(played(3));
    }

    @Test
    public void autoReadAndAutoWriteStop() throws Exception {
        click(R.id.read_button);
        waitForStatus(R.string.read_operation_completed_wait_remove);
        assertEquals(activity.getString(R.string.stop_button), ((Button) view(R.id.read_button)).getText().toString());
        click(R.id.write_button);
        waitForStatus(R.string.auto_read_running_cannot_write);
        SimulatedAdapter.setModule(null);
        waitForStatus(R.string.slave_device_removed);
        byte[] next = Files.readAllBytes(new File(IMAGE).toPath());
        next[512 + 78] = '9';
        File nextImage = File.createTempFile("xfp", ".bin");
        Files.write(nextImage.toPath(), next);
        SimulatedAdapter.setModule(nextImage);
        AppTestSupport.waitFor(() -> "XF2312000091".equals(text(R.id.serial_edit)));
        page.stopAutoOperations();
        AppTestSupport.idle();
        assertEquals(activity.getString(R.string.read_button), ((Button) view(R.id.read_button)).getText().toString());

        click(R.id.write_button);
        waitForStatus(R.string.write_operation_completed_wait_remove);
        activity.getViewPager().setCurrentItem(0);
        AppTestSupport.idle();
        assertEquals(activity.getString(R.string.write_button), ((Button) view(R.id.write_button)).getText().toString());
    }

    @Test
    public void detailActivityTakesBufferAndGivesItBack() throws Exception {
        click(R.id.read_button);
        waitForStatus(R.string.read_operation_completed_wait_remove);
        click(R.id.menu_detail);
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(XfpDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertArrayEquals(page.getXfpDataBuffer(), detail.getByteArrayExtra(XfpDetailActivity.EXTRA_DATA));
        assertTrue(detail.getBooleanExtra(XfpDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, false));
        assertEquals("XF2312000001", detail.getStringExtra("serial"));
        AppTestSupport.idle();
        assertEquals(activity.getString(R.string.read_button), ((Button) view(R.id.read_button)).getText().toString());

        SimulatedAdapter.setModule(null);
        byte[] edited = detail.getByteArrayExtra(XfpDetailActivity.EXTRA_DATA);
        System.arraycopy("BEST".getBytes(StandardCharsets.US_ASCII), 0, edited, 20, 4);
        shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, new Intent()
                .putExtra(XfpDetailActivity.RESULT_DATA, edited)
                .putExtra(XfpDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, true));
        AppTestSupport.idle();
        assertEquals("BEST OPTICS", text(R.id.vendor_edit));
        assertArrayEquals(edited, page.getXfpDataBuffer());
        assertEquals(activity.getString(R.string.stop_button), ((Button) view(R.id.read_button)).getText().toString());
    }

    @Test
    public void templateResultAndPasswordLibrary() {
        click(R.id.menu_template);
        Intent template = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BinTemplateActivity.class.getName(), template.getComponent().getClassName());
        byte[] firmware = new byte[300];
        Arrays.fill(firmware, (byte) 0x11);
        shadowOf(activity).receiveResult(template, Activity.RESULT_OK, new Intent().putExtra("firmwareData", firmware)
                .putExtra("firmwareSize", 300).putExtra("loadA0L", true).putExtra("loadA2L", true));
        AppTestSupport.idle();
        byte[] buffer = page.getXfpDataBuffer();
        assertEquals(0x11, buffer[0]);
        assertEquals(0, buffer[128]);
        assertEquals(0x11, buffer[299]);
        assertEquals(0, buffer[300]);

        click(R.id.menu_password);
        assertEquals(LocalPasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** One read with auto read turned off on the config page. */
    void read() {
        ((CheckBox) configView(R.id.checkbox_auto_read)).setChecked(false);
        click(R.id.read_button);
        waitForStatus(R.string.read_data_successful);
    }

    android.view.View configView(int id) {
        return activity.getSupportFragmentManager().findFragmentByTag("f3").getView().findViewById(id);
    }

    android.view.View view(int id) {
        return page.getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String status() {
        return text(R.id.tv_status);
    }

    void waitForStatus(int message) {
        AppTestSupport.waitFor(() -> status().equals(activity.getString(message)));
    }

    boolean played(int soundType) {
        DataSource sound = DataSource.toDataSource(AppTestSupport.context(), Uri.parse("content://sounds/" + soundType));
        return players.stream().anyMatch(player -> sound.equals(player.getDataSource()));
    }

    /** Bytes of the module's A0h memory, through the adapter: page -1 is the lower page. */
    static byte[] module(int page, int offset, int length) throws Exception {
        CH347Manager manager = CH347Manager.getInstance();
        UsbDevice device = manager.enumDevice().get(0);
        if (page >= 0) manager.CH347StreamI2C_RetAck(device, 3, new byte[]{(byte) 0xA0, 0x7F, (byte) page}, 0, null);
        byte[] data = new byte[length];
        assertFalse(manager.CH347StreamI2C_RetAck(device, 2, new byte[]{(byte) 0xA0, (byte) offset}, length, data) < 0);
        return data;
    }
}
