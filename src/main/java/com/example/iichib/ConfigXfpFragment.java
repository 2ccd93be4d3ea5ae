package com.example.iichib;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import cn.zenmerel.ch347lib.CH347Manager;

import java.util.ArrayList;

/**
 * Edits the XFP settings kept in the "ConfigPrefs" preferences file. Controls and fields are kept
 * in step by listeners, and values are persisted only by saveConfig.
 */
public class ConfigXfpFragment extends Fragment {
    private static final String PREF_NAME = "ConfigPrefs";

    // 配置参数的Key
    private static final String KEY_WRITE_WAIT = "xfp_writeWait";
    private static final String KEY_EXTRA_WAIT = "xfp_extraWait";
    private static final String KEY_AUTO_PAGE_SIZE = "xfp_autoPageSize";
    private static final String KEY_PAGE_SIZE = "xfp_pageSize";
    private static final String KEY_AUTO_READ = "xfp_autoRead";
    private static final String KEY_PASSWORD_ADDRESS = "xfp_passwordAddress";
    private static final String KEY_PASSWORD = "xfp_password";
    private static final String KEY_USE_LOCAL_PASSWORD = "xfp_useLocalPassword";
    private static final String KEY_USE_CLOUD_PASSWORD = "xfp_useCloudPassword";
    private static final String KEY_GPIO4_CONTROL_ENABLED = "xfp_gpio4ControlEnabled";
    private static final String KEY_GPIO4_INTERVAL = "xfp_gpio4Interval";
    private static final String KEY_VERIFY_WRITE_READ = "xfp_verifyWriteRead";
    private static final String KEY_SAVE_AFTER_READ = "xfp_saveAfterRead";

    private SeekBar seekBarWriteWait;
    private EditText editTextWriteWait;
    private SeekBar seekBarExtraWait;
    private EditText editTextExtraWait;
    private TextView textViewPreview;
    private Button buttonSaveConfig;
    private Button buttonResetConfig;
    private Button buttonFastest;
    private Button buttonMostStable;

    private CheckBox checkboxAutoPageSize;
    private Spinner spinnerPageSize;
    private CheckBox checkboxAutoRead;
    private EditText enterAddrEdit;
    private EditText enterPasswordEdit;
    private CheckBox checkboxLocalPassword;
    private CheckBox checkboxCloudPassword;
    private CheckBox checkboxGpio4Control;
    private EditText editTextGpio4Interval;
    private CheckBox checkboxVerifyWriteRead;
    private CheckBox checkboxSaveAfterRead;

    private SharedPreferences sharedPreferences;

