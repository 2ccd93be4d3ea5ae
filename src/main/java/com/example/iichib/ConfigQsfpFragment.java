/*
 * Shows, edits and saves the settings for QSFP reads and writes: wait times, page-size mode, auto
 * read, password address and source, a GPIO4 pulse, and the verify and save-after-read flags.
 * onCreateView finds the widgets, loads the saved values into fields and widgets, and only then
 * attaches listeners. After that, each widget change writes straight into its field. The fields
 * are saved only when saveConfig runs: from the save button, from reset, or on offline login. The
 * public getters return the in-memory fields, which may hold unsaved edits. Checking the cloud
 * password source starts a background request whose result goes into cloudPasswordPack.
 * controlGpio4 pulses GPIO4 on the first CH347 device found.
 */
package com.example.iichib;

import android.app.Activity;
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
 * QSFP配置Fragment，用于QSFP配置页面
 */
public class ConfigQsfpFragment extends Fragment {

    /**
     * All keys live in one private preferences file, and the "qsfp_" prefix keeps these entries
     * apart from other keys stored there.
     */
    private static final String PREF_NAME = "ConfigPrefs";
    private static final String KEY_WRITE_WAIT = "qsfp_writeWait";
    private static final String KEY_EXTRA_WAIT = "qsfp_extraWait";
    private static final String KEY_AUTO_PAGE_SIZE = "qsfp_autoPageSize";
    private static final String KEY_PAGE_SIZE = "qsfp_pageSize";
    private static final String KEY_AUTO_READ = "qsfp_autoRead";
    private static final String KEY_PASSWORD_ADDRESS = "qsfp_passwordAddress";
    private static final String KEY_PASSWORD = "qsfp_password";
    private static final String KEY_USE_LOCAL_PASSWORD = "qsfp_useLocalPassword";
    private static final String KEY_USE_CLOUD_PASSWORD = "qsfp_useCloudPassword";

    private static final String KEY_GPIO4_CONTROL_ENABLED = "qsfp_gpio4ControlEnabled";
    private static final String KEY_GPIO4_INTERVAL = "qsfp_gpio4Interval";
    private static final String KEY_VERIFY_WRITE_READ = "qsfp_verifyWriteRead";
    private static final String KEY_SAVE_AFTER_READ = "qsfp_saveAfterRead";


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

    /**
     * Milliseconds, from 0 to 990 as accepted by the text field; the seek bar sets it to progress
     * × 10, so it is normally a multiple of 10.
     */
    private int writeWait = 20;
    /**
     * Extra milliseconds that only the automatic page-size wait in updatePreview adds. It has the
     * same 0–990 range and the same ×10 seek-bar scale as writeWait.
     */
    private int extraWait = 0;
    private boolean autoPageSize = true;
    /**
     * One of 1, 2, 4, 8, 16, 32, 64 or 128. The spinner has no listener, so this is refreshed from
     * the spinner only inside saveConfig.
     */
    private int pageSize = 8;
    private boolean autoRead = true;

    /**
     * Raw text from the address field, kept without any format check; "7B" is also the default in
     * loadConfig and resetConfig.
     */
    private String passwordAddress = "7B";
    private String password = "";
    /**
     * The checkbox listeners keep these two flags from both being true, but both become false when
     * the user unchecks whichever one is checked.
     */
    private boolean useLocalPassword = true;
    private boolean useCloudPassword = false;
    // 云端密码包, 主页写入时使用
    private final CloudPasswordPack cloudPasswordPack = new CloudPasswordPack();


