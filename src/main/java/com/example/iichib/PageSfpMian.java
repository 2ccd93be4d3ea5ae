package com.example.iichib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import cn.zenmerel.ch347lib.CH347Manager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * SFP home page (pager page 1, tag "f1"). It owns the live 512-byte buffer (A0 lower, A0 upper,
 * A2 lower, A2 upper) shared with the hex page and the DDM page, reads and writes the module
 * through the CH347 adapter with the config page's settings, and starts the detail, template and
 * password screens.
 */
public class PageSfpMian extends Fragment {

    // 512字节模块数据缓冲区, 详情页与DDM页共用
    private final byte[] sfpDataBuffer = new byte[512];
    // DDM页通过反射读取此字段
    private UsbDevice usbDevice;

    // 数据段: 器件地址, 器件内偏移, 缓冲区偏移
    private static final int[][] SEGMENTS = {{0xA0, 0, 0}, {0xA0, 128, 128}, {0xA2, 0, 256}, {0xA2, 128, 384}};
    private static final int[] AUTO_PAGE_SIZES = {128, 64, 32, 16, 8, 4, 2, 1};
    // 自动读写时检测模块插拔的间隔(ms)
    private static final int POLL_INTERVAL = 300;

    private EditText vendorEdit, partEdit, serialEdit, revEdit, ouiEdit, timeEdit, wavelengthEdit,
            dwdmWavelengthEdit, mtdSmEdit, mtdMm1Edit, mtdMm2Edit, mtdMm3Edit, mtdMm4Edit,
            checksum3fEdit, checksum5fEdit;
    private CheckBox[] segmentBoxes;
    private CheckBox checkboxIncrementSn;
    private Button readButton, writeButton;
    private TextView tvStatus, logTextView;

    private volatile boolean isBusy = false;
    private volatile boolean isAutoReadRunning = false;
    private volatile boolean isAutoWriteRunning = false;
    // 当前的自动读写线程; 停止后再启动时旧线程随即退出
    private volatile Thread autoThread;