    private int writeWait = 20;        // 写等待时间(ms)
    private int extraWait = 0;         // 额外等待时间(ms)
    private boolean autoPageSize = true;   // 自动页大小模式
    private int pageSize = 8;             // 页大小
    private boolean autoRead = true;        // 自动读取
    private String passwordAddress = "7B"; // 密码地址
    private String password = "";         // 密码值
    private boolean useLocalPassword = true; // 使用本地密码
    private boolean useCloudPassword = false; // 使用云端密码
    // 云端密码包, 主页写入时使用
    private final CloudPasswordPack cloudPasswordPack = new CloudPasswordPack();
    private boolean gpio4ControlEnabled = false; // GPIO4控制开关
    private int gpio4Interval = 500;         // GPIO4控制间隔(ms)
    private boolean verifyWriteRead = true;  // 写入验证读取
    private boolean saveAfterRead = true;    // 读取后自动保存 - 默认为true

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xfp_config, container, false);

        // Order matters. initViews sets sharedPreferences, which loadConfig reads, and loadConfig
        // fills the views before any listener exists. Stored values therefore reach the fields
        // unchanged, and a stored cloud choice does not start a fetch from the checkbox listener.
        initViews(view);
        loadConfig();
        setListeners();

        // 离线登录时只能使用本地密码
        Bundle args = getArguments();
        // Listeners are attached by now. Checking the local box also clears the cloud box through
        // its listener, and clearing the cloud box starts no fetch.
        if (args != null && args.getBoolean("is_offline_login", false)) {
            useCloudPassword = false;
            useLocalPassword = true;

            checkboxCloudPassword.setChecked(false);
            checkboxLocalPassword.setChecked(true);
            checkboxCloudPassword.setVisibility(View.GONE);

            // Saved at once so that a cloud choice stored earlier is not loaded again on the next
            // start.
            saveConfig(); // 保存
        } else {
            checkboxCloudPassword.setVisibility(View.VISIBLE);

            if (useCloudPassword) {
                Toast.makeText(getActivity(), "正在从服务器获取密码，请稍候...", Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The network call runs off the UI thread. Only the result is handed back
                        // to show a toast.
                        SocketClient.getInstance().setPasswordPackCallback(cloudPasswordPack);
                        int op = SocketClient.getInstance().GetPasswordPack(1);
                        final android.app.Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A positive result counts as success. Zero or negative is
                                // reported as a network failure.
                                if (op > 0) {
                                    Toast.makeText(activity, "密码获取成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "密码获取失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        }

        // loadConfig does not refresh the preview, so it is drawn here once the final values are
        // known.
        updatePreview();

        return view;
    }

    private void initViews(View view) {
        // 写入等待
        seekBarWriteWait = view.findViewById(R.id.seekbar_write_wait);
        editTextWriteWait = view.findViewById(R.id.edittext_write_wait);

        // 额外等待时间
        seekBarExtraWait = view.findViewById(R.id.seekbar_i2c_rate);
        editTextExtraWait = view.findViewById(R.id.edittext_i2c_rate);

        // 预览
        textViewPreview = view.findViewById(R.id.textview_preview);

        buttonSaveConfig = view.findViewById(R.id.button_save_config);
        buttonResetConfig = view.findViewById(R.id.button_reset_config);
        buttonFastest = view.findViewById(R.id.button_fastest);
        buttonMostStable = view.findViewById(R.id.button_most_stable);

        checkboxAutoPageSize = view.findViewById(R.id.checkbox_auto_page_size);
        spinnerPageSize = view.findViewById(R.id.spinner_page_size);
        checkboxAutoRead = view.findViewById(R.id.checkbox_auto_read);
        enterAddrEdit = view.findViewById(R.id.enter_addr_edit);
        enterPasswordEdit = view.findViewById(R.id.enter_password_edit);
        checkboxLocalPassword = view.findViewById(R.id.checkbox_local_password);
        checkboxCloudPassword = view.findViewById(R.id.checkbox_cloud_password);
        checkboxGpio4Control = view.findViewById(R.id.checkbox_gpio4_control);
        editTextGpio4Interval = view.findViewById(R.id.edittext_gpio4_interval);
        checkboxVerifyWriteRead = view.findViewById(R.id.checkbox_verify_write_read);
        checkboxSaveAfterRead = view.findViewById(R.id.checkbox_save_after_read);

        sharedPreferences = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private void setListeners() {
        // 写入等待时间进度条监听
        seekBarWriteWait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar moves in 10 ms steps: progress 5 gives 50 ms.
                writeWait = progress * 10;
                editTextWriteWait.setText(String.valueOf(writeWait));
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 写入等待时间编辑框监听
        editTextWriteWait.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.parseInt(s.toString());
                    // Accepts 0 to 990 ms. Empty, non-numeric or out-of-range text leaves
                    // writeWait and the bar unchanged.
                    if (value >= 0 && value <= 990) {
                        writeWait = value;
                        // Typed values need not be multiples of 10. When setProgress moves the
                        // bar, though, onProgressChanged writes progress * 10 back into the field:
                        // typing 25 while the bar is at 0 moves it to 2 and leaves 20 in both
                        // places. Setting the same progress fires no callback, so the two
                        // listeners do not loop.
                        seekBarWriteWait.setProgress(value / 10);
                        updatePreview();
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        });

        // 额外等待时间进度条监听
        seekBarExtraWait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                extraWait = progress * 10;
                editTextExtraWait.setText(String.valueOf(extraWait));
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 额外等待时间编辑框监听
        editTextExtraWait.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.parseInt(s.toString());
                    // Same rule as the write wait: 0 to 990 ms, and anything else is ignored.
                    if (value >= 0 && value <= 990) {
                        extraWait = value;
                        seekBarExtraWait.setProgress(value / 10);
                        updatePreview();
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        });

        // 保存配置按钮监听
        buttonSaveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfig();
                Toast.makeText(getActivity(), "配置已保存", Toast.LENGTH_SHORT).show();

                // 保存后切换到第二页
                if (getActivity() instanceof XfpMainActivity) {
                    ViewPager2 viewPager = ((XfpMainActivity) getActivity()).findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        // Index 1 is the page after this configuration page. The change is
                        // animated.
                        viewPager.setCurrentItem(1, true);
                    } else {
                        Toast.makeText(getActivity(), "ViewPager not found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Activity not XfpMainActivity", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 恢复默认按钮监听
        buttonResetConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetConfig();
                Toast.makeText(getActivity(), "已恢复默认配置", Toast.LENGTH_SHORT).show();
            }
        });

        // 最快速度按钮监听
        buttonFastest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presets only change the in-memory values and controls. They are written to
                // storage only by Save or Reset.
                writeWait = 0;
                extraWait = 0;
                updateControls();
                Toast.makeText(getActivity(), "已设置为最快模式", Toast.LENGTH_SHORT).show();
            }
        });

        // 最稳速度按钮监听
        buttonMostStable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeWait = 100;
                extraWait = 50;
                updateControls();
                Toast.makeText(getActivity(), "已设置为最稳模式", Toast.LENGTH_SHORT).show();
            }
        });

        // 自动页大小模式复选框监听
        checkboxAutoPageSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoPageSize = isChecked;
                spinnerPageSize.setEnabled(!isChecked);
            }
        });

        // 自动读取复选框监听
        checkboxAutoRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoRead = isChecked;
            }
        });

        // 使用本地密码复选框监听
        checkboxLocalPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useLocalPassword = isChecked;
                // Checking either box clears the other. Clearing one never checks the other, so
                // both can end up off.
                if (isChecked) {
                    checkboxCloudPassword.setChecked(false);
                }
            }
        });

        // 使用云端密码复选框监听
        checkboxCloudPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useCloudPassword = isChecked;
                // Every fresh check starts a new fetch, even if one is already running.
                if (isChecked) {
                    checkboxLocalPassword.setChecked(false);
                    // 从服务器获取密码
                    Toast.makeText(getActivity(), "正在从服务器获取密码，请稍候...", Toast.LENGTH_SHORT).show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SocketClient.getInstance().setPasswordPackCallback(cloudPasswordPack);
                            int op = SocketClient.getInstance().GetPasswordPack(1);
                            final android.app.Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (op > 0) {
                                        Toast.makeText(activity, "密码获取成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity, "密码获取失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        // 密码地址编辑框监听
        enterAddrEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Stored as typed, with no hex or length check. The default is the text "7B".
                passwordAddress = s.toString();
            }
        });

        // 密码值编辑框监听
        enterPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                password = s.toString();
            }
        });

        // GPIO4控制复选框监听
        checkboxGpio4Control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gpio4ControlEnabled = isChecked;
            }
        });

        // GPIO4控制间隔编辑框监听
        editTextGpio4Interval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.parseInt(s.toString());
                    // Accepts 0 to 9999 ms. Other input keeps the previous interval and has no
                    // range to snap to.
                    if (value >= 0 && value <= 9999) {
                        gpio4Interval = value;
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        });

        // 写入验证读取复选框监听
        checkboxVerifyWriteRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                verifyWriteRead = isChecked;
            }
        });

        // 读取后自动保存复选框监听
        checkboxSaveAfterRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveAfterRead = isChecked;
            }
        });
    }

    private void updatePreview() {
        // 计算两种模式下的等待时间
        int totalWait = writeWait + 100 + extraWait;
        String previewText = "自动页大小模式等待时间: " + totalWait + "ms\n" +
                "固定页大小模式等待时间: " + writeWait + "ms";
        textViewPreview.setText(previewText);
    }

    private void loadConfig() {
        // 从SharedPreferences加载配置
        writeWait = sharedPreferences.getInt(KEY_WRITE_WAIT, 20);
        extraWait = sharedPreferences.getInt(KEY_EXTRA_WAIT, 0);
        autoPageSize = sharedPreferences.getBoolean(KEY_AUTO_PAGE_SIZE, true);
        pageSize = sharedPreferences.getInt(KEY_PAGE_SIZE, 8);
        autoRead = sharedPreferences.getBoolean(KEY_AUTO_READ, true);
        passwordAddress = sharedPreferences.getString(KEY_PASSWORD_ADDRESS, "7B");
        password = sharedPreferences.getString(KEY_PASSWORD, "");
        useLocalPassword = sharedPreferences.getBoolean(KEY_USE_LOCAL_PASSWORD, true);
        useCloudPassword = sharedPreferences.getBoolean(KEY_USE_CLOUD_PASSWORD, false);
        // These defaults, not the field initializers, apply when nothing is stored, so GPIO4
        // control starts enabled here.
        gpio4ControlEnabled = sharedPreferences.getBoolean(KEY_GPIO4_CONTROL_ENABLED, true);
        gpio4Interval = sharedPreferences.getInt(KEY_GPIO4_INTERVAL, 500);
        verifyWriteRead = sharedPreferences.getBoolean(KEY_VERIFY_WRITE_READ, true);
        saveAfterRead = sharedPreferences.getBoolean(KEY_SAVE_AFTER_READ, true); // 默认为true

        // 更新UI
        seekBarWriteWait.setProgress(writeWait / 10);
        editTextWriteWait.setText(String.valueOf(writeWait));
        seekBarExtraWait.setProgress(extraWait / 10);
        editTextExtraWait.setText(String.valueOf(extraWait));

        checkboxAutoPageSize.setChecked(autoPageSize);
        spinnerPageSize.setEnabled(!autoPageSize);

        // 设置页大小Spinner选中项
        int[] pageSizes = {1, 2, 4, 8, 16, 32, 64, 128};
        // A stored size missing from this table leaves the spinner on its current item, and the
        // next save takes that item's size.
        for (int i = 0; i < pageSizes.length; i++) {
            if (pageSizes[i] == pageSize) {
                spinnerPageSize.setSelection(i);
                break;
            }
        }

        checkboxAutoRead.setChecked(autoRead);
        enterAddrEdit.setText(passwordAddress);
        enterPasswordEdit.setText(password);
        checkboxLocalPassword.setChecked(useLocalPassword);
        checkboxCloudPassword.setChecked(useCloudPassword);
        checkboxSaveAfterRead.setChecked(saveAfterRead);
        checkboxVerifyWriteRead.setChecked(verifyWriteRead);
        checkboxGpio4Control.setChecked(gpio4ControlEnabled);
        editTextGpio4Interval.setText(String.valueOf(gpio4Interval));
    }

    private void saveConfig() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_WRITE_WAIT, writeWait);
        editor.putInt(KEY_EXTRA_WAIT, extraWait);
        editor.putBoolean(KEY_AUTO_PAGE_SIZE, autoPageSize);

        // 保存页大小Spinner选中项
        int selectedPosition = spinnerPageSize.getSelectedItemPosition();
        int[] pageSizes = {1, 2, 4, 8, 16, 32, 64, 128};
        // The position indexes this table directly, so the spinner must have a selection and list
        // these eight sizes in this order. The pageSize field is overwritten from the spinner even
        // when auto page size is on.
        pageSize = pageSizes[selectedPosition];
        editor.putInt(KEY_PAGE_SIZE, pageSize);

        editor.putBoolean(KEY_AUTO_READ, autoRead);
        editor.putString(KEY_PASSWORD_ADDRESS, passwordAddress);
        editor.putString(KEY_PASSWORD, password);
        editor.putBoolean(KEY_USE_LOCAL_PASSWORD, useLocalPassword);
        editor.putBoolean(KEY_USE_CLOUD_PASSWORD, useCloudPassword);
        editor.putBoolean(KEY_GPIO4_CONTROL_ENABLED, gpio4ControlEnabled);
        editor.putInt(KEY_GPIO4_INTERVAL, gpio4Interval);
        editor.putBoolean(KEY_VERIFY_WRITE_READ, verifyWriteRead);
        editor.putBoolean(KEY_SAVE_AFTER_READ, saveAfterRead);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Pushes every field back into its control. Listeners are attached, so these calls fire them,
     * but each one stores the value it was given, apart from the wait snapping described above.
     */
    private void updateControls() {
        // 更新UI控件以匹配当前配置值
        seekBarWriteWait.setProgress(writeWait / 10);
        editTextWriteWait.setText(String.valueOf(writeWait));
        seekBarExtraWait.setProgress(extraWait / 10);
        editTextExtraWait.setText(String.valueOf(extraWait));

        checkboxAutoPageSize.setChecked(autoPageSize);
        spinnerPageSize.setEnabled(!autoPageSize);

        // 更新页大小Spinner
        int[] pageSizes = {1, 2, 4, 8, 16, 32, 64, 128};
        for (int i = 0; i < pageSizes.length; i++) {
            if (pageSizes[i] == pageSize) {
                spinnerPageSize.setSelection(i);
                break;
            }
        }

        checkboxAutoRead.setChecked(autoRead);
        enterAddrEdit.setText(passwordAddress);
        enterPasswordEdit.setText(password);
        checkboxLocalPassword.setChecked(useLocalPassword);
        checkboxCloudPassword.setChecked(useCloudPassword);
        checkboxSaveAfterRead.setChecked(saveAfterRead);
        checkboxVerifyWriteRead.setChecked(verifyWriteRead);
        checkboxGpio4Control.setChecked(gpio4ControlEnabled);
        editTextGpio4Interval.setText(String.valueOf(gpio4Interval));
        checkboxSaveAfterRead.setChecked(saveAfterRead);

        updatePreview();
    }

    private void resetConfig() {
        // 重置为默认配置
        writeWait = 20;
        extraWait = 0;
        autoPageSize = true;
        pageSize = 8;
        autoRead = true;
        passwordAddress = "7B";
        password = "";
        useLocalPassword = true;
        useCloudPassword = false;
        gpio4ControlEnabled = true;
        gpio4Interval = 500;
        verifyWriteRead = true;
        saveAfterRead = true;

        // 更新控件
        updateControls();

        // 保存配置
        saveConfig();
    }

    // Getter方法 - 提供配置值给其他组件使用
    public int getWriteWait() {
        // Getters return the in-memory values, which include unsaved edits and can differ from
        // what is stored.
        return writeWait;
    }

    public int getExtraWait() {
        return extraWait;
    }

    public boolean isAutoPageSize() {
        return autoPageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isAutoRead() {
        return autoRead;
    }

    public String getPasswordAddress() {
        return passwordAddress;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseLocalPassword() {
        return useLocalPassword;
    }

    public boolean isUseCloudPassword() {
        return useCloudPassword;
    }

    public ArrayList<String> getCloudPasswords() {
        return cloudPasswordPack.getPasswords();
    }

    public boolean isGpio4ControlEnabled() {
        return gpio4ControlEnabled;
    }

    public int getGpio4Interval() {
        return gpio4Interval;
    }

    public boolean isVerifyWriteRead() {
        return verifyWriteRead;
    }

    public boolean isSaveAfterRead() {
        return saveAfterRead;
    }

    // GPIO4控制方法
    public void controlGpio4(int interval) {
        // Disabled control returns before touching USB, so the interval argument is ignored.
        if (!gpio4ControlEnabled) return;

        try {
            CH347Manager ch347Manager = CH347Manager.getInstance();
            if (ch347Manager != null) {
                // 枚举设备
                ArrayList<UsbDevice> deviceList = ch347Manager.enumDevice();
                if (deviceList != null && deviceList.size() > 0) {
                    // Only the first enumerated device is driven. With no devices, or no manager,
                    // the call does nothing.
                    UsbDevice usbDevice = deviceList.get(0);
                    if (usbDevice != null) {
                        ch347Manager.openDevice(usbDevice);
                        // Mask 0x10 selects bit 4 only, and the value sets it high. The same mask
                        // with value 0x00 below drives it low again, giving a pulse of the given
                        // length.
                        ch347Manager.CH347GPIO_Set(usbDevice, (byte) 0x10, (byte) 0x10, (byte) 0x10); // GPIO4为高电平
                        // Blocks the calling thread for the whole interval, up to 9999 ms from the
                        // edit field, so a caller on the UI thread freezes the screen that long.
                        Thread.sleep(interval);
                        ch347Manager.CH347GPIO_Set(usbDevice, (byte) 0x10, (byte) 0x10, (byte) 0x00); // GPIO4为低电平
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including an interrupted sleep, is printed and swallowed, and the
            // caller is not told.
            e.printStackTrace();
        }
    }

    // 使用配置的间隔控制GPIO4
    public void controlGpio4() {
        // Uses the last valid interval typed, whether or not it has been saved.
        int interval = getGpio4Interval();
        controlGpio4(interval);
    }
}
