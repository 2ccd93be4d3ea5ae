/*
 * Reads module diagnostics over I2C through a CH347 USB adapter and shows them in a table.
 * readDDMData selects three pages and fills CmisDataBuffer, and parseAndSetDDMData turns
 * big-endian 16-bit words from that buffer into thresholds, module temperature and voltage, and TX
 * power, bias and RX power for eight channels, colouring each channel value against the
 * thresholds. The read button reads once; with auto refresh checked it starts both a main-looper
 * Handler chain and a loop thread, and the shared isReading flag lets only one read run at a time.
 * Repeated reads redraw only when compared bytes differ from cachedDataBuffer, posting the draw to
 * the UI thread with a copy. Pausing stops every loop, unchecks the GPIO box, shows "--" in every
 * view and zeroes the cache.
 */
package com.example.iichib;

import android.content.Context;
import android.content.SharedPreferences;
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
import java.util.Arrays;
import java.util.Locale;

/**
 * No device handle is kept between transfers: every transfer calls getUsbDevice again and goes
 * through the CH347Manager singleton, so a replaced adapter is used from the next transfer on.
 */
public class CmisDdmFragment extends Fragment {
    
    // UI元素
    private CheckBox checkboxAutoRefresh;
    /**
     * Holds the period in milliseconds between automatic reads. getCurrentRefreshRate parses it
     * again on every cycle and floors it at 500, and startAutoRefresh rewrites text below 500, or
     * text that does not parse, as 500.
     */
    private EditText editRefreshRate;
    private Button readButton;
    private Button writeButton;
    
    // 自动读取相关 - 单独的控制变量
    private boolean isAutoRefreshRunning = false;
    /**
     * Each flag is the loop condition of its thread, so clearing it ends that loop after its
     * current pass. The draw step in refreshDDMData checks the read and refresh flags before
     * touching any view.
     */
    private boolean isAutoReadRunning = false;
    private boolean isAutoWriteRunning = false;
    /**
     * Created on the main looper in initAutoRefresh, so it is null until onCreateView has run.
     * refreshRunnable is its periodic task, and refreshDDMData also posts draws to it.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * Kept so stopAutoRead can interrupt and join its thread and stopAutoWrite can join its own;
     * each start stops the previous thread before replacing the reference.
     */
    private Thread autoReadThread;
    private Thread autoWriteThread;
    
    /**
     * Assigned near the end of initUI; showShortLog checks it for null on the UI thread, so a
     * message sent before then is dropped.
     */
    private TextView shortLogTextView;
    
    // 缓存之前读取的数据
    private byte[] cachedDataBuffer = new byte[512];
    
    /**
     * Layout after readDDMData: 0-127 hold page 0x02 bytes 0x80-0xFF, 128-159 hold page 0 bytes
     * 0x00-0x1F, and 256-383 hold page 0x11 bytes 0x80-0xFF; 160-255 and 384-511 stay zero after
     * clearDataBuffer. Worker threads fill it while other methods read it, so refreshDDMData draws
     * from a cloned snapshot.
     */
    byte[] CmisDataBuffer = new byte[512];
    /**
     * Set while a read is in progress; volatile so the UI thread and worker threads see each
     * other's writes. refreshDDMData claims it under a lock, while singleRead sets it directly and
     * leaves the reset to a task it posts to the UI thread.
     */
    volatile boolean isReading = false;
    /**
     * Keeps singleWrite to one write thread at a time; that thread clears it in its finally block,
     * whether the transfer succeeded or threw.
     */
    private boolean isWriting = false;

    /**
     * Reads the toastEnabled flag from the private ConfigPrefs preferences on every call, so a
     * change made elsewhere applies at once; toasts stay off when the key is absent.
     */
    boolean isToastEnabled() {
        SharedPreferences prefs = getActivity().getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("toastEnabled", false);
    }
    
    /**
     * Checking this box calls setGpio6EnableLow and unchecking it calls setGpio6EnableHigh;
     * onPause and onDestroyView uncheck it so the listener restores the high level.
     */
    private CheckBox checkboxGpio6;
    
    // Max列
    TextView tempMax, voltageMax;
    TextView currentMax, txMax, rxMax;
    
    // Min列
    TextView tempMin, voltageMin;
    TextView currentMin, txMin, rxMin;
    
    // H(High Alarm)列
    TextView tempH, voltageH;
    TextView currentH, txH, rxH;
    
    // L(Low Alarm)列
    TextView tempL, voltageL;
    TextView currentL, txL, rxL;
    
    // 当前值列
    TextView tempCurrent, voltageCurrent;
    TextView currentCurrent, txCurrent, rxCurrent;
    
    // 公共值
    TextView tempPublic, voltagePublic;
    
    // 通道数值TextView
    TextView ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent;
    /**
     * The eight channels share one layout of bias, TX and RX views, filled by parseAndSetDDMData
     * from three parallel runs of words in the buffer.
     */
    TextView ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent;
    TextView ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent;
    TextView ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent;
    TextView ch5BiasCurrent, ch5TxCurrent, ch5RxCurrent;
    TextView ch6BiasCurrent, ch6TxCurrent, ch6RxCurrent;
    TextView ch7BiasCurrent, ch7TxCurrent, ch7RxCurrent;
    TextView ch8BiasCurrent, ch8TxCurrent, ch8RxCurrent;

    /**
     * 安全更新 shortLogTextView 的方法
     * @param message 要显示的消息
     */
    private void showShortLog(final String message) {
        // Callable from any thread: the text change is posted to the UI thread and the view is
        // checked when the task runs, so a view that is not yet assigned just skips the update.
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
     * Formats the string resource with args on the caller's thread, then hands the text to the
     * string overload.
     */
    private void showShortLog(final int messageResId, Object... args) {
        showShortLog(getString(messageResId, args));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 语言检测逻辑
        String systemLang = Locale.getDefault().getLanguage();
        String configLang = getResources().getConfiguration().getLocales().get(0).getLanguage();
        
        // initUI must run before initAutoRefresh. initUI calls setChecked on the boxes before it
        // attaches their listeners, so no listener fires stopAutoRefresh while refreshHandler is
        // still null.
        View view = inflater.inflate(R.layout.fragment_cmis_ddm, container, false);
        
        // 初始化UI元素
        initUI(view);
        
        // 初始化自动刷新
        initAutoRefresh();
        
        return view;
    }
    
    private void initUI(View view) {
        // 初始化UI元素
        checkboxAutoRefresh = view.findViewById(R.id.checkbox_auto_refresh);
        editRefreshRate = view.findViewById(R.id.edit_refresh_rate);
        readButton = view.findViewById(R.id.read_button);
        writeButton = view.findViewById(R.id.write_button);
        checkboxGpio6 = view.findViewById(R.id.checkbox_gpio6);
        
        // 设置初始状态
        checkboxAutoRefresh.setChecked(false);
        // These defaults are set before the listeners below are attached, so unchecking the GPIO
        // box here sends nothing to the device.
        editRefreshRate.setText("500");
        checkboxGpio6.setChecked(false);
        
        // 初始化数据标签
        // Max列
        tempMax = view.findViewById(R.id.temp_max);
        voltageMax = view.findViewById(R.id.voltage_max);
        currentMax = view.findViewById(R.id.current_max);
        txMax = view.findViewById(R.id.tx_max);
        rxMax = view.findViewById(R.id.rx_max);
        
        // Min列
        tempMin = view.findViewById(R.id.temp_min);
        voltageMin = view.findViewById(R.id.voltage_min);
        currentMin = view.findViewById(R.id.current_min);
        txMin = view.findViewById(R.id.tx_min);
        rxMin = view.findViewById(R.id.rx_min);
        
        // H(High Alarm)列
        tempH = view.findViewById(R.id.temp_h);
        voltageH = view.findViewById(R.id.voltage_h);
        currentH = view.findViewById(R.id.current_h);
        txH = view.findViewById(R.id.tx_h);
        rxH = view.findViewById(R.id.rx_h);
        
        // L(Low Alarm)列
        tempL = view.findViewById(R.id.temp_l);
        voltageL = view.findViewById(R.id.voltage_l);
        currentL = view.findViewById(R.id.current_l);
        txL = view.findViewById(R.id.tx_l);
        rxL = view.findViewById(R.id.rx_l);
        
        // 当前值列
        tempCurrent = view.findViewById(R.id.temp_current);
        voltageCurrent = view.findViewById(R.id.voltage_current);
        currentCurrent = view.findViewById(R.id.current_current);
        txCurrent = view.findViewById(R.id.tx_current);
        rxCurrent = view.findViewById(R.id.rx_current);
        
        // 公共值
        tempPublic = view.findViewById(R.id.temp_public);
        voltagePublic = view.findViewById(R.id.voltage_public);
        
        // 通道数值 - 8个通道的所有TextView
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
        
        ch5BiasCurrent = view.findViewById(R.id.ch5_bias_current);
        ch5TxCurrent = view.findViewById(R.id.ch5_tx_current);
        ch5RxCurrent = view.findViewById(R.id.ch5_rx_current);
        
        ch6BiasCurrent = view.findViewById(R.id.ch6_bias_current);
        ch6TxCurrent = view.findViewById(R.id.ch6_tx_current);
        ch6RxCurrent = view.findViewById(R.id.ch6_rx_current);
        
        ch7BiasCurrent = view.findViewById(R.id.ch7_bias_current);
        ch7TxCurrent = view.findViewById(R.id.ch7_tx_current);
        ch7RxCurrent = view.findViewById(R.id.ch7_rx_current);
        
        ch8BiasCurrent = view.findViewById(R.id.ch8_bias_current);
        ch8TxCurrent = view.findViewById(R.id.ch8_tx_current);
        ch8RxCurrent = view.findViewById(R.id.ch8_rx_current);
        
        // 设置事件监听器
        checkboxAutoRefresh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checking the box starts nothing by itself; it only switches the read button into
            // start and stop mode. Unchecking stops the handler chain and any running loop.
            if (!isChecked) {
                stopAutoRefresh();
                // 停止自动读取
                if (isAutoReadRunning) {
                    stopAutoRead();
                }
                // 停止自动写入
                if (isAutoWriteRunning) {
                    stopAutoWrite();
                }
            }
            // Runs for both states so the read button label follows; with the box unchecked it
            // always shows the read label.
            updateButtonStates();
        });
        
