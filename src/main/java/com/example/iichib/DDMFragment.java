/*
 * Reads a 128-byte diagnostic block from a module over I2C through a CH347 USB bridge, decodes
 * temperature, voltage, current and two power readings with four limit values each, and shows them
 * in a 5×5 grid of text views. Reads go into bytes 256–383 of sfpDataBuffer. The read button does
 * one background read, or, when the auto-refresh box is ticked, starts a worker thread and a
 * main-looper handler that both post refreshDDMData. refreshDDMData redraws only when that region
 * differs from cachedDataBuffer. The isReading flag keeps reads from overlapping. A second
 * checkbox drives GPIO bit 6 of the bridge, and pause and view teardown stop every loop and blank
 * the grid.
 */
package com.example.iichib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import cn.zenmerel.ch347lib.CH347Manager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The grid is held in five field groups: Max, Min, H and L columns plus the live value, each with
 * one view per quantity (temperature, voltage, current, tx, rx).
 */
public class DDMFragment extends Fragment {

    TextView tempMax, voltageMax, currentMax, txMax, rxMax;
    TextView tempMin, voltageMin, currentMin, txMin, rxMin;
    TextView tempH, voltageH, currentH, txH, rxH;
    TextView tempL, voltageL, currentL, txL, rxL;
    TextView tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent;

    private Button readButton, writeButton;
    private CheckBox checkboxAutoRefresh, checkboxGpio6;
    private EditText editRefreshRate;
    /**
     * The three run flags are read by the handler runnable and by the worker loops as their stop
     * signal, so clearing a flag ends that loop after its current pass.
     */
    private boolean isAutoRefreshRunning = false;
    private boolean isAutoReadRunning = false;
    private boolean isAutoWriteRunning = false;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private Thread autoReadThread;
    private Thread autoWriteThread;
    