    /**
     * loadConfig overwrites this in onCreateView, and a missing key there gives true; resetConfig
     * also sets true.
     */
    private boolean gpio4ControlEnabled = false;
    /**
     * Pulse length in milliseconds used by controlGpio4(); the text field accepts 0–9999.
     */
    private int gpio4Interval = 500;
    private boolean verifyWriteRead = true;
    private boolean saveAfterRead = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qsfp_config, container, false);
        // The order matters. initViews opens sharedPreferences, which loadConfig reads. loadConfig
        // fills the widgets before setListeners attaches listeners, so loading neither runs the
        // text watchers nor starts a cloud fetch.
        initViews(view);
        loadConfig();
        setListeners();

        // 获取传入的离线登录参数
        Bundle arguments = getArguments();
        boolean isOfflineLogin = false;
        if (arguments != null) {
            // A missing argument bundle or a missing key both mean online mode.
            isOfflineLogin = arguments.getBoolean("is_offline_login", false);
        }

        // Offline mode forces the local password source and saves it at once, so a stored cloud
        // choice does not carry into later loads.
        if (isOfflineLogin) {
            // 离线登录模式：隐藏云端密码，默认勾选本地密码，取消勾选云端密码
            useCloudPassword = false;
            useLocalPassword = true;
            // The listeners are already attached, so these setChecked calls also run them.
            // Checking the local box unchecks the cloud box again, and the fields end as set just
            // above.
            checkboxCloudPassword.setChecked(false);
            checkboxLocalPassword.setChecked(true);
            // 隐藏云端密码复选框
            checkboxCloudPassword.setVisibility(View.GONE);
            // 保存配置到SharedPreferences
            saveConfig();
        } else {
            // 在线登录模式：显示云端密码复选框
            checkboxCloudPassword.setVisibility(View.VISIBLE);

            // 如果云端密码被勾选，从服务器获取密码
            if (useCloudPassword) {
                // 显示正在获取密码的提示
                Toast.makeText(getActivity(), "正在从服务器获取密码，请稍候...", Toast.LENGTH_SHORT).show();
                // 在后台线程中执行网络操作
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 向服务器发送密码获取请求
                        SocketClient.getInstance().setPasswordPackCallback(cloudPasswordPack);
                        // Runs off the UI thread because it is a network request, and the pack is
                        // registered as the callback before the request is sent. A result greater
                        // than 0 is shown as success; 0 or a negative value is shown as failure.
                        final int result = SocketClient.getInstance().GetPasswordPack(1);
                        // 在主线程中显示获取结果
                        final Activity activity = getActivity();
                        // The fragment may have been detached while the request ran; in that case
                        // no toast is shown.
                        if (activity == null) {
                            return;
                        }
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

        updatePreview();
        return view;
    }

    /**
     * Must run before loadConfig or saveConfig, which use these widgets and the preferences
     * handle. The extra-wait widgets sit under the i2c_rate layout ids.
     */
    private void initViews(View view) {
        seekBarWriteWait = view.findViewById(R.id.seekbar_write_wait);
        editTextWriteWait = view.findViewById(R.id.edittext_write_wait);
        seekBarExtraWait = view.findViewById(R.id.seekbar_i2c_rate);
        editTextExtraWait = view.findViewById(R.id.edittext_i2c_rate);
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

    /**
     * Each listener copies its widget's value into the matching field and none of them saves. Each
     * seek bar and its text field push values to each other.
     */
    private void setListeners() {
        seekBarWriteWait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 2 gives 20 ms. Setting the text runs the text watcher below, which
                // writes 20 back and sets progress 20 / 10 = 2 again, so the pair settles.
                writeWait = progress * 10;
                editTextWriteWait.setText(String.valueOf(writeWait));
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        editTextWriteWait.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text throws and is ignored, and numbers outside 0–990
                    // are skipped; either way writeWait keeps its last value. Typing 125 sets
                    // progress 12. If the bar moves as a result, onProgressChanged rewrites the
                    // value to 120; if the bar was already at 12, 125 stays.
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
                // Same scaling as the write-wait bar: progress 5 gives 50 ms.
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
                    // Same parsing rules as the write-wait field: range 0–990, and anything else
                    // is ignored.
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

        buttonSaveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves every field, then moves the ViewPager2 to page index 1 with a smooth
                // scroll. If the host is not QsfpMainActivity, or the pager is missing, only a
                // diagnostic toast appears.
                saveConfig();
                Toast.makeText(getActivity(), "配置已保存", Toast.LENGTH_SHORT).show();
                // 切换到第二个页面
                if (getActivity() instanceof QsfpMainActivity) {
                    QsfpMainActivity activity = (QsfpMainActivity) getActivity();
                    ViewPager2 viewPager = activity.findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, true);
                    } else {
                        Toast.makeText(getActivity(), "ViewPager not found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Activity not QsfpMainActivity", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonResetConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the defaults in the fields and widgets and saves them.
                resetConfig();
                Toast.makeText(getActivity(), "已恢复默认配置", Toast.LENGTH_SHORT).show();
            }
        });

        buttonFastest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both waits at 0, the preview shows 0 + 100 + 0 = 100 ms for automatic page
                // size and 0 ms for fixed. updateControls pushes the values into the widgets.
                writeWait = 0;
                extraWait = 0;
                updateControls();
                Toast.makeText(getActivity(), "已设置为最快模式", Toast.LENGTH_SHORT).show();
            }
        });

        buttonMostStable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview shows 100 + 100 + 50 = 250 ms for automatic and 100 ms for fixed;
                // the bars go to progress 10 and 5.
                writeWait = 100;
                extraWait = 50;
                updateControls();
                Toast.makeText(getActivity(), "已设置为最稳模式", Toast.LENGTH_SHORT).show();
            }
        });

        checkboxAutoPageSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The spinner can be used only while automatic page size is off; pageSize itself
                // changes later, in saveConfig.
                autoPageSize = isChecked;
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
                // Checking this box unchecks the cloud box, and that box's listener then sets
                // useCloudPassword to false. Unchecking it leaves the cloud box alone.
                if (isChecked) {
                    checkboxCloudPassword.setChecked(false);
                }
            }
        });

        checkboxCloudPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                useCloudPassword = isChecked;
                // Every change to checked, whether by the user or by a setChecked call, starts a
                // new fetch. Unchecking the local box runs its listener, which leaves
                // useLocalPassword false.
                if (isChecked) {
                    checkboxLocalPassword.setChecked(false);
                    // 显示正在获取密码的提示
                    Toast.makeText(getActivity(), "正在从服务器获取密码，请稍候...", Toast.LENGTH_SHORT).show();
                    // 在后台线程中执行网络操作
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 向服务器发送密码获取请求
                            SocketClient.getInstance().setPasswordPackCallback(cloudPasswordPack);
                            // Same request and result handling as the fetch in onCreateView.
                            final int result = SocketClient.getInstance().GetPasswordPack(1);
                            // 在主线程中显示获取结果
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept exactly as typed, including empty text.
                passwordAddress = s.toString();
            }
        });

        enterPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept exactly as typed; saveConfig stores it under KEY_PASSWORD.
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
                    // Values from 0 to 9999 are accepted. Empty, non-numeric or out-of-range text
                    // leaves the previous interval in place.
                    int value = Integer.parseInt(s.toString());
                    if (value >= 0 && value <= 9999) {
                        gpio4Interval = value;
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        });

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

    /**
     * Automatic mode is shown as writeWait + 100 + extraWait and fixed mode as writeWait alone.
     * The defaults 20 and 0 give 120 ms and 20 ms.
     */
    private void updatePreview() {
        int autoPageWait = writeWait + 100 + extraWait;
        int fixedWait = writeWait;
        String previewText = "自动页大小模式等待时间: " + autoPageWait + "ms"  + "\n" + "固定页大小模式等待时间: " + fixedWait + "ms";
        textViewPreview.setText(previewText);
    }

    /**
     * Reads each key with the same defaults that resetConfig uses, then pushes the values into the
     * widgets. No listeners are attached yet, so nothing feeds back into the fields.
     */
    private void loadConfig() {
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
        verifyWriteRead = sharedPreferences.getBoolean(KEY_VERIFY_WRITE_READ, true);
        saveAfterRead = sharedPreferences.getBoolean(KEY_SAVE_AFTER_READ, true);


        // Progress is writeWait / 10. A stored 125 shows progress 12 while the text shows 125.
        seekBarWriteWait.setProgress(writeWait / 10);
        editTextWriteWait.setText(String.valueOf(writeWait));

        seekBarExtraWait.setProgress(extraWait / 10);
        editTextExtraWait.setText(String.valueOf(extraWait));

        checkboxAutoPageSize.setChecked(autoPageSize);
        spinnerPageSize.setEnabled(!autoPageSize);
        // The spinner positions follow this table. A stored value not found in it leaves the
        // spinner selection unchanged.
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
    }

    /**
     * Writes every field. pageSize is refreshed from the spinner first, because no listener tracks
     * it. apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private void saveConfig() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_WRITE_WAIT, writeWait);
        editor.putInt(KEY_EXTRA_WAIT, extraWait);

        editor.putBoolean(KEY_AUTO_PAGE_SIZE, autoPageSize);
        // Position i maps to pageSizes[i]; for example, position 4 gives 16.
        int pageSizePosition = spinnerPageSize.getSelectedItemPosition();
        int[] pageSizes = {1, 2, 4, 8, 16, 32, 64, 128};
        pageSize = pageSizes[pageSizePosition];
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


        editor.apply();
    }

    /**
     * Pushes the fields into the widgets as loadConfig does, but listeners are now attached. Each
     * widget change runs its listener, which writes the same value back into its field, and the
     * method ends by refreshing the preview.
     */
    private void updateControls() {
        seekBarWriteWait.setProgress(writeWait / 10);
        editTextWriteWait.setText(String.valueOf(writeWait));

        seekBarExtraWait.setProgress(extraWait / 10);
        editTextExtraWait.setText(String.valueOf(extraWait));

        checkboxAutoPageSize.setChecked(autoPageSize);
        spinnerPageSize.setEnabled(!autoPageSize);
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
        // If useCloudPassword is true while the box is unchecked, this check runs the cloud
        // listener and starts a fetch.
        checkboxCloudPassword.setChecked(useCloudPassword);
        checkboxSaveAfterRead.setChecked(saveAfterRead);
        checkboxVerifyWriteRead.setChecked(verifyWriteRead);

        checkboxGpio4Control.setChecked(gpio4ControlEnabled);
        editTextGpio4Interval.setText(String.valueOf(gpio4Interval));
        checkboxSaveAfterRead.setChecked(saveAfterRead);


        updatePreview();
    }

    /**
     * The widgets are updated before saving because saveConfig reads the page size from the
     * spinner. pageSize 8 makes updateControls select index 3, and saveConfig reads index 3 back
     * as 8.
     */
    private void resetConfig() {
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

        updateControls();
        saveConfig();
    }


    // Getters
    public int getWriteWait() {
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
        // Returns the contents of the pack registered as the SocketClient callback; these depend
        // on fetches started when the cloud source is checked.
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
     * Does nothing unless gpio4ControlEnabled is true. Otherwise it drives the pin high, blocks
     * the calling thread for flashTime ms, then drives it low. Both calls pass 0x10 in the first
     * two bytes; only the last byte changes, from 0x10 to 0x00.
     */
    public void controlGpio4(int flashTime) {
    	
        // 根据开关控制GPIO4
        if (gpio4ControlEnabled) {
            try {
                // Uses only the first enumerated CH347 device; with no manager or an empty list,
                // nothing happens.
                CH347Manager manager = CH347Manager.getInstance();
                if (manager != null) {
                    ArrayList<UsbDevice> devices = manager.enumDevice();
                    if (devices != null && devices.size() > 0) {
                        UsbDevice device = devices.get(0);
                        if (device != null) {
                            // 打开设备
                            manager.openDevice(device);
                            // 设置GPIO4为输出并拉高
                            manager.CH347GPIO_Set(device, (byte) 0x10, (byte) 0x10, (byte) 0x10);
                            // 等待指定时间
                            Thread.sleep(flashTime);
                            // 拉低GPIO4
                            manager.CH347GPIO_Set(device, (byte) 0x10, (byte) 0x10, (byte) 0x00);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including an interrupted sleep, is printed and swallowed, so
                // callers never see an exception.
                e.printStackTrace();
            }
        }
    }

    public void controlGpio4() {
    	// Uses the configured interval, which defaults to 500 ms.
    	controlGpio4(gpio4Interval);
    }
}
