/*
 * Gives a test screen for a USB bridge device driven by the CH347Manager library. It finds and
 * opens one attached device, then lets the user run I2C reads and writes, set and read two GPIO
 * pins and toggle a saved log flag. Device discovery and I2C transfers run on short-lived
 * background threads behind a progress dialog that cannot be cancelled, and each UI change they
 * cause is posted back through runOnUiThread. The open device is kept in usbDevice, which every
 * operation checks first. usbDevice is set only after a successful open and cleared only by
 * closeDevice, which also runs when the library's listener reports that same device detached.
 */
package com.example.iichib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cn.zenmerel.ch347lib.CH347Manager;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.NoPermissionException;

import java.util.ArrayList;

//USB读写工具
public class TestToolsActivity extends AppCompatActivity {
    // 静态变量，用于控制是否输出日志
    public static boolean isLogEnabled = false;
    // SharedPreferences实例，用于保存和读取应用设置
    private SharedPreferences sharedPreferences;
    /**
     * The connect button stays enabled only while no device is open; disconnect, read, write and
     * the two GPIO buttons are the opposite. All six are switched together by updateButtonStates.
     */
    private Button connectButton;
    private Button disconnectButton;
    private Button readButton;
    private Button writeButton;
    private TextView resultTextView;

    /**
     * These two check boxes act as mutually exclusive mode switches. Checking one unchecks the
     * other, but unchecking one leaves both clear, and then the read and write buttons do nothing.
     * Both are enabled only while a device is open.
     */
    private CheckBox i2cModeCheckBox;
    private CheckBox spiModeCheckBox;

    /**
     * The address and offset are parsed as hexadecimal and the length as decimal. Only the low 8
     * bits of the address and offset are sent.
     */
    private AppCompatEditText i2cAddressEdit;// i2c地址输入框
    private AppCompatEditText i2cOffsetEdit;// i2c偏移地址输入框
    private AppCompatEditText i2cLengthEdit;// i2c读取长度输入框
    private AppCompatEditText spiDataEdit;// SPI数据输入框
    /**
     * A read fills this field with the space-separated hex result, and a write parses it back with
     * hexToBytes, so bytes that were just read can be written back unchanged.
     */
    private AppCompatEditText i2cDataEdit;// I2C数据输入框

    /**
     * Holds the currently open device, or null when none is open. Every I2C, GPIO and SPI handler
     * returns early on null, and the detach callback compares against this value to decide whether
     * to close.
     */
    private UsbDevice usbDevice;
    /**
     * Takes the spinner's numeric choice. If a choice is not an integer, the previous value is
     * kept.
     */
    private int successfulPageSize = 8; // 最后一次成功的页大小

    /**
     * Mirrors the auto page size check box: true at start, and cleared when that box is unchecked
     * or when any spinner item is picked.
     */
    private boolean autoPageSize = true;
    private CheckBox checkboxAutoPageSize;
    private Spinner spinnerPageSize;
    private Switch logSwitch;
    private int writeWait = 100; // 写入等待时间
    private int i2cRate = 0; // I2C速率

    // GPIO控件
    private CheckBox gpio4Enable;
    private RadioGroup gpio4Dir;
    /**
     * The in and out buttons are both set from the direction bit on a read, but only gpio4Out
     * decides the direction on a write.
     */
    private RadioButton gpio4In;
    private RadioButton gpio4Out;
    private CheckBox gpio4Value;

    private CheckBox gpio6Enable;
    private RadioGroup gpio6Dir;
    private RadioButton gpio6In;
    private RadioButton gpio6Out;
    private CheckBox gpio6Value;

    private Button gpioReadButton;
    private Button gpioWriteButton;

