package com.example.iichib;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import cn.zenmerel.ch347lib.CH347Manager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * QSFP主页面（ViewPager 第1页, 标签 "f1"）
 * 读写模块, 显示并编辑其字段; 详情页与DDM页共用本页的512字节缓冲区:
 * 0-127 低页00, 128-255 上页00, 256-383 上页02, 384-511 上页03（上页由字节0x7F选择）
 */
public class PageQsfpMian extends Fragment {

    // 各数据段对应的上页号, -1 为低页
    private static final int[] SEGMENT_PAGES = {-1, 0, 2, 3};
    // 自动页大小时依次尝试的写入页大小
    private static final int[] AUTO_PAGE_SIZES = {128, 64, 32, 16, 8, 4, 2, 1};
    // 传输距离: 上页00中的字节地址与单位(米), 依次为 SMF(km), OM1, OM2, OM3, OM4
    private static final int[] MTD_ADDR = {142, 145, 144, 143, 146};
    private static final int[] MTD_UNIT = {1, 1, 1, 2, 2};

    // 512字节模块数据缓冲区, 详情页与DDM页共用
    private final byte[] qsfpDataBuffer = new byte[512];
    // DDM页通过反射读取此字段
    private UsbDevice usbDevice;

    private EditText vendorEdit, partEdit, serialEdit, revEdit, ouiEdit, timeEdit, wavelengthEdit, maxPowerEdit;
    private final EditText[] mtdEdits = new EditText[5];
    private Spinner powerClassSpinner;
    private final CheckBox[] segmentBoxes = new CheckBox[4];
    private CheckBox incrementSnBox;
    private Button readButton, writeButton;
    private TextView statusView, logView;

    private volatile boolean isAutoReadRunning = false;
    private volatile boolean isAutoWriteRunning = false;
    private volatile boolean isBusy = false;