    private ActivityResultLauncher<Intent> detailLauncher;
    private ActivityResultLauncher<Intent> templateLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 详情页返回: 数据写回缓冲区, 恢复之前运行的自动操作
        detailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (data == null) return;
            byte[] edited = data.getByteArrayExtra(SfpDetailActivity.RESULT_DATA);
            if (result.getResultCode() == Activity.RESULT_OK && edited != null) {
                System.arraycopy(edited, 0, sfpDataBuffer, 0, Math.min(edited.length, 512));
                refreshData();
                log(R.string.data_buffer_updated);
            }
            if (data.getBooleanExtra(SfpDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, false)) startAuto(false);
            if (data.getBooleanExtra(SfpDetailActivity.EXTRA_WAS_AUTO_WRITE_RUNNING, false)) startAuto(true);
        });
        // 模板页返回: 按选中的数据段载入固件
        templateLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            int size = ModulePages.loadTemplate(result, sfpDataBuffer);
            if (size < 0) return;
            refreshData();
            log(R.string.firmware_loaded_with_size, size);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 加载 activity_page_sfp_mian 布局
        View view = inflater.inflate(R.layout.activity_page_sfp_mian, container, false);
        vendorEdit = view.findViewById(R.id.vendor_edit);
        partEdit = view.findViewById(R.id.part_edit);
        serialEdit = view.findViewById(R.id.serial_edit);
        revEdit = view.findViewById(R.id.rev_edit);
        ouiEdit = view.findViewById(R.id.oui_edit);
        timeEdit = view.findViewById(R.id.time_edit);
        wavelengthEdit = view.findViewById(R.id.wavelength_edit);
        dwdmWavelengthEdit = view.findViewById(R.id.dwdm_wavelength_edit);
        mtdSmEdit = view.findViewById(R.id.mtd_sm_edit);
        mtdMm1Edit = view.findViewById(R.id.mtd_mm1_edit);
        mtdMm2Edit = view.findViewById(R.id.mtd_mm2_edit);
        mtdMm3Edit = view.findViewById(R.id.mtd_mm3_edit);
        mtdMm4Edit = view.findViewById(R.id.mtd_mm4_edit);
        checksum3fEdit = view.findViewById(R.id.checksum_3f_edit);
        checksum5fEdit = view.findViewById(R.id.checksum_5f_edit);
        segmentBoxes = new CheckBox[]{view.findViewById(R.id.checkbox_a0l), view.findViewById(R.id.checkbox_a0u),
                view.findViewById(R.id.checkbox_a2l), view.findViewById(R.id.checkbox_a2u)};
        checkboxIncrementSn = view.findViewById(R.id.checkbox_increment_sn);
        readButton = view.findViewById(R.id.read_button);
        writeButton = view.findViewById(R.id.write_button);
        tvStatus = view.findViewById(R.id.tv_status);
        logTextView = view.findViewById(R.id.log_text_view);

        // 自动读取开启时, 读/写按钮启动或停止自动读/写
        readButton.setOnClickListener(v -> {
            if (isAutoWriteRunning) {
                log(R.string.auto_write_running_cannot_read);
            } else if (isAutoReadRunning) {
                stopAutoOperations();
            } else if (config().isAutoRead()) {
                startAuto(false);
            } else {
                runOnce(false);
            }
        });
        writeButton.setOnClickListener(v -> {
            if (isAutoReadRunning) {
                log(R.string.auto_read_running_cannot_write);
            } else if (isAutoWriteRunning) {
                stopAutoOperations();
            } else {
                applyFields();
                if (config().isAutoRead()) startAuto(true); else runOnce(true);
            }
        });
        view.findViewById(R.id.menu_detail).setOnClickListener(v -> openDetail());
        ModulePages.wireTemplateAndPasswordButtons(this, view, templateLauncher);
        // 取得 MainActivity 已打开的适配器, DDM页随即可用
        openAdapter();
        showFields();
        return view;
    }

    @Override
    public void onDestroy() {
        stopAutoOperations();
        super.onDestroy();
    }

    public byte[] getSfpDataBuffer() {
        return sfpDataBuffer;
    }

    /** Shows the buffer's fields here and hands the buffer to the hex page and the DDM page. */
    public void refreshData() {
        showFields();
        if (getActivity() == null) return;
        Fragment detail = getActivity().getSupportFragmentManager().findFragmentByTag("f0");
        if (detail instanceof SfpDetailFragment && detail.getView() != null) ((SfpDetailFragment) detail).refreshData();
        Fragment ddm = getActivity().getSupportFragmentManager().findFragmentByTag("f2");
        if (ddm instanceof DDMFragment) ((DDMFragment) ddm).setSfpDataBuffer(sfpDataBuffer);
    }

    public void stopAutoOperations() {
        if (!isAutoReadRunning && !isAutoWriteRunning) return;
        log(isAutoReadRunning ? R.string.stop_auto_read_operation : R.string.stop_auto_write_operation);
        isAutoReadRunning = false;
        isAutoWriteRunning = false;
        autoThread = null;
        updateButtons();
    }

    private void openDetail() {
        boolean wasRead = isAutoReadRunning, wasWrite = isAutoWriteRunning;
        stopAutoOperations();
        detailLauncher.launch(new Intent(getActivity(), SfpDetailActivity.class)
                .putExtra(SfpDetailActivity.EXTRA_DATA, sfpDataBuffer.clone())
                .putExtra(SfpDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, wasRead)
                .putExtra(SfpDetailActivity.EXTRA_WAS_AUTO_WRITE_RUNNING, wasWrite)
                .putExtra("vendor", ascii(20, 16)).putExtra("part", ascii(40, 16)).putExtra("serial", ascii(68, 16)));
    }

    /** 配置页(第3页)的设置; 配置页尚未创建时取其默认值 */
    private ConfigSfpFragment config() {
        Fragment f = getActivity() == null ? null : getActivity().getSupportFragmentManager().findFragmentByTag("f3");
        return f instanceof ConfigSfpFragment ? (ConfigSfpFragment) f : new ConfigSfpFragment();
    }

    // ---------------- 读写 ----------------

    private void runOnce(boolean write) {
        if (isBusy) {
            log(write ? R.string.writing_data_please_wait : R.string.reading_please_wait);
            return;
        }
        isBusy = true;
        ConfigSfpFragment cfg = config();
        boolean[] segments = selectedSegments();
        new Thread(() -> {
            try {
                if (write) writeModule(cfg, segments); else readModule(cfg);
            } finally {
                isBusy = false;
            }
        }).start();
    }

    /** 自动读/写: 每插入一个模块执行一次, 直到 stopAutoOperations */
    private void startAuto(boolean write) {
        if (openAdapter() == null) {
            log(write ? R.string.usb_not_connected_cannot_start_auto_write : R.string.usb_not_connected_cannot_start_auto_read);
            return;
        }
        if (write) isAutoWriteRunning = true; else isAutoReadRunning = true;
        log(write ? R.string.start_auto_write_operation : R.string.start_auto_read_operation);
        updateButtons();
        ConfigSfpFragment cfg = config();
        boolean[] segments = selectedSegments();
        autoThread = new Thread(() -> {
            boolean present = false;
            while (autoThread == Thread.currentThread() && (write ? isAutoWriteRunning : isAutoReadRunning)) {
                boolean now = modulePresent();
                if (now && !present) {
                    log(R.string.slave_device_inserted);
                    cfg.controlGpio4();
                    boolean ok = write ? writeModule(cfg, segments) : readModule(cfg);
                    if (ok) log(write ? R.string.write_operation_completed_wait_remove : R.string.read_operation_completed_wait_remove);
                } else if (!now && present) {
                    log(R.string.slave_device_removed);
                }
                present = now;
                sleep(POLL_INTERVAL);
            }
        });
        autoThread.start();
    }

    /** Reads A0 and A2 into the buffer; the buffer is left as it was when anything fails. */
    private boolean readModule(ConfigSfpFragment cfg) {
        UsbDevice device = openAdapter();
        if (device == null) {
            return readFailed(R.string.usb_device_not_connected);
        }
        if (cfg.isEnableReadPassword()) {
            List<String> passwords = passwordCandidates(cfg);
            if (!passwords.isEmpty() && writePassword(cfg, passwords.get(0))) sleep(cfg.getExtraWaitPw());
        }
        byte[] data = new byte[512];
        for (int[] s : SEGMENTS) {
            if (!readSegment(s, data, s[2])) {
                return readFailed(R.string.read_operation_no_ack);
            }
        }
        System.arraycopy(data, 0, sfpDataBuffer, 0, 512);
        runOnUi(this::refreshData);
        playSound(0);
        if (cfg.isSaveAfterRead()) saveImage();
        log(R.string.read_data_successful);
        return true;
    }

    private boolean readFailed(int message) {
        log(message);
        playSound(1);
        return false;
    }

    /**
     * Writes the selected segments. The module password goes first; with verify or auto page size
     * on, each candidate password is tried in turn until the written data reads back.
     */
    private boolean writeModule(ConfigSfpFragment cfg, boolean[] segments) {
        if (!segments[0] && !segments[1] && !segments[2] && !segments[3]) {
            return writeFailed(R.string.please_select_at_least_one_data_segment);
        }
        if (openAdapter() == null) {
            return writeFailed(R.string.usb_device_not_connected);
        }
        if (!modulePresent()) {
            return writeFailed(R.string.write_operation_no_ack);
        }
        long start = System.currentTimeMillis();
        List<String> passwords = passwordCandidates(cfg);
        int tries = cfg.isVerifyWriteRead() || cfg.isAutoPageSize() ? Math.max(1, passwords.size()) : 1;
        for (int i = 0; i < tries; i++) {
            if (i < passwords.size() && !writePassword(cfg, passwords.get(i))) {
                return writeFailed(R.string.write_password_failed);
            }
            if (cfg.isEnablePageSelect() && !i2cWrite(0xA2, 0x7F, new byte[]{(byte) cfg.getPageNumber()})) {
                return writeFailed(R.string.write_select_page_failed);
            }
            boolean written = true;
            for (int s = 0; s < 4 && written; s++) written = !segments[s] || writeSegment(cfg, SEGMENTS[s]);
            if (!written) {
                // 自动页大小回读不一致: 换下一个密码再写
                if (cfg.isAutoPageSize() && i + 1 < tries) continue;
                return writeFailed(cfg.isAutoPageSize() ? R.string.all_page_sizes_failed : R.string.write_operation_no_ack);
            }
            if (!cfg.isVerifyWriteRead() || verify(cfg, segments)) {
                playSound(2);
                if (checkboxIncrementSn.isChecked()) incrementSerial();
                log(R.string.write_success_with_duration, (int) (System.currentTimeMillis() - start));
                return true;
            }
        }
        return writeFailed(R.string.write_verify_failed);
    }

    private boolean writeFailed(int message) {
        log(message);
        playSound(3);
        return false;
    }

    /** 固定页大小按页写入; 自动页大小从大到小逐个尝试, 以回读一致为准 */
    private boolean writeSegment(ConfigSfpFragment cfg, int[] s) {
        if (!cfg.isAutoPageSize()) {
            return writePages(s, cfg.getPageSize(), cfg.getWriteWait());
        }
        byte[] readBack = new byte[512];
        for (int size : AUTO_PAGE_SIZES) {
            log(R.string.trying_page_size, size);
            if (writePages(s, size, cfg.getWriteWait() + 100 + cfg.getExtraWait())
                    && readSegment(s, readBack, s[2]) && sameAsBuffer(readBack, s[2], 128)) {
                log(R.string.write_successful_page_size, size);
                return true;
            }
        }
        return false;
    }

    private boolean writePages(int[] s, int pageSize, int waitMs) {
        for (int p = 0; p < 128; p += pageSize) {
            int n = Math.min(pageSize, 128 - p);
            if (!i2cWrite(s[0], s[1] + p, Arrays.copyOfRange(sfpDataBuffer, s[2] + p, s[2] + p + n))) return false;
            sleep(waitMs);
        }
        return true;
    }

    /** 回读校验: 写入的数据段与缓冲区一致, 且设置了校验数据时校验地址处的字节等于它 */
    private boolean verify(ConfigSfpFragment cfg, boolean[] segments) {
        byte[] readBack = new byte[512];
        for (int s = 0; s < 4; s++) {
            if (segments[s] && !(readSegment(SEGMENTS[s], readBack, SEGMENTS[s][2])
                    && sameAsBuffer(readBack, SEGMENTS[s][2], 128))) return false;
        }
        Byte expected = cfg.getVerifyData();
        if (expected == null) return true;
        byte[] address = cfg.getVerifyAddress();
        byte[] one = new byte[1];
        return i2cRead(address[0] & 0xFF, address[1] & 0xFF, one, 0, 1) && one[0] == expected;
    }

    /** Writes one password (8 hex digits, 4 bytes) at the configured A2 address. */
    private boolean writePassword(ConfigSfpFragment cfg, String password) {
        String address = cfg.getPasswordAddress() == null ? "" : cfg.getPasswordAddress();
        int offset = ModulePages.passwordAddress(address, this::log);
        // 空地址跳过密码, 地址格式错误则写入失败
        if (offset < 0) return address.trim().isEmpty();
        log(R.string.execute_write_password);
        if (!i2cWrite(0xA2, offset, ModulePages.passwordBytes(password))) {
            log(R.string.write_password_no_ack);
            return false;
        }
        sleep(cfg.getWriteWaitPw() + cfg.getPwAfterWait());
        return true;
    }

    /**
     * 写入前依次尝试的模块密码: 配置页输入的密码, 本地密码库(设置选择本地密码时),
     * 云端密码包(设置选择云密码时), 以及 PasswordManager 的附加密码; 只取8位16进制的密码。
     */
    private List<String> passwordCandidates(ConfigSfpFragment cfg) {
        return ModulePages.passwords(appContext(), cfg.getPassword(), cfg.isUseLocalPassword(),
                cfg.isUseCloudPassword(), cfg.getCloudPasswords());
    }

    // ---------------- 适配器与 I2C ----------------

    /** 取 MainActivity 已打开的适配器 (已打开时 openDevice 直接返回 true), 没有则为 null */
    private UsbDevice openAdapter() {
        return usbDevice = ModulePages.openAdapter();
    }

    private boolean modulePresent() {
        return openAdapter() != null && i2cRead(0xA0, 0, new byte[1], 0, 1);
    }

    private boolean readSegment(int[] s, byte[] dest, int destOffset) {
        return i2cRead(s[0], s[1], dest, destOffset, 128);
    }

    private boolean i2cRead(int device, int offset, byte[] dest, int destOffset, int length) {
        try {
            byte[] data = new byte[length];
            if (CH347Manager.getInstance().CH347StreamI2C_RetAck(usbDevice, 2,
                    new byte[]{(byte) device, (byte) offset}, length, data) < 0) return false;
            System.arraycopy(data, 0, dest, destOffset, length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean i2cWrite(int device, int offset, byte[] data) {
        byte[] command = new byte[data.length + 2];
        command[0] = (byte) device;
        command[1] = (byte) offset;
        System.arraycopy(data, 0, command, 2, data.length);
        try {
            return CH347Manager.getInstance().CH347StreamI2C(usbDevice, command.length, command, 0, null);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean sameAsBuffer(byte[] data, int offset, int length) {
        return Arrays.equals(Arrays.copyOfRange(data, offset, offset + length),
                Arrays.copyOfRange(sfpDataBuffer, offset, offset + length));
    }

    // ---------------- 字段显示 (SFF-8472 A0) ----------------

    private void showFields() {
        if (vendorEdit == null) return;
        vendorEdit.setText(ascii(20, 16));
        ouiEdit.setText(String.format("%02X%02X%02X", sfpDataBuffer[37], sfpDataBuffer[38], sfpDataBuffer[39]));
        partEdit.setText(ascii(40, 16));
        revEdit.setText(ascii(56, 4));
        int wavelength = u8(60) << 8 | u8(61);
        wavelengthEdit.setText(String.valueOf(wavelength));
        dwdmWavelengthEdit.setText(String.format("%d.%02d", wavelength, u8(62)));
        serialEdit.setText(ascii(68, 16));
        timeEdit.setText(ascii(84, 8));
        mtdSmEdit.setText(String.valueOf(u8(14)));
        mtdMm1Edit.setText(String.valueOf(u8(17) * 10));
        mtdMm2Edit.setText(String.valueOf(u8(16) * 10));
        mtdMm3Edit.setText(String.valueOf(u8(19) * 10));
        mtdMm4Edit.setText(String.valueOf(u8(18) * 10));
        checksum3fEdit.setText(String.format("%02X", sfpDataBuffer[63]));
        checksum5fEdit.setText(String.format("%02X", sfpDataBuffer[95]));
    }

    /**
     * 写入前把界面上改过的字段放回缓冲区 (文字空格补齐, 数字按 showFields 的单位; 空或无效输入保持原值),
     * 有改动时重算 0x3F 和 0x5F 校验和
     */
    private void applyFields() {
        String dwdmShown = String.format("%d.%02d", u8(60) << 8 | u8(61), u8(62));
        boolean changed = putAscii(vendorEdit, 20, 16) | putAscii(partEdit, 40, 16) | putAscii(revEdit, 56, 4)
                | putAscii(serialEdit, 68, 16) | putAscii(timeEdit, 84, 8)
                | putNumber(ouiEdit, String.format("%02X%02X%02X", sfpDataBuffer[37], sfpDataBuffer[38], sfpDataBuffer[39]), 37, 3, 16, 1)
                | putNumber(wavelengthEdit, String.valueOf(u8(60) << 8 | u8(61)), 60, 2, 10, 1)
                | putNumber(mtdSmEdit, String.valueOf(u8(14)), 14, 1, 10, 1)
                | putNumber(mtdMm1Edit, String.valueOf(u8(17) * 10), 17, 1, 10, 10)
                | putNumber(mtdMm2Edit, String.valueOf(u8(16) * 10), 16, 1, 10, 10)
                | putNumber(mtdMm3Edit, String.valueOf(u8(19) * 10), 19, 1, 10, 10)
                | putNumber(mtdMm4Edit, String.valueOf(u8(18) * 10), 18, 1, 10, 10);
        // DWDM 波长: 整数部分在 60-61, 小数点后两位在 62
        String dwdm = dwdmWavelengthEdit.getText().toString().trim();
        if (!dwdm.equals(dwdmShown) && dwdm.matches("\\d+(\\.\\d{1,2})?")) {
            double nm = Double.parseDouble(dwdm);
            sfpDataBuffer[60] = (byte) ((int) nm >> 8);
            sfpDataBuffer[61] = (byte) nm;
            sfpDataBuffer[62] = (byte) Math.round((nm - (int) nm) * 100);
            changed = true;
        }
        if (changed) {
            updateChecksum(0, 63);
            updateChecksum(64, 95);
            showFields();
        }
    }

    private boolean putAscii(EditText edit, int offset, int length) {
        String text = edit.getText().toString().trim();
        if (text.equals(ascii(offset, length))) return false;
        byte[] padded = new byte[length];
        Arrays.fill(padded, (byte) ' ');
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, padded, 0, Math.min(bytes.length, length));
        System.arraycopy(padded, 0, sfpDataBuffer, offset, length);
        return true;
    }

    /** 数字与显示的不同时, 除以单位后大端放回 offset 起的 length 字节 */
    private boolean putNumber(EditText edit, String shown, int offset, int length, int radix, int unit) {
        String text = edit.getText().toString().trim();
        if (text.equals(shown)) return false;
        try {
            int value = Integer.parseInt(text, radix) / unit;
            for (int i = length - 1; i >= 0; i--, value >>= 8) sfpDataBuffer[offset + i] = (byte) value;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 校验和: from 到 at-1 各字节之和的低8位, 存于 at */
    private void updateChecksum(int from, int at) {
        int sum = 0;
        for (int i = from; i < at; i++) sum += sfpDataBuffer[i];
        sfpDataBuffer[at] = (byte) sum;
    }

    private String ascii(int offset, int length) {
        return new String(sfpDataBuffer, offset, length, StandardCharsets.ISO_8859_1).trim();
    }

    private int u8(int index) {
        return sfpDataBuffer[index] & 0xFF;
    }

    /** 序列号末尾的数字加1 (带进位, 位数不变), 并更新 0x5F 校验和 */
    private void incrementSerial() {
        for (int i = 68 + ascii(68, 16).length() - 1; i >= 68; i--) {
            if (sfpDataBuffer[i] < '0' || sfpDataBuffer[i] > '9') break;
            if (sfpDataBuffer[i] != '9') {
                sfpDataBuffer[i]++;
                break;
            }
            sfpDataBuffer[i] = '0';
        }
        updateChecksum(64, 95);
        runOnUi(this::refreshData);
        log(R.string.serial_number_incremented);
    }

    /** 读取后保存到 LocalFirmware/<厂商>/<型号>/<序列号>.bin, 模板页从这里列出 */
    private void saveImage() {
        try {
            ModulePages.saveImage(appContext(), ascii(20, 16), ascii(40, 16), ascii(68, 16), sfpDataBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------- 界面辅助 ----------------

    private boolean[] selectedSegments() {
        boolean[] selected = new boolean[4];
        for (int i = 0; i < 4; i++) selected[i] = segmentBoxes[i].isChecked();
        return selected;
    }

    private void updateButtons() {
        runOnUi(() -> {
            readButton.setText(isAutoReadRunning ? R.string.stop_button : R.string.read_button);
            writeButton.setText(isAutoWriteRunning ? R.string.stop_button : R.string.write_button);
        });
    }

    private void log(int resId, Object... args) {
        Context context = getContext();
        if (context == null) return;
        String message = context.getString(resId, args);
        runOnUi(() -> {
            tvStatus.setText(message);
            logTextView.append(message + "\n");
        });
    }

    private void playSound(int type) {
        NotificationSoundActivity.playNotificationSound(appContext(), type);
    }

    private Context appContext() {
        return requireContext().getApplicationContext();
    }

    private void runOnUi(Runnable action) {
        Activity activity = getActivity();
        if (activity != null && tvStatus != null) activity.runOnUiThread(action);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
