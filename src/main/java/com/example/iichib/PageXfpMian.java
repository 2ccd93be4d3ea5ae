package com.example.iichib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.zenmerel.ch347lib.CH347Manager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * XFP home page (pager page 1, tag "f1"). It reads the module at A0h into a 512-byte buffer that
 * the hex page and the DDM page share, shows the serial ID fields, and writes the selected
 * segments back with the settings of ConfigXfpFragment (tag "f3").
 * Buffer layout, one 128-byte segment each: 0 (A0L) upper page 01h, the serial ID; 128 (A0U) upper
 * page 02h, user EEPROM; 256 (A2L) the lower page, thresholds and live values, where
 * XfpDdmFragment parses them; 384 (A2U) upper page 03h.
 */
public class PageXfpMian extends Fragment {

    // 512字节模块数据缓冲区, 详情页与DDM页共用
    private final byte[] xfpDataBuffer = new byte[512];
    // DDM页通过反射读取此字段
    private UsbDevice usbDevice;

    // 各段对应的页号, -1为低128字节
    private static final int[] SEGMENT_PAGES = {1, 2, -1, 3};
    // 低128字节只写前96字节(阈值与控制), 与DDM页的写入相同; 其后为实时值、密码区和页选择字节
    private static final int LOWER_WRITE_LENGTH = 96;
    private static final int TEXT = 0, HEX = 1, WAVELENGTH = 2, NUMBER = 3;
    // 页01h字段: 类型, 缓冲区偏移, 长度(NUMBER为单位倍数), 与fieldEdits一一对应
    private static final int[][] FIELDS = {{TEXT, 20, 16}, {TEXT, 40, 16}, {TEXT, 68, 16}, {TEXT, 56, 2},
            {HEX, 37, 3}, {TEXT, 84, 6}, {WAVELENGTH, 58, 2}, {NUMBER, 14, 1}, {NUMBER, 17, 1},
            {NUMBER, 16, 1}, {NUMBER, 15, 2}};

    private Context appContext;
    private EditText[] fieldEdits;
    private CheckBox[] segmentChecks;
    private CheckBox incrementSnCheck;
    private Button readButton, writeButton;
    private TextView statusText, logText;

    private volatile boolean busy, autoReadRunning, autoWriteRunning;

