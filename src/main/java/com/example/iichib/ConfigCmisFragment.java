/*
 * Settings page that loads its options from the ConfigPrefs shared preferences into its views,
 * keeps its fields in step with those views through listeners, and writes the fields back on save,
 * on reset or on offline login. onCreateView runs initViews, loadConfig and setListeners in that
 * order, so loaded values fill the views before any listener is attached. Other code reads the
 * current options through the public getters, which return the in-memory fields even before they
 * are saved. Cloud passwords are fetched on a background thread into one shared CloudPasswordPack,
 * and controlGpio4 pulses GPIO4 on the first CH347 device found.
 */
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

public class ConfigCmisFragment extends Fragment {
    /**
     * Each wait has a slider and a text field that mirror each other; the slider position is
     * always the value divided by 10, so 50 sits at position 5.
     */
    private SeekBar seekBarWriteWait, seekBarExtraWait;
    private EditText editTextWriteWait, editTextExtraWait, enterAddrEdit, enterPasswordEdit,editTextGpio4Interval;
    private TextView textViewPreview;
    private Button buttonSaveConfig, buttonResetConfig,buttonFastest, buttonMostStable;
    private CheckBox checkboxAutoPageSize, checkboxAutoRead,checkboxLocalPassword,checkboxCloudPassword,checkboxGpio4Control,checkboxVerifyWriteRead,checkboxSaveAfterRead;
    private Spinner spinnerPageSize;
    /**
     * Set in initViews; loadConfig and saveConfig both read it, so initViews must run before
     * either of them.
     */
    private SharedPreferences sharedPreferences;

    /**
     * All keys below live in this one private preferences file; the cmis_ prefix sets them apart
     * within it.
     */
    private static final String PREF_NAME = "ConfigPrefs";
    private static final String KEY_WRITE_WAIT = "cmis_writeWait";
    private static final String KEY_EXTRA_WAIT = "cmis_extraWait";
    private static final String KEY_AUTO_PAGE_SIZE = "cmis_autoPageSize";
    private static final String KEY_PAGE_SIZE = "cmis_pageSize";
    private static final String KEY_AUTO_READ = "cmis_autoRead";
    private static final String KEY_PASSWORD_ADDRESS = "cmis_passwordAddress";
    private static final String KEY_PASSWORD = "cmis_password";
    private static final String KEY_USE_LOCAL_PASSWORD = "cmis_useLocalPassword";
    private static final String KEY_USE_CLOUD_PASSWORD = "cmis_useCloudPassword";
    private static final String KEY_GPIO4_CONTROL_ENABLED = "cmis_gpio4ControlEnabled";
    private static final String KEY_GPIO4_INTERVAL = "cmis_gpio4Interval";

    private static final String KEY_VERIFY_WRITE_READ = "cmis_verifyWriteRead";
    private static final String KEY_SAVE_AFTER_READ = "cmis_saveAfterRead";

    /**
     * These initial values only last until loadConfig replaces them from preferences;
     * updatePreview shows writeWait and extraWait in ms.
     */
    private int writeWait = 20;
    private int extraWait = 0;
    private boolean autoPageSize = true;
    /**
     * Holds one entry of the pageSizes table used below; it is refreshed from the spinner only in
     * saveConfig and loadConfig, not when the spinner changes.
     */
    private int pageSize = 8;
    private boolean autoRead = true;
    /**
     * Kept as the raw typed text; nothing here parses or validates it.
     */
    private String passwordAddress = "7B";
    private String password = "";
    private boolean useLocalPassword = true;
    private boolean useCloudPassword = false;
    // 云端密码包, 主页写入时使用
    private final CloudPasswordPack cloudPasswordPack = new CloudPasswordPack();
    private boolean gpio4ControlEnabled = false;
    private int gpio4Interval = 500;