    /**
     * Initialises the library first. If that throws, it still loads the log flag, builds the UI
     * and tries to auto-connect, but it returns before the USB state listener is registered, so
     * detach and permission callbacks are not wired up on that path. On the normal path the
     * preferences are read before initUI because initUI sets the log switch from isLogEnabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_test_tools);
        // Pads the root view by the system bar insets so that content drawn edge to edge is not
        // hidden under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        try {
            // Passes the Application rather than the activity as the context.
            CH347Manager.getInstance().init(this.getApplication());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "初始化IICHIBManager失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // This is the same preference load as on the normal path. It must come before initUI,
            // which reads isLogEnabled to set up the switch.
            sharedPreferences = getSharedPreferences("TestToolsPrefs", Context.MODE_PRIVATE);
            isLogEnabled = sharedPreferences.getBoolean("isLogEnabled", false);
            initUI();
            autoConnectDevice();
            return;
        }

        try {
            // The anonymous listener keeps a reference to this activity, which is why onDestroy
            // sets the listener back to null.
            CH347Manager.getInstance().setUsbStateListener(new IUsbStateChange() {
                @Override
                public void usbDeviceAttach(UsbDevice device) {
                }

                @Override
                public void usbDeviceDetach(UsbDevice device) {
                    // A detach closes the connection only when the vendor ID, product ID and
                    // device name all match the open device. Events for other devices, and any
                    // detach while nothing is open, are ignored.
                    if (usbDevice != null
                            && device.getVendorId() == usbDevice.getVendorId()
                            && device.getProductId() == usbDevice.getProductId()
                            && device.getDeviceName().equals(usbDevice.getDeviceName())) {
                        // closeDevice clears usbDevice before the UI runnable runs, so any handler
                        // triggered after this point sees no device.
                        closeDevice();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TestToolsActivity.this, "USB设备已断开", Toast.LENGTH_SHORT).show();
                                updateButtonStates(false);
                                updateModeButtonStates(false);
                            }
                        });
                    }
                }

                @Override
                public void usbDevicePermission(final UsbDevice device, boolean hasPermission) {
                    // Reached after the permission request started by the NoPermissionException
                    // branch. When permission is granted, the device is opened on the UI thread
                    // and the I2C rate is applied right away, without the 500 ms delay used on the
                    // other open paths.
                    if (hasPermission) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A false return and a thrown exception get different
                                    // messages, but both leave every device-bound control
                                    // disabled.
                                    if (CH347Manager.getInstance().openDevice(device)) {
                                        usbDevice = device;
                                        Toast.makeText(TestToolsActivity.this, "USB设备已打开", Toast.LENGTH_SHORT).show();
                                        setIICRate();
                                        updateButtonStates(true);
                                        updateModeButtonStates(true);
                                    } else {
                                        Toast.makeText(TestToolsActivity.this, "设备打开失败", Toast.LENGTH_SHORT).show();
                                        updateButtonStates(false);
                                        updateModeButtonStates(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(TestToolsActivity.this, "打开设备失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    updateButtonStates(false);
                                    updateModeButtonStates(false);
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TestToolsActivity.this, "USB权限被拒绝", Toast.LENGTH_SHORT).show();
                                updateButtonStates(false);
                                updateModeButtonStates(false);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "设置USB状态监听器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // 初始化SharedPreferences和日志开关
        sharedPreferences = getSharedPreferences("TestToolsPrefs", Context.MODE_PRIVATE);
        isLogEnabled = sharedPreferences.getBoolean("isLogEnabled", false);

        // 初始化UI组件和设备连接
        initUI();
        autoConnectDevice();
    }

    /**
     * Runs once from onCreate to open the only attached device without a button press. The
     * enumerate, check and open steps match openDevice, except that every failure branch here also
     * disables the device-bound buttons and the mode switches. The dialog cannot be cancelled, so
     * every branch, including each catch block, must dismiss it or the screen stays blocked.
     */
    private void autoConnectDevice() {
        // 创建加载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在自动连接设备,请稍候...");
        builder.setCancelable(false); // 禁止点击任意地方关闭对话框
        final AlertDialog dialog = builder.create();
        // 显示加载动画
        dialog.show();

        // Enumeration and opening happen off the main thread. Each outcome is posted back with
        // runOnUiThread because views may only be changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 首先检查IICHIBManager是否正确初始化
                    if (CH347Manager.getInstance() == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TestToolsActivity.this, "IICHIBManager未初始化", Toast.LENGTH_SHORT).show();
                                resultTextView.setText("IICHIBManager未初始化");
                                updateButtonStates(false);
                                updateModeButtonStates(false);
                                // 隐藏加载动画
                                dialog.dismiss();
                            }
                        });
                        return;
                    }
                    final ArrayList<UsbDevice> devList;
                    try {
                        devList = CH347Manager.getInstance().enumDevice();

                        // A null list and an empty list are handled as two separate outcomes, each
                        // with its own message.
                        if (devList == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "枚举设备失败: 设备列表为空", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("枚举设备失败: 设备列表为空");
                                    updateButtonStates(false);
                                    updateModeButtonStates(false);
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                            return;
                        }

                        if (devList.size() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "未找到IICHIB设备", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("未找到IICHIB设备");
                                    updateButtonStates(false);
                                    updateModeButtonStates(false);
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                            return;
                        }

                        // Reached only with two or more devices, since the empty case has already
                        // returned; the screen will not choose between them.
                        if (devList.size() != 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "只支持一个设备", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("只支持一个设备");
                                    updateButtonStates(false);
                                    updateModeButtonStates(false);
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                            return;
                        }

                        final UsbDevice device = devList.get(0);

                        // Guards against a null entry inside a one-element list.
                        if (device == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "获取设备失败: 设备为空", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("获取设备失败: 设备为空");
                                    updateButtonStates(false);
                                    updateModeButtonStates(false);
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                            return;
                        }

                        try {
                            // Any NoPermissionException from this call is caught by the first
                            // handler after the try, which takes the permission-request path
                            // instead of reporting an error.
                            boolean isOpened = CH347Manager.getInstance().openDevice(device);

                            if (isOpened) {
                                // usbDevice is assigned on the background thread before the
                                // success runnable is posted, so it is already set when setIICRate
                                // reads it.
                                usbDevice = device;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        resultTextView.setText("设备打开成功");
                                        Toast.makeText(TestToolsActivity.this, "USB设备已打开", Toast.LENGTH_SHORT).show();
                                        // 延迟一小段时间后设置IIC速率
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                setIICRate();
                                            }
                                        }, 500);
                                        updateButtonStates(true);
                                        updateModeButtonStates(true);
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TestToolsActivity.this, "设备打开失败", Toast.LENGTH_SHORT).show();
                                        resultTextView.setText("设备打开失败");
                                        updateButtonStates(false);
                                        updateModeButtonStates(false);
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                });
                            }
                        } catch (NoPermissionException e) {
                            // A missing permission is not treated as a failure. The library's
                            // permission request is started on the UI thread and the dialog is
                            // closed, with no change to button states. The listener's
                            // usbDevicePermission callback finishes the open once the user
                            // answers.
                            e.printStackTrace();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        CH347Manager.getInstance().requestPermission(TestToolsActivity.this, device);
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    } catch (CH347LibException ee) {
                                        ee.printStackTrace();
                                        Toast.makeText(TestToolsActivity.this, "权限请求失败: " + ee.getMessage(), Toast.LENGTH_SHORT).show();
                                        resultTextView.setText("权限请求失败: " + ee.getMessage());
                                        updateButtonStates(false);
                                        updateModeButtonStates(false);
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Catches any other exception thrown by openDevice, after the
                            // permission case has been split off.
                            e.printStackTrace();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "打开设备异常: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("打开设备异常: " + e.getMessage());
                                    updateButtonStates(false);
                                    updateModeButtonStates(false);
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Catches exceptions from enumDevice and the list checks. The outermost
                        // catch only handles errors outside this block, such as from the
                        // getInstance check.
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TestToolsActivity.this, "枚举设备异常: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                resultTextView.setText("枚举设备异常: " + e.getMessage());
                                updateButtonStates(false);
                                updateModeButtonStates(false);
                                // 隐藏加载动画
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TestToolsActivity.this, "设备枚举失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            resultTextView.setText("设备枚举失败: " + e.getMessage());
                            updateButtonStates(false);
                            updateModeButtonStates(false);
                            // 隐藏加载动画
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The mode switches follow the device state separately from updateButtonStates, so every place
     * that changes the connection calls both methods.
     */
    private void updateModeButtonStates(boolean deviceOpened) {
        i2cModeCheckBox.setEnabled(deviceOpened);
        spiModeCheckBox.setEnabled(deviceOpened);
    }

    /**
     * Closes the device before removing the listener. Setting the listener to null stops the
     * library from calling into this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeDevice();
        try {
            CH347Manager.getInstance().setUsbStateListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateButtonStates(boolean deviceOpened) {
        connectButton.setEnabled(!deviceOpened);
        disconnectButton.setEnabled(deviceOpened);
        readButton.setEnabled(deviceOpened);
        writeButton.setEnabled(deviceOpened);
        gpioReadButton.setEnabled(deviceOpened);
        gpioWriteButton.setEnabled(deviceOpened);
    }

    /**
     * Keeps the check box and the spinner consistent: checking auto disables the spinner, and
     * picking a size unchecks auto. When the spinner unchecks auto, the check box listener fires,
     * which re-enables the spinner and clears autoPageSize.
     */
    private void setPageSizeControlListeners() {
        checkboxAutoPageSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spinnerPageSize.setEnabled(false);
                } else {
                    spinnerPageSize.setEnabled(true);
                }
                autoPageSize = isChecked; // 更新自动页大小标志
            }
        });

        spinnerPageSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 当用户选择一个选项时，设置自动页大小为false
                if (checkboxAutoPageSize.isChecked()) {
                    checkboxAutoPageSize.setChecked(false);
                    autoPageSize = false;
                }

                // Example: an item whose text is "16" sets successfulPageSize to 16. A non-numeric
                // item text throws NumberFormatException, which is logged, and the old value is
                // kept.
                String selectedSize = parent.getItemAtPosition(position).toString();
                try {
                    successfulPageSize = Integer.parseInt(selectedSize);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 默认禁用spinner因为默认启用了自动页大小
        spinnerPageSize.setEnabled(false);
    }

    /**
     * Binds views and listeners. It must run after setContentView and before anything that touches
     * resultTextView or the buttons, including autoConnectDevice. The mode listeners are attached
     * before setChecked(true) on I2C mode, so that call already runs the I2C listener; usbDevice
     * is still null then, so no rate is set.
     */
    private void initUI() {
        connectButton = findViewById(R.id.connect_button);
        disconnectButton = findViewById(R.id.disconnect_button);
        readButton = findViewById(R.id.read_button);
        writeButton = findViewById(R.id.write_button);
        resultTextView = findViewById(R.id.result_text_view);

        i2cModeCheckBox = findViewById(R.id.i2c_mode_checkbox);
        spiModeCheckBox = findViewById(R.id.spi_mode_checkbox);

        i2cAddressEdit = findViewById(R.id.i2c_address_edit);
        i2cOffsetEdit = findViewById(R.id.i2c_offset_edit);
        i2cLengthEdit = findViewById(R.id.i2c_length_edit);
        i2cDataEdit = findViewById(R.id.i2c_data_edit);
        spiDataEdit = findViewById(R.id.spi_data_edit);

        checkboxAutoPageSize = findViewById(R.id.checkbox_auto_page_size);
        spinnerPageSize = findViewById(R.id.spinner_page_size);

        // Only the change to checked does anything: it clears the SPI switch and, when a device is
        // open, applies the I2C rate again.
        i2cModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    spiModeCheckBox.setChecked(false);
                    // 如果设备已打开，设置IIC速率
                    if (usbDevice != null) {
                        setIICRate();
                    }
                }
            }
        });

        // Checking SPI while a device is open calls initSPI, which only updates the status text.
        spiModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    i2cModeCheckBox.setChecked(false);
                    // 如果设备已打开，初始化SPI
                    if (usbDevice != null) {
                        initSPI(); // 初始化SPI
                    }
                }
            }
        });

        // 设置默认选中I2C模式
        i2cModeCheckBox.setChecked(true);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDevice();
            }
        });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDevice();
            }
        });

        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With neither mode checked, a click does nothing.
                if (i2cModeCheckBox.isChecked()) {
                    readI2CData();
                } else if (spiModeCheckBox.isChecked()) {
                    readSPIData();
                }
            }
        });

        writeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (i2cModeCheckBox.isChecked()) {
                    writeI2CData();
                } else if (spiModeCheckBox.isChecked()) {
                    writeSPIData();
                }
            }
        });

        // Must run after the spinner and check box fields are assigned, because the listeners it
        // attaches read both.
        setPageSizeControlListeners(); // 在这里调用方法来设置监听器

        // 初始化GPIO控件
        initGPIOControls();

        // 初始化按钮状态
        updateButtonStates(false);

        // The saved state is applied before the listener is attached, so restoring it neither
        // shows a toast nor writes the preference again.
        logSwitch = findViewById(R.id.log_switch);
        logSwitch.setChecked(isLogEnabled); // 设置开关的初始状态
        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isLogEnabled = isChecked;
                // 将日志开关状态持久化
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // apply writes to storage in the background. isLogEnabled is static, so any code
                // in the same process that reads it sees the new value at once.
                editor.putBoolean("isLogEnabled", isChecked);
                editor.apply();
                // 显示开关状态提示
                String status = isChecked ? "开启" : "关闭";
                Toast.makeText(TestToolsActivity.this, "日志输出已" + status, Toast.LENGTH_SHORT).show();
            }
        });
        // 按返回键时关闭当前页面
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back simply finishes the activity; onDestroy then closes the device.
                finish();
            }
        });
    }

    /**
     * The connect button's version of autoConnectDevice: it does the same enumeration,
     * single-device check and open. Failure branches here only report the error and dismiss the
     * dialog, leaving button states untouched. On success it enables the device controls and
     * schedules setIICRate after 500 ms.
     */
    private void openDevice() {
        // 创建加载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在连接设备,请稍候...");
        builder.setCancelable(false); // 禁止点击任意地方关闭对话框
        final AlertDialog dialog = builder.create();
        // 显示加载动画
        dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 首先检查IICHIBManager是否正确初始化
                    if (CH347Manager.getInstance() == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TestToolsActivity.this, "IICHIBManager未初始化", Toast.LENGTH_SHORT).show();
                                resultTextView.setText("IICHIBManager未初始化");
                                // 隐藏加载动画
                                dialog.dismiss();
                            }
                        });
                        return;
                    }
                    final ArrayList<UsbDevice> devList;
                    try {
                        // Everything from enumeration to the open call sits inside this try, so an
                        // exception from the list checks is reported as an enumeration error.
                        devList = CH347Manager.getInstance().enumDevice();

                        if (devList == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "枚举设备失败: 设备列表为空", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("枚举设备失败: 设备列表为空");
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                            return;
                        }

                        if (devList.size() == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "未找到IICHIB设备", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("未找到IICHIB设备");
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                            return;
                        }

                        // Two or more devices end here, because the empty case returned earlier.
                        if (devList.size() != 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "只支持一个设备", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("只支持一个设备");
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                            return;
                        }

                        final UsbDevice device = devList.get(0);

                        if (device == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "获取设备失败: 设备为空", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("获取设备失败: 设备为空");
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                            return;
                        }

                        try {
                            // A NoPermissionException here starts the permission request. The
                            // listener registered in onCreate finishes the open when permission is
                            // granted.
                            boolean isOpened = CH347Manager.getInstance().openDevice(device);

                            if (isOpened) {
                                // usbDevice is set before posting, so the delayed setIICRate finds
                                // it.
                                usbDevice = device;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        resultTextView.setText("设备打开成功");
                                        Toast.makeText(TestToolsActivity.this, "USB设备已打开", Toast.LENGTH_SHORT).show();
                                        // 延迟一小段时间后设置IIC速率
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                setIICRate();
                                            }
                                        }, 500);
                                        updateButtonStates(true);
                                        updateModeButtonStates(true);
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TestToolsActivity.this, "设备打开失败", Toast.LENGTH_SHORT).show();
                                        resultTextView.setText("设备打开失败");
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                });
                            }
                        } catch (NoPermissionException e) {
                            e.printStackTrace();

                            // On this path the dialog closes as soon as the request is started;
                            // the permission dialog's outcome is handled elsewhere.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        CH347Manager.getInstance().requestPermission(TestToolsActivity.this, device);
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    } catch (CH347LibException ee) {
                                        ee.printStackTrace();
                                        Toast.makeText(TestToolsActivity.this, "权限请求失败: " + ee.getMessage(), Toast.LENGTH_SHORT).show();
                                        resultTextView.setText("权限请求失败: " + ee.getMessage());
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "打开设备异常: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("打开设备异常: " + e.getMessage());
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TestToolsActivity.this, "枚举设备异常: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                resultTextView.setText("枚举设备异常: " + e.getMessage());
                                // 隐藏加载动画
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TestToolsActivity.this, "设备枚举失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            resultTextView.setText("设备枚举失败: " + e.getMessage());
                            // 隐藏加载动画
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Does nothing when no device is open, so calling it again, as onDestroy does after a detach,
     * has no effect. usbDevice stays set if the library's closeDevice throws, because the catch
     * block only reports the error.
     */
    private void closeDevice() {
        try {
            if (usbDevice != null) {
                if (CH347Manager.getInstance() != null) {
                    // The library is asked to close the exact device object that was opened.
                    CH347Manager.getInstance().closeDevice(usbDevice);
                    usbDevice = null;
                    Toast.makeText(this, "USB设备已关闭", Toast.LENGTH_SHORT).show();
                    updateButtonStates(false);
                    updateModeButtonStates(false);
                } else {
                    usbDevice = null;
                    Toast.makeText(this, "IICHIBManager未初始化", Toast.LENGTH_SHORT).show();
                    updateButtonStates(false);
                    updateModeButtonStates(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "关闭设备失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The body always runs on the UI thread: runOnUiThread runs it at once when already on that
     * thread and posts it otherwise, so the method can be called from the permission callback and
     * the delayed handler alike. Success text is shown whenever CH347I2C_Set does not throw.
     */
    private void setIICRate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (usbDevice != null) {
                        try {
                            if (CH347Manager.getInstance() != null) {
                                // Passes the rate argument 2 for the open device.
                                CH347Manager.getInstance().CH347I2C_Set(usbDevice, 2); // 设置IIC速率
                                resultTextView.setText("IIC速率设置为400KHz成功");
                            } else {
                                resultTextView.setText("IICHIBManager未初始化");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultTextView.setText("IIC速率设置失败: " + e.getMessage());
                        }
                    } else {
                        resultTextView.setText("设备未打开,无法设置IIC速率");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TestToolsActivity.this, "设置IIC速率失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resultTextView.setText("设置IIC速率失败: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Checks that a device is open and the manager instance exists, then reports this in
     * resultTextView. No SPI command is sent to the device here.
     */
    private void initSPI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (usbDevice != null) {
                        try {
                            if (CH347Manager.getInstance() != null) {
                                resultTextView.setText("设备ID初始化成功");
                            } else {
                                resultTextView.setText("IICHIBManager未初始化");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultTextView.setText("设备ID初始化失败: " + e.getMessage());
                        }
                    } else {
                        resultTextView.setText("设备未打开,无法初始化设备ID");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TestToolsActivity.this, "初始化设备ID失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resultTextView.setText("初始化设备ID失败: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Checks on the UI thread that a device is open and all three fields are filled, then runs the
     * transfer on a new thread. Parsing happens inside that thread's try, so bad input such as a
     * non-hex address or a negative length ends in the outer catch and its "读取失败" message.
     */
    private void readI2CData() {
        if (usbDevice == null) {
            Toast.makeText(this, "USB设备未连接", Toast.LENGTH_SHORT).show();
            return;
        }

        final String addressStr = i2cAddressEdit.getText().toString().trim();
        final String offsetStr = i2cOffsetEdit.getText().toString().trim();
        final String lengthStr = i2cLengthEdit.getText().toString().trim();

        // Fields are trimmed first, so input made only of spaces counts as empty.
        if (addressStr.isEmpty() || offsetStr.isEmpty() || lengthStr.isEmpty()) {
            Toast.makeText(this, "请填写完整的I2C配置", Toast.LENGTH_SHORT).show();
            return;
        }

        // 创建加载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在读取数据,请稍候...");
        builder.setCancelable(false); // 禁止点击任意地方关闭对话框
        final AlertDialog dialog = builder.create();
        // 显示加载动画
        dialog.show();

        // 在子线程中执行I2C读取操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: address "A0", offset "10" and length "4" give addr 160, offset 16
                    // and a 4-byte readBuffer.
                    int addr = Integer.parseInt(addressStr, 16);
                    int offset = Integer.parseInt(offsetStr, 16);
                    // Unlike the address and offset, the length is decimal: "10" means ten bytes.
                    int length = Integer.parseInt(lengthStr);

                    // 准备写入缓冲区（地址+偏移地址）
                    byte[] writeBuffer = new byte[2];
                    // The cast keeps only the low 8 bits: 160 (0xA0) becomes the byte -96 with the
                    // same bit pattern, and input such as "1A0" is sent as 0xA0.
                    writeBuffer[0] = (byte) addr;   // 写入地址
                    writeBuffer[1] = (byte) offset; // 偏移地址

                    // 准备接收缓冲区
                    byte[] readBuffer = new byte[length];

                    // 使用CH347StreamI2C进行读取，iWriteLength=2，包含地址和偏移地址
                    int ackCount = 0;
                    try {
                        // 确保IICHIBManager已经初始化
                        if (CH347Manager.getInstance() != null) {
                            // Sends the 2 bytes of writeBuffer, then reads length bytes into
                            // readBuffer, in one call. A non-negative return counts as success and
                            // is shown as the ACK count; a negative return is reported as no
                            // acknowledgement.
                            ackCount = CH347Manager.getInstance().CH347StreamI2C_RetAck(usbDevice, 2, writeBuffer, length, readBuffer);
                            if (ackCount >= 0) {
                                // 读取成功，ackCount为成功收到的ACK数量
                                final int finalAckCount = ackCount;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TestToolsActivity.this, "读取数据成功,ACK计数: " + finalAckCount, Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // The bytes are formatted on the background thread and only the
                                // finished string goes to the views. Four bytes read as 0x01 0x02
                                // 0x03 0x04 appear as "01 02 03 04".
                                final String resultHex = bytesToHex(readBuffer);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        resultTextView.setText("读取结果: " + resultHex); // 在 resultTextView 中显示读取结果
                                        // Putting the result in the data field lets the same bytes
                                        // be written back with the write button.
                                        i2cDataEdit.setText(resultHex);
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                // On a negative return, readBuffer is not shown and the data field
                                // keeps its old text.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TestToolsActivity.this, "读取数据失败,可能没有ACK响应", Toast.LENGTH_SHORT).show();
                                        resultTextView.setText("读取数据失败,可能没有ACK响应");
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "IICHIBManager未初始化", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("IICHIBManager未初始化");
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Errors raised by the library call itself get the "I2C读取失败" message,
                        // while parsing errors reach the outer catch.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TestToolsActivity.this, "I2C读取失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                resultTextView.setText("I2C读取失败: " + e.getMessage());
                                // 隐藏加载动画
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TestToolsActivity.this, "读取失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            resultTextView.setText("读取失败: " + e.getMessage());
                            // 隐藏加载动画
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Uses the same checks as readI2CData, but requires the data field instead of the length. The
     * hex text is turned into bytes and sent after the address and offset in one write with no
     * read phase.
     */
    private void writeI2CData() {
        if (usbDevice == null) {
            Toast.makeText(this, "USB设备未连接", Toast.LENGTH_SHORT).show();
            return;
        }

        final String addressStr = i2cAddressEdit.getText().toString().trim();
        final String offsetStr = i2cOffsetEdit.getText().toString().trim();
        final String dataStr = i2cDataEdit.getText().toString().trim();

        // Only the length field is ignored here, so a write never depends on it.
        if (addressStr.isEmpty() || offsetStr.isEmpty() || dataStr.isEmpty()) {
            Toast.makeText(this, "请填写完整的I2C配置和数据", Toast.LENGTH_SHORT).show();
            return;
        }

        // 创建加载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在写入数据,请稍候...");
        builder.setCancelable(false); // 禁止点击任意地方关闭对话框
        final AlertDialog dialog = builder.create();
        // 显示加载动画
        dialog.show();

        // 在子线程中执行I2C写入操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int addr = Integer.parseInt(addressStr, 16);
                    int offset = Integer.parseInt(offsetStr, 16);
                    // hexToBytes throws on non-hex characters or an odd number of digits; both end
                    // in the outer catch's "写入失败" message.
                    byte[] data = hexToBytes(dataStr);
                    int ackCount = 0;

                    // 创建包含设备地址、内部地址和数据的缓冲区
                    byte[] buffer = new byte[data.length + 2];
                    buffer[0] = (byte) addr;  // 设备地址
                    buffer[1] = (byte) offset; // 内部地址
                    System.arraycopy(data, 0, buffer, 2, data.length);

                    try {
                        // 确保IICHIBManager已经初始化
                        if (CH347Manager.getInstance() != null) {
                            // A read length of 0 with a null read buffer makes this a write-only
                            // transfer of all buffer.length bytes.
                            ackCount = CH347Manager.getInstance().CH347StreamI2C_RetAck(usbDevice, buffer.length, buffer, 0, null);
                            if (ackCount >= 0) {
                                // 写入成功，ackCount为成功收到的ACK数量
                                final int finalAckCount = ackCount;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TestToolsActivity.this, "写入数据成功,ACK计数: " + finalAckCount, Toast.LENGTH_SHORT).show();
                                    }
                                });

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows the data as typed, not the parsed bytes.
                                        resultTextView.setText("写入成功: " + dataStr); // 在 resultTextView 中显示写入信息
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TestToolsActivity.this, "写入数据失败,可能没有ACK响应", Toast.LENGTH_SHORT).show();
                                        resultTextView.setText("写入数据失败,可能没有ACK响应");
                                        // 隐藏加载动画
                                        dialog.dismiss();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TestToolsActivity.this, "IICHIBManager未初始化", Toast.LENGTH_SHORT).show();
                                    resultTextView.setText("IICHIBManager未初始化");
                                    // 隐藏加载动画
                                    dialog.dismiss();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Exceptions from the library call are reported as "I2C写入失败", separate
                        // from input errors.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TestToolsActivity.this, "I2C写入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                resultTextView.setText("I2C写入失败: " + e.getMessage());
                                // 隐藏加载动画
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TestToolsActivity.this, "写入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            resultTextView.setText("写入失败: " + e.getMessage());
                            // 隐藏加载动画
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * After the connection check, it only shows a notice in a toast and in resultTextView; nothing
     * is read from the device.
     */
    private void readSPIData() {
        try {
            if (usbDevice == null) {
                Toast.makeText(this, "USB设备未连接", Toast.LENGTH_SHORT).show();
                return;
            }

            // SPI读取功能暂未实现，显示提示
            Toast.makeText(this, "SPI读取功能暂未实现", Toast.LENGTH_SHORT).show();
            resultTextView.setText("SPI读取功能暂未实现");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "读取失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            resultTextView.setText("读取失败: " + e.getMessage());
        }
    }

    // 初始化GPIO控件和事件监听器
    private void initGPIOControls() {
        // 获取GPIO控件
        gpio4Enable = findViewById(R.id.gpio4_enable);
        gpio4Dir = findViewById(R.id.gpio4_dir);
        gpio4In = findViewById(R.id.gpio4_in);
        gpio4Out = findViewById(R.id.gpio4_out);
        gpio4Value = findViewById(R.id.gpio4_value);

        gpio6Enable = findViewById(R.id.gpio6_enable);
        gpio6Dir = findViewById(R.id.gpio6_dir);
        gpio6In = findViewById(R.id.gpio6_in);
        gpio6Out = findViewById(R.id.gpio6_out);
        gpio6Value = findViewById(R.id.gpio6_value);

        // These two buttons are switched with the device state by updateButtonStates, so this
        // lookup must happen before that method first runs, as initUI arranges.
        gpioReadButton = findViewById(R.id.gpio_read_button);
        gpioWriteButton = findViewById(R.id.gpio_write_button);

        // 设置按钮点击事件
        gpioReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readGPIOStatus();
            }
        });

        gpioWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGPIOStatus();
            }
        });
    }

    // 读取GPIO状态
    private void readGPIOStatus() {
        // The GPIO read runs directly in the click handler, with no dialog or background thread.
        if (usbDevice == null) {
            Toast.makeText(this, "USB设备未连接", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // GPIOStatus holds one direction byte and one level byte for all pins. This screen
            // looks only at bit 0x10 for GPIO4 and bit 0x40 for GPIO6.
            GPIOStatus status = CH347Manager.getInstance().CH347GPIO_Get(usbDevice);
            byte direction = status.getDir();
            byte value = status.getValue();

            // 更新GPIO4控件状态
            boolean gpio4IsOut = (direction & 0x10) != 0;
            // A set direction bit means output and a clear bit means input. Example: direction
            // 0x50 and value 0x10 show both pins as outputs, with GPIO4 high and GPIO6 low.
            boolean gpio4HighLevel = (value & 0x10) != 0;

            gpio4In.setChecked(!gpio4IsOut);
            gpio4Out.setChecked(gpio4IsOut);
            // The enable box is not changed by a read; only direction and level are shown.
            gpio4Value.setChecked(gpio4HighLevel);

            // 更新GPIO6控件状态
            boolean gpio6IsOut = (direction & 0x40) != 0;
            boolean gpio6HighLevel = (value & 0x40) != 0;

            gpio6In.setChecked(!gpio6IsOut);
            gpio6Out.setChecked(gpio6IsOut);
            gpio6Value.setChecked(gpio6HighLevel);

            Toast.makeText(this, "GPIO状态读取成功", Toast.LENGTH_SHORT).show();
            // Shown only when CH347GPIO_Get returned without throwing.
            resultTextView.setText("GPIO状态读取成功");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "读取GPIO状态失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            resultTextView.setText("读取GPIO状态失败: " + e.getMessage());
        }
    }

    // 设置GPIO状态
    private void setGPIOStatus() {
        // Builds three bit masks from the check boxes and sends them in one CH347GPIO_Set call. A
        // pin whose enable box is clear adds zeros to all three masks.
        if (usbDevice == null) {
            Toast.makeText(this, "USB设备未连接", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The masks start at zero and only ever gain bits, so bits for all other pins are
            // always sent as 0.
            byte enable = 0x00;
            byte dir = 0x00;
            byte value = 0x00;

            // 配置GPIO4
            if (gpio4Enable.isChecked()) {
                enable |= 0x10; // GPIO4对应的位掩码

                // Level bits are set only for outputs; an input pin's value box is ignored.
                // Example: GPIO4 enabled as a high output and GPIO6 enabled as an input give
                // enable 0x50, dir 0x10 and value 0x10.
                if (gpio4Out.isChecked()) {
                    dir |= 0x10; // 设置为输出

                    if (gpio4Value.isChecked()) {
                        value |= 0x10; // 设置为高电平
                    }
                }
            }

            // 配置GPIO6
            if (gpio6Enable.isChecked()) {
                // The compound |= on a byte includes the narrowing cast, so no explicit (byte) is
                // needed.
                enable |= 0x40; // GPIO6对应的位掩码

                if (gpio6Out.isChecked()) {
                    dir |= 0x40; // 设置为输出

                    if (gpio6Value.isChecked()) {
                        value |= 0x40; // 设置为高电平
                    }
                }
            }

            // 设置GPIO状态
            CH347Manager.getInstance().CH347GPIO_Set(usbDevice, enable, dir, value);

            // Reported as success whenever the set call did not throw.
            Toast.makeText(this, "GPIO状态设置成功", Toast.LENGTH_SHORT).show();
            resultTextView.setText("GPIO状态设置成功");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "设置GPIO状态失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            resultTextView.setText("设置GPIO状态失败: " + e.getMessage());
        }
    }

    /**
     * Checks the connection and that the SPI data field is not blank, then only shows a notice;
     * the data is neither parsed nor sent.
     */
    private void writeSPIData() {
        try {
            if (usbDevice == null) {
                Toast.makeText(this, "USB设备未连接", Toast.LENGTH_SHORT).show();
                return;
            }

            // Trimmed, so a field holding only spaces is treated as empty.
            final String dataStr = spiDataEdit.getText().toString().trim();
            if (dataStr.isEmpty()) {
                Toast.makeText(this, "请填写SPI数据", Toast.LENGTH_SHORT).show();
                return;
            }

            // SPI写入功能暂未实现，显示提示
            Toast.makeText(this, "SPI写入功能暂未实现", Toast.LENGTH_SHORT).show();
            resultTextView.setText("SPI写入功能暂未实现");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "写入失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            resultTextView.setText("写入失败: " + e.getMessage());
        }
    }

    /**
     * Formats each byte as two uppercase hex digits followed by a space, then trims the last
     * space. %02X on a negative byte prints its unsigned value, so {0x0A, (byte) 0xFF} gives "0A
     * FF". An empty array gives an empty string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * Removes all whitespace, then reads two hex digits per byte, in either letter case. Example:
     * "0a 1B\nff" becomes "0a1Bff" and then {0x0A, 0x1B, (byte) 0xFF}, where the cast turns 255
     * into -1. An odd digit count makes the last substring run past the end and throw, and a
     * non-hex pair throws NumberFormatException.
     */
    private byte[] hexToBytes(String hex) {
        // 移除所有空白字符
        hex = hex.replaceAll("\\s+", "");

        // The size uses integer division, so "abc" gives a 1-element array, and the loop then
        // throws on the unmatched third digit.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }
}
