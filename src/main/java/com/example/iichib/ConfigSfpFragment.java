package com.example.iichib;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
 * Configuration page for the SFP workflow. It holds the current settings in fields, keeps them in
 * sync with the controls and persists them to SharedPreferences. The getters return the live
 * values, which may include edits not yet saved.
 */
public class ConfigSfpFragment extends Fragment {

    // UI控件
    private SeekBar seekBarWriteWait;
    private EditText editTextWriteWait;
    private SeekBar seekBarExtraWait;
    private EditText editTextExtraWait;
    private TextView textViewPreview;
    private Button buttonSaveConfig;
    private Button buttonResetConfig;
    private Button buttonFastest;
    private Button buttonMostStable;

    // 密码写入及页大小相关控件
    private SeekBar seekBarWriteWaitPw;
    private EditText editTextWriteWaitPw;
    private SeekBar seekBarExtraWaitPw;
    private EditText editTextExtraWaitPw;
    private EditText editTextPwAfterWait;
    private CheckBox checkboxAutoPageSize;
    private Spinner spinnerPageSize;
    private CheckBox checkboxAutoRead;
    private EditText enterAddrEdit;
    private EditText enterPasswordEdit;
    private CheckBox checkboxLocalPassword;
    private CheckBox checkboxCloudPassword;

    // GPIO4控制控件
    private CheckBox checkboxGpio4Control;
    private EditText editTextGpio4Interval;

    // 数据校验配置控件
    private CheckBox checkboxVerifyWriteRead;
    private CheckBox checkboxSaveAfterRead;
    private EditText enterVerifyAddrEdit;
    private EditText enterVerifyDataEdit;

    // 配置数据
    private int writeWait = 250;
    private int extraWait = 50;
    private int writeWaitPw = 100;
    private int extraWaitPw = 100;
    private int pwAfterWait = 0;
    private boolean autoPageSize = true;
    private int pageSize = 8; // 默认8字节页大小
    private boolean autoRead = true;
    private String passwordAddress = "7B";
    private String password = "";
    private boolean useLocalPassword = true;
    private boolean useCloudPassword = false;
    // 云端密码包, 主页写入时使用
    private final CloudPasswordPack cloudPasswordPack = new CloudPasswordPack();

    // GPIO4控制数据
    private boolean gpio4ControlEnabled = false;
    private int gpio4Interval = 500;

    // 数据校验配置数据
    private boolean verifyWriteRead = true;
    private boolean saveAfterRead = true;
    private String verifyAddress = "";   // 默认地址
    private String verifyData = "";        // 默认待校验数据

    // 页选择和密码程序密码数据
    private CheckBox checkboxEnablePageSelect;
    private EditText editTextPageNumber;
    private CheckBox checkboxEnableReadPassword;

    private boolean enablePageSelect = false;
    private int pageNumber = 0;
    private boolean enableReadPassword = false;

