/*
 * Reads a 128-byte block from I2C device address 0xA0 through the CH347Manager USB bridge and
 * stores it at offsets 256 to 383 of a 512-byte buffer. It then decodes big-endian 16-bit fields
 * into temperature, supply voltage, bias current and Tx/Rx power, for both alarm or warning
 * thresholds and live values. Each live value is coloured by comparing it with those thresholds. A
 * single read runs on a worker thread and posts its drawing to the main thread. With auto refresh
 * checked, the read button starts a loop thread and a main-looper Handler chain, and both call
 * refreshDDMData. That method skips overlapping calls through isReading and redraws only when the
 * block differs from cachedDataBuffer. onPause and onDestroyView stop the loops, drive GPIO6 high
 * by unchecking its box, and zero the buffers so that the next read is drawn.
 */
package com.example.iichib;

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

// XFP DDM数据读取模块
public class XfpDdmFragment extends Fragment {

    
    // UI组件
    private CheckBox checkboxAutoRefresh;
    /**
     * Holds the refresh period in milliseconds as text. Every reader clamps it to at least 500 and
     * falls back to 500 when the text does not parse as an int.
     */
    private EditText editRefreshRate;
    private Button readButton;
    private Button writeButton;
    /**
     * Checked drives CH347 GPIO6 low and unchecked drives it high. Unchecking it from onPause or
     * onDestroyView therefore also sets the pin high.
     */
    private CheckBox checkboxGpio6;
    
    // 定时刷新相关
    private Handler refreshHandler;
    /**
     * Built once in initAutoRefresh and posted to refreshHandler. It must stay the same instance,
     * because stopAutoRefresh removes pending posts by identity.
     */
    private Runnable refreshRunnable;
    /**
     * Read by refreshRunnable to decide whether to post again, and by the draw and cache steps to
     * drop results that arrive after a stop.
     */
    private boolean isAutoRefreshRunning = false;
    
    // 自动读取相关
    private boolean isAutoReadRunning = false;
    /**
     * Replaced on every startAutoRead. stopAutoRead interrupts and joins only the thread stored
     * here, so the previous thread must be stopped before the field is overwritten.
     */
    private Thread autoReadThread;
    
    // 自动写入相关
    private boolean isAutoWriteRunning = false;
    private Thread autoWriteThread;
    
    // UI组件引用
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
    
    
    // 数据缓冲区
    byte[] xfpDataBuffer = new byte[512];
    /**
     * Only offsets 256 to 383 are compared against xfpDataBuffer. Zeroing this buffer in onPause
     * makes the next non-zero read differ from it, which forces a redraw.
     */
    private byte[] cachedDataBuffer = new byte[512]; // 缓存上次读取的数据
    
    // 读写标志
    volatile boolean isReading = false;
    /**
     * The single-write guard, set on the main thread and cleared in the worker's finally block.
     * isReading plays the same role for reads and is volatile because worker threads and the main
     * thread both test and clear it.
     */
    private boolean isWriting = false;
    
    // 底部短日志TextView
    private TextView shortLogTextView;
    
    /**
     * 读取配置，判断是否弹出Toast
     */
    final boolean isToastEnabled() {
        // A null activity, for example after the fragment is detached, counts as disabled. Mode 0
        // is MODE_PRIVATE, and the default is false, so Toasts appear only after the preference
        // has been saved as true.
        android.app.Activity activity = getActivity();
        return activity != null && activity.getSharedPreferences("ConfigPrefs", 0).getBoolean("toastEnabled", false);
    }
    
    /**
     * 在底部短日志中显示文本
     */
    private void showShortLog(String message) {
        // Worker threads call this, so the text is set inside runOnUiThread. The null check covers
        // calls made before initUI has bound the view.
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
     * 在底部短日志中显示字符串资源
     */
    private void showShortLog(int resId, Object... formatArgs) {
        // Formats the resource with formatArgs through getString, then shows it through the String
        // overload on the UI thread.
        showShortLog(getString(resId, formatArgs));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 检查当前语言设置
        String currentLang = Locale.getDefault().getLanguage();
        String configLang = getResources().getConfiguration().getLocales().get(0).getLanguage();
        
        // 加载DDM界面布局
        View view = inflater.inflate(R.layout.fragment_xfp_ddm, container, false);
        
        // 初始化UI组件
        initUI(view);
        // 初始化定时刷新
        initAutoRefresh();
        
        return view;
    }
    
    /**
     * Binds every view before any listener can fire. It ends with clearUIValues, so all 25 value
     * cells start as "--".
     */
    private void initUI(View view) {
        // 找到所有UI组件
        checkboxAutoRefresh = view.findViewById(R.id.checkbox_auto_refresh);
        editRefreshRate = view.findViewById(R.id.edit_refresh_rate);
        readButton = view.findViewById(R.id.read_button);
        writeButton = view.findViewById(R.id.write_button);
        checkboxGpio6 = view.findViewById(R.id.checkbox_gpio6);
        
        // 设置默认值
        checkboxAutoRefresh.setChecked(false); // 默认不选中
        // 500 ms is also the floor that getCurrentRefreshRate and startAutoRefresh enforce, so the
        // default is the fastest allowed period.
        editRefreshRate.setText("500");
        checkboxGpio6.setChecked(false);
        
        // 找到所有DDM数据显示的TextView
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
        
        // 设置自动刷新复选框监听器
        checkboxAutoRefresh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 如果取消勾选自动刷新，则停止所有相关功能
            if (!isChecked) {
                // Unchecking tears down the refresh chain and the loop threads. Checking does not
                // start anything by itself; the read button does that on its next click.
                stopAutoRefresh();
                if (isAutoReadRunning) {
                    stopAutoRead();
                }
                if (isAutoWriteRunning) {
                    stopAutoWrite();
                }
            }
            // Runs for both states, so the read button's text follows the checkbox at once, for
            // example from "stop" back to "read" after unchecking.
            updateButtonStates();
        });
        
