package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapter.SimulatedAdapter;
import cn.zenmerel.ch347lib.CH347Manager;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;

/** The SFP home page's hand-offs and the pages beside it on the same buffer. */
@RunWith(RobolectricTestRunner.class)
public class PageSfpHandOffTest {

    private SfpMainActivity activity;
    private PageSfpMian page;

    /** Opens the SFP screen on sfp.bin and reads it once, with single reads and no waits. */
    private void openAndRead() throws Exception {
        AppTestSupport.plugIn("stubs/data/sfp.bin");
        activity = AppTestSupport.openAfterOfflineLogin(SfpMainActivity.class);
        page = (PageSfpMian) fragment("f1");
        ((CheckBox) view("f3", R.id.checkbox_auto_read)).setChecked(false);
        ((CheckBox) view("f3", R.id.checkbox_auto_page_size)).setChecked(false);
        view("f3", R.id.button_fastest).performClick();
        view("f1", R.id.read_button).performClick();
        waitForStatus("Read succeeded");
    }

    private androidx.fragment.app.Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View view(String tag, int id) {
        return fragment(tag).getView().findViewById(id);
    }

    private String text(String tag, int id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    private void waitForStatus(String prefix) {
        AppTestSupport.waitFor(() -> text("f1", R.id.tv_status).startsWith(prefix));
    }

    private ShadowActivity.IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void detailActivityGetsBufferAndFlagsAndItsResultComesBack() throws Exception {
        openAndRead();
        ((CheckBox) view("f3", R.id.checkbox_auto_read)).setChecked(true);
        view("f1", R.id.read_button).performClick();
        waitForStatus("Read done, remove the module");
        view("f1", R.id.menu_detail).performClick();
        AppTestSupport.idle();
        assertEquals("Read", text("f1", R.id.read_button));

        Intent sent = started().intent;
        assertEquals(SfpDetailActivity.class.getName(), sent.getComponent().getClassName());
        assertArrayEquals(page.getSfpDataBuffer(), sent.getByteArrayExtra("extra_data"));
        assertTrue(sent.getBooleanExtra("extra_was_auto_read_running", false));
        assertEquals("DEMO OPTICS", sent.getStringExtra("vendor"));
        assertEquals("SFP-10G-LR", sent.getStringExtra("part"));
        assertEquals("DEMO0001", sent.getStringExtra("serial"));

        SfpDetailActivity detail = Robolectric.buildActivity(SfpDetailActivity.class, sent).setup().get();
        EditText a0l = detail.findViewById(R.id.dialog_hex_a0l_edit);
        a0l.setText(a0l.getText().toString().replaceFirst("^03", "0B"));
        detail.findViewById(R.id.apply_button).performClick();
        shadowOf(activity).receiveResult(sent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        AppTestSupport.idle();

        assertEquals(0x0B, page.getSfpDataBuffer()[0]);
        assertEquals("Stop", text("f1", R.id.read_button)); // auto read runs again
        page.stopAutoOperations();
    }

    @Test
    public void templateResultLoadsTheSegmentsItSelects() throws Exception {
        openAndRead();
        view("f1", R.id.menu_template).performClick();
        Intent sent = started().intent;
        assertEquals(BinTemplateActivity.class.getName(), sent.getComponent().getClassName());

        byte[] firmware = new byte[512];
        Arrays.fill(firmware, (byte) 0x5A);
        byte[] before = page.getSfpDataBuffer().clone();
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("firmwareData", firmware)
                .putExtra("firmwareSize", 512).putExtra("loadA0U", true).putExtra("loadA2L", true));
        AppTestSupport.idle();

        byte[] buffer = page.getSfpDataBuffer();
        assertArrayEquals(Arrays.copyOfRange(before, 0, 128), Arrays.copyOfRange(buffer, 0, 128));
        assertArrayEquals(Arrays.copyOfRange(firmware, 128, 384), Arrays.copyOfRange(buffer, 128, 384));
        assertArrayEquals(Arrays.copyOfRange(before, 384, 512), Arrays.copyOfRange(buffer, 384, 512));
    }

    @Test
    public void localPasswordScreenOpensAndItsListIsWrittenFirst() throws Exception {
        openAndRead();
        view("f1", R.id.menu_password).performClick();
        assertEquals(LocalPasswordActivity.class.getName(), started().intent.getComponent().getClassName());
        LocalPasswordActivity.addPassword(AppTestSupport.context()
                .getSharedPreferences("LocalPasswordPrefs", Context.MODE_PRIVATE), "A1B2C3D4");

        ((CheckBox) view("f1", R.id.checkbox_a2l)).setChecked(false);
        ((CheckBox) view("f1", R.id.checkbox_a2u)).setChecked(false);
        view("f1", R.id.write_button).performClick();
        waitForStatus("Write succeeded");

        UsbDevice adapter = CH347Manager.getInstance().enumDevice().get(0);
        byte[] password = new byte[4];
        CH347Manager.getInstance().CH347StreamI2C_RetAck(adapter, 2, new byte[]{(byte) 0xA2, 0x7B}, 4, password);
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}, password);
    }

    @Test
    public void soundsPlayForReadAndWriteSuccessAndFailure() throws Exception {
        List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
        List<DataSource> sources = new ArrayList<>();
        String[] keys = {"read_success_sound", "read_failure_sound", "write_success_sound", "write_failure_sound"};
        for (String key : keys) {
            Uri uri = Uri.parse("file:///" + key);
            AppTestSupport.context().getSharedPreferences("notification_sound_settings", Context.MODE_PRIVATE)
                    .edit().putString(key, uri.toString()).commit();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppTestSupport.context(), uri),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        openAndRead();
        view("f1", R.id.write_button).performClick();
        waitForStatus("Write succeeded");
        ((EditText) view("f3", R.id.enter_verify_data_edit)).setText("FF");
        view("f1", R.id.write_button).performClick();
        waitForStatus("Verify after write failed");
        SimulatedAdapter.setModule(null);
        view("f1", R.id.read_button).performClick();
        waitForStatus("Read: no ACK");
        AppTestSupport.waitFor(() -> {
            sources.clear();
            for (ShadowMediaPlayer p : played) if (p.getDataSource() != null) sources.add(p.getDataSource());
            return sources.size() >= 4;
        });
        for (int i = 0; i < 4; i++) {
            assertEquals(DataSource.toDataSource(AppTestSupport.context(), Uri.parse("file:///" + keys[new int[]{0, 2, 3, 1}[i]])),
                    sources.get(i));
        }
    }

    /** Puts sfp.bin in the socket with A2's temperature (bytes 96-97) set to the given degrees. */
    private static void moduleWithTemperature(int degrees) throws Exception {
        byte[] image = Files.readAllBytes(new File("stubs/data/sfp.bin").toPath());
        image[256 + 96] = (byte) degrees;
        File file = File.createTempFile("sfp", ".bin");
        Files.write(file.toPath(), image);
        SimulatedAdapter.setModule(file);
    }

    @Test
    public void ddmPageShowsValuesAndThresholdsOnceAndWithAutoRefresh() throws Exception {
        openAndRead();
        assertEquals("36.50", text("f2", R.id.temp_current)); // handed over by the home page's read
        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();

        moduleWithTemperature(37);
        view("f2", R.id.read_button).performClick();
        AppTestSupport.waitFor(() -> text("f2", R.id.temp_current).equals("37.50"));
        assertEquals("75.00", text("f2", R.id.temp_max));
        assertEquals("-5.00", text("f2", R.id.temp_min));
        assertEquals("3.30", text("f2", R.id.voltage_current));
        assertEquals("6.00", text("f2", R.id.current_current));
        assertEquals("-3.00", text("f2", R.id.tx_current));
        assertEquals("-5.00", text("f2", R.id.rx_current));

        ((CheckBox) view("f2", R.id.checkbox_auto_refresh)).setChecked(true);
        ((EditText) view("f2", R.id.edit_refresh_rate)).setText("200");
        view("f2", R.id.read_button).performClick();
        assertEquals("500", text("f2", R.id.edit_refresh_rate));
        moduleWithTemperature(38);
        AppTestSupport.waitFor(() -> text("f2", R.id.temp_current).equals("38.50"));
        view("f2", R.id.read_button).performClick();
        assertEquals("Read", text("f2", R.id.read_button));
    }

    @Test
    public void ddmAutoRefreshShowsValuesAgainAfterThePageIsLeft() throws Exception {
        openAndRead();
        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        moduleWithTemperature(37);
        ((CheckBox) view("f2", R.id.checkbox_auto_refresh)).setChecked(true);
        view("f2", R.id.read_button).performClick();
        AppTestSupport.waitFor(() -> text("f2", R.id.temp_current).equals("37.50"));

        activity.getViewPager().setCurrentItem(1, false);
        AppTestSupport.idle();
        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        assertEquals("--", text("f2", R.id.temp_current));
        view("f2", R.id.read_button).performClick();
        AppTestSupport.waitFor(() -> text("f2", R.id.temp_current).equals("37.50"));
        ((CheckBox) view("f2", R.id.checkbox_auto_refresh)).setChecked(false);
    }

    @Test
    public void ddmGpio6BoxSetsThePin() throws Exception {
        openAndRead();
        activity.getViewPager().setCurrentItem(2, false);
        AppTestSupport.idle();
        UsbDevice adapter = CH347Manager.getInstance().enumDevice().get(0);
        CheckBox gpio6 = (CheckBox) view("f2", R.id.checkbox_gpio6);
        gpio6.setChecked(true);
        GPIOStatus low = CH347Manager.getInstance().CH347GPIO_Get(adapter);
        gpio6.setChecked(false);
        GPIOStatus high = CH347Manager.getInstance().CH347GPIO_Get(adapter);
        assertEquals(0x40, low.getDir() & 0x40);
        assertEquals(0, low.getValue() & 0x40);
        assertEquals(0x40, high.getValue() & 0x40);
    }

    @Test
    public void hexPageAppliesHexAndAsciiEditsAndSavesAndLoadsImages() throws Exception {
        openAndRead();
        activity.getViewPager().setCurrentItem(0, false);
        AppTestSupport.idle();
        EditText a0l = (EditText) view("f0", R.id.dialog_hex_a0l_edit);
        a0l.setText(a0l.getText().toString().replace("44 45 4D 4F 20 4F", "58 45 4D 4F 20 4F"));
        view("f0", R.id.apply_button).performClick();
        AppTestSupport.idle();
        assertEquals(1, activity.getViewPager().getCurrentItem());
        assertEquals("XEMO OPTICS", text("f1", R.id.vendor_edit));

        activity.getViewPager().setCurrentItem(0, false);
        AppTestSupport.idle();
        view("f0", R.id.radio_ascii).performClick();
        ((EditText) view("f0", R.id.dialog_hex_a0u_edit)).setText("HELLO");
        view("f0", R.id.apply_button).performClick();
        assertEquals("HELLO", new String(page.getSfpDataBuffer(), 128, 5));

        File saved = File.createTempFile("saved", ".bin");
        activity.getViewPager().setCurrentItem(0, false);
        AppTestSupport.idle();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.fromFile(saved), new FileOutputStream(saved));
        view("f0", R.id.save_bin_button).performClick();
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertArrayEquals(page.getSfpDataBuffer(), Files.readAllBytes(saved.toPath()));

        byte[] image = Files.readAllBytes(new File("stubs/data/sfp.bin").toPath());
        System.arraycopy("LOADED          ".getBytes(), 0, image, 20, 16);
        File load = File.createTempFile("load", ".bin");
        Files.write(load.toPath(), image);
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.fromFile(load), new FileInputStream(load));
        view("f0", R.id.load_bin_button).performClick();
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(load)));
        AppTestSupport.idle();
        assertArrayEquals(image, page.getSfpDataBuffer());
        assertEquals("LOADED", text("f1", R.id.vendor_edit));
    }
}