    // 详情页返回: 数据写回缓冲区, 恢复之前的自动操作
    private final ActivityResultLauncher<Intent> detailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onDetailResult);
    // 模板页返回: 按段载入缓冲区
    private final ActivityResultLauncher<Intent> templateLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onTemplateResult);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 加载 activity_page_qsfp_mian 布局
        View view = inflater.inflate(R.layout.activity_page_qsfp_mian, container, false);
        vendorEdit = view.findViewById(R.id.vendor_edit);
        partEdit = view.findViewById(R.id.part_edit);
        serialEdit = view.findViewById(R.id.serial_edit);
        revEdit = view.findViewById(R.id.rev_edit);
        ouiEdit = view.findViewById(R.id.oui_edit);
        timeEdit = view.findViewById(R.id.time_edit);
        wavelengthEdit = view.findViewById(R.id.wavelength_edit);
        maxPowerEdit = view.findViewById(R.id.max_power_edit);
        mtdEdits[0] = view.findViewById(R.id.mtd_sm_edit);
        mtdEdits[1] = view.findViewById(R.id.mtd_mm1_edit);
        mtdEdits[2] = view.findViewById(R.id.mtd_mm2_edit);
        mtdEdits[3] = view.findViewById(R.id.mtd_mm3_edit);
        mtdEdits[4] = view.findViewById(R.id.mtd_mm4_edit);
        powerClassSpinner = view.findViewById(R.id.power_class_spinner);
        segmentBoxes[0] = view.findViewById(R.id.checkbox_a0l);
        segmentBoxes[1] = view.findViewById(R.id.checkbox_a0u);
        segmentBoxes[2] = view.findViewById(R.id.checkbox_a2l);
        segmentBoxes[3] = view.findViewById(R.id.checkbox_a2u);
        incrementSnBox = view.findViewById(R.id.checkbox_increment_sn);
        readButton = view.findViewById(R.id.read_button);
        writeButton = view.findViewById(R.id.write_button);
        statusView = view.findViewById(R.id.tv_status);
        logView = view.findViewById(R.id.log_text_view);

        // 功率等级 1-7
        powerClassSpinner.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, new String[]{"1", "2", "3", "4", "5", "6", "7"}));

        readButton.setOnClickListener(v -> onReadClicked());
        writeButton.setOnClickListener(v -> onWriteClicked());
        view.findViewById(R.id.menu_detail).setOnClickListener(v -> openDetail());
        ModulePages.wireTemplateAndPasswordButtons(this, view, templateLauncher);

        // MainActivity 已打开的适配器
        findDevice();
        return view;
    }

    @Override
    public void onDestroyView() {
        // 页面销毁时停止自动读写
        stopAutoOperations();
        super.onDestroyView();
    }

    public byte[] getQsfpDataBuffer() {
        return qsfpDataBuffer;
    }

    /**
     * Shows the buffer again after another page changed it.
     */
    public void refreshData() {
        if (vendorEdit != null) {
            showFields();
        }
    }

    /**
     * Stops auto read and auto write; each loop ends after its current step.
     */
    public void stopAutoOperations() {
        isAutoReadRunning = false;
        isAutoWriteRunning = false;
        if (readButton != null) {
            readButton.setText(R.string.read_button);
            writeButton.setText(R.string.write_button);
        }
    }

    // ---------------- 读 ----------------

    private void onReadClicked() {
        if (isAutoReadRunning) {
            stopAutoOperations();
            show(getString(R.string.stop_auto_read_operation));
            return;
        }
        if (isAutoWriteRunning) {
            show(getString(R.string.auto_write_running_cannot_read));
            return;
        }
        if (!canStart()) {
            return;
        }
        if (config().isAutoRead()) {
            isAutoReadRunning = true;
            readButton.setText(R.string.stop_button);
            show(getString(R.string.start_auto_read_operation));
            new Thread(() -> autoLoop(false)).start();
            return;
        }
        isBusy = true;
        readButton.setText(R.string.read_button_reading);
        new Thread(() -> {
            boolean ok = readModule();
            post(() -> {
                isBusy = false;
                readButton.setText(R.string.read_button);
                afterRead(ok);
            });
        }).start();
    }

    /**
     * Reads the selected segments; the buffer changes only when all of them were read.
     */
    private boolean readModule() {
        byte[] data = qsfpDataBuffer.clone();
        boolean ok = true;
        try {
            for (int i = 0; i < 4 && ok; i++) {
                if (segmentBoxes[i].isChecked()) {
                    ok = (SEGMENT_PAGES[i] < 0 || selectPage(SEGMENT_PAGES[i]))
                            && readBlock(i == 0 ? 0 : 0x80, data, i * 128, 128);
                }
            }
            selectPage(0);
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            System.arraycopy(data, 0, qsfpDataBuffer, 0, 512);
        }
        return ok;
    }

    private void afterRead(boolean ok) {
        show(getString(ok ? R.string.read_data_successful : R.string.read_data_failed_no_ack));
        NotificationSoundActivity.playNotificationSound(getContext(), ok ? 0 : 1);
        if (!ok) {
            return;
        }
        showFields();
        // 通知DDM页与详情页
        Fragment ddm = getParentFragmentManager().findFragmentByTag("f2");
        if (ddm instanceof QsfpDdmFragment) {
            ((QsfpDdmFragment) ddm).setQsfpDataBuffer(qsfpDataBuffer);
        }
        Fragment detail = getParentFragmentManager().findFragmentByTag("f0");
        if (detail instanceof QsfpDetailFragment) {
            ((QsfpDetailFragment) detail).refreshData();
        }
        if (config().isSaveAfterRead()) {
            saveFirmware();
        }
    }

    // 读后保存: LocalFirmware/{vendor}/{part}/{serial}.bin, 与详情页保存相同
    private void saveFirmware() {
        try {
            File file = ModulePages.saveImage(requireContext(), ascii(148, 16), ascii(168, 16), ascii(196, 16), qsfpDataBuffer);
            log(getString(R.string.data_exported_to, file.getAbsolutePath()));
        } catch (Exception e) {
            log(getString(R.string.export_failed));
        }
    }

    // ---------------- 写 ----------------

    private void onWriteClicked() {
        if (isAutoWriteRunning) {
            stopAutoOperations();
            show(getString(R.string.stop_auto_write_operation));
            return;
        }
        if (isAutoReadRunning) {
            show(getString(R.string.auto_read_running_cannot_write));
            return;
        }
        if (!canStart()) {
            return;
        }
        fieldsToBuffer();
        if (config().isAutoRead()) {
            isAutoWriteRunning = true;
            writeButton.setText(R.string.stop_button);
            show(getString(R.string.start_auto_write_operation));
            new Thread(() -> autoLoop(true)).start();
            return;
        }
        isBusy = true;
        writeButton.setText(R.string.write_button_writing);
        ConfigQsfpFragment config = config();
        new Thread(() -> {
            String result = writeModule(config);
            post(() -> {
                isBusy = false;
                writeButton.setText(R.string.write_button);
                afterWrite(result);
            });
        }).start();
    }

    /**
     * Writes the module password, then the selected segments with the config page's settings.
     * Each candidate password is tried in turn until the segments are written; null on success.
     */
    private String writeModule(ConfigQsfpFragment config) {
        long start = System.currentTimeMillis();
        String result = getString(R.string.write_operation_no_ack);
        int address = ModulePages.passwordAddress(config.getPasswordAddress(), id -> log(getString(id)));
        List<byte[]> passwords = ModulePages.passwordsToWrite(requireContext(), address, config.getPassword(),
                config.isUseLocalPassword(), config.isUseCloudPassword(), config.getCloudPasswords());
        if (passwords.isEmpty()) {
            passwords.add(null);
        }
        try {
            for (byte[] password : passwords) {
                if (password != null) {
                    byte[] w = {(byte) 0xA0, (byte) address, password[0], password[1], password[2], password[3]};
                    if (!i2cWrite(w)) {
                        result = getString(R.string.write_password_no_ack);
                        continue;
                    }
                    Thread.sleep(config.getWriteWait());
                }
                result = writeSegments(config);
                if (result == null) {
                    log(getString(R.string.write_success_with_duration, (int) (System.currentTimeMillis() - start)));
                    break;
                }
            }
        } catch (Exception e) {
            result = getString(R.string.write_operation_exception);
        }
        return result;
    }

    private String writeSegments(ConfigQsfpFragment config) throws Exception {
        for (int i = 0; i < 4; i++) {
            if (!segmentBoxes[i].isChecked()) {
                continue;
            }
            if (!config.isAutoPageSize()) {
                if (!writeSegment(i, config.getPageSize(), config.getWriteWait())) {
                    return getString(R.string.write_operation_no_ack);
                }
                if (config.isVerifyWriteRead() && !verifySegment(i)) {
                    return getString(R.string.write_verify_failed);
                }
                log(getString(R.string.write_successful_page_size, config.getPageSize()));
                continue;
            }
            // 自动页大小: 从大到小尝试, 写后回读相同即成功
            int wait = config.getWriteWait() + 100 + config.getExtraWait();
            boolean written = false;
            for (int size : AUTO_PAGE_SIZES) {
                log(getString(R.string.trying_page_size, size));
                if (writeSegment(i, size, wait) && verifySegment(i)) {
                    log(getString(R.string.write_successful_page_size, size));
                    written = true;
                    break;
                }
            }
            if (!written) {
                return getString(R.string.all_page_sizes_failed);
            }
        }
        selectPage(0);
        return null;
    }

    private boolean writeSegment(int segment, int pageSize, int wait) throws Exception {
        if (SEGMENT_PAGES[segment] >= 0 && !selectPage(SEGMENT_PAGES[segment])) {
            return false;
        }
        int base = segment == 0 ? 0 : 0x80;
        for (int o = 0; o < 128; o += pageSize) {
            int n = Math.min(pageSize, 128 - o);
            byte[] w = new byte[n + 2];
            w[0] = (byte) 0xA0;
            w[1] = (byte) (base + o);
            System.arraycopy(qsfpDataBuffer, segment * 128 + o, w, 2, n);
            if (!i2cWrite(w)) {
                return false;
            }
            Thread.sleep(wait);
        }
        return true;
    }

    private boolean verifySegment(int segment) throws Exception {
        byte[] back = new byte[128];
        if (SEGMENT_PAGES[segment] >= 0 && !selectPage(SEGMENT_PAGES[segment])
                || !readBlock(segment == 0 ? 0 : 0x80, back, 0, 128)) {
            return false;
        }
        for (int i = 0; i < 128; i++) {
            if (back[i] != qsfpDataBuffer[segment * 128 + i]) {
                return false;
            }
        }
        return true;
    }

    private void afterWrite(String error) {
        show(error == null ? getString(R.string.write_success) : error);
        NotificationSoundActivity.playNotificationSound(getContext(), error == null ? 2 : 3);
        if (error == null && incrementSnBox.isChecked()) {
            incrementSerial();
        }
    }

    // 序列号末尾数字加1, 位数不变
    private void incrementSerial() {
        String serial = ascii(196, 16);
        int end = serial.length();
        int start = end;
        while (start > 0 && Character.isDigit(serial.charAt(start - 1))) {
            start--;
        }
        if (start == end) {
            return;
        }
        String digits = serial.substring(start);
        String next = String.valueOf(Long.parseLong(digits) + 1);
        while (next.length() < digits.length()) {
            next = "0" + next;
        }
        putAscii(serial.substring(0, start) + next, 196, 16);
        updateChecksums();
        showFields();
        log(getString(R.string.serial_number_incremented));
    }

    // ---------------- 自动读写 ----------------

    /**
     * Auto read or write: acts once on each inserted module, then waits for its removal.
     */
    private void autoLoop(boolean write) {
        ConfigQsfpFragment config = config();
        boolean done = false;
        while (write ? isAutoWriteRunning : isAutoReadRunning) {
            boolean present = modulePresent();
            if (present && !done) {
                done = true;
                config.controlGpio4();
                log(getString(write ? R.string.device_present_executing_write : R.string.device_present_executing_read));
                if (write) {
                    String result = writeModule(config);
                    post(() -> afterWrite(result));
                } else {
                    boolean ok = readModule();
                    post(() -> afterRead(ok));
                }
                log(getString(write ? R.string.write_operation_completed_wait_remove : R.string.read_operation_completed_wait_remove));
            } else if (!present && done) {
                done = false;
                log(getString(R.string.slave_device_removed));
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean modulePresent() {
        try {
            return i2cWrite(new byte[]{(byte) 0xA0, 0x00});
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------- 交接: 详情页, 模板页 ----------------

    private void openDetail() {
        boolean wasAutoRead = isAutoReadRunning;
        boolean wasAutoWrite = isAutoWriteRunning;
        stopAutoOperations();
        detailLauncher.launch(new Intent(getActivity(), QsfpDetailActivity.class)
                .putExtra(QsfpDetailActivity.EXTRA_DATA, qsfpDataBuffer.clone())
                .putExtra(QsfpDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, wasAutoRead)
                .putExtra(QsfpDetailActivity.EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWrite)
                .putExtra("vendor", vendorEdit.getText().toString())
                .putExtra("part", partEdit.getText().toString())
                .putExtra("serial", serialEdit.getText().toString()));
    }

    private void onDetailResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            byte[] edited = data.getByteArrayExtra(QsfpDetailActivity.RESULT_DATA);
            if (edited != null) {
                System.arraycopy(edited, 0, qsfpDataBuffer, 0, Math.min(512, edited.length));
                showFields();
                show(getString(R.string.data_buffer_updated));
            }
        }
        if (data != null && data.getBooleanExtra(QsfpDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, false)) {
            onReadClicked();
        } else if (data != null && data.getBooleanExtra(QsfpDetailActivity.EXTRA_WAS_AUTO_WRITE_RUNNING, false)) {
            onWriteClicked();
        }
    }

    private void onTemplateResult(ActivityResult result) {
        int size = ModulePages.loadTemplate(result, qsfpDataBuffer);
        if (size < 0) {
            return;
        }
        showFields();
        show(getString(R.string.firmware_loaded_with_size, size));
    }

    // ---------------- 字段 ----------------

    private void showFields() {
        vendorEdit.setText(ascii(148, 16));
        partEdit.setText(ascii(168, 16));
        serialEdit.setText(ascii(196, 16));
        revEdit.setText(ascii(184, 2));
        timeEdit.setText(ascii(212, 6));
        ouiEdit.setText(String.format("%02X%02X%02X", qsfpDataBuffer[165], qsfpDataBuffer[166], qsfpDataBuffer[167]));
        int wavelength = ((qsfpDataBuffer[186] & 0xFF) << 8) | (qsfpDataBuffer[187] & 0xFF);
        wavelengthEdit.setText(wavelength % 20 == 0 ? String.valueOf(wavelength / 20) : String.valueOf(wavelength / 20.0));
        maxPowerEdit.setText(String.format(Locale.US, "%.1f", (qsfpDataBuffer[107] & 0xFF) / 10.0));
        for (int i = 0; i < 5; i++) {
            mtdEdits[i].setText(String.valueOf((qsfpDataBuffer[MTD_ADDR[i]] & 0xFF) * MTD_UNIT[i]));
        }
        // 字节129: 位7-6 为等级1-4, 位1-0 非零时为等级5-7
        int ext = qsfpDataBuffer[129] & 0xFF;
        powerClassSpinner.setSelection((ext & 3) != 0 ? 3 + (ext & 3) : ext >> 6);
    }

    /**
     * Puts the edited fields into the buffer and recomputes the checksums of upper page 00.
     */
    private void fieldsToBuffer() {
        putAscii(vendorEdit.getText().toString(), 148, 16);
        putAscii(partEdit.getText().toString(), 168, 16);
        putAscii(serialEdit.getText().toString(), 196, 16);
        putAscii(revEdit.getText().toString(), 184, 2);
        putAscii(timeEdit.getText().toString(), 212, 6);
        String oui = ouiEdit.getText().toString().replaceAll("[^0-9A-Fa-f]", "");
        for (int i = 0; i < 3 && oui.length() >= 6; i++) {
            qsfpDataBuffer[165 + i] = (byte) Integer.parseInt(oui.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            int wavelength = (int) Math.round(Double.parseDouble(wavelengthEdit.getText().toString()) * 20);
            qsfpDataBuffer[186] = (byte) (wavelength >> 8);
            qsfpDataBuffer[187] = (byte) wavelength;
        } catch (NumberFormatException e) {
            // 空或无效输入保持原值
        }
        try {
            qsfpDataBuffer[107] = (byte) Math.round(Double.parseDouble(maxPowerEdit.getText().toString()) * 10);
        } catch (NumberFormatException e) {
            // 空或无效输入保持原值
        }
        for (int i = 0; i < 5; i++) {
            try {
                qsfpDataBuffer[MTD_ADDR[i]] = (byte) (Integer.parseInt(mtdEdits[i].getText().toString()) / MTD_UNIT[i]);
            } catch (NumberFormatException e) {
                // 空或无效输入保持原值
            }
        }
        int level = powerClassSpinner.getSelectedItemPosition() + 1;
        int ext = qsfpDataBuffer[129] & 0x3C;
        qsfpDataBuffer[129] = (byte) (level <= 4 ? ext | (level - 1) << 6 : ext | 0xC0 | (level - 4));
        updateChecksums();
    }

    // CC_BASE(191) 为128-190之和, CC_EXT(223) 为192-222之和
    private void updateChecksums() {
        int base = 0, ext = 0;
        for (int i = 128; i < 191; i++) {
            base += qsfpDataBuffer[i] & 0xFF;
        }
        for (int i = 192; i < 223; i++) {
            ext += qsfpDataBuffer[i] & 0xFF;
        }
        qsfpDataBuffer[191] = (byte) base;
        qsfpDataBuffer[223] = (byte) ext;
    }

    private String ascii(int offset, int length) {
        return new String(qsfpDataBuffer, offset, length, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
    }

    private void putAscii(String text, int offset, int length) {
        for (int i = 0; i < length; i++) {
            qsfpDataBuffer[offset + i] = (byte) (i < text.length() ? text.charAt(i) : ' ');
        }
    }

    // ---------------- 适配器 ----------------

    private boolean findDevice() {
        usbDevice = ModulePages.openAdapter();
        return usbDevice != null;
    }

    // 开始读写前: 适配器已连接, 至少选择一个数据段, 没有其他操作在进行
    private boolean canStart() {
        if (!findDevice()) {
            show(getString(R.string.usb_device_not_connected));
            return false;
        }
        if (isBusy) {
            show(getString(R.string.reading_please_wait));
            return false;
        }
        for (CheckBox box : segmentBoxes) {
            if (box.isChecked()) {
                return true;
            }
        }
        show(getString(R.string.please_select_at_least_one_data_segment));
        return false;
    }

    private ConfigQsfpFragment config() {
        return (ConfigQsfpFragment) getParentFragmentManager().findFragmentByTag("f3");
    }

    private boolean selectPage(int page) throws Exception {
        return i2cWrite(new byte[]{(byte) 0xA0, 0x7F, (byte) page});
    }

    private boolean i2cWrite(byte[] data) throws Exception {
        return CH347Manager.getInstance().CH347StreamI2C_RetAck(usbDevice, data.length, data, 0, null) >= 0;
    }

    private boolean readBlock(int address, byte[] dest, int offset, int length) throws Exception {
        byte[] buffer = new byte[length];
        if (CH347Manager.getInstance().CH347StreamI2C_RetAck(usbDevice, 2,
                new byte[]{(byte) 0xA0, (byte) address}, length, buffer) < 0) {
            return false;
        }
        System.arraycopy(buffer, 0, dest, offset, length);
        return true;
    }

    // ---------------- 界面输出 ----------------

    private void post(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    private void show(String message) {
        statusView.setText(message);
        log(message);
    }

    private void log(String message) {
        post(() -> logView.append(message + "\n"));
    }
}