        // 设置GPIO6复选框监听器
        checkboxGpio6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each toggle issues one GPIO write through getUsbDevice. If no device is found, the
            // box changes but the pin is left as it was.
            if (isChecked) {
                // 勾选"使能"时，逻辑0
                setGpio6EnableLow();
            } else {
                // 取消勾选"使能"时，逻辑1
                setGpio6EnableHigh();
            }
        });
        
        // 设置读取按钮监听器
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox selects the mode at click time. Checked toggles the loop between
                // start and stop, and unchecked does one read.
                if (checkboxAutoRefresh.isChecked()) {
                    if (isAutoReadRunning) {
                        // 正在自动读取，点击停止
                        stopAutoRead();
                    } else {
                        // 开始自动读取
                        startAutoRead();
                    }
                } else {
                    // 单次读取
                    singleRead();
                }
            }
        });
        
        // 设置写入按钮监听器
        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 停止所有正在进行的操作
                if (isAutoReadRunning) {
                    stopAutoRead();
                }
                // stopAutoRefresh runs even when auto read was not running, so a refresh chain
                // started some other way also ends before the page changes.
                stopAutoRefresh();
                
                // 重置读取按钮状态
                if (readButton != null) {
                    // Set directly here because stopAutoRead updates the button state only when
                    // auto read was running.
                    readButton.setText(getString(R.string.read_button));
                }
                
                // 切换到ViewPager的索引1页面
                if (getActivity() instanceof XfpMainActivity) {
                    // The page switch happens only when the host is XfpMainActivity and its layout
                    // contains view_pager. Otherwise the click only stops reading.
                    XfpMainActivity mainActivity = (XfpMainActivity) getActivity();
                    ViewPager2 viewPager = mainActivity.findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        // Moves to index 1 with smooth scrolling. This click never calls
                        // writeA2LData; writing belongs to whatever that page does.
                        viewPager.setCurrentItem(1, true);
                    }
                }
            }
        });
        
        // 初始化底部短日志TextView
        shortLogTextView = view.findViewById(R.id.short_log_text_view);
        
        // 初始化界面显示为空值
        clearUIValues();
    }
    
    
    /**
     * 获取当前刷新频率设置（毫秒）
     */
    private int getCurrentRefreshRate() {
        // Parsed on every call, so edits apply at once. For example, "300" returns max(300, 500) =
        // 500, "1000" returns 1000, and an empty or non-numeric field returns 500 through the
        // catch.
        try {
            if (editRefreshRate != null) {
                int rate = Integer.parseInt(editRefreshRate.getText().toString());
                // 限制最小值为500ms
                return Math.max(rate, 500);
            }
        } catch (NumberFormatException e) {
            // 解析失败使用默认值
        }
        return 500; // 默认值
    }
    
    /**
     * 初始化定时刷新
     */
    private void initAutoRefresh() {
        // Bound to the main looper, so the runnable and every draw posted through refreshHandler
        // run on the UI thread even when posted from workers.
        refreshHandler = new Handler(Looper.getMainLooper());
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // 读取最新数据并比对
                new Thread(() -> refreshDDMData()).start();
                // The next run is posted when this one has started the refresh, and only while the
                // flag is set. The rate is read again every cycle, so an edit takes effect on the
                // next period.
                if (isAutoRefreshRunning) {
                    // 获取当前刷新频率并设置下次任务
                    int refreshRate = getCurrentRefreshRate();
                    // 设置下次任务
                    refreshHandler.postDelayed(this, refreshRate);
                }
            }
        };
    }
    
    /**
     * 开始自动刷新
     */
    private void startAutoRefresh() {
        // Removing the old chain first means only one self-reposting runnable is ever pending, so
        // repeated starts do not multiply the refresh rate.
        stopAutoRefresh(); // 先停止现有的刷新任务
        
        // 验证刷新频率
        try {
            if (editRefreshRate != null) {
                int rate = Integer.parseInt(editRefreshRate.getText().toString());
                // Writes the corrected value back into the field so the user sees the floor. A
                // value of 200 becomes "500", while 800 is left as it is.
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
        
        // The flag must be true before the first post, or refreshRunnable would run once without
        // rescheduling itself.
        isAutoRefreshRunning = true;
        // post, not postDelayed, so the first refresh starts immediately and later ones wait
        // getCurrentRefreshRate.
        refreshHandler.post(refreshRunnable);
    }
    
    /**
     * 停止自动刷新
     */
    private void stopAutoRefresh() {
        // Clearing the flag first stops a runnable that is already executing from posting again
        // after removeCallbacks.
        isAutoRefreshRunning = false;
        // Removes only runnables still queued. A refresh thread already started keeps running, and
        // its draw is dropped by the flag checks.
        refreshHandler.removeCallbacks(refreshRunnable);
    }
    
    /**
     * 刷新DDM数据 - 仅读取数据到缓冲区0x100-0x17F
     */
    private void refreshDDMData() {
        // refreshDDMData is reached both from a thread started by refreshRunnable and from
        // autoReadThread. While isReading is set, a call returns at once without reading, so an
        // overlapping call is skipped rather than queued.
        synchronized (this) {
            if (isReading) {
                return; // 如果正在读取，跳过本次刷新
            }
            
            // 设置读取状态
            isReading = true;
        }
        
        try {
            // 清空数据缓冲区，确保0x100开始的空区域和数值显示为空
            clearDataBuffer();
            
            // The buffer was zeroed just before this, so a failed read leaves offsets 256 to 383
            // all zero. If the cache held data, the change check then posts a draw that shows
            // "--".
            boolean readSuccess = readA2LData();
            
            // 如果读取失败，显示底部短日志
            if (!readSuccess) {
                showShortLog(R.string.read_failed);
            }
            
            // 比对新读取的数据与缓存数据
            if (isDataChanged()) {
                // 数据发生变化，更新界面和缓存
                final byte[] snapshot = xfpDataBuffer.clone();
                // A read that ends after auto read and refresh stopped (onPause stops them) is not
                // drawn over the "--" that the pause shows.
                refreshHandler.post(() -> {
                    if (!isAutoRefreshRunning && !isAutoReadRunning) return;
                    // Draws from the snapshot clone rather than xfpDataBuffer. A later refresh on
                    // another thread clears and refills the shared buffer, and that cannot alter
                    // what this post shows.
                    parseAndSetDDMData(snapshot, tempMax, voltageMax, currentMax, txMax, rxMax,
                                 tempMin, voltageMin, currentMin, txMin, rxMin,
                                 tempH, voltageH, currentH, txH, rxH,
                                 tempL, voltageL, currentL, txL, rxL,
                                 tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);
                });
                
                // 更新缓存
                updateCachedData();
            }
            
        } finally {
            // 清除读取状态
            isReading = false;
        }
    }
    
    /**
     * 清空数据缓冲区
     */
    final void clearDataBuffer() {
        // 清空数据缓冲区，确保0x100开始的空区域和数值显示为空
        for (int i = 0; i < xfpDataBuffer.length; i++) {
            // Zeroes all 512 bytes, not only the 128 bytes a read fills. That way, the parser's
            // all-zero test on 256 to 383 treats a cleared buffer as having no data.
            xfpDataBuffer[i] = 0;
        }
    }
    
    /**
     * 比对新读取的数据与缓存数据是否发生变化
     */
    private boolean isDataChanged() {
        // 比对数据区域（0x100-0x17F，即xfpDataBuffer[256]到xfpDataBuffer[383]）
        for (int i = 256; i < 384; i++) {
            // Returns at the first differing byte. If all 128 bytes match, for example when
            // repeated reads return the same block, no redraw and no cache copy happen.
            if (xfpDataBuffer[i] != cachedDataBuffer[i]) {
                return true; // 发现不同，数据发生变化
            }
        }
        return false; // 数据未发生变化
    }
    
    /**
     * 更新缓存数据
     */
    private synchronized void updateCachedData() {
        // 将当前读取的数据复制到缓存中
        // Once auto read and refresh stopped, the cache stays as onPause zeroed it, so the next
        // read after the page returns is drawn.
        if (isAutoRefreshRunning || isAutoReadRunning) {
            // Copies all 512 bytes, though only 256 to 383 are compared. The lock pairs with the
            // synchronized zeroing in onPause so the two cannot interleave.
            System.arraycopy(xfpDataBuffer, 0, cachedDataBuffer, 0, xfpDataBuffer.length);
        }
    }
    
    /**
     * 读取设备地址A0h的128字节数据
     */
    final boolean readA2LData() {
        // Returns true only after both I2C transactions report non-negative results. A missing
        // device, a negative result or any exception, including an interrupted sleep, yields
        // false.
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) {
                return false;
            }
            
            // 第一步：将寄存器地址127 (0x7F) 设置为0
            // 读写位为写操作，值为0xA0
            int writeLength = 3;
            byte[] writeData = new byte[writeLength];
            writeData[0] = (byte) 0xA0;  // 设备地址A0h（写）
            writeData[1] = 127;     // 寄存器地址 (0x7F)
            writeData[2] = 0;       // 值为0
            
            CH347Manager ch347 = CH347Manager.getInstance();
            // Sends address 0xA0, register 0x7F and value 0, with no read phase (read length 0,
            // buffer null). This has to finish before the read below.
            int writeResult = ch347.CH347StreamI2C_RetAck(usbDevice, writeLength, writeData, 0, null);
            
            // 等待50ms
            Thread.sleep(50);
            
            // The 50 ms wait runs before this check, so even a failed write takes 50 ms.
            if (writeResult < 0) {
                return false;
            }
            
            // 第二步：从寄存器地址0开始读取
            int readLength = 128;  // 只读取128字节（放到0x100-0x17F）
            byte[] readData = new byte[2];
            readData[0] = (byte) 0xA0;  // 设备地址A0h
            readData[1] = 0;    // 寄存器地址: 0
            
            byte[] readBuffer = new byte[128];  // 只读取128字节
            // Sends address 0xA0 and register 0, then reads 128 bytes into readBuffer. Only a
            // non-negative result lets them reach xfpDataBuffer.
            int readResult = ch347.CH347StreamI2C_RetAck(usbDevice, 2, readData, readLength, readBuffer);
            
            // 等待50ms
            Thread.sleep(50);
            
            // On success, bytes 0 to 127 of the device block land at 256 to 383, which are the
            // offsets that parseAndSetDDMData and isDataChanged use.
            if (readResult >= 0) {
                // 将读取到的数据复制到预定义的数组中（放到0x100-0x17F）
                System.arraycopy(readBuffer, 0, xfpDataBuffer, 256, 128);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * 获取USB设备
     */
    private UsbDevice getUsbDevice() {
        // Tries the fragment under tag "f1" first, then the first device from enumDevice, and
        // returns null if both give nothing.
        try {
            // 优先从mainActivity获取usbDevice
            if (getActivity() instanceof XfpMainActivity) {
                XfpMainActivity mainActivity = (XfpMainActivity) getActivity();
                // 尝试获取PageXfpMian页面的usbDevice
                Fragment fragment1 = mainActivity.getSupportFragmentManager().findFragmentByTag("f1");
                // When "f1" is a PageXfpMian, its private usbDevice field is read by reflection
                // and returned as is. A null value there is returned without trying enumDevice;
                // enumDevice is used only when no "f1" PageXfpMian exists or the reflective read
                // throws.
                if (fragment1 instanceof PageXfpMian) {
                    // 使用反射获取私有字段usbDevice
                    try {
                        Field field = PageXfpMian.class.getDeclaredField("usbDevice");
                        field.setAccessible(true);
                        UsbDevice usbDevice = (UsbDevice) field.get(fragment1);
                        return usbDevice;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // 如果无法从mainActivity获取，尝试通过CH347Manager获取
            try {
                CH347Manager ch347Manager = CH347Manager.getInstance();
                ArrayList<UsbDevice> deviceList = ch347Manager.enumDevice();
                if (deviceList != null && !deviceList.isEmpty()) {
                    // Uses index 0 only, so with several devices the one the enumeration lists
                    // first is chosen.
                    return deviceList.get(0);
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
     * 解析并设置DDM数据
     */
    final void parseAndSetDDMData(byte[] data,
                             TextView tempMax, TextView voltageMax, TextView currentMax, TextView txMax, TextView rxMax,
                             TextView tempMin, TextView voltageMin, TextView currentMin, TextView txMin, TextView rxMin,
                             TextView tempH, TextView voltageH, TextView currentH, TextView txH, TextView rxH,
                             TextView tempL, TextView voltageL, TextView currentL, TextView txL, TextView rxL,
                             TextView tempCurrent, TextView voltageCurrent, TextView currentCurrent, TextView txCurrent, TextView rxCurrent) {
        
        // 检查数据是否有效
        if (data == null || data.length < 512) {
            // 数据无效，清空界面
            setAllTextViewsToDash(tempMax, voltageMax, currentMax, txMax, rxMax,
                                tempMin, voltageMin, currentMin, txMin, rxMin,
                                tempH, voltageH, currentH, txH, rxH,
                                tempL, voltageL, currentL, txL, rxL,
                                tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);
            return;
        }
        
        // 检查0x100-0x17F区域数据是否有效
        boolean hasValidA2Data = false;
        // A block that is all zero counts as no data, so a cleared buffer or a failed read shows
        // "--" instead of 0.00 and -Infinity.
        for (int i = 256; i < 384; i++) {
            if (data[i] != 0) {
                hasValidA2Data = true;
                break;
            }
        }
        
        if (!hasValidA2Data) {
            // 数据无效，清空界面
            setAllTextViewsToDash(tempMax, voltageMax, currentMax, txMax, rxMax,
                                tempMin, voltageMin, currentMin, txMin, rxMin,
                                tempH, voltageH, currentH, txH, rxH,
                                tempL, voltageL, currentL, txL, rxL,
                                tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);
            return;
        }
        
        // 温度解析（1/256°C/LSB）
        double tempMaxValue = readUnsignedShort(data, 258) / 256.0;
        // Temperature is a big-endian 16-bit value in units of 1/256 °C, treated as signed by
        // subtracting 256 at 128 or above. 0x1980 = 6528 gives 25.50, and 0xFF00 = 65280 gives
        // 255, which becomes -1.00.
        if (tempMaxValue >= 128) tempMaxValue -= 256;
        setTextViewWithDefaultStyle(tempMax, String.format("%.2f", tempMaxValue));
        
        double tempMinValue = readUnsignedShort(data, 260) / 256.0;
        if (tempMinValue >= 128) tempMinValue -= 256;
        setTextViewWithDefaultStyle(tempMin, String.format("%.2f", tempMinValue));
        
        double tempHValue = readUnsignedShort(data, 262) / 256.0;
        if (tempHValue >= 128) tempHValue -= 256;
        setTextViewWithDefaultStyle(tempH, String.format("%.2f", tempHValue));
        
        double tempLValue = readUnsignedShort(data, 264) / 256.0;
        if (tempLValue >= 128) tempLValue -= 256;
        setTextViewWithDefaultStyle(tempL, String.format("%.2f", tempLValue));
        
        // 电压最大值优先从索引266 (0x10A) 读取
        int vccCurrentRaw = readUnsignedShort(data, 266);
        int vccCurrentOffset = 0;
        // A zero at 266 to 267 switches all four voltage thresholds to a copy 32 bytes later. The
        // maximum is then read at 298, and the minimum, high and low at 300, 302 and 304.
        if (vccCurrentRaw == 0) {
            // 如果0x10A-0x10B的数据为0x00, 0x00，改读0x12A-0x12B
            vccCurrentRaw = readUnsignedShort(data, 298); // 0x12A对应索引298
            vccCurrentOffset = 32; // 后续电压值偏移32字节
        }
        
        // 电压解析（100μV/LSB）
        double voltageMaxValue = vccCurrentRaw / 10000.0;
        // 100 µV per unit, so a raw 33000 displays as 3.30.
        setTextViewWithDefaultStyle(voltageMax, String.format("%.2f", voltageMaxValue));
        
        // 电压最小值和告警阈值需要根据偏移调整
        double voltageMinValue = readUnsignedShort(data, 268 + vccCurrentOffset) / 10000.0;
        // Adds vccCurrentOffset, so with the fallback the minimum comes from 300 instead of 268.
        setTextViewWithDefaultStyle(voltageMin, String.format("%.2f", voltageMinValue));
        
        double voltageHValue = readUnsignedShort(data, 270 + vccCurrentOffset) / 10000.0;
        setTextViewWithDefaultStyle(voltageH, String.format("%.2f", voltageHValue));
        
        double voltageLValue = readUnsignedShort(data, 272 + vccCurrentOffset) / 10000.0;
        setTextViewWithDefaultStyle(voltageL, String.format("%.2f", voltageLValue));
        
        // 电流解析（2μA/LSB）
        double currentMaxValue = (readUnsignedShort(data, 274)) * 2.0 / 1000.0; // mA
        // 2 µA per unit shown in mA, so a raw 3000 displays as 6.00. Current thresholds never take
        // the voltage offset.
        setTextViewWithDefaultStyle(currentMax, String.format("%.2f", currentMaxValue));
        
        double currentMinValue = (readUnsignedShort(data, 276)) * 2.0 / 1000.0; // mA
        setTextViewWithDefaultStyle(currentMin, String.format("%.2f", currentMinValue));
        
        double currentHValue = (readUnsignedShort(data, 278)) * 2.0 / 1000.0; // mA
        setTextViewWithDefaultStyle(currentH, String.format("%.2f", currentHValue));
        
        double currentLValue = (readUnsignedShort(data, 280)) * 2.0 / 1000.0; // mA
        setTextViewWithDefaultStyle(currentL, String.format("%.2f", currentLValue));
        
        // 功率解析（0.1μW/LSB）- 转换为dBm
        double txMaxValue = 10 * Math.log10(readUnsignedShort(data, 282) / 10000.0); // dBm
        // Raw power is in 0.1 µW units, and raw / 10000 is mW. A raw 10000 gives 1 mW, which is
        // 0.00 dBm, and 5000 gives -3.01 dBm.
        setTextViewWithDefaultStyle(txMax, String.format("%.2f", txMaxValue));
        
        double txMinValue = 10 * Math.log10(readUnsignedShort(data, 284) / 10000.0); // dBm
        setTextViewWithDefaultStyle(txMin, String.format("%.2f", txMinValue));
        
        double txHValue = 10 * Math.log10(readUnsignedShort(data, 286) / 10000.0); // dBm
        setTextViewWithDefaultStyle(txH, String.format("%.2f", txHValue));
        
        double txLValue = 10 * Math.log10(readUnsignedShort(data, 288) / 10000.0); // dBm
        setTextViewWithDefaultStyle(txL, String.format("%.2f", txLValue));
        
        // RX功率解析（0.1μW/LSB）- 转换为dBm
        double rxMaxValue = 10 * Math.log10(readUnsignedShort(data, 290) / 10000.0); // dBm
        setTextViewWithDefaultStyle(rxMax, String.format("%.2f", rxMaxValue));
        
        double rxMinValue = 10 * Math.log10(readUnsignedShort(data, 292) / 10000.0); // dBm
        setTextViewWithDefaultStyle(rxMin, String.format("%.2f", rxMinValue));
        
        double rxHValue = 10 * Math.log10(readUnsignedShort(data, 294) / 10000.0); // dBm
        setTextViewWithDefaultStyle(rxH, String.format("%.2f", rxHValue));
        
        double rxLValue = 10 * Math.log10(readUnsignedShort(data, 296) / 10000.0); // dBm
        setTextViewWithDefaultStyle(rxL, String.format("%.2f", rxLValue));
        
        // 当前值解析
        double tempCurrentValue = readUnsignedShort(data, 352) / 256.0;
        // Live temperature uses the same signed 1/256 °C rule as the thresholds. Live values
        // occupy offsets 352 to 363.
        if (tempCurrentValue >= 128) tempCurrentValue -= 256;
        
        // 电压当前值：根据设备类型读取不同地址
        int currentVccRaw = readUnsignedShort(data, 354);
        double voltageCurrentValue;
        // The live supply value falls back from 354 to 362 when 354 to 355 are zero. This choice
        // is separate from the threshold offset above.
        if (currentVccRaw == 0) {
            // 如果0x162-0x163的数据为0x00, 0x00，尝试读取0x16A-0x16B
            currentVccRaw = readUnsignedShort(data, 362); // 0x16A对应索引362
        }
        // A raw 32500 gives 3.25 V, which is then compared against the thresholds read above.
        voltageCurrentValue = currentVccRaw / 10000.0;
        
        // 电流当前值：从0x164-0x165读取
        double currentCurrentValue = (readUnsignedShort(data, 356)) * 2.0 / 1000.0; // mA
        // Tx功率当前值：从0x166-0x167读取
        double txCurrentValue = parsePower(readUnsignedShort(data, 358)); // dBm
        
        // Rx功率当前值：从0x168-0x169读取
        double rxCurrentValue = parsePower(readUnsignedShort(data, 360)); // dBm
        
        // 当前值比对并应用颜色显示
        // 温度比对
        if (tempCurrentValue > tempMaxValue || tempCurrentValue < tempMinValue) {
            // This is a two-tier check: outside max or min gives bold red, otherwise outside H or
            // L gives plain red, and anything else is black. With max 75, min -5, H 70 and L 0, a
            // reading of 72 is plain red and 80 is bold red.
            setTextViewWithRedAndBold(tempCurrent, String.format("%.2f", tempCurrentValue));
        } else if (tempCurrentValue > tempHValue || tempCurrentValue < tempLValue) {
            setTextViewWithRed(tempCurrent, String.format("%.2f", tempCurrentValue));
        } else {
            setTextViewWithDefaultStyle(tempCurrent, String.format("%.2f", tempCurrentValue));
        }
        
        // 电压比对
        if (voltageCurrentValue > voltageMaxValue || voltageCurrentValue < voltageMinValue) {
            setTextViewWithRedAndBold(voltageCurrent, String.format("%.2f", voltageCurrentValue));
        } else if (voltageCurrentValue > voltageHValue || voltageCurrentValue < voltageLValue) {
            setTextViewWithRed(voltageCurrent, String.format("%.2f", voltageCurrentValue));
        } else {
            setTextViewWithDefaultStyle(voltageCurrent, String.format("%.2f", voltageCurrentValue));
        }
        
        // 电流比对
        if (currentCurrentValue > currentMaxValue || currentCurrentValue < currentMinValue) {
            setTextViewWithRedAndBold(currentCurrent, String.format("%.2f", currentCurrentValue));
        } else if (currentCurrentValue > currentHValue || currentCurrentValue < currentLValue) {
            setTextViewWithRed(currentCurrent, String.format("%.2f", currentCurrentValue));
        } else {
            setTextViewWithDefaultStyle(currentCurrent, String.format("%.2f", currentCurrentValue));
        }
        
        // Tx功率比对
        if (txCurrentValue > txMaxValue || txCurrentValue < txMinValue) {
            setTextViewWithRedAndBold(txCurrent, String.format("%.2f", txCurrentValue));
        } else if (txCurrentValue > txHValue || txCurrentValue < txLValue) {
            setTextViewWithRed(txCurrent, String.format("%.2f", txCurrentValue));
        } else {
            setTextViewWithDefaultStyle(txCurrent, String.format("%.2f", txCurrentValue));
        }
        
        // Rx功率比对
        if (rxCurrentValue > rxMaxValue || rxCurrentValue < rxMinValue) {
            setTextViewWithRedAndBold(rxCurrent, String.format("%.2f", rxCurrentValue));
        } else if (rxCurrentValue > rxHValue || rxCurrentValue < rxLValue) {
            setTextViewWithRed(rxCurrent, String.format("%.2f", rxCurrentValue));
        } else {
            setTextViewWithDefaultStyle(rxCurrent, String.format("%.2f", rxCurrentValue));
        }
    }
    
    /**
     * 设置TextView显示黑色，非加粗
     */
    private void setTextViewWithDefaultStyle(TextView textView, String text) {
        // The colour and typeface are reset on every draw because the same TextView may have been
        // red or bold on the previous refresh.
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(android.graphics.Color.BLACK);
            textView.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
    }
    
    /**
     * 设置TextView显示红色，非加粗
     */
    private void setTextViewWithRed(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(android.graphics.Color.RED);
            textView.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
    }
    
    /**
     * 设置TextView显示红色，加粗
     */
    private void setTextViewWithRedAndBold(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
            textView.setTextColor(android.graphics.Color.RED);
            textView.setTypeface(null, android.graphics.Typeface.BOLD);
        }
    }
    
    /**
     * 将所有TextView设置为"--"
     */
    private void setAllTextViewsToDash(TextView... textViews) {
        // Resets colour and weight as well as the text, so no red styling from an earlier read
        // remains on a "--" cell.
        for (TextView tv : textViews) {
            if (tv != null) {
                tv.setText("--");
                // 设置为黑色，非加粗
                tv.setTextColor(android.graphics.Color.BLACK);
                tv.setTypeface(null, android.graphics.Typeface.NORMAL);
            }
        }
    }
    
    /**
     * 读取16位无符号整数（大端序）
     */
    private int readUnsignedShort(byte[] data, int offset) {
        // Big-endian: bytes 0x01 and 0x2C give 300. If the offset is too close to the end for two
        // bytes, it returns 0 instead of throwing.
        if (offset + 1 < data.length) {
            return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
        }
        return 0;
    }
    
    /**
     * Type 0 is temperature, 1 voltage, 2 current, and 3 and 4 are both power. Any other type
     * returns 0.
     */
    private double parseValue(int raw, int type) {
        switch (type) {
            case 0: // 温度
                return parseTemperature(raw);
            case 1: // 电压
                return parseVoltage(raw);
            case 2: // 电流
                return parseCurrent(raw);
            case 3: // 功率
            case 4: // RX功率
                return parsePower(raw);
            default:
                return 0;
        }
    }
    
    private double parseTemperature(int raw) {
        // 温度解析（1/256°C/LSB）
        double temp = raw / 256.0;
        // 0x8000 = 32768 gives 128.0, which is at the boundary and becomes -128.0. The positive
        // range therefore ends just below 128.
        if (temp >= 128) temp -= 256;
        return temp;
    }
    
    /**
     * raw * 100 / 1,000,000 is the same as raw / 10000, so a raw 33000 gives 3.3 V, matching the
     * inline voltage conversions.
     */
    private double parseVoltage(int raw) {
        // 电压解析（100μV/LSB）
        return raw * 100.0 / 1000000.0; // 转换为V
    }
    
    /**
     * A raw 1500 gives 3.0 mA.
     */
    private double parseCurrent(int raw) {
        // 电流解析（2μA/LSB）
        return raw * 2.0 / 1000.0; // 转换为mA
    }
    
    /**
     * Maps raw 0 to -40 dBm. Otherwise raw 10000 gives 1000 µW, which is 1 mW, which is 0 dBm. The
     * inline threshold conversions in parseAndSetDDMData have no zero case.
     */
    private double parsePower(int raw) {
        // Tx Power和Rx Power：精度为0.1μW/LSB，显示为dBm
        if (raw == 0) {
            // 0值处理：返回-40 dBm
            return -40.0; // 表示最小值
        } else {
            // 转换为dBm：10 * log10(功率值)
            double powerUw = raw * 0.1; // 0.1μW/LSB
            // raw 5000 → 500 µW → 0.5 mW → 10·log10(0.5) ≈ -3.01 dBm. The -40 dBm result for 0
            // keeps Math.log10 away from zero.
            double powerDbm = 10 * Math.log10(powerUw / 1000.0); // 转换为mW，然后计算dBm
            return powerDbm;
        }
    }
    
    @Override
    public void onPause() {
        // The order matters. Loops stop first so that no worker draws after the clear. Unchecking
        // GPIO6 drives the pin high through its listener, and the cache is zeroed last so the next
        // read is drawn.
        super.onPause();
        // Fragment暂停时停止所有相关功能
        stopAutoRefresh();
        if (isAutoReadRunning) {
            stopAutoRead();
        }
        if (isAutoWriteRunning) {
            stopAutoWrite();
        }
        
        // 退出时取消GPIO6复选框的勾选
        if (checkboxGpio6 != null && checkboxGpio6.isChecked()) {
            // Unchecks only a checked box, so a pin that is already high is not written again.
            checkboxGpio6.setChecked(false);
        }
        
        // 退出时更新UI显示为空值
        clearUIValues();
        // Locks the same monitor as updateCachedData, so a refresh worker cannot copy a block into
        // the cache halfway through this zeroing.
        synchronized (this) {
            for (int i = 0; i < cachedDataBuffer.length; i++) {
                cachedDataBuffer[i] = 0;
            }
        }
    }
    
    @Override
    public void onResume() {
        // Only the button text is restored. Loops stopped in onPause are not restarted, so auto
        // read needs another click.
        super.onResume();
        // Fragment恢复时更新按钮状态
        updateButtonStates();
    }
    
    /**
     * 更新按钮状态
     */
    private void updateButtonStates() {
        if (readButton != null) {
            // 只有在自动刷新勾选且自动读取正在运行时才显示"停止"
            if (checkboxAutoRefresh.isChecked() && isAutoReadRunning) {
                // "Stop" needs both conditions. Unchecking auto refresh while the flag is still
                // set already shows "read".
                readButton.setText(getString(R.string.stop_button));
            } else {
                readButton.setText(getString(R.string.read_button));
            }
        }
        if (writeButton != null) {
            // 写入按钮始终显示"返回"文本
            writeButton.setText(getString(R.string.back_button));
        }
    }
    
    
    /**
     * 单次读取DDM数据
     */
    private void singleRead() {
        // Runs on the main thread. A read already in progress, whether single or from
        // refreshDDMData, rejects this click with a message instead of queuing it.
        if (isReading) {
            String message = getString(R.string.reading_please_wait);
            showShortLog(message);
            if (isToastEnabled()) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // 设置读取状态
        isReading = true;
        // 显示DDM数据读取开始日志
        showShortLog(R.string.ddm_reading_data);
        
        // The I2C transfer and its 50 ms waits run on this worker thread, and every UI change goes
        // back through refreshHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 读取数据
                    boolean readSuccess = readA2LData();

                    // 更新UI
                    refreshHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Draws from xfpDataBuffer only on success, and the buffer is not
                            // cleared first. A block at 256 to 383 that is all zero still shows
                            // "--".
                            if (readSuccess) {
                                // 听取配置参数，决定是否弹出Toast
                                if (isToastEnabled()) {
                                    Toast.makeText(getActivity(), getString(R.string.read_completed), Toast.LENGTH_SHORT).show();
                                }
                                // 无有效数据时界面显示"--"
                                parseAndSetDDMData(xfpDataBuffer, tempMax, voltageMax, currentMax, txMax, rxMax,
                                                 tempMin, voltageMin, currentMin, txMin, rxMin,
                                                 tempH, voltageH, currentH, txH, rxH,
                                                 tempL, voltageL, currentL, txL, rxL,
                                                 tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);
                            } else {
                                // 听取配置参数，决定是否弹出Toast
                                if (isToastEnabled()) {
                                    Toast.makeText(getActivity(), getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // 清除读取状态
                            isReading = false;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception escaping the read still clears isReading on the main thread,
                    // so a later read is not blocked.
                    refreshHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 听取配置参数，决定是否弹出Toast
                            if (isToastEnabled()) {
                                Toast.makeText(getActivity(), getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
                            }
                            // 清除读取状态
                            isReading = false;
                        }
                    });
                }
            }
        }).start();
    }
    
    /**
     * 单次写入DDM数据
     */
    private void singleWrite() {
        // Like singleRead, a second write while one is running is dropped, with at most a Toast.
        if (isWriting) {
            // 听取配置参数，决定是否弹出Toast
            if (isToastEnabled()) {
                Toast.makeText(getActivity(), getString(R.string.writing_please_wait), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // 设置写入状态
        isWriting = true;
        
        // writeA2LData runs off the main thread. The finally block clears isWriting on the worker
        // whether the write succeeds, fails or throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 写入数据
                    boolean writeSuccess = writeA2LData();
                    
                    // Only the outcome Toast is posted to the UI thread. A disabled Toast setting
                    // means a write gives no visible feedback at all.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (writeSuccess) {
                                // 听取配置参数，决定是否弹出Toast
                                if (isToastEnabled()) {
                                    Toast.makeText(getActivity(), getString(R.string.write_completed), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // 听取配置参数，决定是否弹出Toast
                                if (isToastEnabled()) {
                                    Toast.makeText(getActivity(), getString(R.string.write_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                } finally {
                    // 清除写入状态
                    isWriting = false;
                }
            }
        }).start();
    }
    
    
    /**
     * 清空UI显示值
     */
    private void clearUIValues() {
        // 清空数据缓冲区，确保0x100开始的空区域和数值显示为空
        clearDataBuffer();
        // The null checks mean nothing is drawn before initUI has bound all 25 cells. Since the
        // buffer was just zeroed, the parse always shows "--".
        if (tempMax != null && voltageMax != null && currentMax != null && txMax != null && rxMax != null &&
            tempMin != null && voltageMin != null && currentMin != null && txMin != null && rxMin != null &&
            tempH != null && voltageH != null && currentH != null && txH != null && rxH != null &&
            tempL != null && voltageL != null && currentL != null && txL != null && rxL != null &&
            tempCurrent != null && voltageCurrent != null && currentCurrent != null && txCurrent != null && rxCurrent != null) {
            
            parseAndSetDDMData(xfpDataBuffer, tempMax, voltageMax, currentMax, txMax, rxMax,
                             tempMin, voltageMin, currentMin, txMin, rxMin,
                             tempH, voltageH, currentH, txH, rxH,
                             tempL, voltageL, currentL, txL, rxL,
                             tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);
        }
    }
    
    /**
     * Fragment销毁时清理资源
     */
    @Override
    public void onDestroyView() {
        // Repeats the onPause teardown for the case where the view is destroyed. The buffers are
        // zeroed so a recreated view does not compare against stale data.
        super.onDestroyView();
        stopAutoRefresh();
        
        // 停止自动读取
        if (isAutoReadRunning) {
            stopAutoRead();
        }
        
        // 停止自动写入
        if (isAutoWriteRunning) {
            stopAutoWrite();
        }
        
        // 退出时取消GPIO6复选框的勾选
        if (checkboxGpio6 != null && checkboxGpio6.isChecked()) {
            checkboxGpio6.setChecked(false);
        }
        
        // 清空数据缓冲区，确保界面不显示上次数据
        clearDataBuffer();
        
        // 清空缓存数据
        for (int i = 0; i < cachedDataBuffer.length; i++) {
            // Unlike onPause, this zeroing is not in a synchronized block.
            cachedDataBuffer[i] = 0;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAutoRefresh();
    }
    
    
    /**
     * 开始自动读取
     */
    private void startAutoRead() {
        // 清空底部短日志
        showShortLog(R.string.empty_string);
        
        // 停止之前的线程
        stopAutoRead();
        
        // 启动自动刷新
        if (checkboxAutoRefresh.isChecked()) {
            // The read button calls this only when the box is checked, so this usually starts the
            // Handler chain. Auto read then has two sources of refreshDDMData calls, the Handler
            // and the loop below.
            startAutoRefresh();
        }
        
        // 更新UI
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called from a click on the main thread, runOnUiThread runs this at once. The
                // flag is therefore true before the thread below starts, so the while condition
                // passes on its first check.
                isAutoReadRunning = true;
                updateButtonStates(); // 更新按钮状态
                // 听取配置参数，决定是否弹出Toast
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.start_auto_read), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // 创建新线程
        autoReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass either waits one refresh period after finding no device, or reads and
                // then waits. A cleared flag ends the loop only at the next check.
                while (isAutoReadRunning) {
                    try {
                        // 检查设备是否在位
                        boolean deviceExists = checkDevicePresent();
                        
                        if (!deviceExists) {
                            // 设备不在位，提示后等待下次检查
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 听取配置参数，决定是否弹出Toast
                                    if (isToastEnabled()) {
                                        Toast.makeText(getActivity(), getString(R.string.device_not_present_stop_auto_read), Toast.LENGTH_SHORT).show();
                                    }
                                    // 清空底部短日志显示内容
                                    showShortLog(R.string.empty_string);
                                }
                            });
                            // A missing device does not end the loop. It retries every period
                            // until the device answers or auto read is stopped.
                            Thread.sleep(getCurrentRefreshRate());
                            continue;
                        }
                        
                        // Shares isReading with the Handler-driven refresh. If that refresh is
                        // already reading, this call returns at once and the pass only sleeps.
                        refreshDDMData();
                        Thread.sleep(getCurrentRefreshRate()); // 使用刷新频率（毫秒）
                    } catch (InterruptedException e) {
                        // An interrupt from stopAutoRead lands here. The loop then rechecks
                        // isAutoReadRunning, which is already false, and exits.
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
        isAutoReadRunning = false;
        
        // 清空底部短日志显示内容
        showShortLog(R.string.empty_string);
        
        // 停止自动刷新
        stopAutoRefresh();
        
        // 更新UI
        getActivity().runOnUiThread(new Runnable() {
            // Posted instead of called directly, because stopAutoRead can run from paths that are
            // not on the UI thread.
            @Override
            public void run() {
                updateButtonStates(); // 更新按钮状态
                // 听取配置参数，决定是否弹出Toast
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.stop_auto_read), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // 等待线程结束
        if (autoReadThread != null) {
            try {
                // The thread is interrupted so a sleeping loop wakes and sees the cleared flag.
                // Waits at most 1 s on the calling thread, which only a transfer in progress can
                // take up.
                autoReadThread.interrupt();
                autoReadThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 开始自动写入
     */
    private void startAutoWrite() {
        // 停止之前的线程
        stopAutoWrite();
        
        // 更新UI
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As in startAutoRead, the flag is set inside the UI runnable. It runs at once
                // only when the caller is on the main thread.
                isAutoWriteRunning = true;
                updateButtonStates(); // 更新按钮状态
                // 听取配置参数，决定是否弹出Toast
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.start_auto_write), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // 创建新线程
        autoWriteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Writes the block every refresh period while the flag stays set. Each pass first
                // checks that the device answers.
                while (isAutoWriteRunning) {
                    try {
                        // 检查设备是否在位
                        boolean deviceExists = checkDevicePresent();
                        
                        if (!deviceExists) {
                            // 设备不在位，停止自动写入
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 听取配置参数，决定是否弹出Toast
                                    if (isToastEnabled()) {
                                        Toast.makeText(getActivity(), getString(R.string.device_not_present_stop_auto_write), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            // 停止自动写入
                            stopAutoWrite();
                            // Leaves the loop right away, so it does not depend on the flag being
                            // seen at the next check.
                            break;
                        }
                        
                        // The boolean result is ignored, so a failed write in the loop gives no
                        // message and is tried again next period.
                        writeA2LData();
                        Thread.sleep(getCurrentRefreshRate()); // 使用刷新频率（毫秒）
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
        // Unlike stopAutoRead, there is no interrupt. A loop that is sleeping finishes its full
        // period before it sees the cleared flag.
        isAutoWriteRunning = false;
        
        // 更新UI
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateButtonStates(); // 更新按钮状态
                // 听取配置参数，决定是否弹出Toast
                if (isToastEnabled()) {
                    Toast.makeText(getActivity(), getString(R.string.stop_auto_write), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // 等待线程结束
        if (autoWriteThread != null) {
            try {
                // Waits at most 1 s. With a period longer than that, the thread may still be
                // sleeping when this returns.
                autoWriteThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 检查设备是否在位
     * 尝试从设备地址A0h读取1字节，如果成功则设备在位
     */
    private boolean checkDevicePresent() {
        // Probes with a 1-byte read of register 0 at address 0xA0, and a non-negative result means
        // present. Any exception or a missing USB device counts as absent.
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) {
                return false;
            }
            
            // 尝试读取1字节数据来检查设备是否在位
            int readLength = 1;
            byte[] readData = new byte[2];
            readData[0] = (byte) 0xA0;  // 设备地址A0h
            readData[1] = (byte) 0;     // 寄存器地址: 0
            
            byte[] readBuffer = new byte[readLength];
            CH347Manager ch347 = CH347Manager.getInstance();
            // Unlike readA2LData, there is no 0x7F write and no 50 ms wait, so a probe costs a
            // single transaction.
            int result = ch347.CH347StreamI2C_RetAck(usbDevice, 2, readData, readLength, readBuffer);
            
            // 如果读取成功，设备在位
            return (result >= 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 写入DDM数据
     */
    private boolean writeA2LData() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice == null) {
                return false;
            }
            
            // 从寄存器地址0开始写入96个字节
            int writeLength = 98; // 设备地址1字节 + 寄存器地址1字节 + 数据96字节
            // The buffer is 98 bytes: address 0xA0, register 0, then 96 data bytes taken from
            // xfpDataBuffer offsets 256 to 351.
            byte[] writeData = new byte[writeLength];
            
            writeData[0] = (byte) 0xA0;  // 设备地址A0h（写）
            writeData[1] = 0;  // 寄存器地址: 0
            
            // 从xfpDataBuffer的0x100地址开始复制数据
            System.arraycopy(xfpDataBuffer, 256, writeData, 2, 96);
            
            CH347Manager ch347 = CH347Manager.getInstance();
            // Returns the boolean result of CH347StreamI2C directly. It sends with a read length
            // of 0 and a null buffer, so the transfer is write only.
            return ch347.CH347StreamI2C(usbDevice, writeLength, writeData, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 设置xfpDataBuffer中的数据
     * @param data 要设置的512字节数据
     */
    public void setXfpDataBuffer(byte[] data) {
        // A null or shorter array is ignored. Only the first 512 bytes of a longer one are copied.
        if (data != null && data.length >= 512) {
            System.arraycopy(data, 0, xfpDataBuffer, 0, 512);
            // 立即更新界面显示
            if (tempMax != null && voltageMax != null && currentMax != null && txMax != null && rxMax != null &&
                tempMin != null && voltageMin != null && currentMin != null && txMin != null && rxMin != null &&
                tempH != null && voltageH != null && currentH != null && txH != null && rxH != null &&
                tempL != null && voltageL != null && currentL != null && txL != null && rxL != null &&
                tempCurrent != null && voltageCurrent != null && currentCurrent != null && txCurrent != null && rxCurrent != null) {
                
                // Draws right away if all 25 cells are bound. Before initUI the data is still
                // stored and is first drawn by whatever calls parseAndSetDDMData next.
                parseAndSetDDMData(xfpDataBuffer, tempMax, voltageMax, currentMax, txMax, rxMax,
                                 tempMin, voltageMin, currentMin, txMin, rxMin,
                                 tempH, voltageH, currentH, txH, rxH,
                                 tempL, voltageL, currentL, txL, rxL,
                                 tempCurrent, voltageCurrent, currentCurrent, txCurrent, rxCurrent);
            }
        }
    }
    
    
    /**
     * 设置GPIO6使能为逻辑0
     */
    private void setGpio6EnableLow() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice != null) {
                CH347Manager ch347 = CH347Manager.getInstance();
                // GPIO6对应的位是bit6 (0x40)
                // CH347GPIO_Set(UsbDevice usb_device, byte iEnable, byte iSetDirOut, byte iSetDataOut)
                // iEnable: 使能位，对应GPIO6的bit6
                // iSetDirOut: 方向设置位，对应GPIO6的方向
                // iSetDataOut: 数据输出位，对应GPIO6的值
                byte gpio6Bit = 0x40; // bit6
                // The enable and direction masks both carry bit 6, and a data byte of 0 makes
                // GPIO6 a low output. A missing device skips the write without an error.
                ch347.CH347GPIO_Set(usbDevice, gpio6Bit, gpio6Bit, (byte) 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 设置GPIO6使能为逻辑1
     */
    private void setGpio6EnableHigh() {
        try {
            UsbDevice usbDevice = getUsbDevice();
            if (usbDevice != null) {
                CH347Manager ch347 = CH347Manager.getInstance();
                // GPIO6对应的位是bit6 (0x40)
                // CH347GPIO_Set(UsbDevice usb_device, byte iEnable, byte iSetDirOut, byte iSetDataOut)
                // iEnable: 使能位，对应GPIO6的bit6
                // iSetDirOut: 方向设置位，对应GPIO6的方向
                // iSetDataOut: 数据输出位，对应GPIO6的值
                byte gpio6Bit = 0x40; // bit6
                // Same masks as setGpio6EnableLow, but the data byte 0x40 sets bit 6, so GPIO6 is
                // driven high.
                ch347.CH347GPIO_Set(usbDevice, gpio6Bit, gpio6Bit, gpio6Bit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
