package com.example.iichib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Test tools against the simulated adapter with stubs/data/sfp.bin in its socket. */
@RunWith(RobolectricTestRunner.class)
public class TestToolsActivityTest {
    private TestToolsActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.plugIn("stubs/data/sfp.bin");
        activity = Robolectric.buildActivity(TestToolsActivity.class).setup().get();
        waitForResult("IIC速率设置为400KHz成功");
    }

    @After
    public void tearDown() {
        AppTestSupport.closeAdapter();
    }

    private void waitForResult(String text) {
        AppTestSupport.waitFor(() -> text.equals(result()));
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.result_text_view)).getText().toString();
    }

    private void fill(String address, String offset, String length, String data) {
        ((EditText) activity.findViewById(R.id.i2c_address_edit)).setText(address);
        ((EditText) activity.findViewById(R.id.i2c_offset_edit)).setText(offset);
        ((EditText) activity.findViewById(R.id.i2c_length_edit)).setText(length);
        ((EditText) activity.findViewById(R.id.i2c_data_edit)).setText(data);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void connectsAndSetsTheI2cRate() {
        click(R.id.disconnect_button);
        assertTrue(activity.findViewById(R.id.connect_button).isEnabled());
        assertFalse(activity.findViewById(R.id.read_button).isEnabled());
        ((TextView) activity.findViewById(R.id.result_text_view)).setText("");
        click(R.id.connect_button);
        waitForResult("IIC速率设置为400KHz成功");
        assertTrue(activity.findViewById(R.id.read_button).isEnabled());
    }

    @Test
    public void readsAndWritesBytesAtTheGivenAddressAndOffset() {
        fill("A0", "14", "4", "");
        click(R.id.read_button);
        waitForResult("读取结果: 44 45 4D 4F");

        fill("A2", "80", "2", "12 34");
        click(R.id.write_button);
        waitForResult("写入成功: 12 34");
        fill("A2", "80", "2", "");
        click(R.id.read_button);
        waitForResult("读取结果: 12 34");
    }

    @Test
    public void emptyOrNonHexFieldsAreRefused() {
        fill("", "80", "2", "12");
        click(R.id.read_button);
        assertEquals("请填写完整的I2C配置", ShadowToast.getTextOfLatestToast());
        click(R.id.write_button);
        assertEquals("请填写完整的I2C配置和数据", ShadowToast.getTextOfLatestToast());

        fill("A2", "80", "2", "GG");
        click(R.id.write_button);
        AppTestSupport.waitFor(() -> result().startsWith("写入失败"));
        fill("XY", "80", "2", "");
        click(R.id.read_button);
        AppTestSupport.waitFor(() -> result().startsWith("读取失败"));
        fill("A2", "80", "2", "");
        click(R.id.read_button);
        waitForResult("读取结果: 00 00");
    }

    @Test
    public void readsAndSetsGpio() {
        ((CheckBox) activity.findViewById(R.id.gpio4_enable)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.gpio4_out)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.gpio4_value)).setChecked(true);
        click(R.id.gpio_write_button);
        assertEquals("GPIO状态设置成功", result());

        ((RadioButton) activity.findViewById(R.id.gpio4_in)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.gpio4_value)).setChecked(false);
        click(R.id.gpio_read_button);
        assertEquals("GPIO状态读取成功", result());
        assertTrue(((RadioButton) activity.findViewById(R.id.gpio4_out)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.gpio4_value)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.gpio6_in)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.gpio6_value)).isChecked());
    }
}
