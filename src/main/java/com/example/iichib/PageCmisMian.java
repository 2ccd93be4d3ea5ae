/*
 * Holds the single live 512-byte module image behind the decoded fields, saved firmware and the
 * detail page's copy, and reaches the module through CH347Manager's I2C stream calls. Clicks run
 * each read or write on a new background thread; workers report only through status() and
 * updateButtons(), which post to the main-thread Handler, and share the volatile busy flag, auto
 * flags and autoSession with the UI. The Write button runs applyFieldsToBuffer first, which moves
 * only edited fields into the buffer and recalculates checksums, while doRead replaces the buffer
 * only after every block arrived. Auto modes poll for module presence until autoSession changes.
 */
package com.example.iichib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import cn.zenmerel.ch347lib.CH347Manager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * CMIS home page (pager page 1, tag "f1"). Reads the module at I2C 0xA0 into the live 512-byte
 * buffer: lower page 00h in bytes 0-127, then the upper halves of pages 00h, 01h and 02h (selected
 * through byte 0x7F) in 128-255, 256-383 and 384-511. It shows the fields decoded from the buffer,
 * writes the selected segments back with ConfigCmisFragment's settings, runs auto read and auto
 * write, and hands the buffer to CmisDetailActivity and BinTemplateActivity.
 */
public class PageCmisMian extends Fragment {

    // 512字节模块数据缓冲区, 详情页与DDM页共用
    private final byte[] cmisDataBuffer = new byte[512];
    // DDM页通过反射读取此字段
    private UsbDevice usbDevice;

    // 自动页大小时依次尝试的页大小
    private static final int[] AUTO_PAGE_SIZES = {128, 64, 32, 16, 8, 4, 2, 1};
    // 自动读写时检测模块插拔的间隔
    private static final int AUTO_POLL_MS = 300;

    private EditText vendorEdit, partEdit, serialEdit, revEdit, ouiEdit, timeEdit, wavelengthEdit,
            maxPowerEdit, smfEdit, om2Edit, om3Edit, om4Edit;
    private Spinner powerClassSpinner;
    private CheckBox[] segmentBoxes;
    private CheckBox incrementSnBox;
    private Button readButton, writeButton;
    private TextView statusText, logText;

    /**
     * Worker threads never touch views; everything they show goes through this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Context appContext;
    /**
     * busy covers one read or write, including each step of an auto loop; the click handlers
     * refuse to start another while it is set.
     */
    private volatile boolean busy, autoReadRunning, autoWriteRunning;
    // 每次开始或停止自动操作加1, 旧的自动线程随之结束
    private volatile int autoSession;
    // 最近一次段写入失败的原因 (无应答或校验失败)
    private volatile int writeFailure;

