/*
 * Settings screen and static helpers for four operation sounds (read success, read failure, write
 * success, write failure) kept in one preferences file. The screen loads a master switch and four
 * per-event switches into check boxes, disables the per-event controls while the master is off,
 * and writes the switches only when Save is pressed. Choosing a sound opens the system ringtone
 * picker, and the picked URI is stored at once under a per-event key, separately from Save.
 * playNotificationSound checks the switches through shouldPlaySound, looks up the stored URI,
 * falls back to the default notification sound and plays it. The screen uses request codes 1–4;
 * the static helpers use sound types 0–3 for the same events.
 */
package com.example.iichib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * 操作提示音设置Activity
 * 允许用户选择是否启用提示音，以及为不同操作设置不同的提示音
 */
public class NotificationSoundActivity extends AppCompatActivity {

    // SharedPreferences相关常量
    private static final String PREF_NAME = "notification_sound_settings";
    /**
     * Every switch defaults to true when it is absent, both on the screen and in shouldPlaySound.
     */
    private static final String KEY_SOUND_ENABLED = "sound_enabled";
    private static final String KEY_READ_SUCCESS = "read_success";
    private static final String KEY_READ_FAILURE = "read_failure";
    private static final String KEY_WRITE_SUCCESS = "write_success";
    private static final String KEY_WRITE_FAILURE = "write_failure";
    /**
     * The four sound keys hold URI strings written by saveSoundUri and read by both getSoundUri
     * and getSoundUriForType.
     */
    private static final String KEY_READ_SUCCESS_SOUND = "read_success_sound";
    private static final String KEY_READ_FAILURE_SOUND = "read_failure_sound";
    private static final String KEY_WRITE_SUCCESS_SOUND = "write_success_sound";
    private static final String KEY_WRITE_FAILURE_SOUND = "write_failure_sound";

    // 请求码常量
    private static final int REQUEST_CODE_READ_SUCCESS = 1;
    private static final int REQUEST_CODE_READ_FAILURE = 2;
    private static final int REQUEST_CODE_WRITE_SUCCESS = 3;
    /**
     * These codes are never passed to the picker; they only choose which sound key a picker result
     * goes to.
     */
    private static final int REQUEST_CODE_WRITE_FAILURE = 4;

    // UI组件
    private CheckBox cbSoundEnabled;
    private CheckBox cbReadSuccess;
    private CheckBox cbReadFailure;
    private CheckBox cbWriteSuccess;
    private CheckBox cbWriteFailure;
    private Button btnSave;
    private Button btnBack;
    private Button btnSelectReadSuccessSound;
    private Button btnSelectReadFailureSound;
    private Button btnSelectWriteSuccessSound;
    private Button btnSelectWriteFailureSound;

    // SharedPreferences
    private SharedPreferences sharedPreferences;
    
    // 当前正在选择声音的按钮对应的请求码
    private int currentRequestCode;
    /**
     * Saving the pending code lets a picker result that arrives after the screen is recreated
     * still go to the right key.
     */
    private static final String STATE_CURRENT_REQUEST_CODE = "current_request_code";

