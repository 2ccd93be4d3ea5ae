package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import adapter.LockedModule;
import adapter.SimulatedAdapter;
import cn.zenmerel.ch347lib.CH347Manager;

/** The SFP home page from the app's start, against the simulated adapter with stubs/data/sfp.bin. */
@RunWith(RobolectricTestRunner.class)
public class PageSfpMianTest {

    private SfpMainActivity activity;
    private PageSfpMian page;

    private void open(String image) throws Exception {
        AppTestSupport.plugIn(image);
        activity = AppTestSupport.openAfterOfflineLogin(SfpMainActivity.class);
        page = (PageSfpMian) activity.getSupportFragmentManager().findFragmentByTag("f1");
    }

    private View config() {
        return activity.getSupportFragmentManager().findFragmentByTag("f3").getView();
    }

    /** Single reads and writes, no waits, fixed page size. */
    private void plainConfig() {
        ((CheckBox) config().findViewById(R.id.checkbox_auto_read)).setChecked(false);
        ((CheckBox) config().findViewById(R.id.checkbox_auto_page_size)).setChecked(false);
        config().findViewById(R.id.button_fastest).performClick();
    }

    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page.getView().findViewById(id).performClick();
    }

    private void waitForStatus(String prefix) {
        AppTestSupport.waitFor(() -> text(R.id.tv_status).startsWith(prefix));
    }

    /** Reads 128 bytes of the module through the app's own driver. */
    private static byte[] module(int device, int offset) throws Exception {
        UsbDevice adapter = CH347Manager.getInstance().enumDevice().get(0);
        byte[] data = new byte[128];
        CH347Manager.getInstance().CH347StreamI2C_RetAck(adapter, 2, new byte[]{(byte) device, (byte) offset}, 128, data);
        return data;
    }

    @Test
    public void readShowsFieldsFeedsPagesAndSavesImage() throws Exception {
        open("stubs/data/sfp.bin");
        plainConfig();
        click(R.id.read_button);
        waitForStatus("Read succeeded");

        assertEquals("DEMO OPTICS", text(R.id.vendor_edit));
        assertEquals("SFP-10G-LR", text(R.id.part_edit));
        assertEquals("DEMO0001", text(R.id.serial_edit));
        assertEquals("009065", text(R.id.oui_edit));
        assertEquals("A", text(R.id.rev_edit));
        assertEquals("1310", text(R.id.wavelength_edit));
        assertEquals("261217", text(R.id.time_edit));
        assertEquals("10", text(R.id.mtd_sm_edit));
        assertEquals("B2", text(R.id.checksum_3f_edit));
        assertEquals("D3", text(R.id.checksum_5f_edit));
        // 旁边的页面用同一份数据: 十六进制页显示 A0, DDM 页拿到 A2
        DDMFragment ddm = (DDMFragment) activity.getSupportFragmentManager().findFragmentByTag("f2");
        assertArrayEquals(Arrays.copyOfRange(page.getSfpDataBuffer(), 256, 384), Arrays.copyOfRange(ddm.sfpDataBuffer, 256, 384));
        View hex = activity.getSupportFragmentManager().findFragmentByTag("f0").getView();
        assertTrue(((TextView) hex.findViewById(R.id.dialog_hex_a0l_edit)).getText().toString().startsWith("03 04 07"));
        File saved = new File(activity.getExternalFilesDir(null), "LocalFirmware/DEMO OPTICS/SFP-10G-LR/DEMO0001.bin");
        assertTrue(saved.isFile());
        assertEquals(512, saved.length());
    }

    @Test
    public void noModuleOrNoAdapterSaysSoAndChangesNothing() throws Exception {
        open(null);
        plainConfig();
        click(R.id.read_button);
        waitForStatus("Read: no ACK");
        assertArrayEquals(new byte[512], page.getSfpDataBuffer());

        SimulatedAdapter.unplug(AppTestSupport.context());
        AppTestSupport.idle();
        click(R.id.read_button);
        waitForStatus("USB device not connected");
        click(R.id.write_button);
        waitForStatus("USB device not connected");
        assertArrayEquals(new byte[512], page.getSfpDataBuffer());
    }

    @Test
    public void writeSelectedSegmentsWithPasswordThenIncrementsSerial() throws Exception {
        open("stubs/data/sfp.bin");
        plainConfig();
        ((EditText) config().findViewById(R.id.enter_password_edit)).setText("11223344");
        click(R.id.read_button);
        waitForStatus("Read succeeded");

        ((EditText) page.getView().findViewById(R.id.vendor_edit)).setText("NEW VENDOR");
        page.getSfpDataBuffer()[256] = 0x55; // A2 is not selected: stays as it was
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a0u)).setChecked(false);
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a2l)).setChecked(false);
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a2u)).setChecked(false);
        ((CheckBox) page.getView().findViewById(R.id.checkbox_increment_sn)).setChecked(true);
        click(R.id.write_button);
        waitForStatus("Write succeeded");

        byte[] a0 = module(0xA0, 0);
        assertEquals("NEW VENDOR      ", new String(a0, 20, 16));
        int sum = 0;
        for (int i = 0; i < 63; i++) sum += a0[i];
        assertEquals((byte) sum, a0[63]);
        assertEquals("DEMO0001", new String(a0, 68, 16).trim());
        byte[] a2 = module(0xA2, 0);
        assertEquals(0x4B, a2[0]);
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0x44}, Arrays.copyOfRange(a2, 0x7B, 0x7F));
        assertEquals("DEMO0002", text(R.id.serial_edit));
    }

    @Test
    public void failedVerifySaysSo() throws Exception {
        open("stubs/data/sfp.bin");
        plainConfig();
        ((CheckBox) config().findViewById(R.id.checkbox_verify_write_read)).setChecked(true);
        // A0 5A holds 0x20, so a verify expecting FF there fails
        ((EditText) config().findViewById(R.id.enter_verify_data_edit)).setText("FF");
        click(R.id.read_button);
        waitForStatus("Read succeeded");
        click(R.id.write_button);
        waitForStatus("Verify after write failed");
    }

    @Test
    public void autoPageSizeWritesWithTheFirstSizeThatReadsBack() throws Exception {
        open("stubs/data/sfp.bin");
        plainConfig();
        ((CheckBox) config().findViewById(R.id.checkbox_auto_page_size)).setChecked(true);
        page.getSfpDataBuffer()[5] = 0x42; // A0L only: an empty buffer but for one byte
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a0u)).setChecked(false);
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a2l)).setChecked(false);
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a2u)).setChecked(false);
        click(R.id.write_button);
        waitForStatus("Write succeeded in");
        assertTrue(text(R.id.log_text_view).contains("Write succeeded with page size 128"));
        assertEquals(0x42, module(0xA0, 0)[5]);
    }

    @Test
    public void numericFieldsAreWrittenInTheirUnits() throws Exception {
        open("stubs/data/sfp.bin");
        plainConfig();
        click(R.id.read_button);
        waitForStatus("Read succeeded");
        ((EditText) page.getView().findViewById(R.id.wavelength_edit)).setText("1571");
        ((EditText) page.getView().findViewById(R.id.mtd_mm3_edit)).setText("300");
        click(R.id.write_button);
        waitForStatus("Write succeeded");

        byte[] a0 = module(0xA0, 0);
        assertEquals(1571, (a0[60] & 0xFF) << 8 | a0[61] & 0xFF);
        assertEquals(30, a0[19]);
        int sum = 0;
        for (int i = 0; i < 63; i++) sum += a0[i];
        assertEquals((byte) sum, a0[63]);
    }

    @Test
    public void autoPageSizeGoesOnToTheNextPasswordUntilTheDataReadsBack() throws Exception {
        LocalPasswordActivity.addPassword(AppTestSupport.context()
                .getSharedPreferences("LocalPasswordPrefs", android.content.Context.MODE_PRIVATE), "AABBCCDD");
        open("stubs/data/sfp.bin");
        plainConfig();
        ((CheckBox) config().findViewById(R.id.checkbox_auto_page_size)).setChecked(true);
        ((CheckBox) config().findViewById(R.id.checkbox_verify_write_read)).setChecked(false);
        ((EditText) config().findViewById(R.id.enter_password_edit)).setText("11223344");
        LockedModule.insert(new File("stubs/data/sfp.bin"), new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD});
        page.getSfpDataBuffer()[5] = 0x42;
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a0u)).setChecked(false);
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a2l)).setChecked(false);
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a2u)).setChecked(false);
        click(R.id.write_button);
        waitForStatus("Write succeeded in");
        assertEquals(0x42, module(0xA0, 0)[5]);
    }

    @Test
    public void autoReadReadsEachInsertedModuleUntilThePageIsLeft() throws Exception {
        open("stubs/data/sfp.bin");
        plainConfig();
        ((CheckBox) config().findViewById(R.id.checkbox_auto_read)).setChecked(true);
        click(R.id.read_button);
        waitForStatus("Read done, remove the module");
        assertEquals("Stop", text(R.id.read_button));

        SimulatedAdapter.setModule(null);
        waitForStatus("Module removed");
        byte[] other = java.nio.file.Files.readAllBytes(new File("stubs/data/sfp.bin").toPath());
        other[68 + 7] = '9';
        File second = File.createTempFile("sfp", ".bin");
        java.nio.file.Files.write(second.toPath(), other);
        SimulatedAdapter.setModule(second);
        AppTestSupport.waitFor(() -> text(R.id.serial_edit).equals("DEMO0009"));

        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        assertEquals("Read", text(R.id.read_button));
        assertTrue(text(R.id.log_text_view).contains("Stopping auto read"));
    }

    @Test
    public void autoWriteWritesEachInsertedModuleWithTheNextSerial() throws Exception {
        open("stubs/data/sfp.bin");
        plainConfig();
        click(R.id.read_button);
        waitForStatus("Read succeeded");
        ((CheckBox) config().findViewById(R.id.checkbox_auto_read)).setChecked(true);
        ((CheckBox) page.getView().findViewById(R.id.checkbox_increment_sn)).setChecked(true);
        click(R.id.write_button);
        waitForStatus("Write done, remove the module");
        assertEquals("Stop", text(R.id.write_button));

        SimulatedAdapter.setModule(null);
        waitForStatus("Module removed");
        File blank = File.createTempFile("blank", ".bin");
        java.nio.file.Files.write(blank.toPath(), new byte[512]);
        SimulatedAdapter.setModule(blank);
        AppTestSupport.waitFor(() -> text(R.id.serial_edit).equals("DEMO0003"));
        assertEquals("DEMO0002", new String(module(0xA0, 0), 68, 16).trim());

        page.stopAutoOperations();
        AppTestSupport.idle();
        assertEquals("Write", text(R.id.write_button));
    }

    @Test
    public void configSettingsAreStoredAndUsedByTheHomePage() throws Exception {
        open("stubs/data/sfp.bin");
        plainConfig();
        ((EditText) config().findViewById(R.id.enter_password_edit)).setText("55667788");
        ((CheckBox) config().findViewById(R.id.checkbox_verify_write_read)).setChecked(false);
        config().findViewById(R.id.button_save_config).performClick();
        AppTestSupport.idle();

        activity = org.robolectric.Robolectric.buildActivity(SfpMainActivity.class, activity.getIntent()).setup().get();
        AppTestSupport.idle();
        page = (PageSfpMian) activity.getSupportFragmentManager().findFragmentByTag("f1");
        assertEquals("55667788", ((EditText) config().findViewById(R.id.enter_password_edit)).getText().toString());
        assertFalse(((CheckBox) config().findViewById(R.id.checkbox_verify_write_read)).isChecked());
        assertFalse(((CheckBox) config().findViewById(R.id.checkbox_auto_read)).isChecked());

        click(R.id.read_button);
        waitForStatus("Read succeeded");
        ((CheckBox) page.getView().findViewById(R.id.checkbox_a2l)).setChecked(false);
        click(R.id.write_button);
        waitForStatus("Write succeeded");
        assertArrayEquals(new byte[]{0x55, 0x66, 0x77, (byte) 0x88}, Arrays.copyOfRange(module(0xA2, 0), 0x7B, 0x7F));

        config().findViewById(R.id.button_reset_config).performClick();
        assertTrue(((CheckBox) config().findViewById(R.id.checkbox_save_after_read)).isChecked());
    }
}