    private boolean verifyWriteRead = true;
    private boolean saveAfterRead = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_cmis_config, container, false);

        // loadConfig calls setChecked and setText before any listener exists, so loading starts no
        // cloud fetch and changes no fields a second time.
        initViews(view);
        loadConfig();
        setListeners();

        // A missing arguments bundle or a missing flag both count as online mode.
        Bundle args = getArguments();
        if (args != null && args.getBoolean("is_offline_login", false)) {
            // 离线登录模式
            useCloudPassword = false;
            useLocalPassword = true;
            // Listeners are attached by now, so these calls also run their handlers; checking the
            // local box unchecks the cloud box once more.
            checkboxCloudPassword.setChecked(false);
            checkboxLocalPassword.setChecked(true);
            checkboxCloudPassword.setVisibility(View.GONE); // 隐藏云端密码选项
            // Saving at once keeps a cloud choice stored earlier from coming back on the next
            // load.
            saveConfig();
        } else {
            // 在线模式：显示云端密码选项
            checkboxCloudPassword.setVisibility(View.VISIBLE);
            // 如果默认启用云端密码，获取密码
            if (useCloudPassword) {
                Toast.makeText(getActivity(), "正在从服务器获取密码，请稍候...", Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                            // The callback is registered before the request so that the returned
                            // passwords go into cloudPasswordPack; a result above 0 counts as
                            // success.
                            SocketClient.getInstance().setPasswordPackCallback(cloudPasswordPack);
                            int result = SocketClient.getInstance().GetPasswordPack(1);
                            // The fragment may be detached by the time the request returns; with
                            // no activity the toast is skipped.
                            final android.app.Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }

                        // Toasts must be shown on the UI thread, so the result is posted there
                        // from the worker thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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


        // Needed because the text fields were filled by loadConfig before their watchers existed,
        // so no watcher has called updatePreview yet.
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
        buttonFastest = view.findViewById(R.id.button_fastest);
        buttonMostStable =view.findViewById(R.id.button_most_stable);
        checkboxAutoPageSize = view.findViewById(R.id.checkbox_auto_page_size);
        spinnerPageSize = view.findViewById(R.id.spinner_page_size);
        checkboxAutoRead = view.findViewById(R.id.checkbox_auto_read);
        enterAddrEdit = view.findViewById(R.id.enter_addr_edit);
        enterPasswordEdit = view.findViewById(R.id.enter_password_edit);
        checkboxLocalPassword = view.findViewById(R.id.checkbox_local_password);
        checkboxCloudPassword = view.findViewById(R.id.checkbox_cloud_password);
        checkboxGpio4Control = view.findViewById(R.id.checkbox_gpio4_control);
        editTextGpio4Interval = view.findViewById(R.id.edittext_gpio4_interval);

        // 初始化写验证配置控件
        checkboxVerifyWriteRead = view.findViewById(R.id.checkbox_verify_write_read);
        checkboxSaveAfterRead = view.findViewById(R.id.checkbox_save_after_read);

        // getActivity is non-null here because this runs from onCreateView.
        sharedPreferences = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private void setListeners() {
        seekBarWriteWait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider moves in steps of 10: position 7 gives 70.
                writeWait = progress * 10;
                // setText fires the text watcher, which calls setProgress with the same position;
                // SeekBar does not notify when progress is unchanged, so the loop ends there.
                editTextWriteWait.setText(String.valueOf(writeWait));
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        editTextWriteWait.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text throws and is ignored, so writeWait keeps its
                    // previous value while the field is being edited.
                    int value = Integer.parseInt(s.toString());
                    // Out-of-range input is ignored. Typing 25 sets writeWait to 25 and the slider
                    // to 2; if the slider was at a different position, its listener then sets
                    // writeWait to 20 and rewrites the field.
                    if (value >= 0 && value <= 990) {
                        writeWait = value;
                        seekBarWriteWait.setProgress(value / 10);
                        updatePreview();
                    }
                } catch (NumberFormatException e) {
                    // 忽略非数字输入
                }
            }
        });

        seekBarExtraWait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same scheme as the write wait: position times 10, mirrored into the text field.
                extraWait = progress * 10;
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
                    // Same 0 to 990 range and divide-by-10 slider mapping as the write wait field.
                    if (value >= 0 && value <= 990) {
                        extraWait = value;
                        seekBarExtraWait.setProgress(value / 10);
                        updatePreview();
                    }
                } catch (NumberFormatException e) {
                    // 忽略非数字输入
                }
            }
        });

        buttonSaveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved before switching pages, so whatever reads the preferences on the next page
                // sees the new values.
                saveConfig();
                Toast.makeText(getActivity(), "配置已保存", Toast.LENGTH_SHORT).show();

                // 切换到 position 1 页面
                if (getActivity() instanceof CmisMainActivity) {
                    ViewPager2 viewPager = ((CmisMainActivity) getActivity()).findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        // Index 1 is the page after this one; true animates the switch.
                        viewPager.setCurrentItem(1, true);
                    } else {
                        Toast.makeText(getActivity(), "ViewPager not found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Activity not CmisMainActivity", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonResetConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // resetConfig also saves, so the defaults are stored at once.
                resetConfig();
                Toast.makeText(getActivity(), "已恢复默认配置", Toast.LENGTH_SHORT).show();
            }
        });

        buttonFastest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置为最快配置
                writeWait = 0;
                extraWait = 0;
                updateControls();
                Toast.makeText(getActivity(), "已设置为最快模式", Toast.LENGTH_SHORT).show();
            }
        });

        buttonMostStable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置为最稳配置
                writeWait = 100;
                extraWait = 50;
                updateControls();
                Toast.makeText(getActivity(), "已设置为最稳模式", Toast.LENGTH_SHORT).show();
            }
        });
        checkboxAutoPageSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoPageSize = isChecked;
                // The spinner is usable only when auto page size is off; its selection is read
                // only when saving.
                spinnerPageSize.setEnabled(!isChecked);
            }
        });

        checkboxAutoRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoRead = isChecked;
            }
        });

        checkboxLocalPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useLocalPassword = isChecked;
                // 如果选中本地密码，取消选中云端密码
                if (isChecked) {
                    checkboxCloudPassword.setChecked(false);
                }
            }
        });

        checkboxCloudPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useCloudPassword = isChecked;
                // 如果选中云端密码，取消选中本地密码
                if (isChecked) {
                    checkboxLocalPassword.setChecked(false);
                    Toast.makeText(getActivity(), "正在从服务器获取密码，请稍候...", Toast.LENGTH_SHORT).show();
                    // 在后台线程中获取密码
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SocketClient.getInstance().setPasswordPackCallback(cloudPasswordPack);
                            int result = SocketClient.getInstance().GetPasswordPack(1);
                            final android.app.Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            // 在 UI 线程中更新界面
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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
        });

        enterAddrEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is accepted and stored as is.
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
                    // The value is later used as a sleep time in ms by controlGpio4; text outside
                    // 0 to 9999 or non-numeric text leaves the old interval in place.
                    if (value >= 0 && value <= 9999) {
                        gpio4Interval = value;
                    }
                } catch (NumberFormatException e) {
                    // 忽略非数字输入
                }
            }
        });
        // 写验证配置监听器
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
            }
        });
    }

    private void updatePreview() {
        // With writeWait 20 and extraWait 0 this shows 120 ms for auto mode and 20 ms for fixed
        // mode.
        int autoPageWaitTime = 100 + writeWait + extraWait; // 模拟自动页大小模式下的等待时间
        int fixedPageWaitTime = writeWait; // 模拟页大小设置模式下的等待时间
        String previewText = "自动页大小模式等待时间: " + autoPageWaitTime + "ms\n"
                + "固定页大小模式等待时间: " + fixedPageWaitTime + "ms";
        textViewPreview.setText(previewText);
    }

    private void loadConfig() {
        // These defaults match the ones resetConfig applies.
        writeWait = sharedPreferences.getInt(KEY_WRITE_WAIT, 20);
        extraWait = sharedPreferences.getInt(KEY_EXTRA_WAIT, 0);
        autoPageSize = sharedPreferences.getBoolean(KEY_AUTO_PAGE_SIZE, true);
        pageSize = sharedPreferences.getInt(KEY_PAGE_SIZE, 8);
        autoRead = sharedPreferences.getBoolean(KEY_AUTO_READ, true);
        passwordAddress = sharedPreferences.getString(KEY_PASSWORD_ADDRESS, "7B");
        password = sharedPreferences.getString(KEY_PASSWORD, "");
        useLocalPassword = sharedPreferences.getBoolean(KEY_USE_LOCAL_PASSWORD, true);
        useCloudPassword = sharedPreferences.getBoolean(KEY_USE_CLOUD_PASSWORD, false);
        gpio4ControlEnabled = sharedPreferences.getBoolean(KEY_GPIO4_CONTROL_ENABLED, true);
        gpio4Interval = sharedPreferences.getInt(KEY_GPIO4_INTERVAL, 500);

        // 加载写验证配置
        verifyWriteRead = sharedPreferences.getBoolean(KEY_VERIFY_WRITE_READ, true);
        saveAfterRead = sharedPreferences.getBoolean(KEY_SAVE_AFTER_READ, true);
        // No listeners are attached yet, so these calls only fill the views and run no handlers.
        seekBarWriteWait.setProgress(writeWait / 10);
        editTextWriteWait.setText(String.valueOf(writeWait));
        seekBarExtraWait.setProgress(extraWait / 10);
        editTextExtraWait.setText(String.valueOf(extraWait));
        checkboxAutoPageSize.setChecked(autoPageSize);
        spinnerPageSize.setEnabled(!autoPageSize);

        // 设置 Spinner 选中值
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

        // 加载写验证配置
        checkboxVerifyWriteRead.setChecked(verifyWriteRead);
        checkboxSaveAfterRead.setChecked(saveAfterRead);
        checkboxGpio4Control.setChecked(gpio4ControlEnabled);
        editTextGpio4Interval.setText(String.valueOf(gpio4Interval));
    }

    private void saveConfig() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_WRITE_WAIT, writeWait);
        editor.putInt(KEY_EXTRA_WAIT, extraWait);
        editor.putBoolean(KEY_AUTO_PAGE_SIZE, autoPageSize);
        // Assumes the spinner entries are in the same order as this table: position 3 saves 8,
        // position 7 saves 128.
        int pageSizeIndex = spinnerPageSize.getSelectedItemPosition();
        int[] pageSizes = {1, 2, 4, 8, 16, 32, 64, 128};
        pageSize = pageSizes[pageSizeIndex];
        editor.putInt(KEY_PAGE_SIZE, pageSize);
        editor.putBoolean(KEY_AUTO_READ, autoRead);
        editor.putString(KEY_PASSWORD_ADDRESS, passwordAddress);
        editor.putString(KEY_PASSWORD, password);
        editor.putBoolean(KEY_USE_LOCAL_PASSWORD, useLocalPassword);
        editor.putBoolean(KEY_USE_CLOUD_PASSWORD, useCloudPassword);
        editor.putBoolean(KEY_GPIO4_CONTROL_ENABLED, gpio4ControlEnabled);
        editor.putInt(KEY_GPIO4_INTERVAL, gpio4Interval);

        // 保存写验证配置
        editor.putBoolean(KEY_VERIFY_WRITE_READ, verifyWriteRead);
        editor.putBoolean(KEY_SAVE_AFTER_READ, saveAfterRead);

        // apply writes to disk in the background; the in-memory preferences update at once.
        editor.apply();
    }

    private void updateControls() {
        // Unlike loadConfig, this runs after listeners are attached, so each setText below re-runs
        // its text watcher.
        seekBarWriteWait.setProgress(writeWait / 10);
        editTextWriteWait.setText(String.valueOf(writeWait));
        seekBarExtraWait.setProgress(extraWait / 10);
        editTextExtraWait.setText(String.valueOf(extraWait));
        checkboxAutoPageSize.setChecked(autoPageSize);
        spinnerPageSize.setEnabled(!autoPageSize);

        // 设置 Spinner 选中值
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
        checkboxVerifyWriteRead.setChecked(verifyWriteRead);
        updatePreview();
    }

    private void resetConfig() {
        // Same defaults as loadConfig uses when a key is missing.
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

        // 重置写验证配置
        verifyWriteRead = true;
        saveAfterRead = true;

        // Order matters: updateControls moves the spinner to the position of size 8 before
        // saveConfig reads the spinner; in the reverse order the old selection would be saved and
        // pageSize would not reset.
        updateControls();
        saveConfig();
    }

    // 获取配置值的公共方法
    public int getWriteWait() {
        return writeWait;
    }

    public int getExtraWait() {
        return extraWait;
    }

    public boolean isAutoPageSize() {
        return autoPageSize;
    }

    /**
     * Reflects the last load or save, not the spinner's current selection.
     */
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

    /**
     * Returns what the pack holds from the most recent cloud fetch reported into it.
     */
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

    public void controlGpio4(int time) {
        // With control disabled the call does nothing, and it does not sleep.
        if (gpio4ControlEnabled) {
            try {
                CH347Manager rUsbManager = CH347Manager.getInstance();
                if (null == rUsbManager) {
                    return;
                }
                // Any step that finds no manager or no device returns quietly without touching the
                // GPIO.
                ArrayList<UsbDevice> devices = rUsbManager.enumDevice();
                if (null == devices || devices.size() <= 0) {
                    return;
                }
                // Only the first enumerated device is used, even when several are connected.
                UsbDevice device = devices.get(0);
                if (null == device) {
                    return;
                }
                rUsbManager.openDevice(device);
                // 启用GPIO4功能（使用掩码设置GPIO4位）
                rUsbManager.CH347GPIO_Set(device, (byte) 0x10, (byte) 0x10, (byte) 0x10);
                // Holds GPIO4 at the 0x10 value for time ms, blocking the calling thread, then
                // writes 0x00 to the same bit.
                Thread.sleep(time);
                rUsbManager.CH347GPIO_Set(device, (byte) 0x10, (byte) 0x10, (byte) 0x00);

            } catch (Exception e) {
                // Any failure, including an interrupted sleep, is only printed; the caller gets no
                // signal.
                e.printStackTrace();

            }
        }
    }

    // 使用配置的间隔时间
    public void controlGpio4() {
        // Uses the interval as currently held in memory, which may not be saved yet.
        controlGpio4(gpio4Interval);
    }
}
