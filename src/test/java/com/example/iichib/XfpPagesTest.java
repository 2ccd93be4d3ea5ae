package com.example.iichib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import adapter.SimulatedAdapter;

/** The pages beside the XFP home page, on its buffer: hex editor, DDM and settings. */
@RunWith(RobolectricTestRunner.class)
public class XfpPagesTest {
    private final PageXfpMianTest home = new PageXfpMianTest();

    @Before
    public void setUp() throws Exception {
        home.setUp();
    }

    @After
    public void tearDown() {
        home.tearDown();
    }

    @Test
    public void hexPageAppliesEditsAndSavesAndLoadsFile() throws Exception {
        home.read();
        home.activity.getViewPager().setCurrentItem(0);
        AppTestSupport.idle();
        View hex = fragmentView("f0");
        EditText a0l = hex.findViewById(R.id.dialog_hex_a0l_edit);
        a0l.setText(a0l.getText().toString().replace("41 43 4D 45", "42 45 53 54"));
        hex.findViewById(R.id.apply_button).performClick();
        assertEquals("BEST OPTICS", home.text(R.id.vendor_edit));
        assertEquals(1, home.activity.getViewPager().getCurrentItem());

        byte[] saved = home.page.getXfpDataBuffer().clone();
        hex.findViewById(R.id.save_bin_button).performClick();
        assertArrayEquals(saved, Files.readAllBytes(new File(home.activity.getExternalFilesDir(null), "xfp_firmware.bin").toPath()));
        home.page.getXfpDataBuffer()[20] = 'Z';
        hex.findViewById(R.id.load_bin_button).performClick();
        assertArrayEquals(saved, home.page.getXfpDataBuffer());
        assertEquals("42 45 53 54", ((EditText) hex.findViewById(R.id.dialog_hex_a0l_edit)).getText().toString().substring(60, 71));
    }

    @Test
    public void ddmPageShowsValuesOnceAndWithAutoRefresh() throws Exception {
        home.activity.getViewPager().setCurrentItem(2);
        AppTestSupport.idle();
        View ddm = fragmentView("f2");
        ddm.findViewById(R.id.read_button).performClick();
        AppTestSupport.waitFor(() -> "35.50".equals(text(ddm, R.id.temp_current)));
        assertEquals("75.00", text(ddm, R.id.temp_max));
        assertEquals("100.00", text(ddm, R.id.current_max));
        assertEquals("3.30", text(ddm, R.id.voltage_current));
        assertEquals("3.60", text(ddm, R.id.voltage_max));
        assertEquals("0.00", text(ddm, R.id.rx_max));

        byte[] warmer = Files.readAllBytes(new File(PageXfpMianTest.IMAGE).toPath());
        warmer[96] = 40;
        warmer[97] = 0;
        File image = File.createTempFile("xfp", ".bin");
        Files.write(image.toPath(), warmer);
        ((CheckBox) ddm.findViewById(R.id.checkbox_auto_refresh)).setChecked(true);
        ddm.findViewById(R.id.read_button).performClick();
        SimulatedAdapter.setModule(image);
        AppTestSupport.waitFor(() -> "40.00".equals(text(ddm, R.id.temp_current)));
        ((CheckBox) ddm.findViewById(R.id.checkbox_auto_refresh)).setChecked(false);
    }

    @Test
    public void ddmPageShowsNoLightAsMinus40Dbm() throws Exception {
        byte[] dark = Files.readAllBytes(new File(PageXfpMianTest.IMAGE).toPath());
        dark[104] = 0; // 接收功率 0: 没有光输入
        dark[105] = 0;
        File image = File.createTempFile("xfp", ".bin");
        Files.write(image.toPath(), dark);
        SimulatedAdapter.setModule(image);
        home.activity.getViewPager().setCurrentItem(2);
        AppTestSupport.idle();
        View ddm = fragmentView("f2");
        ddm.findViewById(R.id.read_button).performClick();
        AppTestSupport.waitFor(() -> "35.50".equals(text(ddm, R.id.temp_current)));
        assertEquals("-40.00", text(ddm, R.id.rx_current));
    }

    @Test
    public void ddmAutoRefreshShowsValuesAgainAfterThePageIsLeft() throws Exception {
        home.activity.getViewPager().setCurrentItem(2);
        AppTestSupport.idle();
        ((CheckBox) fragmentView("f2").findViewById(R.id.checkbox_auto_refresh)).setChecked(true);
        fragmentView("f2").findViewById(R.id.read_button).performClick();
        AppTestSupport.waitFor(() -> "35.50".equals(text(fragmentView("f2"), R.id.temp_current)));
        home.activity.getViewPager().setCurrentItem(1);
        AppTestSupport.idle();
        home.activity.getViewPager().setCurrentItem(2);
        AppTestSupport.idle();
        assertEquals("--", text(fragmentView("f2"), R.id.temp_current));
        fragmentView("f2").findViewById(R.id.read_button).performClick();
        AppTestSupport.waitFor(() -> "35.50".equals(text(fragmentView("f2"), R.id.temp_current)));
        ((CheckBox) fragmentView("f2").findViewById(R.id.checkbox_auto_refresh)).setChecked(false);
    }

    @Test
    public void configPageStoresSettingsThatTheHomePageUses() throws Exception {
        ((EditText) home.configView(R.id.enter_password_edit)).setText("12345678");
        ((CheckBox) home.configView(R.id.checkbox_auto_page_size)).setChecked(false);
        ((Spinner) home.configView(R.id.spinner_page_size)).setSelection(4);
        ((CheckBox) home.configView(R.id.checkbox_verify_write_read)).setChecked(false);
        home.configView(R.id.button_save_config).performClick();
        SharedPreferences prefs = AppTestSupport.context().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
        assertEquals("12345678", prefs.getString("xfp_password", ""));
        assertEquals(16, prefs.getInt("xfp_pageSize", 0));
        assertFalse(prefs.getBoolean("xfp_verifyWriteRead", true));

        home.read();
        home.click(R.id.write_button);
        home.waitForStatus(R.string.write_success);
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, PageXfpMianTest.module(-1, 0x7B, 4));
    }

    private View fragmentView(String tag) {
        return home.activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
