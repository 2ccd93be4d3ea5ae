/*
 * Shows three on/off settings as checkboxes, backed by the private preferences file "ConfigPrefs",
 * and keeps them mirrored in boolean fields that the public getters return. onCreateView binds the
 * views, loads the stored values into fields and checkboxes, then attaches listeners. Each
 * checkbox change updates its field and rewrites all three keys. The save button persists and
 * moves the host's ViewPager2 to its second page, and the reset button clears everything to false.
 */
package com.example.iichib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

public class ConfigFragment extends Fragment {

    private static final String TAG = "ConfigFragment";
    private static final String PREF_NAME = "ConfigPrefs";
    private static final String KEY_LOG_ENABLED = "logEnabled";
    private static final String KEY_TOAST_ENABLED = "toastEnabled";
    private static final String KEY_HIDE_SERVER_FIRMWARE = "hideServerFirmware";

    private Button buttonSaveConfig;
    private Button buttonResetConfig;
    private CheckBox checkBoxLogEnabled;
    private CheckBox checkBoxToastEnabled;
    private CheckBox checkboxHideServerFirmware;
    private SharedPreferences sharedPreferences;
    /**
     * Field defaults match the false defaults used in loadConfig, so a missing key and a
     * never-loaded fragment both read as false.
     */
    private boolean logEnabled = false;
    private boolean toastEnabled = false;
    private boolean hideServerFirmware = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config, container, false);
        initViews(view);
        // Loading runs before setListeners so the setChecked calls in loadConfig reach no listener
        // and do not trigger saves while the state is being restored.
        loadConfig();
        setListeners();
        return view;
    }

    private void initViews(View view) {
        buttonSaveConfig = view.findViewById(R.id.button_save_config);
        buttonResetConfig = view.findViewById(R.id.button_reset_config);
        checkBoxLogEnabled = view.findViewById(R.id.checkbox_log_enabled);
        checkBoxToastEnabled = view.findViewById(R.id.checkbox_toast_enabled);
        checkboxHideServerFirmware = view.findViewById(R.id.checkbox_hide_server_firmware);
        // Uses the host activity as the Context, so this runs only while the fragment is attached.
        // Any code opening the same file name in private mode sees these keys.
        sharedPreferences = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private void setListeners() {
        buttonSaveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveConfig();
                // Read after saveConfig, so it reflects the checkbox state at the moment of the
                // click.
                if (toastEnabled) {
                    Toast.makeText(getActivity(), "配置已保存", Toast.LENGTH_SHORT).show();
                }
                // 切换到第二个页面（Tab 2）
                if (getActivity() instanceof PackageSelectionActivity) {
                    PackageSelectionActivity mainActivity = (PackageSelectionActivity) getActivity();
                    ViewPager2 viewPager = mainActivity.findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        // Index 1 is the second page, and true animates the scroll. Both host
                        // activity types get the same handling.
                        viewPager.setCurrentItem(1, true);
                    } else {
                        if (toastEnabled) {
                            Toast.makeText(getActivity(), "ViewPager not found", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (getActivity() instanceof SfpMainActivity) {
                    SfpMainActivity mainActivity = (SfpMainActivity) getActivity();
                    ViewPager2 viewPager = mainActivity.findViewById(R.id.view_pager);
                    if (viewPager != null) {
                        viewPager.setCurrentItem(1, true);
                    } else {
                        if (toastEnabled) {
                            Toast.makeText(getActivity(), "ViewPager not found", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (toastEnabled) {
                        Toast.makeText(getActivity(), "Activity not recognized", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        buttonResetConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captured before resetConfig because reset forces toastEnabled to false. Checking
                // the field afterwards would never show the confirmation.
                boolean showToast = toastEnabled;
                resetConfig();
                if (showToast) {
                    Toast.makeText(getActivity(), "已恢复默认配置", Toast.LENGTH_SHORT).show();
                }
            }
        });

        checkBoxLogEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checkbox listeners persist immediately, so the save button is not needed to
                // keep a checkbox change.
                logEnabled = b;
                saveConfig();
            }
        });

        checkBoxToastEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                toastEnabled = b;
                saveConfig();
            }
        });
        checkboxHideServerFirmware.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideServerFirmware = isChecked;
                saveConfig();
            }
        });
    }


    private void loadConfig() {
        // A key that was never written reads as false.
        logEnabled = sharedPreferences.getBoolean(KEY_LOG_ENABLED, false);
        toastEnabled = sharedPreferences.getBoolean(KEY_TOAST_ENABLED, false);
        hideServerFirmware = sharedPreferences.getBoolean(KEY_HIDE_SERVER_FIRMWARE, false);
        checkBoxLogEnabled.setChecked(logEnabled);
        checkBoxToastEnabled.setChecked(toastEnabled);
        checkboxHideServerFirmware.setChecked(hideServerFirmware);
    }

    private void saveConfig() {
        // All three keys are rewritten on every call, so the file always matches the current
        // fields rather than just the one that changed.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_LOG_ENABLED, logEnabled);
        editor.putBoolean(KEY_TOAST_ENABLED, toastEnabled);
        editor.putBoolean(KEY_HIDE_SERVER_FIRMWARE, hideServerFirmware);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting a result.
        editor.apply();
    }

    private void resetConfig() {
        logEnabled = false;
        toastEnabled = false;
        hideServerFirmware = false;
        // CompoundButton.setChecked notifies the listener only when the state actually changes.
        // For example, if only the toast box was checked, its listener runs once here and calls
        // saveConfig.
        checkBoxLogEnabled.setChecked(logEnabled);
        checkBoxToastEnabled.setChecked(toastEnabled);
        checkboxHideServerFirmware.setChecked(hideServerFirmware);
        // The explicit save covers the case where no checkbox changed, so the stored values are
        // written as false either way.
        saveConfig();
    }

    /**
     * The getters return the cached fields as last loaded or changed in this fragment, not a fresh
     * read of the preferences.
     */
    public boolean isLogEnabled() {
        return logEnabled;
    }
    public boolean isToastEnabled() {
        return toastEnabled;
    }
    public boolean isHideServerFirmware() {
        return hideServerFirmware;
    }
}