    /**
     * Registered as a field initializer, as the Activity Result API needs registration before the
     * fragment starts. A null result intent skips both the copy and the restart; otherwise auto
     * mode restarts whatever the result code, and edited bytes, at most 512, are copied only on
     * RESULT_OK.
     */
    private final ActivityResultLauncher<Intent> detailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                if (data == null) return;
                byte[] edited = data.getByteArrayExtra(CmisDetailActivity.RESULT_DATA);
                if (result.getResultCode() == Activity.RESULT_OK && edited != null) {
                    System.arraycopy(edited, 0, cmisDataBuffer, 0, Math.min(512, edited.length));
                    refreshData();
                    status(R.string.data_updated);
                }
                // 恢复打开详情页前运行中的自动操作
                if (data.getBooleanExtra(CmisDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, false)) startAuto(false);
                if (data.getBooleanExtra(CmisDetailActivity.EXTRA_WAS_AUTO_WRITE_RUNNING, false)) startAuto(true);
            });

    /**
     * A negative size from loadTemplate returns before refreshing or reporting, leaving the screen
     * as it was.
     */
    private final ActivityResultLauncher<Intent> templateLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                int size = ModulePages.loadTemplate(result, cmisDataBuffer);
                if (size < 0) return;
                refreshData();
                status(R.string.firmware_loaded_with_size, size);
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_page_cmis_mian, container, false);
        // The application context outlives the view and serves status(), finish() and the firmware
        // save from worker threads.
        appContext = requireContext().getApplicationContext();
        vendorEdit = view.findViewById(R.id.vendor_edit);
        partEdit = view.findViewById(R.id.part_edit);
        serialEdit = view.findViewById(R.id.serial_edit);
        revEdit = view.findViewById(R.id.rev_edit);
        ouiEdit = view.findViewById(R.id.oui_edit);
        timeEdit = view.findViewById(R.id.time_edit);
        wavelengthEdit = view.findViewById(R.id.wavelength_edit);
        maxPowerEdit = view.findViewById(R.id.max_power_edit);
        smfEdit = view.findViewById(R.id.mtd_sm_edit);
        om2Edit = view.findViewById(R.id.mtd_mm2_edit);
        om3Edit = view.findViewById(R.id.mtd_mm3_edit);
        om4Edit = view.findViewById(R.id.mtd_mm4_edit);
        powerClassSpinner = view.findViewById(R.id.power_class_spinner);
        // 功率等级 1-8 (字节200的高3位加1)
        powerClassSpinner.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, new String[]{"1", "2", "3", "4", "5", "6", "7", "8"}));
        // Index s of this array selects buffer bytes s*128 to s*128+127 in doWrite: a0l, a0u, a2l,
        // a2u.
        segmentBoxes = new CheckBox[]{view.findViewById(R.id.checkbox_a0l), view.findViewById(R.id.checkbox_a0u),
                view.findViewById(R.id.checkbox_a2l), view.findViewById(R.id.checkbox_a2u)};
        incrementSnBox = view.findViewById(R.id.checkbox_increment_sn);
        readButton = view.findViewById(R.id.read_button);
        writeButton = view.findViewById(R.id.write_button);
        statusText = view.findViewById(R.id.tv_status);
        logText = view.findViewById(R.id.log_text_view);

        readButton.setOnClickListener(v -> onReadClicked());
        writeButton.setOnClickListener(v -> onWriteClicked());
        view.findViewById(R.id.menu_detail).setOnClickListener(v -> openDetail());
        ModulePages.wireTemplateAndPasswordButtons(this, view, templateLauncher);

        // 取得MainActivity已打开的转接板, DDM页经反射读取usbDevice
        device();
        refreshData();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Ends the auto loops before the views go, so their threads stop polling.
        stopAutoOperations();
        super.onDestroyView();
    }

    /**
     * Returns the live array, not a copy; CmisDetailFragment writes into it in place and then
     * calls refreshData.
     */
    public byte[] getCmisDataBuffer() {
        return cmisDataBuffer;
    }

    /**
     * Shows the fields decoded from the buffer. Each edit field remembers the text it was given, so
     * only fields the user changed are written back into the buffer.
     */
    public void refreshData() {
        // vendorEdit is null before onCreateView, so an early call from the detail fragment or a
        // worker does nothing.
        if (vendorEdit == null) return;
        byte[] b = cmisDataBuffer;
        show(vendorEdit, ascii(b, 129, 16));
        // OUI bytes 145-147 as six hex digits, e.g. bytes 00 90 65 show "009065".
        show(ouiEdit, String.format("%02X%02X%02X", b[145] & 0xFF, b[146] & 0xFF, b[147] & 0xFF));
        show(partEdit, ascii(b, 148, 16));
        show(revEdit, ascii(b, 164, 2));
        show(serialEdit, ascii(b, 166, 16));
        show(timeEdit, ascii(b, 182, 6));
        // The top three bits of byte 200 give spinner index 0-7, e.g. 0x60 gives index 3, shown as
        // class 4.
        powerClassSpinner.setSelection((b[200] & 0xFF) >> 5);
        // Byte 201 is in 0.25 W steps: 0x3C (60) shows 15.
        show(maxPowerEdit, number((b[201] & 0xFF) / 4.0));
        // 01h页: 132 SMF长度(高2位倍率0.1/1/10 km), 134 OM4(2 m), 135 OM3(2 m), 136 OM2(1 m), 138-139 波长(0.05 nm)
        int smf = b[256 + 4] & 0xFF;
        // The low six bits are the count and the top two pick the factor: 0x4A gives 10 × 1 = 10
        // km, 0x19 gives 25 × 0.1 = 2.5 km, and top bits 11 pick factor 0.
        show(smfEdit, number((smf & 0x3F) * new double[]{0.1, 1, 10, 0}[smf >> 6]));
        show(om4Edit, String.valueOf((b[256 + 6] & 0xFF) * 2));
        show(om3Edit, String.valueOf((b[256 + 7] & 0xFF) * 2));
        show(om2Edit, String.valueOf(b[256 + 8] & 0xFF));
        // Bytes 266-267 big-endian in 0.05 nm steps: 0x65B4 = 26036 gives 1301.8.
        show(wavelengthEdit, number((((b[256 + 10] & 0xFF) << 8) | (b[256 + 11] & 0xFF)) / 20.0));
    }

    /** Stops auto read and auto write; a running operation ends after its current step. */
    public void stopAutoOperations() {
        if (autoReadRunning) status(R.string.stop_auto_read_operation);
        if (autoWriteRunning) status(R.string.stop_auto_write_operation);
        autoReadRunning = autoWriteRunning = false;
        // Every running auto loop sees the changed session on its next check and exits.
        autoSession++;
        updateButtons();
    }

    private void onReadClicked() {
        if (autoReadRunning) {
            stopAutoOperations();
        } else if (autoWriteRunning) {
            status(R.string.auto_write_running_cannot_read);
        } else if (busy) {
            status(R.string.reading_please_wait);
        } else if (config().isAutoRead()) {
            startAuto(false);
        } else {
            // busy is set on the UI thread before the worker starts, so a second click already
            // sees it.
            busy = true;
            new Thread(() -> {
                doRead();
                busy = false;
            }).start();
        }
    }

    private void onWriteClicked() {
        if (autoWriteRunning) {
            stopAutoOperations();
        } else if (autoReadRunning) {
            status(R.string.auto_read_running_cannot_write);
        } else if (busy) {
            status(R.string.writing_please_wait);
        } else if (selectedSegments() == null) {
            status(R.string.please_select_at_least_one_data_segment);
        } else if (applyFieldsToBuffer()) {
            // The same isAutoRead setting that selects auto read selects auto write here.
            if (config().isAutoRead()) {
                startAuto(true);
                return;
            }
            busy = true;
            new Thread(() -> {
                doWrite();
                busy = false;
            }).start();
        }
    }

    /**
     * Auto read or auto write: each module put in the socket is read (or written) once; the next
     * one is handled after it has been taken out.
     */
    private void startAuto(boolean write) {
        if (device() == null) {
            status(write ? R.string.usb_not_connected_cannot_start_auto_write : R.string.usb_not_connected_cannot_start_auto_read);
            return;
        }
        autoWriteRunning = write;
        autoReadRunning = !write;
        status(write ? R.string.start_auto_write_operation : R.string.start_auto_read_operation);
        updateButtons();
        ConfigCmisFragment cfg = config();
        // The loop keeps its own session number; any later start or stop changes autoSession and
        // ends it.
        int session = ++autoSession;
        new Thread(() -> {
            // handled stays true after a failed read or write too, so each insertion gets one try
            // and the next one needs a removal, which resets it.
            boolean handled = false;
            while (session == autoSession) {
                boolean present = modulePresent();
                if (present && !handled) {
                    status(write ? R.string.device_present_executing_write : R.string.device_present_executing_read);
                    // 模块插入时按设置控制GPIO4
                    cfg.controlGpio4();
                    busy = true;
                    if (write ? doWrite() : doRead()) {
                        status(write ? R.string.write_operation_completed_wait_remove : R.string.read_operation_completed_wait_remove);
                    }
                    busy = false;
                    handled = true;
                } else if (!present && handled) {
                    handled = false;
                    status(R.string.slave_device_removed);
                }
                sleep(AUTO_POLL_MS);
            }
        }).start();
    }

    private boolean doRead() {
        UsbDevice d = device();
        if (d == null) return finish(false, R.string.usb_device_not_connected, 1);
        // extraWait is slept after each page select, before that page is read.
        int readWait = config().getExtraWait();
        // A scratch array keeps cmisDataBuffer untouched when a read fails halfway.
        byte[] data = new byte[512];
        boolean ok;
        try {
            ok = true;
            for (int page = 0; ok && page < 3; page++) {
                ok = selectPage(d, page);
                sleep(readWait);
                // Page 0 also reads lower memory into 0-127; each page's upper half goes to 128 +
                // page*128, e.g. page 2 to 384-511. A failed page select skips the reads through
                // ok and ends the loop.
                ok = ok && (page > 0 || readBlock(d, 0x00, data, 0)) && readBlock(d, 0x80, data, 128 + page * 128);
            }
            // Leaves the module on page 00h after reading.
            ok = ok && selectPage(d, 0);
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        if (!ok) return finish(false, R.string.read_data_failed_no_ack, 1);
        System.arraycopy(data, 0, cmisDataBuffer, 0, 512);
        // refreshData touches views, so it is posted from this worker thread.
        ui.post(this::refreshData);
        if (config().isSaveAfterRead()) saveFirmware();
        return finish(true, R.string.read_data_successful, 0);
    }

    /**
     * Writes the selected segments, after the module password when the settings give one. Each
     * candidate password is tried in turn until the segments go in.
     */
    private boolean doWrite() {
        UsbDevice d = device();
        if (d == null) return finish(false, R.string.usb_device_not_connected, 3);
        boolean[] segments = selectedSegments();
        if (segments == null) return finish(false, R.string.please_select_at_least_one_data_segment, 3);
        ConfigCmisFragment cfg = config();
        // Starts as no-answer; writeSegment switches it to verify-failed when a read-back differs.
        writeFailure = R.string.write_operation_no_ack;
        long start = System.currentTimeMillis();
        int address = ModulePages.passwordAddress(cfg.getPasswordAddress(), this::status);
        List<byte[]> passwords = ModulePages.passwordsToWrite(appContext, address, cfg.getPassword(),
                cfg.isUseLocalPassword(), cfg.isUseCloudPassword(), cfg.getCloudPasswords());
        boolean withPassword = !passwords.isEmpty();
        // A single null entry makes the loop below run once without sending a password.
        if (!withPassword) passwords.add(null);
        boolean ok = false;
        try {
            for (byte[] password : passwords) {
                if (password != null) {
                    status(R.string.execute_write_password);
                    // Four password bytes go to the password address; an unacknowledged write
                    // moves on to the next candidate without touching any segment.
                    boolean entered = writeBlock(d, address, password, 0, 4);
                    sleep(cfg.getWriteWait());
                    if (!entered) continue;
                }
                ok = true;
                // Segments run in order 0-3 and stop at the first failure, with unselected ones
                // counting as success; a failure moves on to the next password, and full success
                // ends the loop.
                for (int s = 0; ok && s < 4; s++) ok = !segments[s] || writeSegment(d, s, cfg);
                if (ok) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        // With passwords the message covers all of them; without, it gives the reason from the
        // last failed segment.
        if (!ok) return finish(false, withPassword ? R.string.all_local_passwords_failed : writeFailure, 3);
        // The serial is bumped in the buffer only after a successful write, ready for the next
        // module.
        if (incrementSnBox.isChecked()) incrementSerial();
        return finish(true, R.string.write_success_with_duration, 2, (int) (System.currentTimeMillis() - start));
    }

    /**
     * Segment 0 is lower page 00h (no page select); 1-3 are the upper halves of pages 00h-02h.
     * The wait after each page of bytes follows the config page's preview: writeWait with a fixed
     * page size, 100 ms + writeWait + extraWait with the automatic one.
     */
    private boolean writeSegment(UsbDevice d, int segment, ConfigCmisFragment cfg) throws Exception {
        boolean auto = cfg.isAutoPageSize();
        // Auto tries 128 down to 1 until one size works; a fixed size gets a single try.
        int[] sizes = auto ? AUTO_PAGE_SIZES : new int[]{cfg.getPageSize()};
        int wait = auto ? 100 + cfg.getWriteWait() + cfg.getExtraWait() : cfg.getWriteWait();
        // Segment 0 uses offsets 0x00-0x7F, segments 1-3 use 0x80-0xFF of page segment - 1; the
        // lower 128 bytes are not paged, so segment 0 needs no select.
        int offset = segment == 0 ? 0x00 : 0x80;
        for (int size : sizes) {
            if (auto) status(R.string.trying_page_size, size);
            boolean ok = segment == 0 || selectPage(d, segment - 1);
            // Segment 2 with size 32 selects page 01h and writes offsets 0x80, 0xA0, 0xC0 and 0xE0
            // from buffer 256, 288, 320 and 352, waiting after each block; a failed block ends the
            // loop.
            for (int i = 0; ok && i < 128; i += size) {
                ok = writeBlock(d, offset + i, cmisDataBuffer, segment * 128 + i, size);
                sleep(wait);
            }
            // Reset for each size tried, so the reason reflects the last attempt.
            writeFailure = R.string.write_operation_no_ack;
            if (ok && cfg.isVerifyWriteRead()) {
                writeFailure = R.string.write_verify_failed;
                byte[] back = new byte[512];
                // Reads the 128 bytes back into the matching position of a scratch array and
                // compares that range with the buffer's.
                ok = (segment == 0 || selectPage(d, segment - 1)) && readBlock(d, offset, back, segment * 128)
                        && Arrays.equals(Arrays.copyOfRange(back, segment * 128, segment * 128 + 128),
                        Arrays.copyOfRange(cmisDataBuffer, segment * 128, segment * 128 + 128));
                status(ok ? R.string.write_verify_success : R.string.write_verify_failed);
            }
            if (ok) {
                if (auto) status(R.string.write_successful_page_size, size);
                return true;
            }
        }
        if (auto) status(R.string.all_page_sizes_failed);
        return false;
    }

    private boolean modulePresent() {
        try {
            UsbDevice d = device();
            // Writes offset 0 to address 0xA0 and reads one byte; a non-negative result means the
            // module answered. Any exception counts as absent, so the polling loop keeps running.
            return d != null && CH347Manager.getInstance().CH347StreamI2C_RetAck(d, 2, new byte[]{(byte) 0xA0, 0x00}, 1, new byte[1]) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean selectPage(UsbDevice d, int page) throws Exception {
        // Byte 0x7F is the page-select register; this class only selects pages 0-2.
        return CH347Manager.getInstance().CH347StreamI2C(d, 3, new byte[]{(byte) 0xA0, 0x7F, (byte) page}, 0, null);
    }

    private boolean readBlock(UsbDevice d, int offset, byte[] out, int pos) throws Exception {
        byte[] data = new byte[128];
        // A negative result means no acknowledgement, and out is left unchanged.
        if (CH347Manager.getInstance().CH347StreamI2C_RetAck(d, 2, new byte[]{(byte) 0xA0, (byte) offset}, 128, data) < 0) {
            return false;
        }
        System.arraycopy(data, 0, out, pos, 128);
        return true;
    }

    private boolean writeBlock(UsbDevice d, int offset, byte[] src, int pos, int length) throws Exception {
        // The command is the device address, the one-byte offset, then length data bytes from src
        // at pos, e.g. 0xA0 0xE0 followed by 32 bytes.
        byte[] command = new byte[length + 2];
        command[0] = (byte) 0xA0;
        command[1] = (byte) offset;
        System.arraycopy(src, pos, command, 2, length);
        return CH347Manager.getInstance().CH347StreamI2C(d, command.length, command, 0, null);
    }

    /**
     * The adapter as MainActivity finds it: the first one enumerated, opened (openDevice returns at
     * once for the one MainActivity already opened); null when none is plugged in.
     */
    private synchronized UsbDevice device() {
        // synchronized because the UI thread and workers both call it, and each call overwrites
        // usbDevice.
        return usbDevice = ModulePages.openAdapter();
    }

    private ConfigCmisFragment config() {
        // 功能设置页为第4页 (标签 "f3"); 未创建时用其默认值
        Fragment f = isAdded() ? getParentFragmentManager().findFragmentByTag("f3") : null;
        return f instanceof ConfigCmisFragment ? (ConfigCmisFragment) f : new ConfigCmisFragment();
    }

    private boolean[] selectedSegments() {
        boolean[] selected = new boolean[4];
        boolean any = false;
        // Reads all four boxes; the null return is how callers learn that none is checked.
        for (int s = 0; s < 4; s++) any |= selected[s] = segmentBoxes[s].isChecked();
        return any ? selected : null;
    }

    /** Puts the fields the user changed into the buffer and recalculates the checksums. */
    private boolean applyFieldsToBuffer() {
        byte[] b = cmisDataBuffer;
        // The snapshot serves both rollback on a parse error and the later check for any change.
        byte[] before = b.clone();
        try {
            String s;
            if ((s = edited(vendorEdit)) != null) putAscii(b, 129, 16, s);
            if ((s = edited(ouiEdit)) != null) {
                // The OUI needs at least six hex digits; fewer throws and rolls everything back,
                // extra ones are ignored.
                for (int i = 0; i < 3; i++) b[145 + i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
            if ((s = edited(partEdit)) != null) putAscii(b, 148, 16, s);
            if ((s = edited(revEdit)) != null) putAscii(b, 164, 2, s);
            if ((s = edited(serialEdit)) != null) putAscii(b, 166, 16, s);
            if ((s = edited(timeEdit)) != null) putAscii(b, 182, 6, s);
            // Always written from the spinner, keeping the low five bits: index 3 stores 0x60 |
            // (b[200] & 0x1F).
            b[200] = (byte) ((powerClassSpinner.getSelectedItemPosition() << 5) | (b[200] & 0x1F));
            // e.g. 3.5 W stores 14.
            if ((s = edited(maxPowerEdit)) != null) b[201] = (byte) Math.round(Double.parseDouble(s) * 4);
            if ((s = edited(smfEdit)) != null) {
                double km = Double.parseDouble(s);
                // 2.5 km (below 6.35, not whole) stores 25 = 0x19 with factor 0.1; 10 km stores
                // 0x40 | 10 = 0x4A; 80 km stores 0x80 | 8 = 0x88.
                b[256 + 4] = (byte) (km < 6.35 && km != Math.rint(km) ? Math.round(km * 10)
                        : km <= 63 ? 0x40 | Math.round(km) : 0x80 | Math.round(km / 10));
            }
            // OM4 and OM3 are in 2 m units, so 100 m stores 50.
            if ((s = edited(om4Edit)) != null) b[256 + 6] = (byte) (Integer.parseInt(s) / 2);
            if ((s = edited(om3Edit)) != null) b[256 + 7] = (byte) (Integer.parseInt(s) / 2);
            if ((s = edited(om2Edit)) != null) b[256 + 8] = (byte) Integer.parseInt(s);
            if ((s = edited(wavelengthEdit)) != null) {
                // 1310 nm × 20 = 26200 = 0x6658, stored as 0x66 then 0x58.
                long w = Math.round(Double.parseDouble(s) * 20);
                b[256 + 10] = (byte) (w >> 8);
                b[256 + 11] = (byte) w;
            }
        } catch (RuntimeException e) {
            System.arraycopy(before, 0, b, 0, 512);
            status(R.string.data_format_error_check_input);
            return false;
        }
        // Checksums change only when a byte changed, and refreshData then resets each field's
        // remembered text to the new values.
        if (!Arrays.equals(before, b)) {
            // 00h页校验和在222 (128-221之和), 01h页在255 (130-254之和)
            b[222] = checksum(b, 128, 222);
            b[256 + 127] = checksum(b, 256 + 2, 256 + 127);
            refreshData();
            status(R.string.checksum_calculated);
        }
        return true;
    }

    // 序列号末尾的数字加1, 位数不变
    private void incrementSerial() {
        String serial = ascii(cmisDataBuffer, 166, 16);
        // Finds where the trailing digit run starts: "AB0099" gives "0099", next 100, padded to
        // "0100"; "AB99" becomes "AB100", and putAscii cuts the text at 16 bytes.
        int i = serial.length();
        while (i > 0 && Character.isDigit(serial.charAt(i - 1))) i--;
        // No trailing digits, so nothing to increment.
        if (i == serial.length()) return;
        String digits = serial.substring(i);
        String next = String.valueOf(Long.parseLong(digits) + 1);
        while (next.length() < digits.length()) next = "0" + next;
        putAscii(cmisDataBuffer, 166, 16, serial.substring(0, i) + next);
        // The serial lies inside 128-221, so page 00h's checksum must follow it.
        cmisDataBuffer[222] = checksum(cmisDataBuffer, 128, 222);
        // Runs on the write thread, so the redraw is posted.
        ui.post(this::refreshData);
        status(R.string.serial_number_incremented);
    }

    // 读取后保存固件: LocalFirmware/厂商/型号/序列号.bin, 与详情页保存的位置相同
    private void saveFirmware() {
        try {
            File file = ModulePages.saveImage(appContext, ascii(cmisDataBuffer, 129, 16),
                    ascii(cmisDataBuffer, 148, 16), ascii(cmisDataBuffer, 166, 16), cmisDataBuffer);
            status(R.string.data_exported_to, file.getPath());
        } catch (Exception e) {
            status(R.string.export_failed);
        }
    }

    private void openDetail() {
        // Pending edits reach the buffer before it is copied; a format error cancels opening.
        if (!applyFieldsToBuffer()) return;
        // Auto mode is stopped while the detail page is open and restarted from these flags in
        // detailLauncher.
        boolean wasAutoRead = autoReadRunning, wasAutoWrite = autoWriteRunning;
        stopAutoOperations();
        // The detail page gets a clone, so the buffer changes only when a result comes back.
        detailLauncher.launch(new Intent(getActivity(), CmisDetailActivity.class)
                .putExtra(CmisDetailActivity.EXTRA_DATA, cmisDataBuffer.clone())
                .putExtra(CmisDetailActivity.EXTRA_WAS_AUTO_READ_RUNNING, wasAutoRead)
                .putExtra(CmisDetailActivity.EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWrite)
                .putExtra("vendor", vendorEdit.getText().toString().trim())
                .putExtra("part", partEdit.getText().toString().trim())
                .putExtra("serial", serialEdit.getText().toString().trim()));
    }

    private void updateButtons() {
        ui.post(() -> {
            // Can run before onCreateView, when the buttons don't exist yet.
            if (readButton == null) return;
            readButton.setText(autoReadRunning ? R.string.stop_button : R.string.read_button);
            writeButton.setText(autoWriteRunning ? R.string.stop_button : R.string.write_button);
        });
    }

    /** Shows the outcome, plays its notification sound (0/1 read ok/failed, 2/3 write) and returns ok. */
    private boolean finish(boolean ok, int message, int sound, Object... args) {
        status(message, args);
        ui.post(() -> NotificationSoundActivity.playNotificationSound(appContext, sound));
        return ok;
    }

    private void status(int message, Object... args) {
        // Formatted on the calling thread with the application context, then shown and appended to
        // the log on the main thread.
        String text = appContext.getString(message, args);
        ui.post(() -> {
            if (statusText == null) return;
            statusText.setText(text);
            logText.append(text + "\n");
        });
    }

    private static void show(EditText edit, String text) {
        edit.setText(text);
        edit.setTag(text);
    }

    // 与显示时不同的文本, 未改动时为null
    private static String edited(EditText edit) {
        String text = edit.getText().toString().trim();
        return text.equals(edit.getTag()) ? null : text;
    }

    private static String ascii(byte[] b, int offset, int length) {
        // ISO-8859-1 maps each byte to exactly one char; trim drops the space padding and any char
        // up to 0x20 at either end.
        return new String(b, offset, length, StandardCharsets.ISO_8859_1).trim();
    }

    private static void putAscii(byte[] b, int offset, int length, String text) {
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        // Text is cut or padded with spaces to exactly length bytes; a char outside Latin-1
        // becomes '?'.
        for (int i = 0; i < length; i++) b[offset + i] = i < t.length ? t[i] : (byte) ' ';
    }

    private static byte checksum(byte[] b, int from, int to) {
        int sum = 0;
        // Keeps the low byte of the sum over [from, to): a sum of 0x1234 stores 0x34.
        for (int i = from; i < to; i++) sum += b[i] & 0xFF;
        return (byte) sum;
    }

    private static String number(double value) {
        // Locale.US fixes '.' as the separator; trailing zeros and a bare point are stripped, e.g.
        // 15.00 gives "15" and 1301.80 gives "1301.8".
        String text = String.format(Locale.US, "%.2f", value);
        return text.replaceAll("\\.?0+$", "");
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