    private final ActivityResultLauncher<Intent> detailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                if (data == null) return;
                byte[] edited = data.getByteArrayExtra(XfpDetailActivity.RESULT_DATA);
                if (result.getResultCode() == Activity.RESULT_OK && edited != null) {
                    System.arraycopy(edited, 0, xfpDataBuffer, 0, Math.min(512, edited.length));
                    refreshData();
                    status(R.string.data_updated);
                }
                // 打开详情页前停止的自动操作在返回后恢复
                if (data.getBooleanExtra(XfpDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, false)) startAuto(false);
                if (data.getBooleanExtra(XfpDetailActivity.EXTRA_WAS_AUTO_WRITE_RUNNING, false)) startAuto(true);
            });

    private final ActivityResultLauncher<Intent> templateLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                int size = ModulePages.loadTemplate(result, xfpDataBuffer);
                if (size < 0) return;
                refreshData();
                status(R.string.firmware_loaded_with_size, size);
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_page_xfp_mian, container, false);
        appContext = requireContext().getApplicationContext();
        fieldEdits = new EditText[]{view.findViewById(R.id.vendor_edit), view.findViewById(R.id.part_edit),
                view.findViewById(R.id.serial_edit), view.findViewById(R.id.rev_edit), view.findViewById(R.id.oui_edit),
                view.findViewById(R.id.time_edit), view.findViewById(R.id.wavelength_edit),
                view.findViewById(R.id.mtd_sm_edit), view.findViewById(R.id.mtd_mm1_edit),
                view.findViewById(R.id.mtd_mm2_edit), view.findViewById(R.id.mtd_mm3_edit)};
        segmentChecks = new CheckBox[]{view.findViewById(R.id.checkbox_a0l), view.findViewById(R.id.checkbox_a0u),
                view.findViewById(R.id.checkbox_a2l), view.findViewById(R.id.checkbox_a2u)};
        incrementSnCheck = view.findViewById(R.id.checkbox_increment_sn);
        readButton = view.findViewById(R.id.read_button);
        writeButton = view.findViewById(R.id.write_button);
        statusText = view.findViewById(R.id.tv_status);
        logText = view.findViewById(R.id.log_text_view);

        readButton.setOnClickListener(v -> onReadClicked());
        writeButton.setOnClickListener(v -> onWriteClicked());
        view.findViewById(R.id.menu_detail).setOnClickListener(v -> openDetail());
        ModulePages.wireTemplateAndPasswordButtons(this, view, templateLauncher);
        // DDM页只从usbDevice取适配器
        openAdapter();
        refreshData();
        return view;
    }

    @Override
    public void onDestroyView() {
        stopAutoOperations();
        super.onDestroyView();
    }

    public byte[] getXfpDataBuffer() {
        return xfpDataBuffer;
    }

    /** Shows the buffer's fields again and hands the buffer to the DDM page. */
    public void refreshData() {
        if (fieldEdits == null) return;
        for (int i = 0; i < FIELDS.length; i++) {
            fieldEdits[i].setText(shown(FIELDS[i]));
        }
        Fragment ddm = getParentFragmentManager().findFragmentByTag("f2");
        if (ddm instanceof XfpDdmFragment) ((XfpDdmFragment) ddm).setXfpDataBuffer(xfpDataBuffer);
    }

    public void stopAutoOperations() {
        if (autoReadRunning || autoWriteRunning) {
            status(autoReadRunning ? R.string.stop_auto_read_operation : R.string.stop_auto_write_operation);
        }
        autoReadRunning = autoWriteRunning = false;
        ui(this::updateButtons);
    }

    private void onReadClicked() {
        if (autoWriteRunning) {
            status(R.string.auto_write_running_cannot_read);
        } else if (autoReadRunning) {
            stopAutoOperations();
        } else if (settings().isAutoRead()) {
            startAuto(false);
        } else {
            runOnce(false);
        }
    }

    private void onWriteClicked() {
        if (autoReadRunning) {
            status(R.string.auto_read_running_cannot_write);
            return;
        }
        if (autoWriteRunning) {
            stopAutoOperations();
            return;
        }
        if (selectedSegments().isEmpty()) {
            status(R.string.please_select_at_least_one_data_segment);
            return;
        }
        try {
            applyFields();
        } catch (RuntimeException e) {
            status(R.string.data_format_error_check_input);
            return;
        }
        if (settings().isAutoRead()) startAuto(true);
        else runOnce(true);
    }

    private void runOnce(boolean write) {
        if (busy) {
            status(write ? R.string.writing_please_wait : R.string.reading_please_wait);
            return;
        }
        busy = true;
        ConfigXfpFragment config = settings();
        List<Integer> segments = selectedSegments();
        new Thread(() -> {
            try {
                if (write) writeModule(config, segments);
                else readModule(config);
            } finally {
                busy = false;
            }
        }).start();
    }

    /** Auto read or write: acts once on each module put in, until stopped. */
    private void startAuto(boolean write) {
        UsbDevice device = openAdapter();
        if (device == null) {
            status(write ? R.string.usb_not_connected_cannot_start_auto_write : R.string.usb_not_connected_cannot_start_auto_read);
            return;
        }
        if (write) autoWriteRunning = true;
        else autoReadRunning = true;
        status(write ? R.string.start_auto_write_operation : R.string.start_auto_read_operation);
        updateButtons();
        ConfigXfpFragment config = settings();
        List<Integer> segments = selectedSegments();
        new Thread(() -> {
            boolean wasPresent = false;
            while (write ? autoWriteRunning : autoReadRunning) {
                boolean present = modulePresent(device);
                if (present && !wasPresent) {
                    status(write ? R.string.device_present_executing_write : R.string.device_present_executing_read);
                    boolean done = write ? writeModule(config, segments) : readModule(config);
                    if (done) status(write ? R.string.write_operation_completed_wait_remove : R.string.read_operation_completed_wait_remove);
                } else if (!present && wasPresent) {
                    status(R.string.slave_device_removed);
                }
                wasPresent = present;
                pause(300);
            }
        }).start();
    }

    private boolean readModule(ConfigXfpFragment config) {
        UsbDevice device = openAdapter();
        if (device == null) return failed(R.string.usb_device_not_connected, 1);
        try {
            byte[] data = new byte[512];
            for (int s = 0; s < 4; s++) {
                if (!readSegment(device, s, data)) return failed(R.string.read_data_failed_no_ack, 1);
            }
            System.arraycopy(data, 0, xfpDataBuffer, 0, 512);
            ui(this::refreshData);
            if (config.isSaveAfterRead()) saveFirmware(data);
            status(R.string.read_data_successful);
            NotificationSoundActivity.playNotificationSound(appContext, 0);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return failed(R.string.read_operation_exception, 1);
        }
    }

    /**
     * Writes the module password first (each candidate in turn), then the segments in chunks of
     * the page size; with auto page size each size from 128 down to 8 until the module reads back
     * what was written. Verify after write reads back too and reports a mismatch.
     */
    private boolean writeModule(ConfigXfpFragment config, List<Integer> segments) {
        UsbDevice device = openAdapter();
        if (device == null) return failed(R.string.usb_device_not_connected, 3);
        status(R.string.writing_data_please_wait);
        try {
            if (!modulePresent(device)) return failed(R.string.write_operation_no_ack, 3);
            boolean auto = config.isAutoPageSize();
            int[] pageSizes = auto ? new int[]{128, 64, 32, 16, 8} : new int[]{config.getPageSize()};
            // 与配置页预览一致: 自动页大小为写等待+100+额外等待, 固定页大小为写等待
            int waitMs = auto ? config.getWriteWait() + 100 + config.getExtraWait() : config.getWriteWait();
            int failure = R.string.write_operation_no_ack;
            int address = ModulePages.passwordAddress(config.getPasswordAddress(), this::status);
            List<byte[]> passwords = ModulePages.passwordsToWrite(appContext, address, config.getPassword(),
                    config.isUseLocalPassword(), config.isUseCloudPassword(), config.getCloudPasswords());
            if (passwords.isEmpty()) passwords.add(null);
            for (byte[] password : passwords) {
                if (password != null) {
                    byte[] command = {(byte) 0xA0, (byte) address, 0, 0, 0, 0};
                    System.arraycopy(password, 0, command, 2, 4);
                    if (i2c(device, command, 0, null) < 0) continue;
                    pause(waitMs);
                }
                for (int pageSize : pageSizes) {
                    if (!writeSegments(device, segments, pageSize, waitMs)) continue;
                    if ((config.isVerifyWriteRead() || auto) && !verify(device, segments)) {
                        failure = R.string.write_verify_failed;
                        continue;
                    }
                    config.controlGpio4();
                    if (incrementSnCheck.isChecked()) incrementSerial();
                    status(R.string.write_success);
                    NotificationSoundActivity.playNotificationSound(appContext, 2);
                    return true;
                }
            }
            return failed(failure, 3);
        } catch (Exception e) {
            e.printStackTrace();
            return failed(R.string.write_operation_exception, 3);
        }
    }

    private boolean writeSegments(UsbDevice device, List<Integer> segments, int pageSize, int waitMs) throws Exception {
        for (int s : segments) {
            int page = SEGMENT_PAGES[s];
            if (page >= 0 && !selectPage(device, page)) return false;
            int start = page >= 0 ? 0x80 : 0, length = page >= 0 ? 128 : LOWER_WRITE_LENGTH;
            for (int i = 0; i < length; i += pageSize) {
                int n = Math.min(pageSize, length - i);
                byte[] command = new byte[n + 2];
                command[0] = (byte) 0xA0;
                command[1] = (byte) (start + i);
                System.arraycopy(xfpDataBuffer, s * 128 + i, command, 2, n);
                if (i2c(device, command, 0, null) < 0) return false;
                pause(waitMs);
            }
        }
        return true;
    }

    private boolean verify(UsbDevice device, List<Integer> segments) throws Exception {
        byte[] readBack = new byte[512];
        for (int s : segments) {
            if (!readSegment(device, s, readBack)) return false;
            int length = SEGMENT_PAGES[s] >= 0 ? 128 : LOWER_WRITE_LENGTH;
            for (int i = s * 128; i < s * 128 + length; i++) {
                if (readBack[i] != xfpDataBuffer[i]) return false;
            }
        }
        return true;
    }

    private boolean readSegment(UsbDevice device, int segment, byte[] into) throws Exception {
        int page = SEGMENT_PAGES[segment];
        if (page >= 0 && !selectPage(device, page)) return false;
        byte[] data = new byte[128];
        if (i2c(device, new byte[]{(byte) 0xA0, (byte) (page >= 0 ? 0x80 : 0)}, 128, data) < 0) return false;
        System.arraycopy(data, 0, into, segment * 128, 128);
        return true;
    }

    private boolean selectPage(UsbDevice device, int page) throws Exception {
        return i2c(device, new byte[]{(byte) 0xA0, 0x7F, (byte) page}, 0, null) >= 0;
    }

    private boolean modulePresent(UsbDevice device) {
        try {
            return i2c(device, new byte[]{(byte) 0xA0, 0}, 1, new byte[1]) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private int i2c(UsbDevice device, byte[] write, int readLength, byte[] read) throws Exception {
        return CH347Manager.getInstance().CH347StreamI2C_RetAck(device, write.length, write, readLength, read);
    }

    /** The adapter MainActivity opened (opening it again if it was not), or null without one. */
    private UsbDevice openAdapter() {
        return usbDevice = ModulePages.openAdapter();
    }

    private ConfigXfpFragment settings() {
        Fragment config = getParentFragmentManager().findFragmentByTag("f3");
        // 配置页尚未创建时用其默认值
        return config instanceof ConfigXfpFragment ? (ConfigXfpFragment) config : new ConfigXfpFragment();
    }

    private List<Integer> selectedSegments() {
        List<Integer> segments = new ArrayList<>();
        for (int s = 0; s < 4; s++) {
            if (segmentChecks[s].isChecked()) segments.add(s);
        }
        return segments;
    }

    private void openDetail() {
        boolean wasAutoRead = autoReadRunning, wasAutoWrite = autoWriteRunning;
        stopAutoOperations();
        detailLauncher.launch(new Intent(requireContext(), XfpDetailActivity.class)
                .putExtra(XfpDetailActivity.EXTRA_DATA, xfpDataBuffer.clone())
                .putExtra(XfpDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, wasAutoRead)
                .putExtra(XfpDetailActivity.EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWrite)
                .putExtra("vendor", fieldEdits[0].getText().toString().trim())
                .putExtra("part", fieldEdits[1].getText().toString().trim())
                .putExtra("serial", fieldEdits[2].getText().toString().trim()));
    }

    /** Puts edited fields into page 01h and then sets its two checksums (bytes 63 and 95). */
    private void applyFields() {
        boolean changed = false;
        for (int i = 0; i < FIELDS.length; i++) {
            String text = fieldEdits[i].getText().toString().trim();
            if (!text.equals(shown(FIELDS[i]))) {
                put(FIELDS[i], text);
                changed = true;
            }
        }
        if (changed) setChecksums();
    }

    private String shown(int[] field) {
        int offset = field[1], length = field[2];
        switch (field[0]) {
            case TEXT:
                return new String(xfpDataBuffer, offset, length, StandardCharsets.US_ASCII).trim();
            case HEX:
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < length; i++) hex.append(String.format("%02X", xfpDataBuffer[offset + i]));
                return hex.toString();
            case WAVELENGTH:
                // 0.05 nm 单位
                int raw = (xfpDataBuffer[offset] & 0xFF) << 8 | (xfpDataBuffer[offset + 1] & 0xFF);
                return raw % 20 == 0 ? String.valueOf(raw / 20) : String.format(Locale.US, "%.2f", raw / 20.0);
            default:
                return String.valueOf((xfpDataBuffer[offset] & 0xFF) * length);
        }
    }

    private void put(int[] field, String text) {
        int offset = field[1], length = field[2];
        switch (field[0]) {
            case TEXT:
                byte[] ascii = String.format("%-" + length + "s", text).getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(ascii, 0, xfpDataBuffer, offset, length);
                break;
            case HEX:
                System.arraycopy(hexBytes(text, length), 0, xfpDataBuffer, offset, length);
                break;
            case WAVELENGTH:
                long raw = Math.round(Double.parseDouble(text) * 20);
                xfpDataBuffer[offset] = (byte) (raw >> 8);
                xfpDataBuffer[offset + 1] = (byte) raw;
                break;
            default:
                xfpDataBuffer[offset] = (byte) (Integer.parseInt(text) / length);
        }
    }

    private void setChecksums() {
        int base = 0, extended = 0;
        for (int i = 0; i < 63; i++) base += xfpDataBuffer[i] & 0xFF;
        for (int i = 64; i < 95; i++) extended += xfpDataBuffer[i] & 0xFF;
        xfpDataBuffer[63] = (byte) base;
        xfpDataBuffer[95] = (byte) extended;
    }

    /** Adds one to the serial number's trailing digits, keeping their width. */
    private void incrementSerial() {
        int[] field = FIELDS[2];
        String serial = shown(field);
        int digits = serial.length();
        while (digits > 0 && Character.isDigit(serial.charAt(digits - 1))) digits--;
        if (digits == serial.length()) return;
        String number = serial.substring(digits);
        put(field, serial.substring(0, digits) + String.format("%0" + number.length() + "d", Long.parseLong(number) + 1));
        setChecksums();
        ui(this::refreshData);
    }

    /** Saves what was read as LocalFirmware/vendor/part/serial.bin, where templates find it. */
    private void saveFirmware(byte[] data) throws IOException {
        ModulePages.saveImage(appContext, shown(FIELDS[0]), shown(FIELDS[1]), shown(FIELDS[2]), data);
    }

    private static byte[] hexBytes(String hex, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private void updateButtons() {
        if (readButton == null) return;
        readButton.setText(autoReadRunning ? R.string.stop_button : R.string.read_button);
        writeButton.setText(autoWriteRunning ? R.string.stop_button : R.string.write_button);
    }

    private boolean failed(int message, int soundType) {
        status(message);
        NotificationSoundActivity.playNotificationSound(appContext, soundType);
        return false;
    }

    /** Shows a message in the status line, and in the log and a toast when ConfigFragment turns them on. */
    private void status(int message, Object... args) {
        ui(() -> {
            String text = getString(message, args);
            statusText.setText(text);
            SharedPreferences prefs = appContext.getSharedPreferences("ConfigPrefs", Context.MODE_PRIVATE);
            if (prefs.getBoolean("logEnabled", false)) logText.append(text + "\n");
            if (prefs.getBoolean("toastEnabled", false)) Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        });
    }

    private void ui(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            if (isAdded() && statusText != null) action.run();
        });
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
