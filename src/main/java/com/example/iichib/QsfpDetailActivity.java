/*
 * Shows a 512-byte buffer as four 128-byte pages (A0L, A0U, A2L, A2U), one per editable field. The
 * user can edit the pages, reload them from a file, save them to a file, or return the edited
 * bytes. onCreate reads the bytes and context from the launching Intent, builds the views, renders
 * the buffer and registers the file picker, whose callback fills the fields. One shared
 * TextWatcher reformats each field after every change, in hex or ASCII according to isHexMode.
 * Apply parses the fields into qsfpDataBuffer and returns it with RESULT_OK, Back returns
 * RESULT_CANCELED, and Save writes a 512-byte file.
 */
package com.example.iichib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * The load callback, mode switch, apply and save paths all read the four fields through the
 * current isHexMode, so that flag must always match how the field text is formatted.
 */
public class QsfpDetailActivity extends AppCompatActivity {
    // Intent Extra Keys
    public static final String EXTRA_DATA = "extra_data";

    /**
     * 主页面是否正在自动读卡
     */
    public static final String EXTRA_WAS_AUTO_READ_RUNNING = "extra_was_auto_read_running";
    /**
     * 主页面是否正在自动写卡
     */
    public static final String EXTRA_WAS_AUTO_WRITE_RUNNING = "extra_was_auto_write_running";
    private static final int PICK_FILE_REQUEST = 1;
    /**
     * 返回结果
     */
    public static final String RESULT_DATA = "result_data";

    /**
     * Set from the intent and edited in place by applyChanges, which returns this same array;
     * updateDialogData renders from it and returns early when it is null.
     */
    private byte[] qsfpDataBuffer;
    private byte[] displayedData; // 当前编辑框所显示内容对应的原始字节

    private AppCompatEditText dialogHexA0LEdit;
    private AppCompatEditText dialogHexA0UEdit;
    private AppCompatEditText dialogHexA2LEdit;
    private AppCompatEditText dialogHexA2UEdit;
    private RadioGroup radioGroupDisplayMode;
    private RadioButton radioHex;
    private RadioButton radioAscii;

    /**
     * Both flags are only echoed back, unchanged, in the results of Apply and Back.
     */
    private boolean wasAutoReadRunning;
    private boolean wasAutoWriteRunning;

    // 用于启动文件选择器
    private ActivityResultLauncher<Intent> filePickerLauncher;