        // The GPIO call runs on the UI thread, including the device lookup in getUsbDevice.
        checkboxGpio6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                setGpio6EnableLow();
            } else {
                setGpio6EnableHigh();
            }
        });
        
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With auto refresh checked the button toggles the loop: startAutoRead also starts
                // the handler chain and stopAutoRead stops it. Otherwise it does one read that
                // never schedules another.
                if (checkboxAutoRefresh.isChecked()) {
                    // 复选框已选中 - 开关式自动读取功能
                    if (isAutoReadRunning) {
                        // 当前正在自动读取 - 点击停止
                        stopAutoRead(); // 这会自动停止自动刷新
                    } else {
                        // 当前未在自动读取 - 点击开始
                        startAutoRead(); // 这会自动启动自动刷新
                    }
                } else {
                    // 复选框未选中 - 执行单次读取
                    singleRead(); // 单次读取只会读取一次，不会启动自动刷新
                }
            }
        });
        
        // Stops every read path before switching pages, so no read loop is left polling the device
        // after the switch to pager page index 1.
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先停止自动刷新和自动读取功能
                if (isAutoReadRunning) {
                    stopAutoRead();
                }
                stopAutoRefresh();
                
                // 恢复按钮文本为初始状态
                if (readButton != null) {
                    readButton.setText(getString(R.string.read_button));
                }
                
                // 切换到第二页
                if (getActivity() instanceof CmisMainActivity) {
                    // The pager is looked up by id on the host activity; with another host
                    // activity or a missing pager, the reads are still stopped but the page stays.
                    CmisMainActivity activity = (CmisMainActivity) getActivity();
                    ViewPager2 viewPager = activity.findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, true);
                    }
                }
            }
        });
        
        // clearUIValues is called last because it needs every value view assigned above; if any of
        // them is null it leaves the views as inflated.
        shortLogTextView = view.findViewById(R.id.short_log_text_view);
        
        // 在UI加载完成后立即清空所有标签的值
        clearUIValues();
    }
    
    /**
     * 获取当前设置的刷新速率，如果无效或小于500ms则返回500ms
     */
    private int getCurrentRefreshRate() {
        // Examples: "1200" gives 1200, "200" and "-5" give 500, and text that is not a whole
        // number gives 500 from the catch. A missing field also gives 500.
        try {
            if (editRefreshRate != null) {
                int rate = Integer.parseInt(editRefreshRate.getText().toString());
                // 检查是否小于500ms，如果是则返回500ms
                return rate < 500 ? 500 : rate;
            }
        } catch (NumberFormatException e) {
            // 输入无效时返回默认值500ms
            return 500;
        }
        return 500;
    }
    
    /**
     * 初始化自动刷新功能
     */
    private void initAutoRefresh() {
        // The handler is bound to the main looper. Each run starts the refresh on a worker thread,
        // and view updates are posted back to the UI thread.
        refreshHandler = new Handler(Looper.getMainLooper());
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // A new thread per tick keeps the USB transfers off the main looper. If the
                // previous tick's read is still running, refreshDDMData returns at once on its
                // isReading check, so a slow device causes skipped ticks rather than queued reads.
                new Thread(() -> {
                    try {
                        refreshDDMData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
                // The next run is scheduled when the refresh starts, so the period is the delay.
                // The rate is re-read each time, so edits to the field apply on the next cycle.
                if (isAutoRefreshRunning) {
                    int refreshRate = getCurrentRefreshRate();
                    refreshHandler.postDelayed(this, refreshRate);
                }
            }
        };
    }
    
    /**
     * Called from startAutoRead on the UI thread. Rewrites the rate field so the user sees the
     * value that getCurrentRefreshRate will use.
     */
    private void startAutoRefresh() {
        // Removing any pending post first keeps a single self-rescheduling chain; a second chain
        // would double the read rate.
        stopAutoRefresh();
        // 确保刷新速率不小于500ms
        try {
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
            // The toast follows only a parse failure; a number below 500 is corrected silently.
            if (isToastEnabled()) {
                Toast.makeText(getActivity(), getString(R.string.valid_refresh_rate), Toast.LENGTH_SHORT).show();
            }
        }
        // The flag must be set before the post, because the runnable reads it to decide whether to
        // schedule its next run; the first run comes on the next main-loop pass with no delay.
        isAutoRefreshRunning = true;
        refreshHandler.post(refreshRunnable);
    }
    
    /**
     * Clears the flag and drops the pending post. A worker already started by the last tick still
     * finishes its read, and the draw it posts is dropped by the flag check in refreshDDMData only
     * if auto read is also off.
     */
    private void stopAutoRefresh() {
        isAutoRefreshRunning = false;
        refreshHandler.removeCallbacks(refreshRunnable);
    }
    
    /**
     * 检测并刷新DDM数据
     */
    private void refreshDDMData() {
        // The check and the set happen under the fragment's lock so that two workers cannot both
        // pass. singleRead sets the flag without the lock, so the check here depends on its
        // volatile write being visible.
        synchronized (this) {
            // Returning here, before the try, means the finally below does not run, so a skipped
            // call never clears a flag owned by the read in progress.
            if (isReading) return;
            isReading = true;
        }
        
        // Clearing first makes the regions that readDDMData does not fill read as zero every time,
        // so they never differ from the cache because of an earlier read.
        try {
            // 清空数据缓冲区以接收新数据
            clearDataBuffer();
            
            // 读取当前DDM数据到缓冲区
            if (!readDDMData()) {
                // A failed read is only logged. The change check still runs on whatever the steps
                // before the failure copied, with the rest of the buffer left zero.
                showShortLog(R.string.read_failed);
            }
            
            // 检查数据是否有变化
            if (isDataChanged()) {
                // Views are redrawn only when a compared byte differs from the last drawn copy.
                // updateCachedData then records what was drawn. Drawing is posted to the UI
                // thread with a copy of the buffer, since this may run on a worker thread.
                final byte[] snapshot = CmisDataBuffer.clone();
                // A read that ends after auto read and refresh stopped (onPause stops them) is not
                // drawn over the "--" that the pause shows.
                refreshHandler.post(() -> {
                    if (!isAutoRefreshRunning && !isAutoReadRunning) return;
                    parseAndSetDDMData(snapshot, tempMax, voltageMax, currentMax, txMax, rxMax,
                        tempMin, voltageMin, currentMin, txMin, rxMin,
                        tempH, voltageH, currentH, txH, rxH,
                        tempL, voltageL, currentL, txL, rxL,
                        tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                        tempPublic, voltagePublic,
                        ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                        ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                        ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                        ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent,
                        ch5BiasCurrent, ch5TxCurrent, ch5RxCurrent,
                        ch6BiasCurrent, ch6TxCurrent, ch6RxCurrent,
                        ch7BiasCurrent, ch7TxCurrent, ch7RxCurrent,
                        ch8BiasCurrent, ch8TxCurrent, ch8RxCurrent);
                });
                
                // 更新缓存数据
                updateCachedData();
            }
        } finally {
            // Reset even when the read or the draw post throws, so the next tick can read; only
            // the call that claimed the flag reaches this line.
            isReading = false;
        }
    }
    
    /**
     * 清空数据缓冲区
     */
    void clearDataBuffer() {
        // Zeroes all 512 bytes in place. clearUIValues depends on this leaving the buffer all
        // zero, which makes parseAndSetDDMData draw dashes.
        for (int i = 0; i < CmisDataBuffer.length; i++) {
            CmisDataBuffer[i] = 0;
        }
    }
    
    /**
     * 检查数据是否发生变化
     */
    private boolean isDataChanged() {
        // 检查关键数据区域是否有变化
        
        // 1. 告警阈值区域 (0-31)
        for (int i = 0; i < 32; i++) {
            // Compares three ranges, 0-31, 128-255 and 256-511, and stops at the first differing
            // byte. Bytes 32-127 are not compared, so a read that differs from the cache only
            // there counts as unchanged. Example: with an all-zero cache and byte 142 set, the
            // second loop returns true at i = 142.
            if (CmisDataBuffer[i] != cachedDataBuffer[i]) {
                return true;
            }
        }
        // 2. 低页数据区域 (128-255)
        for (int i = 128; i < 256; i++) {
            if (CmisDataBuffer[i] != cachedDataBuffer[i]) {
                return true;
            }
        }
        
        // 3. 缓冲区 256-511 区域
        for (int i = 256; i < 512; i++) {
            if (CmisDataBuffer[i] != cachedDataBuffer[i]) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 更新缓存数据
     */
    private synchronized void updateCachedData() {
        // cachedDataBuffer holds the buffer as last drawn by refreshDDMData. It starts all zero
        // and is zeroed again in onPause and onDestroyView, so nothing is drawn until a read differs from zero
        // in a compared range. A full 512-byte copy keeps the next comparison exact. A read that
        // ends after auto read and refresh stopped leaves it zero, so the next read after the page
        // returns is drawn.
        if (isAutoRefreshRunning || isAutoReadRunning) {
            // The copy runs under the same lock that onPause takes to zero the cache, so a late
            // copy from a worker and the zeroing cannot interleave.
            System.arraycopy(CmisDataBuffer, 0, cachedDataBuffer, 0, CmisDataBuffer.length);
        }
    }
    
    /**
     * Selects page 0 and reads its bytes 0x00-0x7F into buffer 256-383, the range that step 3 of
     * readDDMData fills from page 0x11, so either call replaces what the other wrote there.
     */
    private boolean readA2LData() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) return false;
            
            // 向页选择寄存器127写入页号0
            byte[] pageCommand = {(byte)0xA0, 127, 0x00};
            // A 3-byte stream transfer (address byte, register 127, page 0) with no bytes read
            // back; a negative result is taken as failure.
            int result = CH347Manager.getInstance().CH347StreamI2C_RetAck(
                    usbDevice,
                    3,
                    pageCommand,
                    0,
                    null
            );
            // The 50 ms pause follows every transfer, before its result is checked, so a failing
            // transfer still costs the pause.
            Thread.sleep(50);
            if (result < 0) return false;
            
            // 读取 0x00 - 0x7F 数据
            byte[] readCommand = {(byte)0xA0, 0x00};
            // The 2-byte command writes the start register 0x00, then 128 bytes are read into
            // readData; only a non-negative result lets the copy run.
            byte[] readData = new byte[128];
            result = CH347Manager.getInstance().CH347StreamI2C_RetAck(
                    usbDevice,
                    2,
                    readCommand,
                    128,
                    readData
            );
            Thread.sleep(50);
            if (result < 0) return false;
            
            System.arraycopy(readData, 0, CmisDataBuffer, 256, 128);
            return true;
            
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * CMIS协议DDM数据读取逻辑 - 一次完成全部读取
     */
    boolean readDDMData() {
        // Three page reads in a fixed order, each a page select and a data read with 50 ms after
        // each, so a full read spends at least 300 ms sleeping before any USB time. The first
        // failing step ends the read, leaving the regions of later steps zero, and a full read
        // leaves page 0x11 selected.
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) return false;
            
            // 1. 选择Page 0x02 - 读取高128字节 (0x80-0xFF) 到缓冲区 0-127
            if (!selectPageAndRead(usbDevice, 0x02, 0x80, 128, 0)) return false;
            
            // 2. 选择Page 0 - 读取低页前32字节 (0x00-0x1F) 到缓冲区 128-159
            if (!selectPageAndRead(usbDevice, 0x00, 0x00, 32, 128)) return false;
            
            // 3. 选择Page 0x11 - 读取高128字节 (0x80-0xFF) 到缓冲区 256-383
            if (!selectPageAndRead(usbDevice, 0x11, 0x80, 128, 256)) return false;
            
            return true;
            
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 辅助方法：选择页面并读取数据
     */
    private boolean selectPageAndRead(UsbDevice usbDevice, int page, int startAddr, int length, int bufferOffset) {
        // Selects the page through register 127, then reads length bytes from startAddr. page and
        // startAddr are cast to byte, so 0x80 becomes -128 in Java but is sent as the bit pattern
        // 0x80.
        int result;
        byte pageByte = (byte)page;
        
        try {
            // 选择页面
            byte[] pageCommand = {(byte)0xA0, 127, pageByte};
            result = CH347Manager.getInstance().CH347StreamI2C_RetAck(
                    usbDevice, 3, pageCommand, 0, null);
            Thread.sleep(50);
            if (result < 0) return false;
            
            // 读取数据
            byte[] readCommand = {(byte)0xA0, (byte)startAddr};
            // readData is sized to length and passed with it, so the copy below moves exactly the
            // requested bytes. bufferOffset plus length must stay within 512, or arraycopy throws
            // and the catch returns false.
            byte[] readData = new byte[length];
            result = CH347Manager.getInstance().CH347StreamI2C_RetAck(
                    usbDevice, 2, readCommand, length, readData);
            Thread.sleep(50);
            if (result < 0) return false;
            
            // 复制到缓冲区
            System.arraycopy(readData, 0, CmisDataBuffer, bufferOffset, length);
            return true;
            
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 获取USB设备的方法
     */
    private UsbDevice getUsbDevice() {
        // First looks in the host activity's fragment manager for the fragment tagged "f1" and, if
        // it is a PageCmisMian, reads its usbDevice field. A null value in that field is returned
        // as is, without trying the fallback below.
        try {
            // 尝试通过MainActivity获取
            if (getActivity() instanceof CmisMainActivity) {
                androidx.fragment.app.Fragment fragment = ((CmisMainActivity) getActivity())
                        .getSupportFragmentManager()
                        .findFragmentByTag("f1");
                
                if (fragment instanceof PageCmisMian) {
                    try {
                        // The field is read by reflection by its name, so renaming usbDevice in
                        // PageCmisMian breaks this lookup only at run time; the exception is
                        // printed and enumeration is tried instead.
                        Field usbDeviceField = PageCmisMian.class.getDeclaredField("usbDevice");
                        usbDeviceField.setAccessible(true);
                        return (UsbDevice) usbDeviceField.get(fragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // 如果上述方法都失败，尝试直接枚举设备
            try {
                // Reached when the host or fragment does not match or reflection throws. The first
                // enumerated device is taken, so with several adapters the choice follows
                // enumeration order.
                ArrayList<UsbDevice> devices = CH347Manager.getInstance().enumDevice();
                if (devices != null && !devices.isEmpty()) {
                    return devices.get(0); // 返回第一个找到的设备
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
     * 解析DDM数据并设置到界面
     */
    void parseAndSetDDMData(byte[] data, 
                          TextView tempMax, TextView voltageMax, TextView currentMax, TextView txMax, TextView rxMax,
                          TextView tempMin, TextView voltageMin, TextView currentMin, TextView txMin, TextView rxMin,
                          TextView tempH, TextView voltageH, TextView currentH, TextView txH, TextView rxH,
                          TextView tempL, TextView voltageL, TextView currentL, TextView txL, TextView rxL,
                          TextView tempCurrent, TextView voltageCurrent, TextView currentCurrent, TextView txCurrent, TextView rxCurrent,
                          TextView tempPublic, TextView voltagePublic,
                          TextView ch1BiasCurrent, TextView ch1TxCurrent, TextView ch1RxCurrent,
                          TextView ch2BiasCurrent, TextView ch2TxCurrent, TextView ch2RxCurrent,
                          TextView ch3BiasCurrent, TextView ch3TxCurrent, TextView ch3RxCurrent,
                          TextView ch4BiasCurrent, TextView ch4TxCurrent, TextView ch4RxCurrent,
                          TextView ch5BiasCurrent, TextView ch5TxCurrent, TextView ch5RxCurrent,
                          TextView ch6BiasCurrent, TextView ch6TxCurrent, TextView ch6RxCurrent,
                          TextView ch7BiasCurrent, TextView ch7TxCurrent, TextView ch7RxCurrent,
                          TextView ch8BiasCurrent, TextView ch8TxCurrent, TextView ch8RxCurrent) {
        
        // Views are written directly, so this must run on the UI thread. A null or shorter array
        // puts dashes in every passed view.
        if (data == null || data.length < 512) {
            // 数据为空时，显示标准占位符"--"
            setAllTextViewsToDash(
                tempMax, voltageMax, currentMax, txMax, rxMax,
                tempMin, voltageMin, currentMin, txMin, rxMin,
                tempH, voltageH, currentH, txH, rxH,
                tempL, voltageL, currentL, txL, rxL,
                tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                tempPublic, voltagePublic,
                ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent,
                ch5BiasCurrent, ch5TxCurrent, ch5RxCurrent,
                ch6BiasCurrent, ch6TxCurrent, ch6RxCurrent,
                ch7BiasCurrent, ch7TxCurrent, ch7RxCurrent,
                ch8BiasCurrent, ch8TxCurrent, ch8RxCurrent
            );
            return;
        }
        
        // 检查数据是否为全零
        boolean dataIsZero = true;
        // An all-zero buffer, as passed by clearUIValues or left by a read whose first step
        // failed, is shown as dashes instead of 0.00 values and -40.00 powers.
        for (int i = 0; i < 512; i++) {
            if (data[i] != 0) {
                dataIsZero = false;
                break;
            }
        }
        
        if (dataIsZero) {
            // 数据为零时，显示标准占位符"--"而不是"0.00"
            setAllTextViewsToDash(
                tempMax, voltageMax, currentMax, txMax, rxMax,
                tempMin, voltageMin, currentMin, txMin, rxMin,
                tempH, voltageH, currentH, txH, rxH,
                tempL, voltageL, currentL, txL, rxL,
                tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                tempPublic, voltagePublic,
                ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent,
                ch5BiasCurrent, ch5TxCurrent, ch5RxCurrent,
                ch6BiasCurrent, ch6TxCurrent, ch6RxCurrent,
                ch7BiasCurrent, ch7TxCurrent, ch7RxCurrent,
                ch8BiasCurrent, ch8TxCurrent, ch8RxCurrent
            );
            return;
        }
        
        // 首先读取告警阈值参数，用于后续判断
        
        // 温度
        double tempAlarmHigh = readUnsignedShort(data, 0) / 256.0;
        // Temperatures are signed: the word over 256 is shifted down by 256 when it is 128 or
        // more. Example: 0x1900 gives 6400 / 256 = 25.00; 0xF600 gives 246, shown as -10.00.
        if (tempAlarmHigh >= 128.0) tempAlarmHigh -= 256.0;
        setTextViewWithDefaultStyle(tempMax, String.format("%.2f", tempAlarmHigh));
        
        double tempAlarmLow = readUnsignedShort(data, 2) / 256.0;
        if (tempAlarmLow >= 128.0) tempAlarmLow -= 256.0;
        setTextViewWithDefaultStyle(tempMin, String.format("%.2f", tempAlarmLow));
        
        double tempWarningHigh = readUnsignedShort(data, 4) / 256.0;
        if (tempWarningHigh >= 128.0) tempWarningHigh -= 256.0;
        setTextViewWithDefaultStyle(tempH, String.format("%.2f", tempWarningHigh));
        
        double tempWarningLow = readUnsignedShort(data, 6) / 256.0;
        if (tempWarningLow >= 128.0) tempWarningLow -= 256.0;
        setTextViewWithDefaultStyle(tempL, String.format("%.2f", tempWarningLow));
        
        // 电压
        double voltageAlarmHigh = readUnsignedShort(data, 8) / 10000.0;
        // Voltage words are in steps of 1/10000: 33000 shows as 3.30.
        setTextViewWithDefaultStyle(voltageMax, String.format("%.2f", voltageAlarmHigh));
        
        double voltageAlarmLow = readUnsignedShort(data, 10) / 10000.0;
        setTextViewWithDefaultStyle(voltageMin, String.format("%.2f", voltageAlarmLow));
        
        double voltageWarningHigh = readUnsignedShort(data, 12) / 10000.0;
        setTextViewWithDefaultStyle(voltageH, String.format("%.2f", voltageWarningHigh));
        
        double voltageWarningLow = readUnsignedShort(data, 14) / 10000.0;
        setTextViewWithDefaultStyle(voltageL, String.format("%.2f", voltageWarningLow));
        
        // 发射功率阈值
        double txAlarmHigh = 10.0 * Math.log10(readUnsignedShort(data, 48) / 10000.0);
        // TX thresholds treat the word over 10000 as milliwatts and show dBm: 10000 gives 10 *
        // log10(1) = 0.00. A zero word gives log10(0), negative infinity, so no channel value
        // compares below that threshold.
        setTextViewWithDefaultStyle(txMax, String.format("%.2f", txAlarmHigh));
        
        double txAlarmLow = 10.0 * Math.log10(readUnsignedShort(data, 50) / 10000.0);
        setTextViewWithDefaultStyle(txMin, String.format("%.2f", txAlarmLow));
        
        double txWarningHigh = 10.0 * Math.log10(readUnsignedShort(data, 52) / 10000.0);
        setTextViewWithDefaultStyle(txH, String.format("%.2f", txWarningHigh));
        
        double txWarningLow = 10.0 * Math.log10(readUnsignedShort(data, 54) / 10000.0);
        setTextViewWithDefaultStyle(txL, String.format("%.2f", txWarningLow));
        
        // 偏流
        double biasAlarmHigh = readUnsignedShort(data, 56) * 2.0 / 1000.0;
        // Bias words are doubled and divided by 1000: 3000 gives 6.00.
        setTextViewWithDefaultStyle(currentMax, String.format("%.2f", biasAlarmHigh));
        
        double biasAlarmLow = readUnsignedShort(data, 58) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(currentMin, String.format("%.2f", biasAlarmLow));
        
        double biasWarningHigh = readUnsignedShort(data, 60) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(currentH, String.format("%.2f", biasWarningHigh));
        
        double biasWarningLow = readUnsignedShort(data, 62) * 2.0 / 1000.0;
        setTextViewWithDefaultStyle(currentL, String.format("%.2f", biasWarningLow));
        
        // 接收光功率阈值
        double rxAlarmHigh = 10.0 * Math.log10(readUnsignedShort(data, 64) / 10000.0);
        // RX thresholds use the same conversion as TX: 5000 gives 10 * log10(0.5), about -3.01.
        setTextViewWithDefaultStyle(rxMax, String.format("%.2f", rxAlarmHigh));
        
        double rxAlarmLow = 10.0 * Math.log10(readUnsignedShort(data, 66) / 10000.0);
        setTextViewWithDefaultStyle(rxMin, String.format("%.2f", rxAlarmLow));
        
        double rxWarningHigh = 10.0 * Math.log10(readUnsignedShort(data, 68) / 10000.0);
        setTextViewWithDefaultStyle(rxH, String.format("%.2f", rxWarningHigh));
        
        double rxWarningLow = 10.0 * Math.log10(readUnsignedShort(data, 70) / 10000.0);
        setTextViewWithDefaultStyle(rxL, String.format("%.2f", rxWarningLow));
        
        // 公共区域
        double publicTemp = readUnsignedShort(data, 142) / 256.0;
        if (publicTemp >= 128.0) publicTemp -= 256.0;
        // Buffer offsets 142 and 144 are page 0 bytes 14 and 16 in the buffer layout, converted
        // like the temperature and voltage thresholds.
        setTextViewWithDefaultStyle(tempPublic, String.format("%.2f", publicTemp));
        
        double publicVoltage = readUnsignedShort(data, 144) / 10000.0;
        setTextViewWithDefaultStyle(voltagePublic, String.format("%.2f", publicVoltage));
        
        // 通道数据 - 读取当前值
        double ch1TxPower = parsePower(readUnsignedShort(data, 282));
        // Channel words lie in three runs inside the page 0x11 copy: TX power at 282-296, bias at
        // 298-312 and RX power at 314-328, two bytes per channel from channel 1 to 8. Example: 282
        // is buffer start 256 plus 26, page 0x11 byte 0x9A.
        double ch1Bias = readUnsignedShort(data, 298) * 2.0 / 1000.0;
        double ch1RxPower = parsePower(readUnsignedShort(data, 314));
        
        double ch2TxPower = parsePower(readUnsignedShort(data, 284));
        double ch2Bias = readUnsignedShort(data, 300) * 2.0 / 1000.0;
        double ch2RxPower = parsePower(readUnsignedShort(data, 316));
        
        double ch3TxPower = parsePower(readUnsignedShort(data, 286));
        double ch3Bias = readUnsignedShort(data, 302) * 2.0 / 1000.0;
        double ch3RxPower = parsePower(readUnsignedShort(data, 318));
        
        double ch4TxPower = parsePower(readUnsignedShort(data, 288));
        double ch4Bias = readUnsignedShort(data, 304) * 2.0 / 1000.0;
        double ch4RxPower = parsePower(readUnsignedShort(data, 320));
        
        double ch5TxPower = parsePower(readUnsignedShort(data, 290));
        double ch5Bias = readUnsignedShort(data, 306) * 2.0 / 1000.0;
        double ch5RxPower = parsePower(readUnsignedShort(data, 322));
        
        double ch6TxPower = parsePower(readUnsignedShort(data, 292));
        double ch6Bias = readUnsignedShort(data, 308) * 2.0 / 1000.0;
        double ch6RxPower = parsePower(readUnsignedShort(data, 324));
        
        double ch7TxPower = parsePower(readUnsignedShort(data, 294));
        double ch7Bias = readUnsignedShort(data, 310) * 2.0 / 1000.0;
        double ch7RxPower = parsePower(readUnsignedShort(data, 326));
        
        double ch8TxPower = parsePower(readUnsignedShort(data, 296));
        double ch8Bias = readUnsignedShort(data, 312) * 2.0 / 1000.0;
        double ch8RxPower = parsePower(readUnsignedShort(data, 328));
        
        // 通道数据显示 - 发射功率
        if (ch1TxPower > txAlarmHigh || ch1TxPower < txAlarmLow) {
            // Each value is checked against the alarm pair first (red bold), then the warning pair
            // (red), else drawn black; the comparisons are strict, so a value equal to a threshold
            // stays in range. Example with alarm 0.00/-8.00 and warning -1.00/-7.00: 0.50 is red
            // bold, -0.50 red, -3.00 black.
            setTextViewWithRedAndBold(ch1TxCurrent, String.format("%.2f", ch1TxPower));
        } else if (ch1TxPower > txWarningHigh || ch1TxPower < txWarningLow) {
            setTextViewWithRed(ch1TxCurrent, String.format("%.2f", ch1TxPower));
        } else {
            setTextViewWithDefaultStyle(ch1TxCurrent, String.format("%.2f", ch1TxPower));
        }
        
        // 偏流
        if (ch1Bias > biasAlarmHigh || ch1Bias < biasAlarmLow) {
            setTextViewWithRedAndBold(ch1BiasCurrent, String.format("%.2f", ch1Bias));
        } else if (ch1Bias > biasWarningHigh || ch1Bias < biasWarningLow) {
            setTextViewWithRed(ch1BiasCurrent, String.format("%.2f", ch1Bias));
        } else {
            setTextViewWithDefaultStyle(ch1BiasCurrent, String.format("%.2f", ch1Bias));
        }
        
        // 接收光功率
        if (ch1RxPower > rxAlarmHigh || ch1RxPower < rxAlarmLow) {
            setTextViewWithRedAndBold(ch1RxCurrent, String.format("%.2f", ch1RxPower));
        } else if (ch1RxPower > rxWarningHigh || ch1RxPower < rxWarningLow) {
            setTextViewWithRed(ch1RxCurrent, String.format("%.2f", ch1RxPower));
        } else {
            setTextViewWithDefaultStyle(ch1RxCurrent, String.format("%.2f", ch1RxPower));
        }
        
        // 通道2
        if (ch2TxPower > txAlarmHigh || ch2TxPower < txAlarmLow) {
            // Channels 2 to 8 repeat the channel 1 rules with their own values, so a change to a
            // rule must be made in every block.
            setTextViewWithRedAndBold(ch2TxCurrent, String.format("%.2f", ch2TxPower));
        } else if (ch2TxPower > txWarningHigh || ch2TxPower < txWarningLow) {
            setTextViewWithRed(ch2TxCurrent, String.format("%.2f", ch2TxPower));
        } else {
            setTextViewWithDefaultStyle(ch2TxCurrent, String.format("%.2f", ch2TxPower));
        }
        
        // 偏流
        if (ch2Bias > biasAlarmHigh || ch2Bias < biasAlarmLow) {
            setTextViewWithRedAndBold(ch2BiasCurrent, String.format("%.2f", ch2Bias));
        } else if (ch2Bias > biasWarningHigh || ch2Bias < biasWarningLow) {
            setTextViewWithRed(ch2BiasCurrent, String.format("%.2f", ch2Bias));
        } else {
            setTextViewWithDefaultStyle(ch2BiasCurrent, String.format("%.2f", ch2Bias));
        }
        
        // 接收光功率
        if (ch2RxPower > rxAlarmHigh || ch2RxPower < rxAlarmLow) {
            setTextViewWithRedAndBold(ch2RxCurrent, String.format("%.2f", ch2RxPower));
        } else if (ch2RxPower > rxWarningHigh || ch2RxPower < rxWarningLow) {
            setTextViewWithRed(ch2RxCurrent, String.format("%.2f", ch2RxPower));
        } else {
            setTextViewWithDefaultStyle(ch2RxCurrent, String.format("%.2f", ch2RxPower));
        }
        
        // 通道3
        if (ch3TxPower > txAlarmHigh || ch3TxPower < txAlarmLow) {
            setTextViewWithRedAndBold(ch3TxCurrent, String.format("%.2f", ch3TxPower));
        } else if (ch3TxPower > txWarningHigh || ch3TxPower < txWarningLow) {
            setTextViewWithRed(ch3TxCurrent, String.format("%.2f", ch3TxPower));
        } else {
            setTextViewWithDefaultStyle(ch3TxCurrent, String.format("%.2f", ch3TxPower));
        }
        
        // 偏流
        if (ch3Bias > biasAlarmHigh || ch3Bias < biasAlarmLow) {
            setTextViewWithRedAndBold(ch3BiasCurrent, String.format("%.2f", ch3Bias));
        } else if (ch3Bias > biasWarningHigh || ch3Bias < biasWarningLow) {
            setTextViewWithRed(ch3BiasCurrent, String.format("%.2f", ch3Bias));
        } else {
            setTextViewWithDefaultStyle(ch3BiasCurrent, String.format("%.2f", ch3Bias));
        }
        
        // 接收光功率
        if (ch3RxPower > rxAlarmHigh || ch3RxPower < rxAlarmLow) {
            setTextViewWithRedAndBold(ch3RxCurrent, String.format("%.2f", ch3RxPower));
        } else if (ch3RxPower > rxWarningHigh || ch3RxPower < rxWarningLow) {
            setTextViewWithRed(ch3RxCurrent, String.format("%.2f", ch3RxPower));
        } else {
            setTextViewWithDefaultStyle(ch3RxCurrent, String.format("%.2f", ch3RxPower));
        }
        
        // 通道4
        if (ch4TxPower > txAlarmHigh || ch4TxPower < txAlarmLow) {
            setTextViewWithRedAndBold(ch4TxCurrent, String.format("%.2f", ch4TxPower));
        } else if (ch4TxPower > txWarningHigh || ch4TxPower < txWarningLow) {
            setTextViewWithRed(ch4TxCurrent, String.format("%.2f", ch4TxPower));
        } else {
            setTextViewWithDefaultStyle(ch4TxCurrent, String.format("%.2f", ch4TxPower));
        }
        
        // 偏流
        if (ch4Bias > biasAlarmHigh || ch4Bias < biasAlarmLow) {
            setTextViewWithRedAndBold(ch4BiasCurrent, String.format("%.2f", ch4Bias));
        } else if (ch4Bias > biasWarningHigh || ch4Bias < biasWarningLow) {
            setTextViewWithRed(ch4BiasCurrent, String.format("%.2f", ch4Bias));
        } else {
            setTextViewWithDefaultStyle(ch4BiasCurrent, String.format("%.2f", ch4Bias));
        }
        
        // 接收光功率
        if (ch4RxPower > rxAlarmHigh || ch4RxPower < rxAlarmLow) {
            setTextViewWithRedAndBold(ch4RxCurrent, String.format("%.2f", ch4RxPower));
        } else if (ch4RxPower > rxWarningHigh || ch4RxPower < rxWarningLow) {
            setTextViewWithRed(ch4RxCurrent, String.format("%.2f", ch4RxPower));
        } else {
            setTextViewWithDefaultStyle(ch4RxCurrent, String.format("%.2f", ch4RxPower));
        }
        
        // 通道5
        if (ch5TxPower > txAlarmHigh || ch5TxPower < txAlarmLow) {
            setTextViewWithRedAndBold(ch5TxCurrent, String.format("%.2f", ch5TxPower));
        } else if (ch5TxPower > txWarningHigh || ch5TxPower < txWarningLow) {
            setTextViewWithRed(ch5TxCurrent, String.format("%.2f", ch5TxPower));
        } else {
            setTextViewWithDefaultStyle(ch5TxCurrent, String.format("%.2f", ch5TxPower));
        }
        
        // 偏流
        if (ch5Bias > biasAlarmHigh || ch5Bias < biasAlarmLow) {
            setTextViewWithRedAndBold(ch5BiasCurrent, String.format("%.2f", ch5Bias));
        } else if (ch5Bias > biasWarningHigh || ch5Bias < biasWarningLow) {
            setTextViewWithRed(ch5BiasCurrent, String.format("%.2f", ch5Bias));
        } else {
            setTextViewWithDefaultStyle(ch5BiasCurrent, String.format("%.2f", ch5Bias));
        }
        
        // 接收光功率
        if (ch5RxPower > rxAlarmHigh || ch5RxPower < rxAlarmLow) {
            setTextViewWithRedAndBold(ch5RxCurrent, String.format("%.2f", ch5RxPower));
        } else if (ch5RxPower > rxWarningHigh || ch5RxPower < rxWarningLow) {
            setTextViewWithRed(ch5RxCurrent, String.format("%.2f", ch5RxPower));
        } else {
            setTextViewWithDefaultStyle(ch5RxCurrent, String.format("%.2f", ch5RxPower));
        }
        
        // 通道6
        if (ch6TxPower > txAlarmHigh || ch6TxPower < txAlarmLow) {
            setTextViewWithRedAndBold(ch6TxCurrent, String.format("%.2f", ch6TxPower));
        } else if (ch6TxPower > txWarningHigh || ch6TxPower < txWarningLow) {
            setTextViewWithRed(ch6TxCurrent, String.format("%.2f", ch6TxPower));
        } else {
            setTextViewWithDefaultStyle(ch6TxCurrent, String.format("%.2f", ch6TxPower));
        }
        
        // 偏流
        if (ch6Bias > biasAlarmHigh || ch6Bias < biasAlarmLow) {
            setTextViewWithRedAndBold(ch6BiasCurrent, String.format("%.2f", ch6Bias));
        } else if (ch6Bias > biasWarningHigh || ch6Bias < biasWarningLow) {
            setTextViewWithRed(ch6BiasCurrent, String.format("%.2f", ch6Bias));
        } else {
            setTextViewWithDefaultStyle(ch6BiasCurrent, String.format("%.2f", ch6Bias));
        }
        
        // 接收光功率
        if (ch6RxPower > rxAlarmHigh || ch6RxPower < rxAlarmLow) {
            setTextViewWithRedAndBold(ch6RxCurrent, String.format("%.2f", ch6RxPower));
        } else if (ch6RxPower > rxWarningHigh || ch6RxPower < rxWarningLow) {
            setTextViewWithRed(ch6RxCurrent, String.format("%.2f", ch6RxPower));
        } else {
            setTextViewWithDefaultStyle(ch6RxCurrent, String.format("%.2f", ch6RxPower));
        }
        
        // 通道7
        if (ch7TxPower > txAlarmHigh || ch7TxPower < txAlarmLow) {
            setTextViewWithRedAndBold(ch7TxCurrent, String.format("%.2f", ch7TxPower));
        } else if (ch7TxPower > txWarningHigh || ch7TxPower < txWarningLow) {
            setTextViewWithRed(ch7TxCurrent, String.format("%.2f", ch7TxPower));
        } else {
            setTextViewWithDefaultStyle(ch7TxCurrent, String.format("%.2f", ch7TxPower));
        }
        
        // 偏流
        if (ch7Bias > biasAlarmHigh || ch7Bias < biasAlarmLow) {
            setTextViewWithRedAndBold(ch7BiasCurrent, String.format("%.2f", ch7Bias));
        } else if (ch7Bias > biasWarningHigh || ch7Bias < biasWarningLow) {
            setTextViewWithRed(ch7BiasCurrent, String.format("%.2f", ch7Bias));
        } else {
            setTextViewWithDefaultStyle(ch7BiasCurrent, String.format("%.2f", ch7Bias));
        }
        
        // 接收光功率
        if (ch7RxPower > rxAlarmHigh || ch7RxPower < rxAlarmLow) {
            setTextViewWithRedAndBold(ch7RxCurrent, String.format("%.2f", ch7RxPower));
        } else if (ch7RxPower > rxWarningHigh || ch7RxPower < rxWarningLow) {
            setTextViewWithRed(ch7RxCurrent, String.format("%.2f", ch7RxPower));
        } else {
            setTextViewWithDefaultStyle(ch7RxCurrent, String.format("%.2f", ch7RxPower));
        }
        
        // 通道8
        if (ch8TxPower > txAlarmHigh || ch8TxPower < txAlarmLow) {
            setTextViewWithRedAndBold(ch8TxCurrent, String.format("%.2f", ch8TxPower));
        } else if (ch8TxPower > txWarningHigh || ch8TxPower < txWarningLow) {
            setTextViewWithRed(ch8TxCurrent, String.format("%.2f", ch8TxPower));
        } else {
            setTextViewWithDefaultStyle(ch8TxCurrent, String.format("%.2f", ch8TxPower));
        }
        
        // 偏流
        if (ch8Bias > biasAlarmHigh || ch8Bias < biasAlarmLow) {
            setTextViewWithRedAndBold(ch8BiasCurrent, String.format("%.2f", ch8Bias));
        } else if (ch8Bias > biasWarningHigh || ch8Bias < biasWarningLow) {
            setTextViewWithRed(ch8BiasCurrent, String.format("%.2f", ch8Bias));
        } else {
            setTextViewWithDefaultStyle(ch8BiasCurrent, String.format("%.2f", ch8Bias));
        }
        
        // 接收光功率
        if (ch8RxPower > rxAlarmHigh || ch8RxPower < rxAlarmLow) {
            setTextViewWithRedAndBold(ch8RxCurrent, String.format("%.2f", ch8RxPower));
        } else if (ch8RxPower > rxWarningHigh || ch8RxPower < rxWarningLow) {
            setTextViewWithRed(ch8RxCurrent, String.format("%.2f", ch8RxPower));
        } else {
            setTextViewWithDefaultStyle(ch8RxCurrent, String.format("%.2f", ch8RxPower));
        }
    }
    
    // 辅助方法：设置默认样式TextView
    private void setTextViewWithDefaultStyle(TextView textView, String text) {
        // The three style helpers skip null views and always set text, colour and weight together,
        // so a view leaving an alarm state returns to black normal text.
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(0xFF000000); // 黑色
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }
    
    // 辅助方法：设置红色样式TextView
    private void setTextViewWithRed(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(0xFFFF0000); // 红色
            textView.setTypeface(null, Typeface.NORMAL);
        }
    }
    
    // 辅助方法：设置红色加粗样式TextView
    private void setTextViewWithRedAndBold(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(0xFFFF0000); // 红色
            textView.setTypeface(null, Typeface.BOLD);
        }
    }
    
    // 辅助方法：设置所有TextView显示占位符'--'
    private void setAllTextViewsToDash(TextView... textViews) {
        // Takes the views as varargs so the dash branches can pass the same list the parser
        // received; null entries are skipped one by one.
        for (TextView textView : textViews) {
            if (textView != null) {
                textView.setText("--");
                textView.setTextColor(0xFF000000); // 黑色
                textView.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
    
    private int readUnsignedShort(byte[] data, int offset) {
        // Big-endian, with data[offset] as the high byte: 0x19 then 0x00 gives 6400. An offset
        // whose second byte would lie past the end gives 0 instead of throwing.
        if (offset + 1 < data.length) {
            return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
        }
        return 0;
    }
    
    private double parseValue(int value, int type) {
        // Dispatches by type code: 0 temperature, 1 voltage, 2 current, 3 and 4 power, anything
        // else 0.0. parseAndSetDDMData converts inline with the same formulas, except that its
        // threshold powers skip the zero case of parsePower.
        switch (type) {
            case 0: // 温度
                return parseTemperature(value);
            case 1: // 电压
                return parseVoltage(value);
            case 2: // 电流
                return parseCurrent(value);
            case 3: // 发射功率
            case 4: // 接收功率
                return parsePower(value);
            default:
                return 0.0;
        }
    }
    
    // 温度解析，如果大于127则按照负数解析
    private double parseTemperature(int value) {
        double temp = value / 256.0;
        // Same rule as the inline threshold code: results of 128 or more wrap to negative, so the
        // range runs from -128 to just under 128.
        if (temp >= 128.0) {
            temp = temp - 256.0; // 负数温度
        }
        return temp;
    }
    
    // 电压解析，单位0.0001V
    private double parseVoltage(int value) {
        // value * 100 / 1E06 equals value / 10000, matching the inline voltage conversion.
        return value * 100.0 / 1E06;
    }
    
    // 电流解析，单位2uA
    private double parseCurrent(int value) {
        // Same as the inline bias formula: 3000 gives 6.00.
        return value * 2.0 / 1000.0;
    }
    
    // 功率解析，返回dBm
    private double parsePower(int value) {
        // A zero word maps to -40.00, the result a word of 1 gives through the formula (0.0001
        // mW), so the low end has no jump; 65535 gives 6.5535 mW, about 8.16 dBm.
        if (value == 0) return -40.0; // 最小功率点
        double mw = value * 0.1 / 1000.0; // 单位转换
        return 10.0 * Math.log10(mw); // dBm
    }
    
    @Override
    public void onPause() {
        // Stops the handler chain and both loops, each stop joining its thread for up to a second
        // on the UI thread, then resets the pin, the views and the cache, so that on return the
        // page starts from dashes and draws its first read.
        super.onPause();
        // 停止所有自动功能
        stopAutoRefresh();
        if (isAutoReadRunning) {
            stopAutoRead();
        }
        if (isAutoWriteRunning) {
            stopAutoWrite();
        }
        
        // 关闭GPIO6脚的通信使能（如果已打开）
        if (checkboxGpio6 != null && checkboxGpio6.isChecked()) {
            checkboxGpio6.setChecked(false); // 这会触发setGpio6EnableHigh()
        }
        
        clearUIValues();
        // The drawn copy is zeroed too, so the next read is drawn again.
        synchronized (this) {
            // Locked like updateCachedData, so a copy from a worker that finishes late cannot land
            // in the middle of the zeroing.
            Arrays.fill(cachedDataBuffer, (byte) 0);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Both onPause and the initial state leave isAutoReadRunning false, so on resume the read
        // button shows the read label.
        updateButtonStates();
    }
    
    private void updateButtonStates() {
        // 更新读取按钮状态
        if (readButton != null) {
            // The stop label needs both the box and the running flag; the write button label is
            // fixed.
            if (checkboxAutoRefresh.isChecked() && isAutoReadRunning) {
                // 自动读取模式下，按钮显示"停止"
                readButton.setText(getString(R.string.stop_button));
            } else {
                // 非自动读取模式下，按钮显示"读取"
                readButton.setText(getString(R.string.read_button));
            }
        }
        
        // 更新写入按钮状态
        if (writeButton != null) {
            // 写入按钮始终显示为"返回"
            writeButton.setText(getString(R.string.back_button));
        }
    }
    
    private void singleRead() {
        // The busy check also covers reads started by the loops, since they share isReading; the
        // wait message goes to the log line and, if enabled, a toast.
        if (isReading) {
            // 显示"正在读取请稍后"的提示
            String message = getString(R.string.reading_please_wait);
            showShortLog(message);
            if (isToastEnabled()) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // Set on the UI thread before the worker starts, so refresh ticks in the meantime return
        // at once. Unlike refreshDDMData, this read does not clear the buffer first and draws from
        // the live buffer instead of a copy.
        isReading = true; // 设置读取状态
        
        showShortLog(R.string.ddm_reading_data);
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 1. 先执行一次完整的读取
                    boolean readSuccess = readDDMData();
                    // Both branches post to the UI thread only while the fragment is attached; the
                    // posted task is what clears isReading.
                    if (readSuccess) {
                        // 2. 读取成功后再检查状态
                        if (isReading && getActivity() != null) {
                            // The draw reads CmisDataBuffer when this task runs on the UI thread,
                            // so it shows whatever the buffer holds at that moment.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 检查是否已经切换到写入模式
                                    if (writeButton != null && 
                                        writeButton.getText().toString().equals(getString(R.string.write_button))) {
                                        // 已经切换到写入模式，停止读取并返回确认页面
                                        isReading = false;
                                        updateButtonStates();
                                        
                                        // 停止自动刷新
                                        stopAutoRefresh();
                                        
                                        // 切换到第二页
                                        if (getActivity() instanceof CmisMainActivity) {
                                            CmisMainActivity activity = (CmisMainActivity) getActivity();
                                            ViewPager2 viewPager = activity.findViewById(R.id.view_pager);
                                            if (viewPager != null) {
                                                viewPager.setCurrentItem(1, true);
                                            }
                                        }
                                    } else {
                                        // 正常更新UI
                                        parseAndSetDDMData(CmisDataBuffer, tempMax, voltageMax, currentMax, txMax, rxMax,
                                                tempMin, voltageMin, currentMin, txMin, rxMin,
                                                tempH, voltageH, currentH, txH, rxH,
                                                tempL, voltageL, currentL, txL, rxL,
                                                tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                                                tempPublic, voltagePublic,
                                                ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                                                ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                                                ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                                                ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent,
                                                ch5BiasCurrent, ch5TxCurrent, ch5RxCurrent,
                                                ch6BiasCurrent, ch6TxCurrent, ch6RxCurrent,
                                                ch7BiasCurrent, ch7TxCurrent, ch7RxCurrent,
                                                ch8BiasCurrent, ch8TxCurrent, ch8RxCurrent);
                                        // Cleared after the draw in the same UI task, so no worker
                                        // can start a new read into the buffer before it has been
                                        // drawn.
                                        isReading = false;
                                        updateButtonStates();
                                    }
                                }
                            });
                        }
                    } else {
                        // 读取失败处理
                        if (isReading && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showShortLog(R.string.read_failed);
                                    if (isToastEnabled()) {
                                        Toast.makeText(getActivity(), 
                                            getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
                                    }
                                    isReading = false;
                                    updateButtonStates();
                                }
                            });
                        }
                    }
                } finally {
                    // isReading 在UI线程中重置
                }
            }
        }).start();
    }
    
    private void singleWrite() {
        // Follows the singleRead pattern for writes: one write thread at a time, with the result
        // reported by toast only when toasts are enabled.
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
                    // Sends buffer bytes 256-351 to the module through writeA2LData on the worker
                    // thread.
                    boolean writeSuccess = writeA2LData();
                    // 在主线程中更新UI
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
     * Zeroes the buffer, then passes it to parseAndSetDDMData so that its all-zero branch draws
     * dashes in every view. Runs only once all the value views are assigned, and must run on the
     * UI thread.
     */
    private void clearUIValues() {
        // 清空数据缓冲区
        clearDataBuffer();
        
        // 清空所有标签的值
        // 检查是否所有TextView都已初始化
        if (tempMax != null && voltageMax != null && currentMax != null && txMax != null && rxMax != null &&
            tempMin != null && voltageMin != null && currentMin != null && txMin != null && rxMin != null &&
            tempH != null && voltageH != null && currentH != null && txH != null && rxH != null &&
            tempL != null && voltageL != null && currentL != null && txL != null && rxL != null &&
            tempCurrent != null && voltageCurrent != null && currentCurrent != null && txCurrent != null && rxCurrent != null &&
            tempPublic != null && voltagePublic != null &&
            ch1BiasCurrent != null && ch1TxCurrent != null && ch1RxCurrent != null &&
            ch2BiasCurrent != null && ch2TxCurrent != null && ch2RxCurrent != null &&
            ch3BiasCurrent != null && ch3TxCurrent != null && ch3RxCurrent != null &&
            ch4BiasCurrent != null && ch4TxCurrent != null && ch4RxCurrent != null &&
            ch5BiasCurrent != null && ch5TxCurrent != null && ch5RxCurrent != null &&
            ch6BiasCurrent != null && ch6TxCurrent != null && ch6RxCurrent != null &&
            ch7BiasCurrent != null && ch7TxCurrent != null && ch7RxCurrent != null &&
            ch8BiasCurrent != null && ch8TxCurrent != null && ch8RxCurrent != null) {
            
            // 通过调用parseAndSetDDMData方法用零数据来清空所有字段
            parseAndSetDDMData(CmisDataBuffer, tempMax, voltageMax, currentMax, txMax, rxMax,
                    tempMin, voltageMin, currentMin, txMin, rxMin,
                    tempH, voltageH, currentH, txH, rxH,
                    tempL, voltageL, currentL, txL, rxL,
                    tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                    tempPublic, voltagePublic,
                    ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                    ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                    ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                    ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent,
                    ch5BiasCurrent, ch5TxCurrent, ch5RxCurrent,
                    ch6BiasCurrent, ch6TxCurrent, ch6RxCurrent,
                    ch7BiasCurrent, ch7TxCurrent, ch7RxCurrent,
                    ch8BiasCurrent, ch8TxCurrent, ch8RxCurrent);
        }
    }
    
    @Override
    public void onDestroyView() {
        // The same stops as onPause; if the GPIO box is still checked, unchecking it sends the
        // high level through the listener.
        super.onDestroyView();
        // 停止自动刷新
        stopAutoRefresh();
        
        // 停止自动读取
        if (isAutoReadRunning) {
            stopAutoRead();
        }
        // 停止自动写入
        if (isAutoWriteRunning) {
            stopAutoWrite();
        }
        
        // 关闭GPIO6脚的通信使能（如果已打开）
        if (checkboxGpio6 != null && checkboxGpio6.isChecked()) {
            checkboxGpio6.setChecked(false); // 这会触发setGpio6EnableHigh()
        }
        
        // 清空数据缓冲区
        clearDataBuffer();
        // 清空缓存数据
        for (int i = 0; i < cachedDataBuffer.length; i++) {
            // Both arrays are zeroed so that a new view starts from dashes and draws its first
            // read.
            cachedDataBuffer[i] = 0;
        }
    }
    
    @Override
    public void onDestroy() {
        // Stops the chain again so no tick stays queued on the main looper once the fragment is
        // gone; stopping a chain that is already stopped only clears the flag again.
        super.onDestroy();
        // 停止自动刷新
        stopAutoRefresh();
    }

    /**
     * 开始自动读取
     */
    private void startAutoRead() {
        // 在开始自动读取时清空shortLog
        showShortLog(R.string.empty_string);
        
        // 停止之前的自动读取
        stopAutoRead();
        
        // 同步启动自动刷新功能
        if (checkboxAutoRefresh.isChecked()) {
            // Starts only while the box is checked, which the read button already requires; the
            // chain and the loop thread then both call refreshDDMData, and isReading lets only one
            // of them read at a time.
            startAutoRefresh();
        }
        
        // 设置自动读取状态
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called from the UI thread, so runOnUiThread runs this at once and the flag is
                // true before the loop thread starts; otherwise the while check below could see
                // false and the thread would end at once.
                isAutoReadRunning = true;
                updateButtonStates();
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.start_auto_read), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // 启动自动读取线程
        autoReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupt during the sleep is caught inside the loop and the condition is
                // checked again, so stopping depends on the flag being cleared before the
                // interrupt.
                while (isAutoReadRunning) {
                    try {
                        // 定期检查设备是否存在
                        if (checkDevicePresent()) {
                            // 设备存在，执行数据读取
                            refreshDDMData();
                            
                            // 使用设置的刷新速率
                            int refreshRate = getCurrentRefreshRate();
                            // The sleep follows the read, so one pass takes the read time plus the
                            // rate: at least 300 ms of transfer pauses plus 500 ms.
                            Thread.sleep(refreshRate);
                        } else {
                            // 设备不存在时不执行数据读取，但继续循环
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isToastEnabled()) {
                                        Toast.makeText(getActivity(), getString(R.string.device_not_present_stop_auto_read), Toast.LENGTH_SHORT).show();
                                    }
                                    showShortLog(R.string.empty_string);
                                }
                            });
                            // Without a device the loop keeps polling at the same rate, posting a
                            // toast and clearing the log line on each pass.
                            Thread.sleep(getCurrentRefreshRate()); // 等待一个刷新周期再重试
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
    
    /**
     * 停止自动读取
     */
    private void stopAutoRead() {
        // The flag is cleared before the interrupt below, so the woken loop ends at its next
        // check.
        isAutoReadRunning = false;
        
        // 在停止自动读取时清空shortLog
        showShortLog(R.string.empty_string);
        
        // 同步停止自动刷新功能
        stopAutoRefresh();
        
        // Called from the UI thread, runOnUiThread runs this at once, so the label is set before
        // the join below blocks.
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
                // The interrupt wakes a sleeping loop, so the wait lasts at most the transfer in
                // progress, and no more than 1000 ms.
                autoReadThread.interrupt();
                autoReadThread.join(1000); // 等待线程结束
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 开始自动写入
     */
    private void startAutoWrite() {
        // 停止之前的自动写入
        stopAutoWrite();
        
        // 设置自动写入状态
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As in startAutoRead, the flag is set inside the UI task, which runs at once on
                // the UI thread, before the thread below reads it.
                isAutoWriteRunning = true;
                updateButtonStates();
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.start_auto_write), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // 启动自动写入线程
        autoWriteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass checks the device, writes buffer bytes 256-351 and sleeps for the
                // refresh rate; the write result is not examined.
                while (isAutoWriteRunning) {
                    try {
                        // 定期检查设备是否存在
                        if (checkDevicePresent()) {
                            // 设备存在，执行数据写入
                            writeA2LData();
                            
                            // 使用设置的刷新速率
                            int refreshRate = getCurrentRefreshRate();
                            Thread.sleep(refreshRate);
                        } else {
                            // 设备不存在，停止自动写入
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isToastEnabled()) {
                                        Toast.makeText(getActivity(), getString(R.string.device_not_present_stop_auto_write), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            // A missing device ends the loop: stopAutoWrite clears the flag and
                            // the break leaves the loop.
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
     * 停止自动写入
     */
    private void stopAutoWrite() {
        // Unlike stopAutoRead, this does not interrupt the thread, so the join can wait up to 1000
        // ms while the current pass sleeps.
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
                autoWriteThread.join(1000); // 等待线程结束
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检测模块是否存在 - 通过读取A0H 0位地址数据来检测
     */
    private boolean checkDevicePresent() {
        // Presence means a 1-byte read at register 0 of address 0xA0 gives a non-negative result.
        // The byte itself is ignored, and a missing adapter or a thrown exception also counts as
        // absent.
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) return false;
            
            // 读取A0H 0位地址数据来检测模块是否存在
            byte[] readCommand = {(byte)0xA0, 0x00};
            byte[] readData = new byte[1];
            int result = CH347Manager.getInstance().CH347StreamI2C_RetAck(
                    usbDevice,
                    2,
                    readCommand,
                    1,
                    readData
            );
            return result >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 将缓冲区 256-351 的96字节写入A0H 从地址0开始
    private boolean writeA2LData() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) return false;
            
            // Two header bytes, the address and start register 0, followed by 96 data bytes, 98 in
            // all, sent in one stream with no read back.
            byte[] writeCommand = new byte[96 + 2]; // 96字节数据 + 2字节地址
            writeCommand[0] = (byte)0xA0;           // 设备地址
            writeCommand[1] = (byte)0x00;           // 寄存器地址 (从0开始)
            
            // 复制数据 从CmisDataBuffer的256-351位地址
            System.arraycopy(CmisDataBuffer, 256, writeCommand, 2, 96);
            
            // Returns the library's boolean result directly; the write goes to register 0 without
            // selecting a page first.
            return CH347Manager.getInstance().CH347StreamI2C(
                    usbDevice,
                    writeCommand.length,
                    writeCommand,
                    0,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 设置CmisDataBuffer的值
     * @param data 要设置的数据数组
     */
    public void setCmisDataBuffer(byte[] data) {
        // null and arrays shorter than 512 bytes are ignored without error, and only the first 512
        // bytes are copied. The views are updated directly, so the caller must be on the UI
        // thread; the cache is left alone, so the next auto read is compared with the last copy
        // that auto read drew.
        if (data != null && data.length >= 512) {
            // 复制数据到CmisDataBuffer
            System.arraycopy(data, 0, CmisDataBuffer, 0, 512);
            
            // 添加对UI更新的检查，确保在UI元素初始化后才调用
            if (tempMax != null && voltageMax != null && currentMax != null && txMax != null && rxMax != null &&
                tempMin != null && voltageMin != null && currentMin != null && txMin != null && rxMin != null &&
                tempH != null && voltageH != null && currentH != null && txH != null && rxH != null &&
                tempL != null && voltageL != null && currentL != null && txL != null && rxL != null &&
                tempCurrent != null && voltageCurrent != null && currentCurrent != null && txCurrent != null && rxCurrent != null &&
                tempPublic != null && voltagePublic != null &&
                ch1BiasCurrent != null && ch1TxCurrent != null && ch1RxCurrent != null &&
                ch2BiasCurrent != null && ch2TxCurrent != null && ch2RxCurrent != null &&
                ch3BiasCurrent != null && ch3TxCurrent != null && ch3RxCurrent != null &&
                ch4BiasCurrent != null && ch4TxCurrent != null && ch4RxCurrent != null &&
                ch5BiasCurrent != null && ch5TxCurrent != null && ch5RxCurrent != null &&
                ch6BiasCurrent != null && ch6TxCurrent != null && ch6RxCurrent != null &&
                ch7BiasCurrent != null && ch7TxCurrent != null && ch7RxCurrent != null &&
                ch8BiasCurrent != null && ch8TxCurrent != null && ch8RxCurrent != null) {
                
                // 直接调用parseAndSetDDMData方法
                parseAndSetDDMData(CmisDataBuffer, tempMax, voltageMax, currentMax, txMax, rxMax,
                        tempMin, voltageMin, currentMin, txMin, rxMin,
                        tempH, voltageH, currentH, txH, rxH,
                        tempL, voltageL, currentL, txL, rxL,
                        tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent,
                        tempPublic, voltagePublic,
                        ch1BiasCurrent, ch1TxCurrent, ch1RxCurrent,
                        ch2BiasCurrent, ch2TxCurrent, ch2RxCurrent,
                        ch3BiasCurrent, ch3TxCurrent, ch3RxCurrent,
                        ch4BiasCurrent, ch4TxCurrent, ch4RxCurrent,
                        ch5BiasCurrent, ch5TxCurrent, ch5RxCurrent,
                        ch6BiasCurrent, ch6TxCurrent, ch6RxCurrent,
                        ch7BiasCurrent, ch7TxCurrent, ch7RxCurrent,
                        ch8BiasCurrent, ch8TxCurrent, ch8RxCurrent);
            }
        }
    }

    private void setGpio6EnableLow() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice != null) {
                // Sends 0x40, 0x40 and a final 0x00 through CH347GPIO_Set; setGpio6EnableHigh
                // differs only in that final byte. Nothing is sent without a device, and errors
                // are only printed.
                CH347Manager.getInstance().CH347GPIO_Set(usbDevice, (byte) 0x40, (byte) 0x40, (byte) 0x00);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setGpio6EnableHigh() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice != null) {
                // The same call as setGpio6EnableLow with 0x40 as the final byte; it runs from the
                // checkbox listener, including when onPause and onDestroyView uncheck the box.
                CH347Manager.getInstance().CH347GPIO_Set(usbDevice, (byte) 0x40, (byte) 0x40, (byte) 0x40);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
