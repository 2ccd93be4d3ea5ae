/*
 * Reads an I2C device's memory through a CH347 USB adapter into a shared 512-byte buffer, decodes
 * thresholds and per-channel live values from it, and shows them in TextViews, colouring live
 * values that fall outside the thresholds. A single read runs on one worker thread. Continuous
 * reading runs a main-thread Handler tick that starts a worker on each interval, together with a
 * dedicated loop thread, and both call refreshDDMData, where the isReading flag lets only one read
 * proceed at a time. Each refresh clears the buffer, reads page 3 into bytes 384-511 and page 0
 * into bytes 0-63, compares selected ranges with cachedDataBuffer and, when they differ, posts a
 * copy to the main thread for parsing. Pausing or destroying the view stops the loops, unchecks
 * GPIO6 and zeroes both buffers, so the cells show dashes and the next read counts as a change.
 */
package com.example.iichib;

import android.content.Context;
import android.content.SharedPreferences;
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
 * One instance holds the buffers, flags, Handler and worker threads below. onPause, onDestroyView
 * and onDestroy stop each loop this class starts.
 */
public class QsfpDdmFragment extends Fragment {

    // 界面控件
    private TextView shortLogTextView;
    /**
     * When unchecked, the Read button does one read. When checked, the Read button toggles the
     * auto-read loop. Unchecking it stops the refresh tick and any running read or write loop.
     */
    private CheckBox checkboxAutoRefresh;
    /**
     * Interval in milliseconds shared by the Handler tick and both worker loops. It is read
     * through getCurrentRefreshRate, which floors it at 500.
     */
    private EditText editRefreshRate;
    /**
     * Checked drives GPIO6 low. It also makes each readDDMData call run setPowerEnableHigh before
     * the page reads.
     */
    private CheckBox checkboxGpio6;
    private Button readButton;
    private Button writeButton;

    // 自动刷新状态
    private boolean isAutoRefreshRunning = false;
    /**
     * Loop condition of autoReadThread. It is set through runOnUiThread in startAutoRead and
     * cleared in stopAutoRead, which also interrupts the thread so that a sleeping loop wakes and
     * rechecks it.
     */
    private boolean isAutoReadRunning = false; // 自动读取状态
    /**
     * Loop condition of autoWriteThread, set on the main thread in startAutoWrite and cleared in
     * stopAutoWrite or by the loop itself when the device check fails.
     */
    private boolean isAutoWriteRunning = false; // 自动写入状态

    // 请求处理器
    private Handler refreshHandler;
    /**
     * Created once in initAutoRefresh. removeCallbacks needs this same instance to cancel the
     * pending tick, so it must not be replaced while a tick is queued.
     */
    private Runnable refreshRunnable;
    /**
     * Replaced on each startAutoRead. stopAutoRead interrupts and joins whichever thread this
     * field holds at the time.
     */
    private Thread autoReadThread; // 自动读取线程
    private Thread autoWriteThread; // 自动写入线程
    /**
     * Image of device memory shared by every read, parse and write path. Bytes 0-63 come from page
     * 0 and bytes 384-511 from page 3. Bytes 256-351 feed writeA2LData and are filled in this
     * class only by setQsfpDataBuffer. Workers fill it while parses run on the main thread, which
     * is why refreshDDMData parses a clone.
     */
    byte[] qsfpDataBuffer = new byte[512];
    /**
     * Holds the last buffer content passed on for display. Zeroing it makes the next non-zero read
     * count as changed.
     */
    private byte[] cachedDataBuffer = new byte[512]; // 用于缓存已经Buffer，用于比较不同
    /**
     * Allows only one read at a time. refreshDDMData claims it under the fragment's lock and
     * clears it in a finally block. singleRead sets it itself and clears it on the main thread
     * after parsing.
     */
    volatile boolean isReading = false;  // 读取状态标志
    /**
     * Guards singleWrite: a second call while a write is in flight returns at once.
     */
    private boolean isWriting = false;