    // 配置存储
    private SharedPreferences sharedPreferences;
    private static final String PREF_NAME = "ConfigPrefs";
    private static final String KEY_WRITE_WAIT = "sfp_writeWait";
    private static final String KEY_EXTRA_WAIT = "sfp_extraWait";
    private static final String KEY_WRITE_WAIT_PW = "sfp_writeWaitPw";
    private static final String KEY_EXTRA_WAIT_PW = "sfp_extraWaitPw";
    private static final String KEY_PW_AFTER_WAIT = "sfp_pwAfterWait";
    private static final String KEY_AUTO_PAGE_SIZE = "sfp_autoPageSize";
    private static final String KEY_PAGE_SIZE = "sfp_pageSize";
    private static final String KEY_AUTO_READ = "sfp_autoRead";
    private static final String KEY_PASSWORD_ADDRESS = "sfp_passwordAddress";
    private static final String KEY_PASSWORD = "sfp_password";
    private static final String KEY_USE_LOCAL_PASSWORD = "sfp_useLocalPassword";
    private static final String KEY_USE_CLOUD_PASSWORD = "sfp_useCloudPassword";
    private static final String KEY_GPIO4_CONTROL_ENABLED = "sfp_gpio4ControlEnabled";
    private static final String KEY_GPIO4_INTERVAL = "sfp_gpio4Interval";
    private static final String KEY_VERIFY_WRITE_READ = "sfp_verifyWriteRead";
    private static final String KEY_SAVE_AFTER_READ = "sfp_saveAfterRead";
    private static final String KEY_VERIFY_ADDRESS = "sfp_verifyAddress";
    private static final String KEY_VERIFY_DATA = "sfp_verifyData";
    private static final String KEY_ENABLE_PAGE_SELECT = "sfp_enablePageSelect";
    private static final String KEY_PAGE_NUMBER = "sfp_pageNumber";
    private static final String KEY_ENABLE_READ_PASSWORD = "sfp_enableReadPassword";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sfp_config, container, false);

        // Order matters. initViews must run first because it creates the SharedPreferences that
        // loadConfig reads. loadConfig runs before setListeners, so its setText and setChecked
        // calls fire no watchers and no cloud fetch.
        initViews(view);
        loadConfig();
        setListeners();

        // 检查是否为离线登录，如果是则默认使用本地密码
        Bundle args = getArguments();
        // Offline login forces the local password, hides the cloud option and saves at once, so
        // the stored preference matches what is shown.
        if (args != null && args.getBoolean("is_offline_login", false)) {
            useCloudPassword = false;
            useLocalPassword = true;
            checkboxCloudPassword.setChecked(false);
            checkboxLocalPassword.setChecked(true);
            checkboxCloudPassword.setVisibility(View.GONE);
            saveConfig(); // 保存配置
        } else {
            // 在线登录，显示并启用云密码选项
            checkboxCloudPassword.setVisibility(View.VISIBLE);

            // 页面加载时立即向云端发送请求获取远程密码（仅在启用云密码时）
            if (useCloudPassword) {
                Toast.makeText(getActivity(), "正在从服务器获取密码，请稍候...", Toast.LENGTH_SHORT).show();
                // 在后台线程中执行请求，避免阻塞UI线程
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 调用GetPasswordPack方法获取密码
                        SocketClient.getInstance().setPasswordPackCallback(cloudPasswordPack);
                        int result = SocketClient.getInstance().GetPasswordPack(1);

                        // 切换回主线程更新UI
                        final android.app.Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 根据返回结果更新UI
                                if (result > 0) {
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

        updatePreview();

        return view;
    }

    private void initViews(View view) {
        seekBarWriteWait = view.findViewById(R.id.seekbar_write_wait);
        editTextWriteWait = view.findViewById(R.id.edittext_write_wait);
        seekBarExtraWait = view.findViewById(R.id.seekbar_i2c_rate);
        editTextExtraWait = view.findViewById(R.id.edittext_i2c_rate);
        textViewPreview = view.findViewById(R.id.textview_preview);
        buttonSaveConfig = view.findViewById(R.id.button_save_config);
        buttonResetConfig = view.findViewById(R.id.button_reset_config);

        // 初始化快捷按钮
        buttonFastest = view.findViewById(R.id.button_fastest);
        buttonMostStable = view.findViewById(R.id.button_most_stable);

        // 初始化密码写入及页大小相关控件
        seekBarWriteWaitPw = view.findViewById(R.id.seekbar_write_wait_pw);
        editTextWriteWaitPw = view.findViewById(R.id.edittext_write_wait_pw);
        seekBarExtraWaitPw = view.findViewById(R.id.seekbar_extra_wait_pw);
        editTextExtraWaitPw = view.findViewById(R.id.edittext_extra_wait_pw);
        editTextPwAfterWait = view.findViewById(R.id.edittext_pw_after_wait);
        checkboxAutoPageSize = view.findViewById(R.id.checkbox_auto_page_size);
        spinnerPageSize = view.findViewById(R.id.spinner_page_size);
        checkboxAutoRead = view.findViewById(R.id.checkbox_auto_read);
        enterAddrEdit = view.findViewById(R.id.enter_addr_edit);
        enterPasswordEdit = view.findViewById(R.id.enter_password_edit);
        checkboxLocalPassword = view.findViewById(R.id.checkbox_local_password);
        checkboxCloudPassword = view.findViewById(R.id.checkbox_cloud_password);

        // 初始化GPIO4控制控件
        checkboxGpio4Control = view.findViewById(R.id.checkbox_gpio4_control);
        editTextGpio4Interval = view.findViewById(R.id.edittext_gpio4_interval);

        // 初始化数据校验配置控件
        checkboxVerifyWriteRead = view.findViewById(R.id.checkbox_verify_write_read);
        checkboxSaveAfterRead = view.findViewById(R.id.checkbox_save_after_read);
        enterVerifyAddrEdit = view.findViewById(R.id.enter_verify_addr_edit);
        enterVerifyDataEdit = view.findViewById(R.id.enter_verify_data_edit);

        // 初始化页选择和密码程序密码控件
        checkboxEnablePageSelect = view.findViewById(R.id.checkbox_enable_page_select);
        editTextPageNumber = view.findViewById(R.id.edittext_page_number);
        checkboxEnableReadPassword = view.findViewById(R.id.checkbox_enable_read_password);

        // A private preferences file shared by key prefix; every key here starts with sfp_.
        sharedPreferences = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private void setListeners() {
        // SeekBar控制
        seekBarWriteWait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One step is 10 ms, so progress 25 gives 250 ms. The setText below triggers the
                // field's watcher, which calls setProgress with the same step. An unchanged
                // progress fires no further callback, so the update stops there.
                writeWait = progress * 10; // 每步10ms
                editTextWriteWait.setText(String.valueOf(writeWait));
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // EditText控制
        editTextWriteWait.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or non-numeric text, or values outside 0 to 990, leave writeWait
                // unchanged. The seek bar gets value / 10, so a typed 255 maps to step 25 while
                // writeWait keeps 255 unless the step itself changed.
                try {
                    int value = Integer.parseInt(s.toString());
                    if (value >= 0 && value <= 990) {
                        writeWait = value;
                        seekBarWriteWait.setProgress(value / 10);
                        updatePreview();
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        });

        seekBarExtraWait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                extraWait = progress * 10; // 每步10ms
                editTextExtraWait.setText(String.valueOf(extraWait));
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        editTextExtraWait.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.parseInt(s.toString());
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

        // 密码写入等待时间的监听器
        seekBarWriteWaitPw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The password waits are not part of the preview, so these listeners skip
                // updatePreview.
                writeWaitPw = progress * 10;
                editTextWriteWaitPw.setText(String.valueOf(writeWaitPw));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        editTextWriteWaitPw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.parseInt(s.toString());
                    if (value >= 0 && value <= 990) {
                        writeWaitPw = value;
                        seekBarWriteWaitPw.setProgress(value / 10);
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        });

        seekBarExtraWaitPw.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                extraWaitPw = progress * 10;
                editTextExtraWaitPw.setText(String.valueOf(extraWaitPw));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        editTextExtraWaitPw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.parseInt(s.toString());
                    if (value >= 0 && value <= 990) {
                        extraWaitPw = value;
                        seekBarExtraWaitPw.setProgress(value / 10);
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        });

        editTextPwAfterWait.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Accepts 0 to 9999 ms. Anything else, including an empty field, keeps the
                // previous value.
                try {
                    int value = Integer.parseInt(s.toString());
                    if (value >= 0 && value <= 9999) {
                        pwAfterWait = value;
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        });

        // 按钮控制
        buttonSaveConfig.setOnClickListener(new View.OnClickListener() {
            // Saves first, then moves the pager to its second page. The page change happens only
            // when hosted by SfpMainActivity.
            @Override
            public void onClick(View v) {
                saveConfig();

                // 跳转到第二个页面
                if (getActivity() instanceof SfpMainActivity) {
                    ViewPager2 viewPager = ((SfpMainActivity) getActivity()).findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, true);
                    }
                }
            }
        });

        buttonResetConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetConfig();
            }
        });

        // 最快按钮设置所有等待时间为0
        buttonFastest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeWait = 0;
                extraWait = 0;
                writeWaitPw = 0;
                extraWaitPw = 0;
                updateControls();
            }
        });

        // 最稳定按钮设置写入等待为200，其余等待为50
        buttonMostStable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeWait = 200;
                extraWait = 50;
                writeWaitPw = 50;
                extraWaitPw = 50;
                updateControls();
            }
        });

        // 页大小和自动读取的监听器
        checkboxAutoPageSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Auto page size and the fixed size spinner are exclusive, so the spinner is
                // enabled only when auto is off.
                autoPageSize = isChecked;
                // 当自动页大小被勾选时，禁用固定页大小选择
                spinnerPageSize.setEnabled(!isChecked);
            }
        });

        checkboxAutoRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoRead = isChecked;
            }
        });

        // 密码来源选择监听
        checkboxLocalPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Checking one source unchecks the other. Unchecking a box never checks the other one,
            // so both sources can end up off.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useLocalPassword = isChecked;
                if (isChecked) {
                    checkboxCloudPassword.setChecked(false);
                }
            }
        });

        checkboxCloudPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each time the cloud box becomes checked, a fresh background fetch starts and its
                // result is not shown. Unchecking starts nothing.
                useCloudPassword = isChecked;
                if (isChecked) {
                    checkboxLocalPassword.setChecked(false);
                    // 获取云密码
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 调用GetPasswordPack方法获取密码
                            SocketClient.getInstance().setPasswordPackCallback(cloudPasswordPack);
                            SocketClient.getInstance().GetPasswordPack(1);
                        }
                    }).start();
                }
            }
        });

        enterAddrEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                passwordAddress = s.toString();
            }
        });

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

        // GPIO4控制监听
        checkboxGpio4Control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gpio4ControlEnabled = isChecked;
            }
        });

        editTextGpio4Interval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int value = Integer.parseInt(s.toString());
                    if (value >= 0 && value <= 9999) {
                        gpio4Interval = value;
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        });

        // 数据校验配置监听
        checkboxVerifyWriteRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                verifyWriteRead = isChecked;
            }
        });

        checkboxSaveAfterRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveAfterRead = isChecked;
                Log.d("ConfigSfpFragment", "saveAfterRead状态更新为: " + isChecked);
            }
        });

        enterVerifyAddrEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Upper-cases the text and keeps only hex digits. Rewriting the field re-enters
                // this watcher, but the second pass finds nothing to strip and stops. The cursor
                // is moved to the end because setText would otherwise reset it.
                String input = s.toString().toUpperCase();
                StringBuilder filtered = new StringBuilder();
                for (int i = 0; i < input.length(); i++) {
                    char c = input.charAt(i);
                    if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                        filtered.append(c);
                    }
                }
                if (!filtered.toString().equals(input)) {
                    enterVerifyAddrEdit.setText(filtered.toString());
                    enterVerifyAddrEdit.setSelection(filtered.length());
                }
                verifyAddress = filtered.toString();
            }
        });

        enterVerifyDataEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Same hex-only filter as the verify address; the result is parsed by
                // getVerifyData.
                String input = s.toString().toUpperCase();
                StringBuilder filtered = new StringBuilder();
                for (int i = 0; i < input.length(); i++) {
                    char c = input.charAt(i);
                    if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F')) {
                        filtered.append(c);
                    }
                }
                if (!filtered.toString().equals(input)) {
                    enterVerifyDataEdit.setText(filtered.toString());
                    enterVerifyDataEdit.setSelection(filtered.length());
                }
                verifyData = filtered.toString();
            }
        });

        // 页选择和密码程序密码监听
        checkboxEnablePageSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enablePageSelect = isChecked;
            }
        });

        editTextPageNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or non-numeric input resets the page number to 0. No upper bound is
                // applied.
                String pageNumStr = s.toString().trim();
                if (!pageNumStr.isEmpty()) {
                    try {
                        pageNumber = Integer.parseInt(pageNumStr);
                    } catch (NumberFormatException e) {
                        pageNumber = 0;
                    }
                } else {
                    pageNumber = 0;
                }
            }
        });

        checkboxEnableReadPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableReadPassword = isChecked;
            }
        });
    }

    /**
     * The auto page size mode adds a fixed 100 ms between the write wait and the extra wait. With
     * 250 and 100 that is 450 ms; fixed page size mode uses only the write wait, 250 ms.
     */
    private void updatePreview() {
        int totalMode1Time = writeWait + 100 + extraWait;
        int totalMode2Time = writeWait;

        String preview = "自动页大小模式等待时间: " + totalMode1Time + "ms\n" +
                "固定页大小模式等待时间: " + totalMode2Time + "ms";
        textViewPreview.setText(preview);
    }

    private void loadConfig() {
        writeWait = sharedPreferences.getInt(KEY_WRITE_WAIT, 250);
        extraWait = sharedPreferences.getInt(KEY_EXTRA_WAIT, 100);
        writeWaitPw = sharedPreferences.getInt(KEY_WRITE_WAIT_PW, 100);
        extraWaitPw = sharedPreferences.getInt(KEY_EXTRA_WAIT_PW, 100);
        pwAfterWait = sharedPreferences.getInt(KEY_PW_AFTER_WAIT, 0);
        autoPageSize = sharedPreferences.getBoolean(KEY_AUTO_PAGE_SIZE, true);
        pageSize = sharedPreferences.getInt(KEY_PAGE_SIZE, 8);
        autoRead = sharedPreferences.getBoolean(KEY_AUTO_READ, true);
        passwordAddress = sharedPreferences.getString(KEY_PASSWORD_ADDRESS, "7B");
        password = sharedPreferences.getString(KEY_PASSWORD, "");
        useLocalPassword = sharedPreferences.getBoolean(KEY_USE_LOCAL_PASSWORD, true);
        useCloudPassword = sharedPreferences.getBoolean(KEY_USE_CLOUD_PASSWORD, false);
        gpio4ControlEnabled = sharedPreferences.getBoolean(KEY_GPIO4_CONTROL_ENABLED, true);
        gpio4Interval = sharedPreferences.getInt(KEY_GPIO4_INTERVAL, 500);
        verifyWriteRead = sharedPreferences.getBoolean(KEY_VERIFY_WRITE_READ, true);
        saveAfterRead = sharedPreferences.getBoolean(KEY_SAVE_AFTER_READ, true);
        verifyAddress = sharedPreferences.getString(KEY_VERIFY_ADDRESS, "");
        verifyData = sharedPreferences.getString(KEY_VERIFY_DATA, "");
        enablePageSelect = sharedPreferences.getBoolean(KEY_ENABLE_PAGE_SELECT, false);
        pageNumber = sharedPreferences.getInt(KEY_PAGE_NUMBER, 0);
        enableReadPassword = sharedPreferences.getBoolean(KEY_ENABLE_READ_PASSWORD, false);

        // 更新UI
        seekBarWriteWait.setProgress(writeWait / 10);
        editTextWriteWait.setText(String.valueOf(writeWait));
        seekBarExtraWait.setProgress(extraWait / 10);
        editTextExtraWait.setText(String.valueOf(extraWait));
        editTextWriteWaitPw.setText(String.valueOf(writeWaitPw));
        editTextExtraWaitPw.setText(String.valueOf(extraWaitPw));
        editTextPwAfterWait.setText(String.valueOf(pwAfterWait));
        checkboxAutoPageSize.setChecked(autoPageSize);
        spinnerPageSize.setEnabled(!autoPageSize);

        // 设置下拉框选中项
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
        enterVerifyAddrEdit.setText(verifyAddress);
        enterVerifyDataEdit.setText(verifyData);
        checkboxEnablePageSelect.setChecked(enablePageSelect);
        editTextPageNumber.setText(String.valueOf(pageNumber));
        checkboxEnableReadPassword.setChecked(enableReadPassword);
    }

    /**
     * The pending edits are stored together with one apply(). That call updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private void saveConfig() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_WRITE_WAIT, writeWait);
        editor.putInt(KEY_EXTRA_WAIT, extraWait);
        editor.putInt(KEY_WRITE_WAIT_PW, writeWaitPw);
        editor.putInt(KEY_EXTRA_WAIT_PW, extraWaitPw);
        editor.putInt(KEY_PW_AFTER_WAIT, pwAfterWait);
        editor.putBoolean(KEY_AUTO_PAGE_SIZE, autoPageSize);

        int[] pageSizes = {1, 2, 4, 8, 16, 32, 64, 128};
        int selectedPosition = spinnerPageSize.getSelectedItemPosition();
        // The page size is always taken from the spinner, even in auto page size mode. This table
        // must list the same sizes in the same order as the spinner entries; position 3 maps to 8
        // bytes.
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
        editor.putString(KEY_VERIFY_ADDRESS, verifyAddress);
        editor.putString(KEY_VERIFY_DATA, verifyData);
        editor.putBoolean(KEY_ENABLE_PAGE_SELECT, enablePageSelect);
        editor.putInt(KEY_PAGE_NUMBER, pageNumber);
        editor.putBoolean(KEY_ENABLE_READ_PASSWORD, enableReadPassword);
        editor.apply();
    }

    private void updateControls() {
        seekBarWriteWait.setProgress(writeWait / 10);
        editTextWriteWait.setText(String.valueOf(writeWait));
        seekBarExtraWait.setProgress(extraWait / 10);
        editTextExtraWait.setText(String.valueOf(extraWait));
        // The password seek bars are moved only indirectly, through the text watchers on these
        // fields.
        editTextWriteWaitPw.setText(String.valueOf(writeWaitPw));
        editTextExtraWaitPw.setText(String.valueOf(extraWaitPw));
        editTextPwAfterWait.setText(String.valueOf(pwAfterWait));
        checkboxAutoPageSize.setChecked(autoPageSize);
        spinnerPageSize.setEnabled(!autoPageSize);

        // 设置下拉框选中项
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
        checkboxGpio4Control.setChecked(gpio4ControlEnabled);
        editTextGpio4Interval.setText(String.valueOf(gpio4Interval));
        checkboxSaveAfterRead.setChecked(saveAfterRead);
        checkboxVerifyWriteRead.setChecked(verifyWriteRead);
        enterVerifyAddrEdit.setText(verifyAddress);
        enterVerifyDataEdit.setText(verifyData);
        checkboxEnablePageSelect.setChecked(enablePageSelect);
        editTextPageNumber.setText(String.valueOf(pageNumber));
        checkboxEnableReadPassword.setChecked(enableReadPassword);

        updatePreview();
    }

    private void resetConfig() {
        // 重置为默认值
        writeWait = 250;
        extraWait = 100;
        writeWaitPw = 100;
        extraWaitPw = 100;
        pwAfterWait = 0;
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
        verifyAddress = "";
        verifyData = "";

        // updateControls must run before saveConfig, because saveConfig reads the page size back
        // from the spinner. Its setText calls also re-run the watchers, which set the same values
        // again.
        updateControls();
        saveConfig();
    }

    // Getter方法
    public int getWriteWait() {
        return writeWait;
    }

    public int getExtraWait() {
        return extraWait;
    }

    public int getWriteWaitPw() {
        return writeWaitPw;
    }

    public int getExtraWaitPw() {
        return extraWaitPw;
    }

    public int getPwAfterWait() {
        return pwAfterWait;
    }

    // 页选择和密码程序密码的Getter方法
    public boolean isEnablePageSelect() {
        return enablePageSelect;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public boolean isEnableReadPassword() {
        return enableReadPassword;
    }

    public boolean isAutoPageSize() {
        return autoPageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Goes through the EditText so its watcher updates the password field. Does nothing before the
     * view exists.
     */
    public void setPassword(String pw) {
        if (enterPasswordEdit != null) {
            enterPasswordEdit.setText(pw);
        }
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

    /**
     * Falls back to A0 5A unless exactly four hex digits were entered; "A051" becomes {0xA0,
     * 0x51}. The byte cast wraps values above 0x7F to negative bytes, so callers must mask with
     * 0xFF to read them as unsigned.
     */
    public byte[] getVerifyAddress() {
        byte[] addr = new byte[2];
        addr[0] = (byte) 0xA0;
        addr[1] = (byte) 0x5A;

        if (verifyAddress != null && verifyAddress.length() == 4) {
            try {
                addr[0] = (byte) Integer.parseInt(verifyAddress.substring(0, 2), 16);
                addr[1] = (byte) Integer.parseInt(verifyAddress.substring(2, 4), 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return addr;
    }

    /**
     * Returns null when no data is set or parsing fails. Only the low 8 bits are kept, so "1234"
     * yields 0x34. More than seven significant hex digits, or "80000000" and above, overflow int,
     * throw inside parseInt and give null.
     */
    public Byte getVerifyData() {
        if (verifyData != null && !verifyData.isEmpty()) {
            try {
                String hexData = verifyData;
                // A single digit is padded, so "7" is read as "07" and gives 0x07.
                if (verifyData.length() == 1) {
                    hexData = "0" + verifyData;
                }
                return (byte) Integer.parseInt(hexData, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 控制GPIO4引脚
     * @param interval 脉冲间隔时间(ms)
     */
    public void controlGpio4(int interval) {
        if (!gpio4ControlEnabled) return;

        try {
            CH347Manager ch347Manager = CH347Manager.getInstance();
            if (ch347Manager != null) {
                ArrayList<UsbDevice> devList = ch347Manager.enumDevice();
                if (devList != null && devList.size() > 0) {
                    UsbDevice device = devList.get(0);
                    if (device != null) {
                        ch347Manager.openDevice(device);

                        // GPIO4为高电平
                        ch347Manager.CH347GPIO_Set(device, (byte) 0x10, (byte) 0x10, (byte) 0x10);
                        Thread.sleep(interval);

                        // GPIO4为低电平
                        ch347Manager.CH347GPIO_Set(device, (byte) 0x10, (byte) 0x10, (byte) 0x00);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 使用已配置的间隔控制GPIO4
    public void controlGpio4() {
        controlGpio4(gpio4Interval);
    }
}