    // 提示音选择结果启动器
    private ActivityResultLauncher<Intent> soundPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_sound);
        if (savedInstanceState != null) {
            // Without saved state the field stays 0, which matches no key, so a result is then not
            // stored.
            currentRequestCode = savedInstanceState.getInt(STATE_CURRENT_REQUEST_CODE, 0);
        }

        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // 设置Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just installed, so it is not null here.
        getSupportActionBar().setTitle("操作提示音");

        // 初始化UI组件
        cbSoundEnabled = findViewById(R.id.cb_sound_enabled);
        cbReadSuccess = findViewById(R.id.cb_read_success);
        cbReadFailure = findViewById(R.id.cb_read_failure);
        cbWriteSuccess = findViewById(R.id.cb_write_success);
        cbWriteFailure = findViewById(R.id.cb_write_failure);
        btnSave = findViewById(R.id.btn_save);
        btnBack = findViewById(R.id.btn_back);
        btnSelectReadSuccessSound = findViewById(R.id.btn_select_read_success_sound);
        btnSelectReadFailureSound = findViewById(R.id.btn_select_read_failure_sound);
        btnSelectWriteSuccessSound = findViewById(R.id.btn_select_write_success_sound);
        btnSelectWriteFailureSound = findViewById(R.id.btn_select_write_failure_sound);
        
        // 初始化提示音选择结果启动器
        soundPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker changes nothing; an OK result is stored even if its URI
                    // extra is null.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri selectedRingtone = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        // Uses the code recorded in selectSound before launch, since the result
                        // callback receives no request code.
                        saveSoundUri(currentRequestCode, selectedRingtone);
                    }
                });

        // 加载之前保存的设置
        loadSettings();

        // 设置复选框监听器，控制子选项的启用/禁用
        cbSoundEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Attached after loading, so the setChecked calls during loading do not reach this
                // listener.
                updateSubCheckboxes();
            }
        });

        // 设置保存按钮点击事件
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches are written before the screen closes; sound choices were already stored
                // when picked.
                saveSettings();
                finish();
            }
        });
        
        // 设置返回按钮点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing the switches, so unsaved check-box changes are lost.
                finish();
            }
        });
        
        // 设置项目成功读取提示音选择按钮点击事件
        btnSelectReadSuccessSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSound(REQUEST_CODE_READ_SUCCESS);
            }
        });
        
        // 设置项目失败读取提示音选择按钮点击事件
        btnSelectReadFailureSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSound(REQUEST_CODE_READ_FAILURE);
            }
        });
        
        // 设置项目成功写入提示音选择按钮点击事件
        btnSelectWriteSuccessSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSound(REQUEST_CODE_WRITE_SUCCESS);
            }
        });
        
        // 设置项目失败写入提示音选择按钮点击事件
        btnSelectWriteFailureSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSound(REQUEST_CODE_WRITE_FAILURE);
            }
        });
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_REQUEST_CODE, currentRequestCode);
    }

    /**
     * 加载保存的设置
     */
    private void loadSettings() {
        // A missing master switch reads as enabled.
        boolean soundEnabled = sharedPreferences.getBoolean(KEY_SOUND_ENABLED, true);
        cbSoundEnabled.setChecked(soundEnabled);

        cbReadSuccess.setChecked(sharedPreferences.getBoolean(KEY_READ_SUCCESS, true));
        cbReadFailure.setChecked(sharedPreferences.getBoolean(KEY_READ_FAILURE, true));
        cbWriteSuccess.setChecked(sharedPreferences.getBoolean(KEY_WRITE_SUCCESS, true));
        cbWriteFailure.setChecked(sharedPreferences.getBoolean(KEY_WRITE_FAILURE, true));

        // 根据总开关状态更新子选项
        updateSubCheckboxes();
    }

    /**
     * 保存设置
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Per-event states are written even while disabled, so turning the master back on keeps
        // them.
        editor.putBoolean(KEY_SOUND_ENABLED, cbSoundEnabled.isChecked());
        editor.putBoolean(KEY_READ_SUCCESS, cbReadSuccess.isChecked());
        editor.putBoolean(KEY_READ_FAILURE, cbReadFailure.isChecked());
        editor.putBoolean(KEY_WRITE_SUCCESS, cbWriteSuccess.isChecked());
        editor.putBoolean(KEY_WRITE_FAILURE, cbWriteFailure.isChecked());
        editor.apply();
    }


    
    /**
     * 选择提示音
     * @param requestCode 请求码
     */
    private void selectSound(int requestCode) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Notification sounds are listed with a Default entry, and the silent option is hidden.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择提示音");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        
        // 获取当前设置的铃声（如果有）
        String currentUri = getSoundUri(requestCode);
        // Preselects the stored sound in the picker; with nothing stored the picker opens without
        // a preselection.
        if (currentUri != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri));
        }
        
        // Must be set before launch because the result callback reads it.
        currentRequestCode = requestCode;
        soundPickerLauncher.launch(intent);
    }
    
    /**
     * 获取指定操作的提示音URI
     * @param requestCode 请求码
     * @return 提示音URI
     */
    private String getSoundUri(int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_READ_SUCCESS:
                return sharedPreferences.getString(KEY_READ_SUCCESS_SOUND, null);
            case REQUEST_CODE_READ_FAILURE:
                return sharedPreferences.getString(KEY_READ_FAILURE_SOUND, null);
            case REQUEST_CODE_WRITE_SUCCESS:
                return sharedPreferences.getString(KEY_WRITE_SUCCESS_SOUND, null);
            case REQUEST_CODE_WRITE_FAILURE:
                return sharedPreferences.getString(KEY_WRITE_FAILURE_SOUND, null);
            default:
                // Any other code has no sound key and yields null.
                return null;
        }
    }
    
    /**
     * 保存提示音URI
     * @param requestCode 请求码
     * @param uri 提示音URI
     */
    private void saveSoundUri(int requestCode, Uri uri) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null URI is passed to putString as null, which Android's SharedPreferences treats like
        // remove, so the event then plays the default sound.
        String soundUri = (uri != null) ? uri.toString() : null;
        
        // A code outside 1–4, e.g. 0 after an unsaved restart, writes nothing.
        switch (requestCode) {
            case REQUEST_CODE_READ_SUCCESS:
                editor.putString(KEY_READ_SUCCESS_SOUND, soundUri);
                break;
            case REQUEST_CODE_READ_FAILURE:
                editor.putString(KEY_READ_FAILURE_SOUND, soundUri);
                break;
            case REQUEST_CODE_WRITE_SUCCESS:
                editor.putString(KEY_WRITE_SUCCESS_SOUND, soundUri);
                break;
            case REQUEST_CODE_WRITE_FAILURE:
                editor.putString(KEY_WRITE_FAILURE_SOUND, soundUri);
                break;
        }
        
        editor.apply();
    }

    /**
     * 更新子选项的启用/禁用状态
     */
    private void updateSubCheckboxes() {
        // Called by loadSettings and by the master-switch listener, so the enabled state follows
        // the master switch both at load time and on each toggle.
        boolean enabled = cbSoundEnabled.isChecked();
        cbReadSuccess.setEnabled(enabled);
        cbReadFailure.setEnabled(enabled);
        cbWriteSuccess.setEnabled(enabled);
        cbWriteFailure.setEnabled(enabled);
        btnSelectReadSuccessSound.setEnabled(enabled);
        btnSelectReadFailureSound.setEnabled(enabled);
        btnSelectWriteSuccessSound.setEnabled(enabled);
        btnSelectWriteFailureSound.setEnabled(enabled);
    }

    /**
     * 播放提示音的工具方法
     * @param context 上下文
     * @param soundType 声音类型
     *                  0: 项目成功读取
     *                  1: 项目失败读取
     *                  2: 项目成功写入
     *                  3: 项目失败写入
     */
    public static void playNotificationSound(Context context, int soundType) {
        // Returns early when the master or per-event switch is off, or when the type is not 0–3.
        if (!shouldPlaySound(context, soundType)) {
            return;
        }

        // 获取用户选择的提示音
        Uri soundUri = getSoundUriForType(context, soundType);
        // With no stored URI for the type, the default notification sound is used.
        if (soundUri == null) {
            // 如果没有设置特定提示音，使用默认通知声音
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        try {
            // getRingtone can return null for a URI it cannot resolve; the play call is then
            // skipped.
            Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so callers never see an error from playback.
            e.printStackTrace();
        }
    }
    
    /**
     * 根据声音类型获取对应的提示音URI
     * @param context 上下文
     * @param soundType 声音类型
     * @return 提示音URI，如果没有设置则返回null
     */
    private static Uri getSoundUriForType(Context context, int soundType) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String soundUriStr = null;
        
        // Types outside 0–3 leave the string null; when this is called through
        // playNotificationSound, shouldPlaySound has already rejected them.
        switch (soundType) {
            case 0: // 项目成功读取
                soundUriStr = sharedPreferences.getString(KEY_READ_SUCCESS_SOUND, null);
                break;
            case 1: // 项目失败读取
                soundUriStr = sharedPreferences.getString(KEY_READ_FAILURE_SOUND, null);
                break;
            case 2: // 项目成功写入
                soundUriStr = sharedPreferences.getString(KEY_WRITE_SUCCESS_SOUND, null);
                break;
            case 3: // 项目失败写入
                soundUriStr = sharedPreferences.getString(KEY_WRITE_FAILURE_SOUND, null);
                break;
        }
        
        return soundUriStr != null ? Uri.parse(soundUriStr) : null;
    }

    /**
     * 检查是否应该播放提示音
     * @param context 上下文
     * @param soundType 声音类型
     * @return 是否应该播放
     */
    public static boolean shouldPlaySound(Context context, int soundType) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // When the master switch is off, every type returns false without reading its own switch.
        boolean soundEnabled = sp.getBoolean(KEY_SOUND_ENABLED, true);

        if (!soundEnabled) {
            return false;
        }

        switch (soundType) {
            case 0: // 项目成功读取
                return sp.getBoolean(KEY_READ_SUCCESS, true);
            case 1: // 项目失败读取
                return sp.getBoolean(KEY_READ_FAILURE, true);
            case 2: // 项目成功写入
                return sp.getBoolean(KEY_WRITE_SUCCESS, true);
            case 3: // 项目失败写入
                return sp.getBoolean(KEY_WRITE_FAILURE, true);
            default:
                // Unknown types return false, so nothing plays for them.
                return false;
        }
    }
}