    /**
     * Each Toast in this class is shown only when this preference is true. A missing key yields
     * false, so no toasts appear until "toastEnabled" is stored as true.
     */
    final boolean isToastEnabled() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("toastEnabled", false); // 默认值为 false
    }

    /**
     * Posts through runOnUiThread so worker threads can call it; on the main thread the update
     * runs at once. The null check covers calls made before initUI has found the log view.
     */
    private void showShortLog(String message) {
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
     * The resource string is formatted on the calling thread, and only the resulting text is
     * posted to the UI thread.
     */
    private void showShortLog(int stringResId, Object... formatArgs) {
        String message = getString(stringResId, formatArgs);
        showShortLog(message);
    }

    /**
     * Threshold cells (Max, Min, H, L rows) are filled from bytes 384-455, and the Public pair and
     * the ch1-ch4 rows from bytes 22-57. All are looked up once in initUI and passed explicitly to
     * parseAndSetDDMData.
     */
    TextView tempMax;
    TextView voltageMax;
    TextView currentMax;
    TextView txMax;
    TextView rxMax;
    TextView tempMin;
    TextView voltageMin;
    TextView currentMin;
    TextView txMin;
    TextView rxMin;
    TextView tempH;
    TextView voltageH;
    TextView currentH;
    TextView txH;
    TextView rxH;
    TextView tempL;
    TextView voltageL;
    TextView currentL;
    TextView txL;
    TextView rxL;
    TextView tempCurrent;
    TextView voltageCurrent;
    TextView currentCurrent;
    TextView txCurrent;
    TextView rxCurrent;
    TextView tempPublic;
    TextView voltagePublic;
    TextView ch1BiasCurrent;
    TextView ch1TxCurrent;
    TextView ch1RxCurrent;
    TextView ch2BiasCurrent;
    TextView ch2TxCurrent;
    TextView ch2RxCurrent;
    TextView ch3BiasCurrent;
    TextView ch3TxCurrent;
    TextView ch3RxCurrent;
    TextView ch4BiasCurrent;
    TextView ch4TxCurrent;
    TextView ch4RxCurrent;

    /**
     * The views are bound and the Handler is created before the view is returned. Any listener
     * that later calls stopAutoRefresh therefore finds refreshHandler set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 读取当前语言（结果未使用）
        Locale.getDefault().getLanguage();
        getResources().getConfiguration().getLocales().get(0).getLanguage();

        View view = inflater.inflate(R.layout.fragment_qsfp_ddm, container, false);
        initUI(view);
        initAutoRefresh(); // 初始化自动刷新
        return view;
    }

    /**
     * Binds controls, applies defaults, attaches listeners and ends by showing dashes in every
     * cell through clearUIValues.
     */
    private void initUI(View view) {
        checkboxAutoRefresh = view.findViewById(R.id.checkbox_auto_refresh);
        editRefreshRate = view.findViewById(R.id.edit_refresh_rate);
        readButton = view.findViewById(R.id.read_button);
        writeButton = view.findViewById(R.id.write_button);
        checkboxGpio6 = view.findViewById(R.id.checkbox_gpio6);

        // 设置默认值
        checkboxAutoRefresh.setChecked(false);
        // Defaults are applied before the listeners below are attached, so these calls trigger no
        // GPIO write and no loop stop. "500" equals the floor used by getCurrentRefreshRate.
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
        tempPublic = view.findViewById(R.id.temp_public);
        voltagePublic = view.findViewById(R.id.voltage_public);
        ch1BiasCurrent = view.findViewById(R.id.ch1_bias_current);
        ch1TxCurrent = view.findViewById(R.id.ch1_tx_current);
        ch1RxCurrent = view.findViewById(R.id.ch1_rx_current);
        ch2BiasCurrent = view.findViewById(R.id.ch2_bias_current);
        ch2TxCurrent = view.findViewById(R.id.ch2_tx_current);
        ch2RxCurrent = view.findViewById(R.id.ch2_rx_current);
        ch3BiasCurrent = view.findViewById(R.id.ch3_bias_current);
        ch3TxCurrent = view.findViewById(R.id.ch3_tx_current);
        ch3RxCurrent = view.findViewById(R.id.ch3_rx_current);
        ch4BiasCurrent = view.findViewById(R.id.ch4_bias_current);
        ch4TxCurrent = view.findViewById(R.id.ch4_tx_current);
        ch4RxCurrent = view.findViewById(R.id.ch4_rx_current);

        // 复选框自动刷新监听器
        checkboxAutoRefresh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only unchecking acts. Checking the box starts nothing, because auto reading begins
            // on the next Read click.
            if (!isChecked) {
                // 取消勾选时停止自动读取和刷新
                stopAutoRefresh();
                if (isAutoReadRunning) {
                    stopAutoRead();
                }
                if (isAutoWriteRunning) {
                    stopAutoWrite();
                }
            }
            // Runs in both directions so the Read button label matches the new checkbox and loop
            // state.
            updateButtonStates();
        });

        // GPIO6 复选框监听器（反向逻辑）
        checkboxGpio6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Inverted mapping: checked sends GPIO6 low and unchecked sends it high. Unchecking in
            // onPause or onDestroyView therefore leaves the pin high.
            if (isChecked) {
                setGpio6EnableLow(); // 勾选时拉低使能
            } else {
                setGpio6EnableHigh(); // 取消勾选时拉高使能
            }
        });

        // 读取按钮（合并自动读取功能）
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the checkbox at click time. Example: checked and not running starts the
                // loop; checked and running stops it; unchecked does one read.
                if (checkboxAutoRefresh.isChecked()) {
                    // 勾选了自动刷新时，切换自动读取状态
                    if (isAutoReadRunning) {
                        stopAutoRead(); // 停止自动读取
                    } else {
                        startAutoRead(); // 启动自动读取
                    }
                } else {
                    // 没有勾选自动刷新时，执行单次读取
                    singleRead();
                }
            }
        });

        // 写入按钮
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 停止所有自动读取和刷新

                if (isAutoReadRunning) {
                    stopAutoRead();
                }
                stopAutoRefresh();

                // stopAutoRead refreshes this label only when auto read was running, so the label
                // is also reset here for the other case.
                if (readButton != null) {
                    readButton.setText(getString(R.string.read_button));
                }

                // 切换 ViewPager2 到索引为 1 的页面
                if (getActivity() instanceof QsfpMainActivity) {
                    // Only inside QsfpMainActivity does the click also move the ViewPager2 to
                    // index 1 with animation; elsewhere it just stops the loops.
                    ViewPager2 viewPager = ((QsfpMainActivity) getActivity()).findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, true);
                    }
                }
            }
        });


        // 找到新添加的TextView
        shortLogTextView = view.findViewById(R.id.short_log_text_view);

        // 初始化显示为"--"
        clearUIValues();

    }

    // 获取当前刷新率
    private int getCurrentRefreshRate() {
        // Parses the field on each call so edits apply on the next interval. Examples: "750" gives
        // 750, "300" gives 500, and "abc" or an empty field fall to the catch and give 500.
        try {
            if (editRefreshRate != null) {
                int rate = Integer.parseInt(editRefreshRate.getText().toString());
                return rate < 500 ? 500 : rate;
            }
        } catch (NumberFormatException e) {
            // 如果输入无效，返回默认值
        }
        return 500; // 默认500ms
    }

    /**
     * Must run before startAutoRefresh or stopAutoRefresh are used, since both go through
     * refreshHandler and refreshRunnable.
     */
    private void initAutoRefresh() {
        refreshHandler = new Handler(Looper.getMainLooper()); // 使用主线程的 Handler

        // 初始化自动刷新任务
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // A new thread is started on every tick so the main thread never waits on I2C. If
                // the previous read is still running, refreshDDMData sees isReading and returns
                // immediately.
                new Thread(() -> {
                    try {
                        refreshDDMData(); // 调用刷新数据的方法
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
                // The repost is decided after the worker is started. A stop that lands between
                // ticks clears the flag and removes the queued post, so the chain ends.
                if (isAutoRefreshRunning) {
                    int refreshRate = getCurrentRefreshRate();
                    // The interval is re-read on every tick, so changing the field takes effect on
                    // the next repost.
                    refreshHandler.postDelayed(this, refreshRate); // 安排下一次任务
                }
            }
        };
    }

    // 启动自动刷新
    private void startAutoRefresh() {
        // 停止当前的自动刷新任务
        stopAutoRefresh();

        // 检查刷新率输入并设置默认值
        try {
            // Rewrites the field instead of only clamping. Example: "200" becomes "500", and
            // non-numeric input becomes "500" with an optional toast.
            if (editRefreshRate != null) {
                int rate = Integer.parseInt(editRefreshRate.getText().toString());
                if (rate < 500) {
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

        // 启动新的自动刷新任务
        isAutoRefreshRunning = true;
        // stopAutoRefresh ran first, so posting here leaves at most one refreshRunnable chain
        // pending.
        refreshHandler.post(refreshRunnable); // 开始自动刷新
    }

    // 停止自动刷新
    private void stopAutoRefresh() {
        // Clearing the flag first stops a tick that is already running from reposting itself, and
        // removeCallbacks drops the queued one. Workers already started still finish their reads.
        isAutoRefreshRunning = false;
        refreshHandler.removeCallbacks(refreshRunnable); // 移除任务
    }

    // 刷新 DDM 数据的方法
    private void refreshDDMData() {
        // Checking and setting the flag inside one synchronized block stops the Handler worker and
        // the auto-read thread from both entering a read.
        synchronized (this) {
            if (isReading) {
                return;
            }
            isReading = true;
        }

        try {
            // Zeroing first means that bytes a failed read never reached stay zero rather than
            // keeping values from the previous cycle.
            clearDataBuffer();

            boolean readSuccess = readDDMData();

            // A failed read is logged but not abandoned. Example: if page 3 succeeds and page 0
            // fails, bytes 384-511 are new and bytes 0-63 are zero, and that mix still goes
            // through the change check and may be displayed.
            if (!readSuccess) {
                showShortLog(R.string.read_failed);
            }

            // 比较数据是否有变化
            if (isDataChanged()) {
                // 数据有变化时才更新UI
                final byte[] snapshot = qsfpDataBuffer.clone();
                // 自动读取和刷新停止后结束的读取不再覆盖暂停时显示的"--"
                refreshHandler.post(() -> {
                    if (!isAutoRefreshRunning && !isAutoReadRunning) return;
                    // Parses the clone taken before posting, because the next refreshDDMData on
                    // another thread clears and refills qsfpDataBuffer before this runnable may
                    // run.
                    parseAndSetDDMData(snapshot,
                        tempMax, voltageMax, currentMax, txMax, rxMax,
                        tempMin, voltageMin, currentMin, txMin, rxMin,
                        tempH, voltageH, currentH, txH, rxH,
                        tempL, voltageL, currentL, txL, rxL,
                        tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                        tempPublic, voltagePublic,
                        ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                        ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                        ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                        ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent);
                });

                // 缓存当前数据
                updateCachedData();
            }
        } finally {
            // Runs even when reading throws, so a failed cycle never leaves reads blocked.
            isReading = false;
        }
    }

    // 辅助方法
    final void clearDataBuffer() {
        // Only qsfpDataBuffer is zeroed; cachedDataBuffer keeps its content, so the change check
        // still compares against the last displayed data.
        for (int i = 0; i < qsfpDataBuffer.length; i++) {
            qsfpDataBuffer[i] = 0;
        }
    }

    // 检查数据是否有变化
    private boolean isDataChanged() {
        // 比较关键DDM数据区域
        // 比较数据 (0-63)
        for (int i = 0; i < 64; i++) {
            // Only bytes 0-63, 128-255 and 384-511 are compared, so a difference confined to
            // 64-127 or 256-383 triggers no redraw. Example: an all-zero read against a zeroed
            // cache returns false, so nothing is posted and the dashes stay.
            if (qsfpDataBuffer[i] != cachedDataBuffer[i]) {
                return true;
            }
        }

        // 比较数据 (128-255)
        for (int i = 128; i < 256; i++) {
            if (qsfpDataBuffer[i] != cachedDataBuffer[i]) {
                return true;
            }
        }

        // 比较Page 3数据 (384-511)
        for (int i = 384; i < 512; i++) {
            if (qsfpDataBuffer[i] != cachedDataBuffer[i]) {
                return true;
            }
        }

        return false;
    }

    // 更新缓存数据
    // 自动读取和刷新停止后缓存保持暂停时的零，页面返回后的下一次读取会重新显示
    private synchronized void updateCachedData() {
        // Copies only while a loop runs, and is synchronized with the zeroing in onPause, so a
        // read finishing after pause cannot refill the cache and suppress the next redraw.
        if (isAutoRefreshRunning || isAutoReadRunning) {
            System.arraycopy(qsfpDataBuffer, 0, cachedDataBuffer, 0, qsfpDataBuffer.length);
        }
    }

    // 读取A2U区域，存入缓冲区 384-511
    private boolean readA2UData() {
        // Reads 128 bytes starting at 0x80 into buffer offset 384, the same region
        // selectPageAndRead fills for page 3, but without sending a page number first.
        try {
            UsbDevice device = getUsbDevice();
            if (device == null) {
                return false;
            }
            byte[] writeBuffer1 = new byte[0];  // 空数组用于写入
            byte[] readBuffer1 = null;  // 不需要读取
            // The first transfer sends an empty buffer. Its result is checked only after the 50 ms
            // pause.
            int writeBytes1 = CH347Manager.getInstance().CH347StreamI2C_RetAck(device, 3, writeBuffer1, 0, readBuffer1);
            Thread.sleep(50);
            if (writeBytes1 < 0) return false;

            byte[] writeBuffer2 = new byte[]{(byte)0xA0, (byte)0x80};  // 读取起始地址
            byte[] readBuffer2 = new byte[128];   // 读取128个字节
            int writeBytes2 = CH347Manager.getInstance().CH347StreamI2C_RetAck(device, 2, writeBuffer2, 128, readBuffer2);
            Thread.sleep(50);
            if (writeBytes2 < 0) return false;

            // Copies the data into the shared buffer only after both transfers report non-negative
            // results.
            System.arraycopy(readBuffer2, 0, qsfpDataBuffer, 384, 128);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called from worker threads only, since each I2C step sleeps 50 ms. Reads page 3 then page 0,
     * and returns true only if both succeed.
     */
    final boolean readDDMData() {
        try {
            UsbDevice device = getUsbDevice();
            if (device == null) {
                return false;
            }

            // With GPIO6 checked, the power-enable sequence runs on every read, not once. Its
            // outcome is only logged and does not stop the page reads.
            if (checkboxGpio6.isChecked()) {
                boolean gpioResult = setPowerEnableHigh();
                if (gpioResult) {
                    showShortLog("开启高功耗操作成功完成");
                } else {
                    showShortLog("开启高功耗操作失败");
                }
            }

            // 读取Page 3 (384-511)
            if (!selectPageAndRead(device, 3, 0x80, 128, 384)) {
                // Returning here leaves bytes 0-63 as the caller set them: zero in refreshDDMData,
                // or the previous read in singleRead.
                return false;
            }

            // 读取Page 0 的前64字节 (0-63)
            return selectPageAndRead(device, 0, 0x00, 64, 0x00);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Example: (3, 0x80, 128, 384) selects page 3, reads 128 bytes from address 0x80 and copies
     * them to buffer[384..511]. The page-select write and the read each end with a 50 ms sleep, so
     * one call spends at least 100 ms sleeping.
     */
    private boolean selectPageAndRead(UsbDevice device, int page, int startAddr, int length, int offset) {
        try {
            // 1、选择页
            byte[] writeBuffer4 = new byte[]{(byte)0xA0, (byte)0x7F, (byte)page};
            byte[] readBuffer4 = null;  // 不需要读取
            int writeBytes4 = CH347Manager.getInstance().CH347StreamI2C_RetAck(device, 3, writeBuffer4, 0, readBuffer4);
            // The sleep runs before the result check, so a failed select still costs the delay. A
            // negative return is the only failure; zero passes.
            Thread.sleep(50);
            if (writeBytes4 < 0) return false;

            // 2、从起始地址读取length个字节
            byte[] writeBuffer5 = new byte[]{(byte)0xA0, (byte)startAddr};  // 设置到读取的起始地址
            byte[] readBuffer5 = new byte[length];
            int writeBytes5 = CH347Manager.getInstance().CH347StreamI2C_RetAck(device, 2, writeBuffer5, length, readBuffer5);
            Thread.sleep(50);
            if (writeBytes5 < 0) return false;

            // The shared buffer is touched only after a successful read, so a failed step leaves
            // [offset, offset+length) unchanged.
            System.arraycopy(readBuffer5, 0, qsfpDataBuffer, offset, length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries the fragment tagged "f1" in the activity's fragment manager first, and falls back to
     * the first device that CH347Manager enumerates. Returns null when neither yields a device.
     */
    private UsbDevice getUsbDevice() {
        try {
            if (getActivity() instanceof QsfpMainActivity) {
                QsfpMainActivity activity = (QsfpMainActivity) getActivity();
                // A one-element array, so the loop below checks exactly one fragment.
                Fragment[] fragments = {activity.getSupportFragmentManager().findFragmentByTag("f1")};

                // 尝试获取PageQsfpMian的usbDevice
                for (Fragment fragment : fragments) {
                    if (fragment instanceof PageQsfpMian) {
                        try {
                            Class<?> clazz = PageQsfpMian.class;
                            Field usbDeviceField = clazz.getDeclaredField("usbDevice");
                            usbDeviceField.setAccessible(true);
                            // Returns the field's value as it is, including null. The enumeration
                            // fallback runs only when the fragment is missing or reflection
                            // throws.
                            return (UsbDevice) usbDeviceField.get(fragment);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // 否则直接从CH347Manager枚举设备
            try {
                // With several adapters attached, only the first one in the enumeration is used.
                ArrayList<UsbDevice> devices = CH347Manager.getInstance().enumDevice();
                if (devices != null && !devices.isEmpty()) {
                    return devices.get(0); // 返回第一个可用设备
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets TextViews, so it must run on the main thread. Order: reject short input, show dashes
     * for an all-zero buffer, decode thresholds, decode live values, then restyle the channel
     * cells against the thresholds.
     */
    final void parseAndSetDDMData(byte[] qsfpData,
                                  TextView tempMax, TextView voltageMax, TextView currentMax, TextView txMax, TextView rxMax,
                                  TextView tempMin, TextView voltageMin, TextView currentMin, TextView txMin, TextView rxMin,
                                  TextView tempH, TextView voltageH, TextView currentH, TextView txH, TextView rxH,
                                  TextView tempL, TextView voltageL, TextView currentL, TextView txL, TextView rxL,
                                  TextView tempCurrent, TextView voltageCurrent, TextView currentCurrent, TextView txCurrent, TextView rxCurrent,
                                  TextView tempPublic, TextView voltagePublic,
                                  TextView ch1BiasCurrent, TextView ch1TxCurrent, TextView ch1RxCurrent,
                                  TextView ch2BiasCurrent, TextView ch2TxCurrent, TextView ch2RxCurrent,
                                  TextView ch3BiasCurrent, TextView ch3TxCurrent, TextView ch3RxCurrent,
                                  TextView ch4BiasCurrent, TextView ch4TxCurrent, TextView ch4RxCurrent) {
        // Arrays shorter than 512 bytes would index out of range below, so they get dashes
        // instead.
        if (qsfpData == null || qsfpData.length < 512) {
            // 如果数据为空或长度不足，显示默认值
            setAllTextViewsToDash(tempMax, voltageMax, currentMax, txMax, rxMax,
                    tempMin, voltageMin, currentMin, txMin, rxMin,
                    tempH, voltageH, currentH, txH, rxH,
                    tempL, voltageL, currentL, txL, rxL,
                    tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                    tempPublic, voltagePublic,
                    ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                    ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                    ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                    ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent);
            return;
        }

        // An all-zero buffer is how clearUIValues and the pause path produce dashes. A read that
        // returns all zeros is shown as dashes too.
        boolean isDataEmpty = true;
        for (int i = 0; i < 512; i++) {
            if (qsfpData[i] != 0) {
                isDataEmpty = false;
                break;
            }
        }

        if (isDataEmpty) {
            setAllTextViewsToDash(tempMax, voltageMax, currentMax, txMax, rxMax,
                    tempMin, voltageMin, currentMin, txMin, rxMin,
                    tempH, voltageH, currentH, txH, rxH,
                    tempL, voltageL, currentL, txL, rxL,
                    tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                    tempPublic, voltagePublic,
                    ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                    ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                    ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                    ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent);
            return;
        }

        // 解析温度阈值 (384-391)，有符号8.8定点数
        double tempMaxRaw = readUnsignedShort(qsfpData, 384) / 256.0;
        // Signed 8.8 fixed point. Example: bytes 0xF6 0x00 give 62976, and 62976 / 256 = 246,
        // which is at least 128, so the result is 246 - 256 = -10. Bytes 0x1A 0x80 give 26.5.
        if (tempMaxRaw >= 128) {
            tempMaxRaw = tempMaxRaw - 256;
        }
        setTextViewWithDefaultStyle(tempMax, String.format("", tempMaxRaw));

        double tempMinRaw = readUnsignedShort(qsfpData, 386) / 256.0;
        if (tempMinRaw >= 128) {
            tempMinRaw = tempMinRaw - 256;
        }
        setTextViewWithDefaultStyle(tempMin, String.format("", tempMinRaw));

        double tempHRaw = readUnsignedShort(qsfpData, 388) / 256.0;
        if (tempHRaw >= 128) {
            tempHRaw = tempHRaw - 256;
        }
        setTextViewWithDefaultStyle(tempH, String.format("", tempHRaw));

        double tempLRaw = readUnsignedShort(qsfpData, 390) / 256.0;
        if (tempLRaw >= 128) {
            tempLRaw = tempLRaw - 256;
        }
        setTextViewWithDefaultStyle(tempL, String.format("", tempLRaw));

        // 解析电压阈值 (400-407)
        double voltageMaxRaw = readUnsignedShort(qsfpData, 400) / 10000.0;
        // Unit of 100 µV. Example: 33000 / 10000 = 3.3 V.
        setTextViewWithDefaultStyle(voltageMax, String.format("", voltageMaxRaw));
        double voltageMinRaw = readUnsignedShort(qsfpData, 402) / 10000.0;
        setTextViewWithDefaultStyle(voltageMin, String.format("", voltageMinRaw));
        double voltageHRaw = readUnsignedShort(qsfpData, 404) / 10000.0;
        setTextViewWithDefaultStyle(voltageH, String.format("", voltageHRaw));
        double voltageLRaw = readUnsignedShort(qsfpData, 406) / 10000.0;
        setTextViewWithDefaultStyle(voltageL, String.format("", voltageLRaw));

        // 解析偏置电流阈值 (440-447)
        double currentMaxRaw = (readUnsignedShort(qsfpData, 440)) * 2.0 / 1000.0;
        // Unit of 2 µA converted to mA. Example: 3000 × 2 / 1000 = 6.0 mA.
        setTextViewWithDefaultStyle(currentMax, String.format("", currentMaxRaw));
        double currentMinRaw = (readUnsignedShort(qsfpData, 442)) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(currentMin, String.format("", currentMinRaw));
        double currentHRaw = (readUnsignedShort(qsfpData, 444)) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(currentH, String.format("", currentHRaw));
        double currentLRaw = (readUnsignedShort(qsfpData, 446)) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(currentL, String.format("", currentLRaw));

        // 解析TX功率阈值 (448-455)
        double txBias01Raw = (readUnsignedShort(qsfpData, 448));
        // 0.1 µW units converted to dBm. Example: 10000 / 10000 = 1 mW gives 0 dBm, and 1000 gives
        // -10 dBm. A raw 0 gives log10(0) = -Infinity rather than the -40 used by parsePower.
        double txBiasMaxRaw = 10 * Math.log10(txBias01Raw / 10000.0);
        setTextViewWithDefaultStyle(txMax, String.format("", txBiasMaxRaw));
        double txBias23Raw = (readUnsignedShort(qsfpData, 450));
        double txBiasMinRaw = 10 * Math.log10(txBias23Raw / 10000.0);
        setTextViewWithDefaultStyle(txMin, String.format("", txBiasMinRaw));
        double txBias45Raw = (readUnsignedShort(qsfpData, 452));
        double txBiasHRaw = 10 * Math.log10(txBias45Raw / 10000.0);
        setTextViewWithDefaultStyle(txH, String.format("", txBiasHRaw));
        double txBias67Raw = (readUnsignedShort(qsfpData, 454));
        double txBiasLRaw = 10 * Math.log10(txBias67Raw / 10000.0);
        setTextViewWithDefaultStyle(txL, String.format("", txBiasLRaw));

        // 解析RX功率阈值 (432-439)
        double rxPower01Raw = (readUnsignedShort(qsfpData, 432));
        // The RX thresholds come from 432-439, before the bias block at 440, and use the same dBm
        // conversion as TX.
        double rxPowerMaxRaw = 10 * Math.log10(rxPower01Raw / 10000.0);
        setTextViewWithDefaultStyle(rxMax, String.format("", rxPowerMaxRaw));
        double rxPower23Raw = (readUnsignedShort(qsfpData, 434));
        double rxPowerMinRaw = 10 * Math.log10(rxPower23Raw / 10000.0);
        setTextViewWithDefaultStyle(rxMin, String.format("", rxPowerMinRaw));
        double rxPower45Raw = (readUnsignedShort(qsfpData, 436));
        double rxPowerHRaw = 10 * Math.log10(rxPower45Raw / 10000.0);
        setTextViewWithDefaultStyle(rxH, String.format("", rxPowerHRaw));
        double rxPower67Raw = (readUnsignedShort(qsfpData, 438));
        double rxPowerLRaw = 10 * Math.log10(rxPower67Raw / 10000.0);
        setTextViewWithDefaultStyle(rxL, String.format("", rxPowerLRaw));

        //a2l
        double tempMirrorRaw = readUnsignedShort(qsfpData, 22);// 温度寄存器的值
        double tempMirrorValue = tempMirrorRaw / 256.0;
        if (tempMirrorValue >= 128) {
            tempMirrorValue = tempMirrorValue - 256;
        }
        // The five *Current cells (tempCurrent and others) receive only the dash reset. This path
        // leaves them as they were.
        double voltageMirrorRaw = readUnsignedShort(qsfpData, 26);// 供电电压寄存器的值

        // 设置 Public 温度和电压值
        setTextViewWithDefaultStyle(tempPublic, String.format("", tempMirrorValue));
        setTextViewWithDefaultStyle(voltagePublic, String.format("", voltageMirrorRaw / 10000.0));

        // 各通道接收功率 (34-41)
        double ch1RxPower = 10 * Math.log10(readUnsignedShort(qsfpData, 34) / 10000.0);
        // These calls set the text with default style. The colour block below then sets the final
        // style for each channel cell.
        setTextViewWithDefaultStyle(ch1RxCurrent, String.format("", ch1RxPower));
        double ch2RxPower = 10 * Math.log10(readUnsignedShort(qsfpData, 36) / 10000.0);
        setTextViewWithDefaultStyle(ch2RxCurrent, String.format("", ch2RxPower));
        double ch3RxPower = 10 * Math.log10(readUnsignedShort(qsfpData, 38) / 10000.0);
        setTextViewWithDefaultStyle(ch3RxCurrent, String.format("", ch3RxPower));
        double ch4RxPower = 10 * Math.log10(readUnsignedShort(qsfpData, 40) / 10000.0);
        setTextViewWithDefaultStyle(ch4RxCurrent, String.format("", ch4RxPower));

        // 各通道偏置电流 (42-49)
        double ch1Bias = readUnsignedShort(qsfpData, 42) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(ch1BiasCurrent, String.format("", ch1Bias));
        double ch2Bias = readUnsignedShort(qsfpData, 44) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(ch2BiasCurrent, String.format("", ch2Bias));
        double ch3Bias = readUnsignedShort(qsfpData, 46) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(ch3BiasCurrent, String.format("", ch3Bias));
        double ch4Bias = readUnsignedShort(qsfpData, 48) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(ch4BiasCurrent, String.format("", ch4Bias));

        // 各通道发射功率 (50-57)
        double ch1TxPower = 10 * Math.log10(readUnsignedShort(qsfpData, 50) / 10000.0);
        setTextViewWithDefaultStyle(ch1TxCurrent, String.format("", ch1TxPower));
        double ch2TxPower = 10 * Math.log10(readUnsignedShort(qsfpData, 52) / 10000.0);
        setTextViewWithDefaultStyle(ch2TxCurrent, String.format("", ch2TxPower));
        double ch3TxPower = 10 * Math.log10(readUnsignedShort(qsfpData, 54) / 10000.0);
        setTextViewWithDefaultStyle(ch3TxCurrent, String.format("", ch3TxPower));
        double ch4TxPower = 10 * Math.log10(readUnsignedShort(qsfpData, 56) / 10000.0);
        setTextViewWithDefaultStyle(ch4TxCurrent, String.format("", ch4TxPower));

        // 接收功率：超出Max/Min时红色加粗，超出H/L时红色
        if (ch1RxPower > rxPowerMaxRaw || ch1RxPower < rxPowerMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch1RxCurrent, String.format("", ch1RxPower));
        } else if (ch1RxPower > rxPowerHRaw || ch1RxPower < rxPowerLRaw) {
            setTextViewWithRed(ch1RxCurrent, String.format("", ch1RxPower));
        } else {
            setTextViewWithDefaultStyle(ch1RxCurrent, String.format("", ch1RxPower));
        }
        if (ch2RxPower > rxPowerMaxRaw || ch2RxPower < rxPowerMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch2RxCurrent, String.format("", ch2RxPower));
        } else if (ch2RxPower > rxPowerHRaw || ch2RxPower < rxPowerLRaw) {
            setTextViewWithRed(ch2RxCurrent, String.format("", ch2RxPower));
        } else {
            setTextViewWithDefaultStyle(ch2RxCurrent, String.format("", ch2RxPower));
        }
        if (ch3RxPower > rxPowerMaxRaw || ch3RxPower < rxPowerMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch3RxCurrent, String.format("", ch3RxPower));
        } else if (ch3RxPower > rxPowerHRaw || ch3RxPower < rxPowerLRaw) {
            setTextViewWithRed(ch3RxCurrent, String.format("", ch3RxPower));
        } else {
            setTextViewWithDefaultStyle(ch3RxCurrent, String.format("", ch3RxPower));
        }
        if (ch4RxPower > rxPowerMaxRaw || ch4RxPower < rxPowerMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch4RxCurrent, String.format("", ch4RxPower));
        } else if (ch4RxPower > rxPowerHRaw || ch4RxPower < rxPowerLRaw) {
            setTextViewWithRed(ch4RxCurrent, String.format("", ch4RxPower));
        } else {
            setTextViewWithDefaultStyle(ch4RxCurrent, String.format("", ch4RxPower));
        }
        // 偏置电流
        if (ch1Bias > currentMaxRaw || ch1Bias < currentMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch1BiasCurrent, String.format("", ch1Bias));
        } else if (ch1Bias > currentHRaw || ch1Bias < currentLRaw) {
            setTextViewWithRed(ch1BiasCurrent, String.format("", ch1Bias));
        } else {
            setTextViewWithDefaultStyle(ch1BiasCurrent, String.format("", ch1Bias));
        }
        // The bias channels use the same two-tier rule in mA. Example: with Max 10, H 8, L 4 and
        // Min 2, a value of 9 is red and 1 is red and bold.
        if (ch2Bias > currentMaxRaw || ch2Bias < currentMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch2BiasCurrent, String.format("", ch2Bias));
        } else if (ch2Bias > currentHRaw || ch2Bias < currentLRaw) {
            setTextViewWithRed(ch2BiasCurrent, String.format("", ch2Bias));
        } else {
            setTextViewWithDefaultStyle(ch2BiasCurrent, String.format("", ch2Bias));
        }
        if (ch3Bias > currentMaxRaw || ch3Bias < currentMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch3BiasCurrent, String.format("", ch3Bias));
        } else if (ch3Bias > currentHRaw || ch3Bias < currentLRaw) {
            setTextViewWithRed(ch3BiasCurrent, String.format("", ch3Bias));
        } else {
            setTextViewWithDefaultStyle(ch3BiasCurrent, String.format("", ch3Bias));
        }
        if (ch4Bias > currentMaxRaw || ch4Bias < currentMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch4BiasCurrent, String.format("", ch4Bias));
        } else if (ch4Bias > currentHRaw || ch4Bias < currentLRaw) {
            setTextViewWithRed(ch4BiasCurrent, String.format("", ch4Bias));
        } else {
            setTextViewWithDefaultStyle(ch4BiasCurrent, String.format("", ch4Bias));
        }
        // 发射功率
        if (ch1TxPower > txBiasMaxRaw || ch1TxPower < txBiasMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch1TxCurrent, String.format("", ch1TxPower));
        } else if (ch1TxPower > txBiasHRaw || ch1TxPower < txBiasLRaw) {
            setTextViewWithRed(ch1TxCurrent, String.format("", ch1TxPower));
        } else {
            setTextViewWithDefaultStyle(ch1TxCurrent, String.format("", ch1TxPower));
        }
        // The TX channels use the same rule in dBm. If a threshold raw value is 0, that bound is
        // -Infinity, so no reading counts as below it.
        if (ch2TxPower > txBiasMaxRaw || ch2TxPower < txBiasMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch2TxCurrent, String.format("", ch2TxPower));
        } else if (ch2TxPower > txBiasHRaw || ch2TxPower < txBiasLRaw) {
            setTextViewWithRed(ch2TxCurrent, String.format("", ch2TxPower));
        } else {
            setTextViewWithDefaultStyle(ch2TxCurrent, String.format("", ch2TxPower));
        }
        if (ch3TxPower > txBiasMaxRaw || ch3TxPower < txBiasMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch3TxCurrent, String.format("", ch3TxPower));
        } else if (ch3TxPower > txBiasHRaw || ch3TxPower < txBiasLRaw) {
            setTextViewWithRed(ch3TxCurrent, String.format("", ch3TxPower));
        } else {
            setTextViewWithDefaultStyle(ch3TxCurrent, String.format("", ch3TxPower));
        }
        if (ch4TxPower > txBiasMaxRaw || ch4TxPower < txBiasMinRaw) {// 设置字体颜色为红色，且文字加粗
            setTextViewWithRedAndBold(ch4TxCurrent, String.format("", ch4TxPower));
        } else if (ch4TxPower > txBiasHRaw || ch4TxPower < txBiasLRaw) {
            setTextViewWithRed(ch4TxCurrent, String.format("", ch4TxPower));
        } else {
            setTextViewWithDefaultStyle(ch4TxCurrent, String.format("", ch4TxPower));
        }

    }

    /**
     * Resets both the colour and the typeface, because the same cell may still be red or bold from
     * an earlier parse.
     */
    private void setTextViewWithDefaultStyle(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(Color.BLACK); // 恢复默认颜色为黑色
            textView.setTypeface(null, Typeface.NORMAL); // 恢复默认字体样式
        }
    }

    /**
     * Red with a normal weight marks a value outside H/L but inside Max/Min.
     */
    private void setTextViewWithRed(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(Color.RED); // 设置颜色为红色
            textView.setTypeface(null, Typeface.NORMAL); // 普通字体样式
        }
    }

    /**
     * Red and bold marks a value outside the Max/Min pair.
     */
    private void setTextViewWithRedAndBold(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(Color.RED); // 设置颜色为红色
            textView.setTypeface(null, Typeface.BOLD); // 设置加粗字体样式
        }
    }

    // 设置所有TextView为"--"
    private void setAllTextViewsToDash(TextView... textViews) {
        // Null entries are skipped so that partly bound views do not throw.
        for (TextView textView : textViews) {
            if (textView != null) {
                textView.setText("--");
                textView.setTextColor(Color.BLACK); // 恢复默认颜色为黑色
                textView.setTypeface(null, Typeface.NORMAL); // 恢复默认字体样式
            }
        }
    }

    /**
     * Big-endian: the byte at offset is the high byte. Example: 0x01, 0x2C gives 300. An offset
     * whose second byte would fall past the end returns 0 rather than throwing.
     */
    private int readUnsignedShort(byte[] data, int offset) {
        if (offset + 1 >= data.length) {
            return 0; // 防止数组越界
        }
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Maps a type code to a decoder. Codes 3 and 4 share the power decoder, and any other code
     * yields 0.0.
     */
    private double parseValue(int data, int type) {
        switch (type) {
            case 0: // 温度
                return parseTemperature(data);
            case 1: // 电压
                return parseVoltage(data);
            case 2: // 电流
                return parseCurrent(data);
            case 3: // RX功率
            case 4: // TX功率
                return parsePower(data);
            default:
                return 0.0;
        }
    }

    /**
     * Example: 0x8000 = 32768 gives 128.0, which becomes 128 - 256 = -128.0. 0x7FFF gives about
     * 127.996.
     */
    private double parseTemperature(int data) {
        // 温度值为有符号的8.8格式定点数
        double temp = (double)data / 256.0;
        if (temp >= 128) {
            temp = temp - 256;
        }
        return temp;
    }

    /**
     * 100 µV per unit, equal to data / 10000. Example: 33000 gives 3.3.
     */
    private double parseVoltage(int data) {
        // 电压值单位为100μV
        return data * 100.0 / 1000000.0;
    }

    /**
     * Example: 5000 × 2 / 1000 = 10.0.
     */
    private double parseCurrent(int data) {
        // 电流值单位为2μA
        return data * 2.0 / 1000.0;
    }

    /**
     * A zero input returns -40 instead of log10(0). Example: 10000 × 0.1 / 1000 = 1 mW gives 0
     * dBm.
     */
    private double parsePower(int data) {
        if (data == 0) {
            return -40;
        }
        // P(mW) = data * 0.1 / 1000，再转换为dBm
        return Math.log10(data * 0.1 / 1000.0) * 10.0;
    }


    /**
     * Stops the tick and any loops before touching the views, so that no posted parse repaints the
     * dashes shown below.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 停止所有自动操作
        stopAutoRefresh();
        if (isAutoReadRunning) {
            stopAutoRead();
        }
        if (isAutoWriteRunning) {
            stopAutoWrite();
        }

        // 如果GPIO6复选框被选中，则取消选中
        if (checkboxGpio6 != null && checkboxGpio6.isChecked()) {
            // Unchecking fires the GPIO6 listener, which drives the pin high.
            checkboxGpio6.setChecked(false);
        }

        // Also zeroes qsfpDataBuffer, so the parse inside it takes the all-zero dash path.
        clearUIValues();
        // The lock matches updateCachedData, so a read finishing concurrently cannot copy into the
        // cache halfway through this reset.
        synchronized (this) {
            for (int i = 0; i < cachedDataBuffer.length; i++) {
                cachedDataBuffer[i] = 0;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 确保按钮状态正确
        updateButtonStates();
    }

    /**
     * The Read label shows stop only while the checkbox is checked and the loop runs; otherwise it
     * shows read. The Write button always reads back.
     */
    private void updateButtonStates() {
        // 更新读取按钮状态
        if (readButton != null) {
            // 只有在勾选了自动刷新且自动读取正在运行时，按钮才显示停止
            if (checkboxAutoRefresh.isChecked() && isAutoReadRunning) {
                readButton.setText(getString(R.string.stop_button));
            } else {
                readButton.setText(getString(R.string.read_button));
            }
        }
        // 更新写入按钮文本
        if (writeButton != null) {
            writeButton.setText(getString(R.string.back_button));
        }
    }


    /**
     * Unlike refreshDDMData, it does not clear the buffer first and parses the live buffer rather
     * than a copy. The parse is ignored unless readDDMData returns true.
     */
    private void singleRead() {
        if (isReading) {

            String message = getString(R.string.reading_please_wait);
            showShortLog(message);
            if(isToastEnabled())
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            return;
        }


        // Set on the main thread before the worker starts, so an auto-read cycle arriving
        // meanwhile sees the flag and skips.
        isReading = true;
        showShortLog(R.string.ddm_reading_data);

        // 在后台线程中执行读取操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 执行读取操作
                final boolean readSuccess = readDDMData();

                // 在主线程中更新UI
                refreshHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // On failure nothing is parsed and the cells keep their previous content.
                        if (readSuccess) {
                            // 解析并显示QSFP数据
                            parseAndSetDDMData(qsfpDataBuffer,
                                    tempMax, voltageMax, currentMax, txMax, rxMax,
                                    tempMin, voltageMin, currentMin, txMin, rxMin,
                                    tempH, voltageH, currentH, txH, rxH,
                                    tempL, voltageL, currentL, txL, rxL,
                                    tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                                    tempPublic, voltagePublic,
                                    ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                                    ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                                    ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                                    ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent);

                        }

                        // Cleared only after parsing, so no other read can refill the buffer while
                        // it is being displayed.
                        isReading = false;
                    }
                });
            }

        }).start();
    }

    // 单次写入
    private void singleWrite() {
        // Writes bytes 256-351 once on a worker thread and reports the result through an optional
        // toast.
        if (isWriting) {
            if (isToastEnabled()) {
                Toast.makeText(getActivity(), getString(R.string.writing_please_wait), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        isWriting = true;
        // 在后台线程执行写入操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean writeSuccess = writeA2LData();
                    // The result toast is posted to the UI thread; the finally block below runs
                    // without waiting for it.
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
                    // Cleared even when writeA2LData throws, so later writes are not blocked.
                    isWriting = false;
                }
            }
        }).start();
    }

    /**
     * Zeroes the shared buffer and then parses it, which reaches the all-zero branch and sets
     * every cell to "--". Nothing happens while any cell is still unbound.
     */
    private void clearUIValues() {
        clearDataBuffer();
        // 确保所有UI组件都已经初始化
        if (tempMax != null && voltageMax != null && currentMax != null && txMax != null && rxMax != null &&
                tempMin != null && voltageMin != null && currentMin != null && txMin != null && rxMin != null &&
                tempH != null && voltageH != null && currentH != null && txH != null && rxH != null &&
                tempL != null && voltageL != null && currentL != null && txL != null && rxL != null &&
                tempCurrent != null && voltageCurrent != null && currentCurrent != null &&
                txCurrent != null && rxCurrent != null &&
                tempPublic != null && voltagePublic != null &&
                ch1BiasCurrent != null && ch1TxCurrent != null && ch1RxCurrent != null &&
                ch2BiasCurrent != null && ch2TxCurrent != null && ch2RxCurrent != null &&
                ch3BiasCurrent != null && ch3TxCurrent != null && ch3RxCurrent != null &&
                ch4BiasCurrent != null && ch4TxCurrent != null && ch4RxCurrent != null) {
            // 调用parseAndSetDDMData方法，传入空数据，这样所有TextView都会被设置为"--"
            parseAndSetDDMData(qsfpDataBuffer,
                    tempMax, voltageMax, currentMax, txMax, rxMax,
                    tempMin, voltageMin, currentMin, txMin, rxMin,
                    tempH, voltageH, currentH, txH, rxH,
                    tempL, voltageL, currentL, txL, rxL,
                    tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                    tempPublic, voltagePublic,
                    ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                    ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                    ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                    ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent);
        }
    }


    /**
     * Same shutdown as onPause, except that the display is not reset, because the views are being
     * discarded.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 停止所有自动操作
        stopAutoRefresh();
        if (isAutoReadRunning) {
            stopAutoRead();
        }
        if (isAutoWriteRunning) {
            stopAutoWrite();
        }

        // 如果GPIO6复选框被选中，则取消选中
        if (checkboxGpio6 != null && checkboxGpio6.isChecked()) {
            // Unchecking here fires the listener, which drives GPIO6 high before the view goes
            // away.
            checkboxGpio6.setChecked(false);
        }
        // 清空缓冲区
        clearDataBuffer();
        for (int i = 0; i < cachedDataBuffer.length; i++) {
            cachedDataBuffer[i] = 0;
        }
    }

    /**
     * Removes any queued tick so that refreshRunnable, which holds this fragment, does not run
     * after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止自动刷新
        stopAutoRefresh();
    }

    /**
     * Reached only from the Read click with the checkbox checked, so it starts both the Handler
     * tick and the loop thread. isReading keeps their reads from overlapping.
     */
    private void startAutoRead() {
        showShortLog(R.string.empty_string);
        // Stops any earlier loop first, interrupting it and waiting up to one second, so at most
        // one auto-read thread runs.
        stopAutoRead();
        // 如果勾选了自动刷新，启动自动刷新
        if (checkboxAutoRefresh.isChecked()) {
            // Re-checked so the refresh tick starts only while the box is still checked.
            startAutoRefresh();
        }

        // On the main thread, runOnUiThread runs the block at once, so the flag is already true
        // when the worker below first checks it.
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
                // Exits only when isAutoReadRunning goes false. Exceptions are caught inside, so a
                // failed cycle does not end the loop.
                while (isAutoReadRunning) {
                    try {
                        // 检查设备是否在线
                        if (!checkDevicePresent()) {
                            // A missing device does not end the loop. The log is cleared, the loop
                            // waits one interval and checks again.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isToastEnabled()) {
                                        Toast.makeText(getActivity(), getString(R.string.device_not_present_stop_auto_read),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    showShortLog(R.string.empty_string);
                                }
                            });
                            // 延迟一段时间再检查
                            Thread.sleep(getCurrentRefreshRate());
                            continue; // 跳过当前循环
                        }

                        // Skipped silently when another read holds isReading.
                        refreshDDMData();

                        // 延迟刷新间隔
                        Thread.sleep(getCurrentRefreshRate());
                    } catch (InterruptedException e) {
                        // An interrupt from stopAutoRead lands here, and the loop then rechecks
                        // the cleared flag and exits.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        autoReadThread.start();
    }

    /**
     * Also stops the refresh tick, so stopping the loop always ends both sources of reads. The
     * final join blocks the caller for up to one second.
     */
    private void stopAutoRead() {
        isAutoReadRunning = false;
        showShortLog(R.string.empty_string);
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
                // The interrupt wakes a sleeping loop. The join waits up to 1000 ms for an I2C
                // call already in progress to return.
                autoReadThread.interrupt();
                autoReadThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    // 开始自动写入
    private void startAutoWrite() {
        // Same structure as startAutoRead, but its worker repeats writeA2LData and ends itself
        // when the device check fails.
        stopAutoWrite();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isAutoWriteRunning = true;  // 在主线程中设置状态
                updateButtonStates();
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.start_auto_write), Toast.LENGTH_SHORT).show();
                }
            }
        });

        autoWriteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each cycle sends the current bytes 256-351. The loop checks the flag once per
                // interval.
                while (isAutoWriteRunning) {
                    try {
                        // 检查设备是否在线
                        if (!checkDevicePresent()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isToastEnabled()) {
                                        Toast.makeText(getActivity(), getString(R.string.device_not_present_stop_auto_write),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            // Stops the loop on a missing device, unlike auto read, which retries.
                            // The break ends the loop without waiting for the next flag check.
                            stopAutoWrite();
                            break;
                        }

                        // The return value is ignored, so a failed write in the loop is not
                        // reported.
                        writeA2LData();

                        // 延迟刷新间隔
                        Thread.sleep(getCurrentRefreshRate());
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
     * The thread is not interrupted, so the join can wait up to one second while the worker sleeps
     * out its interval.
     */
    private void stopAutoWrite() {
        isAutoWriteRunning = false;  // 首先设置状态
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButtonStates();  // 在主线程中更新按钮状态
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
     * Counts the device as present if a one-byte read from address 0x00 returns a non-negative
     * result. The byte itself is not examined.
     */
    private boolean checkDevicePresent() {
        try {
            UsbDevice device = getUsbDevice();
            if (device == null) {
                return false;
            }

            // 尝试读取第一个字节来检测设备是否响应
            byte[] writeBuffer = new byte[]{(byte)0xA0, 0x00};
            byte[] readBuffer = new byte[1];
            int result = CH347Manager.getInstance().CH347StreamI2C_RetAck(device, 2, writeBuffer, 1, readBuffer);

            // Zero counts as present here, unlike setPowerEnableHigh, where zero counts as
            // failure.
            return result >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a single 98-byte write of two header bytes followed by buffer bytes 256-351. The
     * result comes from the library's boolean return value.
     */
    private boolean writeA2LData() {
        try {
            UsbDevice device = getUsbDevice();

            if (device == null) {
                return false;
            }

            // 创建写入缓冲区：设备地址、起始地址和96字节数据(0x00-0x5F)
            byte[] writeBuffer = new byte[2 + 96];
            writeBuffer[0] = (byte)0xA0; // 设备地址
            writeBuffer[1] = (byte)0x00; // 从0x00开始
            // Example: writeBuffer[2] takes qsfpDataBuffer[256], and writeBuffer[97] takes
            // qsfpDataBuffer[351].
            System.arraycopy(qsfpDataBuffer, 256, writeBuffer, 2, 96);

            // 执行CH347流式I2C写入操作
            boolean success = CH347Manager.getInstance().CH347StreamI2C(device, writeBuffer.length, writeBuffer, 0, null);

            // A thrown exception is reported as false, the same as a failed transfer.
            return success;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 供外部调用，用于数据更新
    public void setQsfpDataBuffer(byte[] data) {
        // Input that is null or shorter than 512 bytes is ignored. Only the first 512 bytes are
        // copied. The cache is not updated, so the next auto refresh may still count as a change.
        if (data != null && data.length >= 512) {
            // 复制数据到内部缓冲区
            System.arraycopy(data, 0, qsfpDataBuffer, 0, 512);

            // 解析并显示数据
            if (tempMax != null && voltageMax != null && currentMax != null &&
                    txMax != null && rxMax != null && tempMin != null &&
                    voltageMin != null && currentMin != null && txMin != null &&
                    rxMin != null && tempH != null && voltageH != null &&
                    currentH != null && txH != null && rxH != null &&
                    tempL != null && voltageL != null && currentL != null &&
                    txL != null && rxL != null && tempCurrent != null &&
                    voltageCurrent != null && currentCurrent != null &&
                    txCurrent != null && rxCurrent != null &&
                    tempPublic != null && voltagePublic != null &&
                    ch1BiasCurrent != null && ch1TxCurrent != null && ch1RxCurrent != null &&
                    ch2BiasCurrent != null && ch2TxCurrent != null && ch2RxCurrent != null &&
                    ch3BiasCurrent != null && ch3TxCurrent != null && ch3RxCurrent != null &&
                    ch4BiasCurrent != null && ch4TxCurrent != null && ch4RxCurrent != null) {

                // Sets TextViews directly, so callers must be on the main thread. The parse is
                // skipped until every cell is bound.
                parseAndSetDDMData(qsfpDataBuffer,
                        tempMax, voltageMax, currentMax, txMax, rxMax,
                        tempMin, voltageMin, currentMin, txMin, rxMin,
                        tempH, voltageH, currentH, txH, rxH,
                        tempL, voltageL, currentL, txL, rxL,
                        tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                        tempPublic, voltagePublic,
                        ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                        ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                        ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                        ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent);
            }
        }
    }

    // 设置GPIO6为低电平（勾选时）
    private void setGpio6EnableLow() {
        // Called from the checkbox listener on the main thread. Nothing is sent when no device is
        // found.
        try {
            UsbDevice device = getUsbDevice();
            if (device != null) {
                // 0x40 is bit 6. With value 0x00 the pin goes low, while the same mask and
                // direction with 0x40 drive it high.
                byte enableMask = (byte)0x40;  // GPIO6使能位掩码
                byte direction = (byte)0x40;    // GPIO6方向位
                byte value = (byte)0x00;        // 输出值为0（低电平）

                CH347Manager.getInstance().CH347GPIO_Set(device, enableMask, direction, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置GPIO6为高电平（取消勾选时）
    private void setGpio6EnableHigh() {
        // Mirror of setGpio6EnableLow; only the output value differs, set to 0x40.
        try {
            UsbDevice device = getUsbDevice();
            if (device != null) {
                byte enableMask = (byte)0x40;  // GPIO6使能位掩码
                byte direction = (byte)0x40;    // GPIO6方向位
                byte value = (byte)0x40;        // 输出值为1（高电平）

                CH347Manager.getInstance().CH347GPIO_Set(device, enableMask, direction, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends three empty transfers and a one-byte read, sets bit 0x04 in the byte read, and writes
     * it back. Each step waits 50 ms, and a zero or negative return at any step stops the sequence
     * with false.
     */
    private boolean setPowerEnableHigh() {
        try {
            CH347Manager manager = CH347Manager.getInstance();
            if (manager == null) {
                showShortLog("");
                return false;
            }

            UsbDevice device = getUsbDevice();
            if (device == null) {
                showShortLog("");
                return false;
            }

            byte[] buf1 = new byte[]{};
            // Zero or negative counts as failure here, unlike selectPageAndRead, where only
            // negative results fail.
            if (manager.CH347StreamI2C_RetAck(device, 3, buf1, 0, null) <= 0) {
                showShortLog("");
                return false;
            }
            Thread.sleep(50);

            byte[] buf2 = new byte[]{};
            if (manager.CH347StreamI2C_RetAck(device, 3, buf2, 0, null) <= 0) {
                showShortLog("");
                return false;
            }
            Thread.sleep(50);

            byte[] buf3 = new byte[]{};
            if (manager.CH347StreamI2C_RetAck(device, 3, buf3, 0, null) <= 0) {
                showShortLog("");
                return false;
            }
            Thread.sleep(50);

            // This transfer sends no address bytes and asks for one byte into buf4.
            byte[] buf4 = new byte[1];
            if (manager.CH347StreamI2C_RetAck(device, 2, new byte[]{}, 1, buf4) <= 0) {
                showShortLog("");
                return false;
            }
            Thread.sleep(50);

            // 在读取后显示数据
            byte readData = buf4[0];
            showShortLog("读取到的数据: 0x" + Integer.toHexString(readData & 0xFF));

            // 修改数据 - 把第2位置1 (0x04)
            byte data = (byte)(readData | 0x04);
            // Example: reading 0x01 gives 0x05, and reading 0x04 leaves 0x04, because OR-ing the
            // bit is idempotent.
            showShortLog("修改后的数据: 0x" + Integer.toHexString(data & 0xFF));

            // 执行写入
            byte[] writeData = new byte[]{(byte)0xA0, 0x56, data};

            // Writes the modified byte after two leading bytes, then waits 50 ms before reporting
            // success.
            if (manager.CH347StreamI2C_RetAck(device, 3, writeData, 0, null) <= 0) {
                showShortLog("");
                return false;
            }

            Thread.sleep(50);

            showShortLog("");
            return true;
        } catch (Exception e) {
            // Any exception from the manager or a sleep ends here: the message is logged and the
            // method returns false.
            showShortLog("" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

}