    private TextView shortLogTextView;
    /**
     * Toasts stay off unless the "toastEnabled" key in "ConfigPrefs" has been set true, because
     * the default is false. This needs an attached activity, since getActivity() is dereferenced
     * directly.
     */
    final boolean isToastEnabled() {
        return getActivity().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE)
                .getBoolean("toastEnabled", false);
    }

    /**
     * Posting through runOnUiThread lets worker threads call this. When the caller is already on
     * the main thread, the text is set at once. The null check covers calls made before initUI has
     * found the view.
     */
    private void showShortLog(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shortLogTextView != null) {
                    shortLogTextView.setText(message);
                }
            }
        });
    }

    /**
     * Formats a string resource with its arguments and passes the text to the String overload, so
     * the same thread rules apply.
     */
    private void showShortLog(int resourceId, Object... formatArgs) {
        showShortLog(getString(resourceId, formatArgs));
    }

    public DDMFragment() {
    }

    /**
     * Holds a 512-byte module image. Reads fill only indices 256–383, and parsing reads values
     * from that range, so the other bytes stay zero unless setSfpDataBuffer copies a full image
     * in.
     */
    byte[] sfpDataBuffer = new byte[512];
    /**
     * Holds a copy of sfpDataBuffer as it was last drawn. isDataChanged compares against it to
     * skip redraws when a read returns the same bytes.
     */
    private byte[] cachedDataBuffer = new byte[512];
    
    /**
     * Set true on the main thread before a read starts and cleared in a finally block. Both
     * singleRead and refreshDDMData check it and back off while it is set.
     */
    boolean isReading = false;
    private boolean isWriting = false;

    /**
     * Inflates the layout, wires the views, then builds the refresh handler. No listener can reach
     * refreshHandler before it exists, because initUI sets its defaults before it attaches
     * listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String lastLanguage = Locale.getDefault().getLanguage();
        String newLanguage = getResources().getConfiguration().getLocales().get(0).getLanguage();
        View view = inflater.inflate(R.layout.fragment_sfp_ddm, container, false);

        initUI(view);
        initAutoRefresh();
        
        return view;
    }

    private void initUI(View view) {
        checkboxAutoRefresh = view.findViewById(R.id.checkbox_auto_refresh);
        editRefreshRate = view.findViewById(R.id.edit_refresh_rate);
        readButton = view.findViewById(R.id.read_button);
        writeButton = view.findViewById(R.id.write_button);
        checkboxGpio6 = view.findViewById(R.id.checkbox_gpio6);

        // These defaults are applied before the listeners below are attached, so they trigger no
        // GPIO write and no stop calls.
        checkboxAutoRefresh.setChecked(false);
        editRefreshRate.setText("500");
        checkboxGpio6.setChecked(false);

        tempMax = view.findViewById(R.id.temp_max);
        voltageMax = view.findViewById(R.id.voltage_max);
        currentMax = view.findViewById(R.id.current_max);
        txMax = view.findViewById(R.id.tx_max);
        rxMax = view.findViewById(R.id.rx_max);

        tempMin = view.findViewById(R.id.temp_min);
        voltageMin = view.findViewById(R.id.voltage_min);
        currentMin = view.findViewById(R.id.current_min);
        txMin = view.findViewById(R.id.tx_min);
        rxMin = view.findViewById(R.id.rx_min);

        tempH = view.findViewById(R.id.temp_h);
        voltageH = view.findViewById(R.id.voltage_h);
        currentH = view.findViewById(R.id.current_h);
        txH = view.findViewById(R.id.tx_h);
        rxH = view.findViewById(R.id.rx_h);

        tempL = view.findViewById(R.id.temp_l);
        voltageL = view.findViewById(R.id.voltage_l);
        currentL = view.findViewById(R.id.current_l);
        txL = view.findViewById(R.id.tx_l);
        rxL = view.findViewById(R.id.rx_l);

        tempCurrent = view.findViewById(R.id.temp_current);
        voltageCurrent = view.findViewById(R.id.voltage_current);
        currentCurrent = view.findViewById(R.id.current_current);
        txCurrent = view.findViewById(R.id.tx_current);
        rxCurrent = view.findViewById(R.id.rx_current);

        // Unticking the box stops the refresh loop and any running auto read or write. Ticking it
        // starts nothing by itself; auto read begins only when the read button is pressed while
        // the box is ticked.
        checkboxAutoRefresh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                stopAutoRefresh();
                if (isAutoReadRunning) {
                    stopAutoRead();
                }
                if (isAutoWriteRunning) {
                    stopAutoWrite();
                }
            }
            updateButtonStates();
        });

        // Ticking the box drives GPIO bit 6 low and unticking drives it high. The same listener
        // fires when onPause or onDestroyView untick the box programmatically.
        checkboxGpio6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                setGpio6EnableLow();
            } else {
                setGpio6EnableHigh();
            }
        });

        // With auto refresh ticked, the button toggles the auto-read loop. Otherwise it runs one
        // background read.
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkboxAutoRefresh.isChecked()) {
                    if (isAutoReadRunning) {
                        stopAutoRead();
                    } else {
                        startAutoRead();
                    }
                } else {
                    singleRead();
                }
            }
        });

        // Stops reading, restores the read label, and switches the activity's ViewPager2 to page
        // index 1 with a smooth scroll. This happens only when the host is SfpMainActivity and the
        // pager is found.
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAutoReadRunning) {
                    stopAutoRead();
                }
                stopAutoRefresh();

                if (readButton != null) {
                    readButton.setText(getString(R.string.read_button));
                }
                
                if (getActivity() instanceof SfpMainActivity) {
                    ViewPager2 viewPager = getActivity().findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, true);
                    }
                }
            }
        });

        shortLogTextView = view.findViewById(R.id.short_log_text_view);

        // Blanks the grid to "--" at start, because clearUIValues zeroes the buffer before parsing
        // it.
        clearUIValues();
    }

    /**
     * Clamps the interval to at least 500 ms. Text of "200" gives 500, "1200" gives 1200, and
     * empty or non-numeric text throws NumberFormatException, which falls through to 500.
     */
    private int getCurrentRefreshRate() {
        try {
            if (editRefreshRate != null) {
                int refreshRate = Integer.parseInt(editRefreshRate.getText().toString());
                return (refreshRate < 500) ? 500 : refreshRate;
            }
        } catch (NumberFormatException e) {
        }
        return 500;
    }

    /**
     * The handler is bound to the main looper, so refreshDDMData always touches the views on the
     * UI thread, even when the auto-read worker is the one that posted it.
     */
    private void initAutoRefresh() {
        refreshHandler = new Handler(Looper.getMainLooper());
        
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshDDMData();
                
                // The runnable reschedules itself only while the flag is set. It reads the rate
                // again on every pass, so an edit to the field takes effect on the next cycle.
                if (isAutoRefreshRunning) {
                    int currentRefreshRate = getCurrentRefreshRate();
                    refreshHandler.postDelayed(this, currentRefreshRate);
                }
            }
        };
    }

    /**
     * Stopping first removes any pending post of refreshRunnable, so a second start cannot leave
     * two self-rescheduling chains running.
     */
    private void startAutoRefresh() {
        stopAutoRefresh();
        
        try {
            if (editRefreshRate != null) {
                int refreshRate = Integer.parseInt(editRefreshRate.getText().toString());
                // This only rewrites the field's text. The actual delay is clamped separately by
                // getCurrentRefreshRate on each pass.
                if (refreshRate < 500) {
                    editRefreshRate.setText("500");
                }
            }
        } catch (NumberFormatException e) {
            if (editRefreshRate != null) {
                editRefreshRate.setText("500");
            }
            
            if (isToastEnabled()) {
                Toast.makeText(getActivity(), getString(R.string.valid_refresh_rate), Toast.LENGTH_SHORT).show();
            }
        }
        
        isAutoRefreshRunning = true;
        // The first refresh runs as soon as the main looper handles it, and later passes are
        // spaced by the refresh rate.
        refreshHandler.post(refreshRunnable);
    }

    /**
     * removeCallbacks drops only pending posts of refreshRunnable itself. Lambdas that
     * autoReadThread posted stay queued, but refreshDDMData's flag check discards them.
     */
    private void stopAutoRefresh() {
        isAutoRefreshRunning = false;
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    private void refreshDDMData() {
        // The refresh handler and autoReadThread both run this on the main looper, and the flag
        // keeps them from overlapping. The finally block releases it even if reading or parsing throws.
        // A run that autoReadThread posted before auto read stopped is dropped, so a paused page
        // keeps its "--".
        if (isReading || !isAutoRefreshRunning && !isAutoReadRunning) {
            return;
        }
        
        isReading = true;
        
        try {
            // The region is zeroed before the read, so a failed read leaves zeros. If the cache
            // held data, the zeros count as a change, the grid shows "--", and the cache becomes
            // zeros too.
            clearDataBuffer();

            if (!readA2LData()) {
                showShortLog(R.string.read_failed);
            }
            
            if (isDataChanged()) {
                // 数据发生变化，更新UI和缓存
                parseAndSetDDMData(sfpDataBuffer,
                        tempMax, voltageMax, currentMax, txMax, rxMax,
                        tempMin, voltageMin, currentMin, txMin, rxMin,
                        tempH, voltageH, currentH, txH, rxH,
                        tempL, voltageL, currentL, txL, rxL,
                        tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);

                // 更新缓存
                updateCachedData();
            }
            // 如果数据没有变化，不进行UI更新
        } finally {
            // 无论成功还是失败，都要重置读取状态
            isReading = false;
        }
    }

    /**
     * Zeroes all 512 bytes, which makes the 256–383 region read as "no data" to
     * parseAndSetDDMData.
     */
    final void clearDataBuffer() {
        for (int i = 0; i < sfpDataBuffer.length; i++) {
            sfpDataBuffer[i] = 0;
        }
    }

    /**
     * Compares only bytes 256–383, the region readA2LData fills and parseAndSetDDMData reads.
     * Differences outside it never trigger a redraw.
     */
    private boolean isDataChanged() {
        // 比较当前数据和缓存数据
        for (int i = 256; i < 384; i++) {
            if (sfpDataBuffer[i] != cachedDataBuffer[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the whole 512 bytes, although only the compared range matters for isDataChanged.
     */
    private void updateCachedData() {
        System.arraycopy(sfpDataBuffer, 0, cachedDataBuffer, 0, sfpDataBuffer.length);
    }

    /**
     * Sends the two-byte command and reads 128 bytes into a local array. Only a non-negative
     * result copies them into sfpDataBuffer[256..383], so a failed read leaves the region as the
     * caller left it. Any exception is printed and reported as false.
     */
    final boolean readA2LData() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) {
                return false;
            }
            
            byte[] regCmd = new byte[] { (byte) 0xA2, (byte) 0x00 };
            byte[] dataBuffer = new byte[128];
            
            int readResult = CH347Manager.getInstance().CH347StreamI2C_RetAck(usbDevice, 2, regCmd, 128, dataBuffer);
            
            if (readResult >= 0) {
                System.arraycopy(dataBuffer, 0, sfpDataBuffer, 256, 128);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取USB设备实例
     */
    private UsbDevice getUsbDevice() {
        try {
            // 首先尝试从父活动获取设备实例
            if (getActivity() instanceof SfpMainActivity) {
                SfpMainActivity mainActivity = (SfpMainActivity) getActivity();
                Fragment f1Fragment = mainActivity.getSupportFragmentManager()
                        .findFragmentByTag("f1");
                
                if (f1Fragment instanceof PageSfpMian) {
                    // 使用反射获取PageSfpMian中的usbDevice变量
                    try {
                        Class<?> clazz = PageSfpMian.class;
                        Field field = clazz.getDeclaredField("usbDevice");
                        field.setAccessible(true);
                        return (UsbDevice) field.get(f1Fragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // 如果无法从父活动获取设备实例，则尝试重新枚举设备
            try {
                ArrayList<UsbDevice> deviceList = CH347Manager.getInstance().enumDevice();
                if (deviceList != null && !deviceList.isEmpty()) {
                    return deviceList.get(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    private void generateMockData() {
        for (int i = 0; i < sfpDataBuffer.length; i++) {
            sfpDataBuffer[i] = 0;
        }

        sfpDataBuffer[256 + 96] = 0x10;
        sfpDataBuffer[256 + 0] = (byte) 0x40;
        sfpDataBuffer[256 + 2] = 0x00;
        sfpDataBuffer[256 + 4] = 0x30;
        sfpDataBuffer[256 + 6] = 0x10;

        sfpDataBuffer[256 + 98] = 0x0C;
        sfpDataBuffer[256 + 8] = 0x0D;
        sfpDataBuffer[256 + 10] = 0x0B;
        sfpDataBuffer[256 + 12] = 0x0C;
        sfpDataBuffer[256 + 14] = 0x0B;

        sfpDataBuffer[256 + 100] = 0x0A;
        sfpDataBuffer[256 + 16] = 0x0C;
        sfpDataBuffer[256 + 18] = 0x08;
        sfpDataBuffer[256 + 20] = 0x0B;
        sfpDataBuffer[256 + 22] = 0x09;

        sfpDataBuffer[256 + 102] = 0x05;
        sfpDataBuffer[256 + 24] = 0x07;
        sfpDataBuffer[256 + 26] = 0x03;
        sfpDataBuffer[256 + 28] = 0x06;
        sfpDataBuffer[256 + 30] = 0x04;

        sfpDataBuffer[256 + 104] = 0x04;
        sfpDataBuffer[256 + 32] = 0x06;
        sfpDataBuffer[256 + 34] = 0x02;
        sfpDataBuffer[256 + 36] = 0x05;
        sfpDataBuffer[256 + 38] = 0x03;
    }

    /**
     * The parameters shadow the fields of the same names, so the views passed in are the ones
     * written. Each quantity has an 8-byte limit block starting at 256: Max at +0, Min at +2, H at
     * +4 and L at +6. For example, temperature uses 256–263 and voltage starts at 264. The live
     * values sit at 352, 354, 356, 358 and 360.
     */
    final void parseAndSetDDMData(byte[] sfpData, TextView tempMax, TextView voltageMax, TextView currentMax, 
                           TextView txMax, TextView rxMax,
                           TextView tempMin, TextView voltageMin, TextView currentMin, 
                           TextView txMin, TextView rxMin,
                           TextView tempH, TextView voltageH, TextView currentH, TextView txH, TextView rxH,
                           TextView tempL, TextView voltageL, TextView currentL, TextView txL, TextView rxL,
                           TextView tempCurrent, TextView voltageCurrent, TextView currentCurrent,
                           TextView txCurrent, TextView rxCurrent) {
        // Arrays shorter than 512 bytes, or null, blank every view to "--" instead of being read.
        if (sfpData == null || sfpData.length < 512) {
            setAllTextViewsToDash(
                    tempMax, voltageMax, currentMax, txMax, rxMax,
                    tempMin, voltageMin, currentMin, txMin, rxMin,
                    tempH, voltageH, currentH, txH, rxH,
                    tempL, voltageL, currentL, txL, rxL,
                    tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent
            );
            return;
        }
        
        // An all-zero region is taken to mean nothing was read, as after a cleared buffer and a
        // failed read, so the grid shows "--" rather than decoded zeros.
        boolean hasData = false;
        for (int i = 256; i < 384; i++) {
            if (sfpData[i] != 0) {
                hasData = true;
                break;
            }
        }
        
        if (!hasData) {
            setAllTextViewsToDash(
                    tempMax, voltageMax, currentMax, txMax, rxMax,
                    tempMin, voltageMin, currentMin, txMin, rxMin,
                    tempH, voltageH, currentH, txH, rxH,
                    tempL, voltageL, currentL, txL, rxL,
                    tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent
            );
            return;
        }

        // These offsets are relative to 256. For example, temperature's live value is at 256 + 96
        // = 352 and 353.
        int[] currentOffsets = {96, 98, 100, 102, 104};
        double rawTemperature = parseValue(readUnsignedShort(sfpData, 256 + currentOffsets[0]), 0);
        double rawVoltage = parseValue(readUnsignedShort(sfpData, 256 + currentOffsets[1]), 1);
        double rawCurrent = parseValue(readUnsignedShort(sfpData, 256 + currentOffsets[2]), 2);
        double rawTxPower = parseValue(readUnsignedShort(sfpData, 256 + currentOffsets[3]), 3);
        double rawRxPower = parseValue(readUnsignedShort(sfpData, 256 + currentOffsets[4]), 4);

        int[] highOffsets = {260, 268, 276, 284, 292};
        double highTemperature = parseValue(readUnsignedShort(sfpData, highOffsets[0]), 0);
        double highVoltage = parseValue(readUnsignedShort(sfpData, highOffsets[1]), 1);
        double highCurrent = parseValue(readUnsignedShort(sfpData, highOffsets[2]), 2);
        double highTxPower = parseValue(readUnsignedShort(sfpData, highOffsets[3]), 3);
        double highRxPower = parseValue(readUnsignedShort(sfpData, highOffsets[4]), 4);

        int[] lowOffsets = {262, 270, 278, 286, 294};
        double lowTemperature = parseValue(readUnsignedShort(sfpData, lowOffsets[0]), 0);
        double lowVoltage = parseValue(readUnsignedShort(sfpData, lowOffsets[1]), 1);
        double lowCurrent = parseValue(readUnsignedShort(sfpData, lowOffsets[2]), 2);
        double lowTxPower = parseValue(readUnsignedShort(sfpData, lowOffsets[3]), 3);
        double lowRxPower = parseValue(readUnsignedShort(sfpData, lowOffsets[4]), 4);

        int[] thresholdOffsets = {256, 264, 272, 280, 288};
        double thresholdHighTemperature = parseValue(readUnsignedShort(sfpData, thresholdOffsets[0]), 0);
        double thresholdHighVoltage = parseValue(readUnsignedShort(sfpData, thresholdOffsets[1]), 1);
        double thresholdHighCurrent = parseValue(readUnsignedShort(sfpData, thresholdOffsets[2]), 2);
        double thresholdHighTxPower = parseValue(readUnsignedShort(sfpData, thresholdOffsets[3]), 3);
        double thresholdHighRxPower = parseValue(readUnsignedShort(sfpData, thresholdOffsets[4]), 4);

        int[] lowThresholdOffsets = {258, 266, 274, 282, 290};
        double thresholdLowTemperature = parseValue(readUnsignedShort(sfpData, lowThresholdOffsets[0]), 0);
        double thresholdLowVoltage = parseValue(readUnsignedShort(sfpData, lowThresholdOffsets[1]), 1);
        double thresholdLowCurrent = parseValue(readUnsignedShort(sfpData, lowThresholdOffsets[2]), 2);
        double thresholdLowTxPower = parseValue(readUnsignedShort(sfpData, lowThresholdOffsets[3]), 3);
        double thresholdLowRxPower = parseValue(readUnsignedShort(sfpData, lowThresholdOffsets[4]), 4);

        setTextViewWithDefaultStyle(tempMax, String.format("%.2f", thresholdHighTemperature));
        setTextViewWithDefaultStyle(voltageMax, String.format("%.2f", thresholdHighVoltage));
        setTextViewWithDefaultStyle(currentMax, String.format("%.2f", thresholdHighCurrent));
        setTextViewWithDefaultStyle(txMax, String.format("%.2f", thresholdHighTxPower));
        setTextViewWithDefaultStyle(rxMax, String.format("%.2f", thresholdHighRxPower));
        
        setTextViewWithDefaultStyle(tempMin, String.format("%.2f", thresholdLowTemperature));
        setTextViewWithDefaultStyle(voltageMin, String.format("%.2f", thresholdLowVoltage));
        setTextViewWithDefaultStyle(currentMin, String.format("%.2f", thresholdLowCurrent));
        setTextViewWithDefaultStyle(txMin, String.format("%.2f", thresholdLowTxPower));
        setTextViewWithDefaultStyle(rxMin, String.format("%.2f", thresholdLowRxPower));
        
        setTextViewWithDefaultStyle(tempH, String.format("%.2f", highTemperature));
        setTextViewWithDefaultStyle(voltageH, String.format("%.2f", highVoltage));
        setTextViewWithDefaultStyle(currentH, String.format("%.2f", highCurrent));
        setTextViewWithDefaultStyle(txH, String.format("%.2f", highTxPower));
        setTextViewWithDefaultStyle(rxH, String.format("%.2f", highRxPower));
        
        setTextViewWithDefaultStyle(tempL, String.format("%.2f", lowTemperature));
        setTextViewWithDefaultStyle(voltageL, String.format("%.2f", lowVoltage));
        setTextViewWithDefaultStyle(currentL, String.format("%.2f", lowCurrent));
        setTextViewWithDefaultStyle(txL, String.format("%.2f", lowTxPower));
        setTextViewWithDefaultStyle(rxL, String.format("%.2f", lowRxPower));
        
        double[] currentValues = {rawTemperature, rawVoltage, rawCurrent, rawTxPower, rawRxPower};
        double[] thresholdHighValues = {thresholdHighTemperature, thresholdHighVoltage, thresholdHighCurrent, thresholdHighTxPower, thresholdHighRxPower};
        double[] thresholdLowValues = {thresholdLowTemperature, thresholdLowVoltage, thresholdLowCurrent, thresholdLowTxPower, thresholdLowRxPower};
        double[] highValues = {highTemperature, highVoltage, highCurrent, highTxPower, highRxPower};
        double[] lowValues = {lowTemperature, lowVoltage, lowCurrent, lowTxPower, lowRxPower};
        TextView[] currentTextViews = {tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent};

        for (int i = 0; i < currentValues.length; i++) {
            double currentValue = currentValues[i];
            double thresholdHigh = thresholdHighValues[i];
            double thresholdLow = thresholdLowValues[i];
            double high = highValues[i];
            double low = lowValues[i];
            TextView textView = currentTextViews[i];

            // The two tests compare against different columns. For example, temperature 70 with
            // Max 80, Min -10, H 65 and L 0 lies outside H/L but inside Max/Min, so it is drawn
            // red but not bold.
            boolean exceedsHigh = (currentValue > high || currentValue < low);
            boolean exceedsThreshold = (currentValue > thresholdHigh || currentValue < thresholdLow);

            // Falling outside Max/Min takes priority and is drawn red and bold. Falling outside
            // only H/L is red at normal weight, and anything else is black.
            if (exceedsThreshold) {
                setTextViewWithRedAndBold(textView, String.format("%.2f", currentValue));
            } else if (exceedsHigh) {
                setTextViewWithRed(textView, String.format("%.2f", currentValue));
            } else {
                setTextViewWithDefaultStyle(textView, String.format("%.2f", currentValue));
            }
        }
    }

    /**
     * Each style helper sets text, colour and typeface together, so a view that was red on a
     * previous pass is reset to black when it comes back in range.
     */
    private void setTextViewWithDefaultStyle(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void setTextViewWithRed(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(Color.RED);
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void setTextViewWithRedAndBold(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(Color.RED);
            textView.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Resets the colour and weight along with the text, so blanked views never keep an
     * out-of-range red.
     */
    private void setAllTextViewsToDash(TextView ... textViews) {
        for (TextView textView : textViews) {
            if (textView != null) {
                textView.setText("--");
                textView.setTextColor(Color.BLACK);
                textView.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value. Bytes 0x01 and 0x2C give 300. An offset whose
     * second byte would fall past the end returns 0.
     */
    private int readUnsignedShort(byte[] data, int offset) {
        if (offset + 1 < data.length) {
            return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
        }
        return 0;
    }

    /**
     * Type codes 0–4 map to temperature, voltage, current and the two power readings, which share
     * one formula. Any other code yields 0.0.
     */
    private double parseValue(int rawValue, int valueType) {
        switch (valueType) {
            case 0:
                return parseTemperature(rawValue);
            case 1:
                return parseVoltage(rawValue);
            case 2:
                return parseCurrent(rawValue);
            case 3:
            case 4:
                return parsePower(rawValue);
            default:
                return 0.0;
        }
    }

    /**
     * Treats the value as signed with 1/256 degree steps. 0x1900 (6400) gives 25.0, and 0xFF00
     * (65280) gives 255.0, which wraps to -1.0.
     */
    private double parseTemperature(int rawValue) {
        double temp = rawValue / 256.0;
        return (temp >= 128.0) ? temp - 256.0 : temp;
    }

    /**
     * Each step is 100 micro-units, so 33000 gives 3.3.
     */
    private double parseVoltage(int rawValue) {
        return rawValue * 100.0 / 1e6;
    }

    /**
     * Each step is 2 milli-units, so 3000 gives 6.0.
     */
    private double parseCurrent(int rawValue) {
        return rawValue * 2.0 / 1000.0;
    }

    /**
     * Scales the value by 0.1/1000 and converts it with 10·log10. 10000 gives log10(1.0) = 0. Zero
     * is mapped to -40, the same result as a raw value of 1, and so never reaches log10(0), which
     * would be negative infinity.
     */
    private double parsePower(int rawValue) {
        if (rawValue == 0) return -40.0;
        return Math.log10(rawValue * 0.1 / 1000.0) * 10.0;
    }



    @Override
    public void onPause() {
        super.onPause();
        // Every background loop stops before the views are blanked, so no queued refresh redraws
        // data after the pause.
        stopAutoRefresh();
        if (isAutoReadRunning) {
            stopAutoRead();
        }
        if (isAutoWriteRunning) {
            stopAutoWrite();
        }
        
        // Unticking fires the GPIO listener, which drives bit 6 high, so a paused page never
        // leaves the pin held low.
        if (checkboxGpio6 != null && checkboxGpio6.isChecked()) {
            checkboxGpio6.setChecked(false);
        }
        
        // Both buffers are zeroed, so the fields show "--" until the next read redraws them.
        clearUIValues();
        for (int i = 0; i < cachedDataBuffer.length; i++) {
            cachedDataBuffer[i] = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relabels the buttons, because the run flags may have changed while the page was paused.
        updateButtonStates();
    }

    /**
     * The read button shows the stop label only while auto refresh is ticked and the auto-read
     * loop is running. The write button always carries the back label, since its click navigates
     * away.
     */
    private void updateButtonStates() {
        if (readButton != null) {
            boolean isReadButtonStopping = checkboxAutoRefresh.isChecked() && isAutoReadRunning;
            
            if (isReadButtonStopping) {
                readButton.setText(getString(R.string.stop_button));
            } else {
                readButton.setText(getString(R.string.read_button));
            }
        }
        
        if (writeButton != null) {
            writeButton.setText(getString(R.string.back_button));
        }
    }

    /**
     * The flag is set on the main thread before the worker starts, so a second tap in that window
     * gets the "please wait" message instead of a second I2C transaction.
     */
    private void singleRead() {
        if (isReading) {
            String message = getString(R.string.reading_please_wait);
            showShortLog(message);
            if (isToastEnabled()) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        isReading = true;
        
        showShortLog(R.string.ddm_reading_data);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The worker clears the buffer and does the blocking USB read off the main
                    // thread, then posts the parse back to the UI thread.
                    clearDataBuffer();

                    if (!readA2LData() && getActivity() != null) {
                        showShortLog(R.string.read_failed);
                    }
                    
                    // A fragment detached during the read has no activity, so the result is
                    // dropped without drawing.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A single read always redraws, unlike refreshDDMData. The cache is
                            // then updated so a later auto refresh compares against what is now
                            // shown.
                            parseAndSetDDMData(sfpDataBuffer, 
                                    tempMax, voltageMax, currentMax, txMax, rxMax,
                                    tempMin, voltageMin, currentMin, txMin, rxMin,
                                    tempH, voltageH, currentH, txH, rxH,
                                    tempL, voltageL, currentL, txL, rxL,
                                    tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);

                            if (isDataChanged()) {
                                updateCachedData();
                            }
                        }
                    });
                } finally {
                    isReading = false;
                }
            }
        }).start();
    }

    private void singleWrite() {
        if (isWriting) {
            if (isToastEnabled()) {
                Toast.makeText(getActivity(), getString(R.string.writing_please_wait), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        isWriting = true;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean writeSuccess = writeA2LData();
                    
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (writeSuccess) {
                                if (isToastEnabled()) {
                                    Toast.makeText(getActivity(), getString(R.string.write_completed), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (isToastEnabled()) {
                                    Toast.makeText(getActivity(), getString(R.string.write_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                } finally {
                    isWriting = false;
                }
            }
        }).start();
    }

    /**
     * Redraws only when all 25 views exist. Because the buffer was just zeroed, the result is
     * always every field set to "--".
     */
    private void clearUIValues() {
        clearDataBuffer();

        if (tempMax != null && voltageMax != null && currentMax != null && txMax != null && rxMax != null &&
            tempMin != null && voltageMin != null && currentMin != null && txMin != null && rxMin != null &&
            tempH != null && voltageH != null && currentH != null && txH != null && rxH != null &&
            tempL != null && voltageL != null && currentL != null && txL != null && rxL != null &&
            tempCurrent != null && voltageCurrent != null && currentCurrent != null && txCurrent != null && rxCurrent != null) {

            parseAndSetDDMData(sfpDataBuffer,
                    tempMax, voltageMax, currentMax, txMax, rxMax,
                    tempMin, voltageMin, currentMin, txMin, rxMin,
                    tempH, voltageH, currentH, txH, rxH,
                    tempL, voltageL, currentL, txL, rxL,
                    tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);
        }
    }

    /**
     * Runs the same teardown as onPause but without redrawing, because the views are going away.
     * Zeroing both buffers makes the next view's first read count as changed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        stopAutoRefresh();
        if (isAutoReadRunning) {
            stopAutoRead();
        }
        if (isAutoWriteRunning) {
            stopAutoWrite();
        }
        
        if (checkboxGpio6 != null && checkboxGpio6.isChecked()) {
            checkboxGpio6.setChecked(false);
        }
        
        clearDataBuffer();
        for (int i = 0; i < cachedDataBuffer.length; i++) {
            cachedDataBuffer[i] = 0;
        }
    }

    /**
     * Removes any pending refresh post once more, so the handler cannot call into the fragment
     * after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAutoRefresh();
    }

    /**
     * This is called from the read button's click handler on the main thread, so runOnUiThread
     * runs its body at once. isAutoReadRunning is therefore true before the worker starts and
     * checks its loop condition.
     */
    private void startAutoRead() {
        showShortLog(R.string.empty_string);
        
        stopAutoRead();

        // The caller has already checked this box, so the handler loop also starts. The worker and
        // the handler then both post refreshes, and the isReading check in refreshDDMData keeps
        // them from overlapping.
        if (checkboxAutoRefresh.isChecked()) {
            startAutoRefresh();
        }
        
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isAutoReadRunning = true;
                updateButtonStates();
                
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.start_auto_read), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        autoReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isAutoReadRunning) {
                    try {
                        // Each pass probes the device with a 1-byte read before posting a refresh.
                        // While the probe fails, the loop shows a message, clears the log, sleeps
                        // and then tries again.
                        boolean deviceActive = checkDevicePresent();
                        
                        if (deviceActive) {
                            refreshHandler.post(() -> refreshDDMData());
                            Thread.sleep(getCurrentRefreshRate());
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isToastEnabled()) {
                                        Toast.makeText(getActivity(), getString(R.string.device_not_present_stop_auto_read), Toast.LENGTH_SHORT).show();
                                    }
                                    showShortLog(R.string.empty_string);
                                }
                            });
                            Thread.sleep(getCurrentRefreshRate());
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        autoReadThread.start();
    }

    private void stopAutoRead() {
        // The flag is cleared first so the worker leaves its loop after its current pass. The
        // interrupt wakes it from its sleep, so join returns without waiting out the rate.
        isAutoReadRunning = false;

        showShortLog(R.string.empty_string);
        
        // Auto read always stops the handler loop too, since startAutoRead started it.
        stopAutoRefresh();
        
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButtonStates();
                
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.stop_auto_read), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        if (autoReadThread != null) {
            try {
                autoReadThread.interrupt();
                // Waits at most one second on the calling thread. If the worker is still inside a
                // USB call, the method returns without it having finished.
                autoReadThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startAutoWrite() {
        stopAutoWrite();
        
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isAutoWriteRunning = true;
                updateButtonStates();
                
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.start_auto_write), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        autoWriteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isAutoWriteRunning) {
                    try {
                        final boolean deviceActive = checkDevicePresent();
                        
                        if (deviceActive) {
                            writeA2LData();
                            Thread.sleep(getCurrentRefreshRate());
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isToastEnabled()) {
                                        Toast.makeText(getActivity(), getString(R.string.device_not_present_stop_auto_write), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            stopAutoWrite();
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        autoWriteThread.start();
    }

    /**
     * Clears the loop flag and refreshes the labels. It waits at most one second for the write
     * worker, without interrupting it, so a worker asleep between passes leaves on its own once
     * its sleep ends.
     */
    private void stopAutoWrite() {
        isAutoWriteRunning = false;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButtonStates();
                
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.stop_auto_write), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        if (autoWriteThread != null) {
            try {
                autoWriteThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same command as readA2LData but reads only one byte, treating any non-negative
     * result as the device being present. A missing device or any exception counts as absent.
     */
    private boolean checkDevicePresent() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) {
                return false;
            }
            
            byte[] regCmd = new byte[] { (byte) 0xA2, (byte) 0x00 };
            byte[] dataBuffer = new byte[1];
            
            int readResult = CH347Manager.getInstance().CH347StreamI2C_RetAck(usbDevice, 2, regCmd, 1, dataBuffer);
            return readResult >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean writeA2LData() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) {
                return false;
            }
            
            byte[] writeData = new byte[98];
            writeData[0] = (byte) 0xA2;
            writeData[1] = 0x00;
            
            System.arraycopy(sfpDataBuffer, 256, writeData, 2, 96);
            
            return CH347Manager.getInstance().CH347StreamI2C(usbDevice, 98, writeData, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lets other code push a full image into this page. Only the first 512 bytes are copied, and
     * arrays that are null or shorter are ignored. The cache is not updated, so the next auto
     * refresh compares new reads against the previous cache.
     */
    public void setSfpDataBuffer(byte[] sfpDataBuffer2) {
        if (sfpDataBuffer2 != null && sfpDataBuffer2.length >= 512) {
            System.arraycopy(sfpDataBuffer2, 0, sfpDataBuffer, 0, 512);
            
            if (tempMax != null && voltageMax != null && currentMax != null && txMax != null && rxMax != null &&
                tempMin != null && voltageMin != null && currentMin != null && txMin != null && rxMin != null &&
                tempH != null && voltageH != null && currentH != null && txH != null && rxH != null &&
                tempL != null && voltageL != null && currentL != null && txL != null && rxL != null &&
                tempCurrent != null && voltageCurrent != null && currentCurrent != null && txCurrent != null && rxCurrent != null) {

                parseAndSetDDMData(sfpDataBuffer,
                        tempMax, voltageMax, currentMax, txMax, rxMax,
                        tempMin, voltageMin, currentMin, txMin, rxMin,
                        tempH, voltageH, currentH, txH, rxH,
                        tempL, voltageL, currentL, txL, rxL,
                        tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);
            }
        }
    }

    /**
     * Mask and direction 0x40 (1 << 6) select bit 6 as an output, and value 0 drives it low.
     * Without a device, nothing is sent.
     */
    private void setGpio6EnableLow() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice != null) {
                byte mask = (byte) 0x40;
                byte direction = (byte) 0x40;
                byte value = (byte) 0x00;
                
                CH347Manager.getInstance().CH347GPIO_Set(usbDevice, mask, direction, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same mask and direction as setGpio6EnableLow, but value 0x40 drives bit 6 high.
     */
    private void setGpio6EnableHigh() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice != null) {
                byte mask = (byte) 0x40;
                byte direction = (byte) 0x40;
                byte value = (byte) 0x40;
                
                CH347Manager.getInstance().CH347GPIO_Set(usbDevice, mask, direction, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