    /**
     * Read by the watcher, the load callback, save and apply to choose formatting or parsing; only
     * the radio listener changes it.
     */
    private boolean isHexMode = true; // 默认显示HEX模式
    // 厂商信息
    private String vendor;
    /**
     * vendor, part and serial become "" when the extra is absent, so the isEmpty checks in
     * saveBinaryFirmware do not meet null from a missing extra.
     */
    private String part;
    private String serial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qsfp_detail);

        // 从Intent获取数据
        Intent intent = getIntent();
        if (intent != null) {
            // Null when the extra is missing; updateDialogData then leaves all fields empty.
            qsfpDataBuffer = intent.getByteArrayExtra(EXTRA_DATA);
            wasAutoReadRunning = intent.getBooleanExtra(EXTRA_WAS_AUTO_READ_RUNNING, false);
            wasAutoWriteRunning = intent.getBooleanExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, false);
            vendor = intent.getStringExtra("vendor") != null ? intent.getStringExtra("vendor") : "";
            part = intent.getStringExtra("part") != null ? intent.getStringExtra("part") : "";
            serial = intent.getStringExtra("serial") != null ? intent.getStringExtra("serial") : "";
        }

        // 初始化视图
        initUI();
        // Renders in the default hex mode; the picker is still registered within onCreate, before
        // the activity starts, as registerForActivityResult requires.
        updateDialogData(isHexMode);

        // 注册文件选择器
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled pick or a missing result Intent skips loading silently and leaves the
            // fields unchanged.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                try {
                    Uri uri = result.getData().getData();
                    // 最多读取512字节
                    byte[] allData = new byte[512];
                    // Reads until 512 bytes are loaded or the stream ends; only bytesRead bytes
                    // are used.
                    int bytesRead = 0;
                    // try-with-resources closes the stream even when read throws; any exception
                    // from opening, casting or reading falls to the catch below.
                    try (InputStream inputStream =
                        (FileInputStream) getContentResolver().openInputStream(uri)) {
                        int n;
                        // read may return fewer bytes than requested, so the loop keeps appending
                        // at bytesRead until the array is full or read returns -1; a 600-byte file
                        // stops at 512 and the rest is ignored.
                        while (bytesRead < allData.length
                            && (n = inputStream.read(allData, bytesRead, allData.length - bytesRead)) > 0) {
                            bytesRead += n;
                        }
                    }

                    // The loaded bytes go only into the edit fields in the current mode.
                    // qsfpDataBuffer is unchanged until Apply or a mode switch. Fields past the
                    // last loaded page keep their previous text. Example: 300 bytes fill A0L, A0U
                    // and 44 bytes of A2L.
                    if (bytesRead > 0) {
                        // The result replaces displayedData, the byte reference that later
                        // keepHiddenBytes and keepFieldEdits calls receive alongside the field
                        // text.
                        displayedData = ModulePages.shownAfterLoad(displayedData, allData, bytesRead);
                        // 根据当前显示模式更新数据
                        if (bytesRead <= 128) {
                            // 只有A0L数据
                            if (isHexMode) {
                                // setText fires the shared TextWatcher, which regroups this text
                                // again in the current mode; e.g. 200 bytes put bytes 0–127 in A0L
                                // and 72 bytes in A0U.
                                dialogHexA0LEdit.setText(bytesToHexString(allData, 0, bytesRead));
                            } else {
                                dialogHexA0LEdit.setText(bytesToAsciiString(allData, 0, bytesRead));
                            }
                        } else if (bytesRead <= 256) {
                            // A0L和A0U数据
                            if (isHexMode) {
                                dialogHexA0LEdit.setText(bytesToHexString(allData, 0, 128));
                                dialogHexA0UEdit.setText(bytesToHexString(allData, 128, bytesRead - 128));
                            } else {
                                dialogHexA0LEdit.setText(bytesToAsciiString(allData, 0, 128));
                                dialogHexA0UEdit.setText(
                                    bytesToAsciiString(allData, 128, bytesRead - 128));
                            }
                        } else if (bytesRead <= 384) {
                            // A0L、A0U和A2L数据
                            if (isHexMode) {
                                dialogHexA0LEdit.setText(bytesToHexString(allData, 0, 128));
                                dialogHexA0UEdit.setText(
                                    bytesToHexString(allData, 128, 128));
                                dialogHexA2LEdit.setText(
                                    bytesToHexString(allData, 256, bytesRead - 256));
                            } else {
                                dialogHexA0LEdit.setText(bytesToAsciiString(allData, 0, 128));
                                dialogHexA0UEdit.setText(
                                    bytesToAsciiString(allData, 128, 128));
                                dialogHexA2LEdit.setText(
                                    bytesToAsciiString(allData, 256, bytesRead - 256));
                            }
                        } else {
                            // 完整的512字节数据
                            if (isHexMode) {
                                dialogHexA0LEdit.setText(bytesToHexString(allData, 0, 128));
                                dialogHexA0UEdit.setText(
                                    bytesToHexString(allData, 128, 128));
                                dialogHexA2LEdit.setText(
                                    bytesToHexString(allData, 256, 128));
                                dialogHexA2UEdit.setText(
                                    bytesToHexString(allData, 384, Math.min(bytesRead - 384, 128)));
                            } else {
                                dialogHexA0LEdit.setText(bytesToAsciiString(allData, 0, 128));
                                dialogHexA0UEdit.setText(
                                    bytesToAsciiString(allData, 128, 128));
                                dialogHexA2LEdit.setText(
                                    bytesToAsciiString(allData, 256, 128));
                                dialogHexA2UEdit.setText(
                                    bytesToAsciiString(allData, 384, Math.min(bytesRead - 384, 128)));
                            }
                        }
                        Toast.makeText(this, "文件加载成功，读取了 " + bytesRead + " 字节", Toast.LENGTH_SHORT)
                            .show();
                    } else {
                        // Reached when the first read returns -1 or 0; the fields keep their text.
                        Toast.makeText(this, "文件为空", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Exceptions arise while opening or reading, before any setText, so the fields
                    // keep their previous text.
                    Toast.makeText(this, "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run before updateDialogData, which writes to the four fields found here.
     */
    private void initUI() {
        // 初始化视图
        dialogHexA0LEdit = findViewById(R.id.dialog_hex_a0l_edit);
        dialogHexA0UEdit = findViewById(R.id.dialog_hex_a0u_edit);
        dialogHexA2LEdit = findViewById(R.id.dialog_hex_a2l_edit);
        dialogHexA2UEdit = findViewById(R.id.dialog_hex_a2u_edit);
        radioGroupDisplayMode = findViewById(R.id.radio_group_display_mode);
        radioHex = findViewById(R.id.radio_hex);
        radioAscii = findViewById(R.id.radio_ascii);

        // 为EditText添加TextWatcher进行格式化
        TextWatcher textWatcher = new TextWatcher() {
            // Guards re-entry: s.replace below fires afterTextChanged again on the same field, and
            // without this flag formatting would recurse.
            private boolean isFormatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isFormatting) return;
                isFormatting = true;

                // The mode is read at edit time, so text set right after a mode switch is
                // formatted in the new mode.
                if (isHexMode) {
                    // HEX模式：每2个字符一个空格，每行(2*16个字符)一个回车
                    String input = s.toString().replaceAll("\\s+", "");
                    // 256 hex digits are 128 bytes, one page; extra digits are dropped. Characters
                    // are not checked for hex here; bad ones make hexStringToBytes throw later.
                    if (input.length() > 256) { // 限制最大256个字符
                        input = input.substring(0, 256);
                    }
                    StringBuilder formatted = new StringBuilder();
                    for (int i = 0; i < input.length(); i++) {
                        formatted.append(input.charAt(i));
                        // At i+1 = 32 both a space and a newline are appended, so each full line
                        // ends with a space before the break.
                        if ((i + 1) % 2 == 0 && (i + 1) < input.length()) {
                            formatted.append(" "); // 每2个字符添加空格
                        }
                        if ((i + 1) % 32 == 0 && (i + 1)
                            < input.length()) { // 每32个字符(16个字节)添加换行
                            formatted.append("\n");
                        }
                    }
                    s.replace(0, s.length(), formatted.toString());
                } else {
                    // ASCII模式：每16个字符一个回车，过滤不可打印字符保留空格
                    String input = s.toString();
                    // Only newlines are removed; spaces count as data in ASCII mode.
                    input = input.replaceAll("\\n", "");
                    StringBuilder filtered = new StringBuilder();
                    boolean hasInvalidChars = false;
                    for (int i = 0; i < input.length(); i++) {
                        char c = input.charAt(i);
                        // 保留可打印ASCII字符(32-126)和空格字符
                        if (c == ' ' || (c >= 32 && c <= 126)) {
                            filtered.append(c);
                        } else {
                            hasInvalidChars = true;
                        }
                    }
                    // 128 characters are one page.
                    if (filtered.length() > 128) { // 限制最大128个字符
                        filtered = new StringBuilder(filtered.substring(0, 128));
                    }
                    StringBuilder formatted = new StringBuilder();
                    for (int i = 0; i < filtered.length(); i++) {
                        formatted.append(filtered.charAt(i));
                        // A newline follows every 16 characters except the last, matching the
                        // layout from bytesToAsciiString.
                        if ((i + 1) % 16 == 0 && (i + 1) < filtered.length()) { // 每16个字符添加换行
                            formatted.append("\n");
                        }
                    }
                    s.replace(0, s.length(), formatted.toString());
                    if (hasInvalidChars) {
                        // 在UI线程中显示提示
                        runOnUiThread(() -> {
                            Toast.makeText(QsfpDetailActivity.this,
                                getString(R.string.ascii_mode_only_visible_chars),
                                Toast.LENGTH_SHORT).show();
                        });
                    }
                }
                // Cleared only after replace has returned, so the nested callback that replace
                // triggered was ignored.
                isFormatting = false;
            }
        };

        // 添加TextWatcher到EditText
        dialogHexA0LEdit.addTextChangedListener(textWatcher);
        dialogHexA0UEdit.addTextChangedListener(textWatcher);
        dialogHexA2LEdit.addTextChangedListener(textWatcher);
        dialogHexA2UEdit.addTextChangedListener(textWatcher);

        // 显示模式切换监听
        radioGroupDisplayMode.setOnCheckedChangeListener((group, checkedId) -> {
            // 切换前按原模式读出各框所显示的内容(未应用的修改和载入的文件)写入缓冲区，再以新模式重画
            ModulePages.keepFieldEdits(new TextView[]{dialogHexA0LEdit, dialogHexA0UEdit, dialogHexA2LEdit,
                dialogHexA2UEdit}, isHexMode, this::hexStringToBytes, this::asciiStringToBytes,
                displayedData, qsfpDataBuffer);
            // isHexMode changes only after keepFieldEdits has read the fields with the old mode;
            // updateDialogData then rewrites all four fields from qsfpDataBuffer and points
            // displayedData at it, so text not captured first is lost.
            boolean newMode = (checkedId == R.id.radio_hex);
            isHexMode = newMode;
            updateDialogData(newMode);
        });

        // 返回按钮
        Button backButton = findViewById(R.id.back_button);
        // Discards field edits without touching qsfpDataBuffer; the result carries only the two
        // flags.
        backButton.setOnClickListener(v -> {
            // 取消编辑，恢复编辑前状态
            Intent resultIntent = new Intent();

            resultIntent.putExtra(EXTRA_WAS_AUTO_READ_RUNNING, wasAutoReadRunning);
            resultIntent.putExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWriteRunning);
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        });

        // 应用按钮
        Button applyButton = findViewById(R.id.apply_button);
        applyButton.setOnClickListener(v -> applyChanges());

        // 保存BIN按钮
        Button saveBinButton = findViewById(R.id.save_bin_button);
        saveBinButton.setOnClickListener(v -> saveBinaryFirmware());

        // 加载BIN文件按钮
        Button loadBinButton = findViewById(R.id.load_bin_button);
        loadBinButton.setOnClickListener(v -> loadBinaryFile());
    }

    /**
     * Parses the fields as applyChanges does but fills a new array, leaving qsfpDataBuffer
     * unchanged. Malformed hex throws NumberFormatException, caught below, and then no file is
     * written.
     */
    private void saveBinaryFirmware() {
        try {
            // 1. 获取当前显示的A0L, A0U, A2L, A2U数据
            byte[] a0LData;
            if (isHexMode) {
                a0LData = hexStringToBytes(dialogHexA0LEdit.getText().toString());
            } else {
                a0LData = asciiStringToBytes(dialogHexA0LEdit.getText().toString());
            }
            byte[] a0UData;
            if (isHexMode) {
                a0UData = hexStringToBytes(dialogHexA0UEdit.getText().toString());
            } else {
                a0UData = asciiStringToBytes(dialogHexA0UEdit.getText().toString());
            }
            byte[] a2LData;
            if (isHexMode) {
                a2LData = hexStringToBytes(dialogHexA2LEdit.getText().toString());
            } else {
                a2LData = asciiStringToBytes(dialogHexA2LEdit.getText().toString());
            }
            byte[] a2UData;
            if (isHexMode) {
                a2UData = hexStringToBytes(dialogHexA2UEdit.getText().toString());
            } else {
                a2UData = asciiStringToBytes(dialogHexA2UEdit.getText().toString());
            }
            // Only ASCII text goes through keepHiddenBytes, with displayedData and each page's
            // offset; hex text maps to bytes exactly.
            if (!isHexMode) {
                ModulePages.keepHiddenBytes(a0LData, displayedData, 0);
                ModulePages.keepHiddenBytes(a0UData, displayedData, 128);
                ModulePages.keepHiddenBytes(a2LData, displayedData, 256);
                ModulePages.keepHiddenBytes(a2UData, displayedData, 384);
            }

            // 2. 组装完整的512字节二进制数据
            byte[] fullData = new byte[512];
            // Unlike applyChanges, a short field leaves the rest of its page zero: a 10-byte A0L
            // leaves bytes 10–127 at 0. Text beyond 128 bytes is cut.
            System.arraycopy(a0LData, 0, fullData, 0, Math.min(a0LData.length, 128));
            System.arraycopy(a0UData, 0, fullData, 128, Math.min(a0UData.length, 128));
            System.arraycopy(a2LData, 0, fullData, 256, Math.min(a2LData.length, 128));
            System.arraycopy(a2UData, 0, fullData, 384, Math.min(a2UData.length, 128));

            // 3. 在应用外部文件目录下创建保存目录结构: LocalFirmware/{vendor}/{part}/
            File firmwareDir = new File(getExternalFilesDir(null), "LocalFirmware");
            if (!firmwareDir.exists()) {
                firmwareDir.mkdirs();
            }
            // 根据vendor创建子目录
            if (!vendor.isEmpty()) {
                firmwareDir = new File(firmwareDir, vendor);
                if (!firmwareDir.exists()) {
                    firmwareDir.mkdirs();
                }
            }
            // 根据part创建子目录
            if (!part.isEmpty()) {
                firmwareDir = new File(firmwareDir, part);
                if (!firmwareDir.exists()) {
                    firmwareDir.mkdirs();
                }
            }

            // 4. 使用serial作为文件名，如果没有serial则使用时间戳
            String fileName;
            // A serial gives a fixed name, so saving again with serial "S1" rewrites S1.bin, since
            // FileOutputStream truncates an existing file.
            if (!serial.isEmpty()) {
                fileName = serial + ".bin";
            } else {
                // Timestamp has one-second resolution in the default time zone, so two saves
                // without a serial in the same second share a name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String timestamp = sdf.format(new Date());
                fileName = timestamp + ".bin";
            }
            File firmwareFile = new File(firmwareDir, fileName);

            // 5. 保存二进制文件
            try (FileOutputStream fos = new FileOutputStream(firmwareFile)) {
                // Always writes exactly 512 bytes, whatever the field lengths.
                fos.write(fullData);
            }

            // 提示保存成功
            Toast.makeText(this, "固件保存成功: " + firmwareFile.getAbsolutePath(), Toast.LENGTH_LONG)
                .show();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Only starts the chooser; the chosen file is read in the callback registered in onCreate.
     */
    private void loadBinaryFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*"); // 允许所有文件类型，可根据需求限制为bin文件
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // 使用ActivityResultLauncher启动文件选择器
        filePickerLauncher.launch(Intent.createChooser(intent, "选择二进制文件"));
    }

    /**
     * The parameter shadows the field. displayedData is set to the same array as qsfpDataBuffer,
     * not a copy, so in-place edits to the buffer show through it.
     */
    private void updateDialogData(boolean isHexMode) {
        if (qsfpDataBuffer == null) {
            return;
        }
        displayedData = qsfpDataBuffer;
        if (isHexMode) {
            // HEX格式显示
            dialogHexA0LEdit.setText(bytesToHexString(Arrays.copyOfRange(qsfpDataBuffer, 0, 128)));
            dialogHexA0UEdit.setText(
                bytesToHexString(Arrays.copyOfRange(qsfpDataBuffer, 128, 256)));
            dialogHexA2LEdit.setText(
                bytesToHexString(Arrays.copyOfRange(qsfpDataBuffer, 256, 384)));
            dialogHexA2UEdit.setText(
                bytesToHexString(Arrays.copyOfRange(qsfpDataBuffer, 384, 512)));
        } else {
            // ASCII格式显示
            dialogHexA0LEdit.setText(
                bytesToAsciiString(Arrays.copyOfRange(qsfpDataBuffer, 0, 128)));
            dialogHexA0UEdit.setText(
                bytesToAsciiString(Arrays.copyOfRange(qsfpDataBuffer, 128, 256)));
            dialogHexA2LEdit.setText(
                bytesToAsciiString(Arrays.copyOfRange(qsfpDataBuffer, 256, 384)));
            dialogHexA2UEdit.setText(
                bytesToAsciiString(Arrays.copyOfRange(qsfpDataBuffer, 384, 512)));
        }
    }

    /**
     * Whole-array forms used by updateDialogData.
     */
    private String bytesToHexString(byte[] bytes) {
        return bytesToHexString(bytes, 0, bytes.length);
    }

    private String bytesToAsciiString(byte[] bytes) {
        return bytesToAsciiString(bytes, 0, bytes.length);
    }

    /**
     * All four fields are parsed before anything is copied, so a parse error leaves qsfpDataBuffer
     * untouched and the screen open.
     */
    private void applyChanges() {
        try {
            // ASCII mode shows non-printable bytes as '.'; when applying from ASCII mode, a '.'
            // standing for a non-printable shown byte keeps that byte.
            byte[] a0LData;
            if (isHexMode) {
                a0LData = hexStringToBytes(dialogHexA0LEdit.getText().toString());
            } else {
                a0LData = asciiStringToBytes(dialogHexA0LEdit.getText().toString());
            }
            byte[] a0UData;
            if (isHexMode) {
                a0UData = hexStringToBytes(dialogHexA0UEdit.getText().toString());
            } else {
                a0UData = asciiStringToBytes(dialogHexA0UEdit.getText().toString());
            }
            byte[] a2LData;
            if (isHexMode) {
                a2LData = hexStringToBytes(dialogHexA2LEdit.getText().toString());
            } else {
                a2LData = asciiStringToBytes(dialogHexA2LEdit.getText().toString());
            }
            byte[] a2UData;
            if (isHexMode) {
                a2UData = hexStringToBytes(dialogHexA2UEdit.getText().toString());
            } else {
                a2UData = asciiStringToBytes(dialogHexA2UEdit.getText().toString());
            }
            if (!isHexMode) {
                ModulePages.keepHiddenBytes(a0LData, displayedData, 0);
                ModulePages.keepHiddenBytes(a0UData, displayedData, 128);
                ModulePages.keepHiddenBytes(a2LData, displayedData, 256);
                ModulePages.keepHiddenBytes(a2UData, displayedData, 384);
            }
            // 更新数据
            System.arraycopy(a0LData, 0, qsfpDataBuffer, 0, Math.min(a0LData.length, 128));
            System.arraycopy(a0UData, 0, qsfpDataBuffer, 128, Math.min(a0UData.length, 128));
            System.arraycopy(a2LData, 0, qsfpDataBuffer, 256, Math.min(a2LData.length, 128));
            System.arraycopy(a2UData, 0, qsfpDataBuffer, 384, Math.min(a2UData.length, 128));
            // 返回结果
            Intent resultIntent = new Intent();
            // Sends back the same array received in onCreate, now holding the edits.
            resultIntent.putExtra(RESULT_DATA, qsfpDataBuffer);
            resultIntent.putExtra(EXTRA_WAS_AUTO_READ_RUNNING, wasAutoReadRunning);
            resultIntent.putExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWriteRunning);
            setResult(RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            // Any exception, such as NumberFormatException from a non-hex digit, lands here; the
            // screen stays open with this toast.
            Toast.makeText(this, getString(R.string.data_format_error_check_input), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-hex characters make parseInt throw NumberFormatException, which callers catch; empty
     * text gives an empty array.
     */
    private byte[] hexStringToBytes(String hexString) {
        // 去除所有空格
        hexString = hexString.replaceAll("\\s+", "");
        // 确保长度为偶数
        if (hexString.length() % 2 != 0) {
            // An odd digit count gets a trailing 0: "ABC" becomes "ABC0", giving 0xAB and 0xC0.
            hexString = hexString + "0";
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            // Two digits parse to 0–255 and the cast keeps the low 8 bits, so "FF" becomes -1 as a
            // byte.
            bytes[i / 2] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
        }
        return bytes;
    }

    private byte[] asciiStringToBytes(String asciiString) {
        // 去除换行符，保留空格
        asciiString = asciiString.replaceAll("\\n", "");
        // 直接转换所有字符为字节，包括空格和不可打印字符
        byte[] bytes = new byte[asciiString.length()];
        for (int i = 0; i < asciiString.length(); i++) {
            // The char-to-byte cast keeps the low 8 bits; in the 32–126 range the watcher allows,
            // each char maps to its ASCII code, e.g. 'A' to 0x41.
            bytes[i] = (byte) asciiString.charAt(i);
        }
        return bytes;
    }

    /**
     * Stops after length bytes or at the array end, whichever comes first, so a short array yields
     * fewer bytes instead of an exception.
     */
    private String bytesToHexString(byte[] bytes, int offset, int length) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < length && offset + i < bytes.length; i++) {
            // Masking stops sign extension: byte -1 gives "ff", upper-cased to "FF", rather than
            // "ffffffff". A one-digit result gets a leading zero: 0x0A gives "a", then "0A".
            String hex = Integer.toHexString(0xFF & bytes[offset + i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex.toUpperCase());
            // 每2个字节一个空格，每16个字节一个回车
            if ((i + 1) % 2 == 0 && (i + 1) < length) {
                hexString.append(" ");
            }
            if ((i + 1) % 16 == 0 && (i + 1) < length) { // 每组16个字节后换行
                hexString.append("\n");
            }
        }
        return hexString.toString();
    }

    /**
     * Bytes 0x20–0x7E show as their character; all others, including 0x00, 0x7F and 0x80–0xFF,
     * show as '.', the same glyph as byte 0x2E.
     */
    private String bytesToAsciiString(byte[] bytes, int offset, int length) {
        StringBuilder asciiString = new StringBuilder();
        for (int i = 0; i < length && offset + i < bytes.length; i++) {
            // 与0xFF进行与操作以正确提取无符号值
            int unsignedByte = bytes[offset + i] & 0xFF;
            char c = (char) unsignedByte;
            // 显示可打印ASCII字符（32-126）和空格字符(32)
            if (c == ' ' || (c >= 32 && c <= 126)) {
                asciiString.append(c);
            } else {
                asciiString.append('.'); // 其他不可打印字符用点表示
            }
            // 每组16个字符后换行
            if ((i + 1) % 16 == 0 && (i + 1) < length) {
                asciiString.append("\n");
            }
        }
        return asciiString.toString();
    }

    // No-op base TextWatcher implementation
    private static class TextWatcher implements android.text.TextWatcher {
        /**
         * Empty bodies let the anonymous subclass in initUI override the callbacks it needs.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no-op
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // no-op
        }

        @Override
        public void afterTextChanged(Editable s) {
            // no-op
        }
    }
}
