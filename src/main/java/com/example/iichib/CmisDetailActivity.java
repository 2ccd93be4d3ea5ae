/*
 * Shows a byte buffer passed in through the Intent as four 128-byte text fields, in hex or
 * printable-ASCII form, and lets the user edit them, load a file into them or save them as a .bin
 * file. onCreate reads the buffer, the vendor, part and serial strings and two
 * auto-read/auto-write flags, then builds the UI, fills the fields and registers the file picker.
 * One shared TextWatcher reformats every edit according to isHexMode. Switching mode first writes
 * the shown text back into CmisDataBuffer through ModulePages, then redraws the fields in the new
 * mode. Apply parses all four fields into CmisDataBuffer and finishes with RESULT_OK, while back
 * finishes with RESULT_CANCELED; both return the two flags as they were received.
 */
package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CmisDetailActivity extends AppCompatActivity {

    // Intent数据键
    public static final String EXTRA_DATA = "extra_data";
    /**
     * Key under which applyChanges returns the whole edited buffer; the back button's result
     * leaves it out.
     */
    public static final String RESULT_DATA = "result_data";
    /**
     * Both flags are read in onCreate and written back unchanged into the result of both apply and
     * back.
     */
    public static final String EXTRA_WAS_AUTO_READ_RUNNING = "extra_was_auto_read_running";
    public static final String EXTRA_WAS_AUTO_WRITE_RUNNING = "extra_was_auto_write_running";
    private static final int PICK_FILE_REQUEST = 1;

    // UI控件
    private AppCompatEditText dialogHexA0LEdit;
    private AppCompatEditText dialogHexA0UEdit;
    private AppCompatEditText dialogHexA2LEdit;
    private AppCompatEditText dialogHexA2UEdit;
    private RadioGroup radioGroupDisplayMode;
    private RadioButton radioHex;
    private RadioButton radioAscii;

    // 数据管理
    private byte[] CmisDataBuffer;
    private byte[] displayedData; // 当前编辑框所显示内容对应的原始字节
    /**
     * The shared TextWatcher reads this on every edit, so it must hold the new mode before fields
     * are redrawn, or the new text would be reformatted by the old mode's rules.
     */
    private boolean isHexMode = true; // 默认显示Hex模式

    // 是否在打开对话框前暂停了自动读/自动写
    private boolean wasAutoReadRunning = false;
    private boolean wasAutoWriteRunning = false;
    
    // 从主界面传递的厂商和型号信息
    private String vendor;
    /**
     * vendor, part and serial only name the save folders and file. onCreate turns missing extras
     * into empty strings, so saveBinaryFirmware's isEmpty checks treat them as absent.
     */
    private String part;
    private String serial;
    
    // 文件选择相关
    private ActivityResultLauncher<Intent> filePickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cmis_detail);

        // 从Intent获取传递的数据
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, the buffer stays null and updateDialogData returns without
            // filling the fields.
            CmisDataBuffer = intent.getByteArrayExtra(EXTRA_DATA);
            wasAutoReadRunning = intent.getBooleanExtra(EXTRA_WAS_AUTO_READ_RUNNING, false);
            wasAutoWriteRunning = intent.getBooleanExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, false);
            
            // 获取厂商和型号信息
            vendor = intent.getStringExtra("vendor") != null ? intent.getStringExtra("vendor") : "";
            part = intent.getStringExtra("part") != null ? intent.getStringExtra("part") : "";
            serial = intent.getStringExtra("serial") != null ? intent.getStringExtra("serial") : "";


        }

        // 初始化UI
        initUI();

        // 更新数据
        updateDialogData(isHexMode);
        
        // 初始化文件选择器
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // registerForActivityResult runs in onCreate because AndroidX requires
                    // registration before the activity is started. The callback acts only on
                    // RESULT_OK with data, so a cancelled picker changes nothing.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        try {
                            // 从Uri获取输入流
                            FileInputStream fis = (FileInputStream) getContentResolver().openInputStream(result.getData().getData());
                            
                            // 读取所有数据
                            byte[] data = new byte[512]; // 我们只需要读取前512字节
                            // Reads until 512 bytes or the end of the stream. An empty stream
                            // leaves readSize at 0, which fails the readSize > 0 test below.
                            int readSize = 0;
                            try {
                                int n;
                                // read may return fewer bytes than asked for, so the loop keeps
                                // filling from readSize onward. It ends when read returns -1 or 0,
                                // or when 512 bytes are in; a 1000-byte file yields only its first
                                // 512.
                                while (readSize < data.length && (n = fis.read(data, readSize, data.length - readSize)) > 0) {
                                    readSize += n;
                                }
                            } finally {
                                // Closing in finally releases the stream even when read throws;
                                // that exception then reaches the outer catch and its toast.
                                fis.close();
                            }

                            // Loaded bytes only fill the text fields, and CmisDataBuffer changes
                            // only on apply or a mode switch. Fields past the loaded size keep
                            // their text. For example, a 200-byte file fills the first field with
                            // bytes 0-127 and the second with 72 bytes, and leaves the last two as
                            // they were.
                            if (readSize > 0) {
                                displayedData = ModulePages.shownAfterLoad(displayedData, data, readSize);
                                // 根据当前显示模式更新UI
                                if (readSize <= 128) {
                                    // 仅有A0/00
                                    if (isHexMode) {
                                        // Each setText here passes through the shared TextWatcher,
                                        // which regroups the hex text to one space per byte.
                                        dialogHexA0LEdit.setText(bytesToHexString(data, 0, readSize));
                                    } else {
                                        dialogHexA0LEdit.setText(bytesToAsciiString(data, 0, readSize));
                                    }
                                } else if (readSize <= 256) {
                                    // 包含 A0/00, A0/80
                                    if (isHexMode) {
                                        dialogHexA0LEdit.setText(bytesToHexString(data, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToHexString(data, 128, readSize - 128));
                                    } else {
                                        dialogHexA0LEdit.setText(bytesToAsciiString(data, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToAsciiString(data, 128, readSize - 128));
                                    }
                                } else if (readSize <= 384) {
                                    // 包含 A0/00, A0/80, A2/00
                                    if (isHexMode) {
                                        dialogHexA0LEdit.setText(bytesToHexString(data, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToHexString(data, 128, 128));
                                        // For example, a 300-byte file fills the first two fields
                                        // completely and gives the third field bytes 256-299,
                                        // which is 44 bytes; the fourth keeps its text.
                                        dialogHexA2LEdit.setText(bytesToHexString(data, 256, readSize - 256));
                                    } else {
                                        dialogHexA0LEdit.setText(bytesToAsciiString(data, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToAsciiString(data, 128, 128));
                                        dialogHexA2LEdit.setText(bytesToAsciiString(data, 256, readSize - 256));
                                    }
                                } else {
                                    // 完整数据 (>384)
                                    if (isHexMode) {
                                        dialogHexA0LEdit.setText(bytesToHexString(data, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToHexString(data, 128, 128));
                                        dialogHexA2LEdit.setText(bytesToHexString(data, 256, 128));
                                        // readSize is at most 512 here, so the fourth field gets
                                        // from 1 up to 128 bytes; a full 512-byte file gives it
                                        // exactly 128.
                                        dialogHexA2UEdit.setText(bytesToHexString(data, 384, readSize - 384));
                                    } else {
                                        dialogHexA0LEdit.setText(bytesToAsciiString(data, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToAsciiString(data, 128, 128));
                                        dialogHexA2LEdit.setText(bytesToAsciiString(data, 256, 128));
                                        dialogHexA2UEdit.setText(bytesToAsciiString(data, 384, readSize - 384));
                                    }
                                }
                                
                                Toast.makeText(CmisDetailActivity.this, "文件加载成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(CmisDetailActivity.this, "文件为空", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Any failure, such as an unopenable Uri or a read error, ends up
                            // here. Fields already set before the failure keep their new text.
                            Log.e("CmisDetailActivity", "加载文件失败", e);
                            Toast.makeText(CmisDetailActivity.this, "加载文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    private void initUI() {
        // 初始化文本框
        dialogHexA0LEdit = findViewById(R.id.dialog_hex_a0l_edit);
        dialogHexA0UEdit = findViewById(R.id.dialog_hex_a0u_edit);
        dialogHexA2LEdit = findViewById(R.id.dialog_hex_a2l_edit);
        dialogHexA2UEdit = findViewById(R.id.dialog_hex_a2u_edit);

        radioGroupDisplayMode = findViewById(R.id.radio_group_display_mode);
        radioHex = findViewById(R.id.radio_hex);
        radioAscii = findViewById(R.id.radio_ascii);

        // 添加文本变化监听器
        TextWatcher textWatcher = new TextWatcher() {
            // s.replace below fires afterTextChanged again on the same Editable. This flag makes
            // that nested call return at once, so the watcher does not recurse forever. All four
            // fields share the one flag, which works because their callbacks all run on the UI
            // thread.
            private boolean isFormatting = false;
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isFormatting) return;
                isFormatting = true;
                
                if (isHexMode) {
                    // Hex模式下移除空白后重新格式化
                    String text = s.toString().replaceAll("\\s+", "");
                    
                    // 最多保留256个Hex字符(128字节)
                    int maxChars = 256; // 128字节 * 2 字符/字节
                    if (text.length() > maxChars) {
                        text = text.substring(0, maxChars);
                    }
                    
                    // 格式化输出
                    StringBuilder formattedText = new StringBuilder();
                    for (int i = 0; i < text.length(); i++) {
                        formattedText.append(text.charAt(i));
                        // 每2个字符添加一个空格
                        if ((i + 1) % 2 == 0 && i + 1 < text.length()) {
                            formattedText.append(" ");
                        }
                        // 每32个字符(16字节)换行
                        if ((i + 1) % 32 == 0 && i + 1 < text.length()) {
                            formattedText.append("\n");
                        }
                    }
                    
                    s.replace(0, s.length(), formattedText.toString());
                } else {
                    // ASCII模式下允许所有可见ASCII字符
                    String text = s.toString().replaceAll("\\n", ""); // 移除换行符
                    
                    // 过滤不可显示的字符
                    StringBuilder filteredText = new StringBuilder();
                    boolean hasInvalidChars = false;
                    
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        // 允许空格和所有可见ASCII字符(32-126)
                        if ((c >= 32 && c <= 126) || c == ' ') {
                            filteredText.append(c);
                        } else {
                            hasInvalidChars = true;
                        }
                    }
                    
                    text = filteredText.toString();
                    
                    // 最多保留128个字符(128字节)
                    int maxChars = 128;
                    // Truncation happens after filtering, so dropped characters do not use up any
                    // of the 128 places.
                    if (text.length() > maxChars) {
                        text = text.substring(0, maxChars);
                    }
                    
                    // 格式化输出
                    StringBuilder formattedText = new StringBuilder();
                    for (int i = 0; i < text.length(); i++) {
                        formattedText.append(text.charAt(i));
                        // 每16个字符换行(与Hex模式保持一致)
                        if ((i + 1) % 16 == 0 && i + 1 < text.length()) {
                            formattedText.append("\n");
                        }
                    }
                    
                    s.replace(0, s.length(), formattedText.toString());
                    
                    // The toast appears only when at least one character was dropped in this pass.
                    if (hasInvalidChars) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CmisDetailActivity.this, 
                                    getString(R.string.ascii_mode_only_visible_chars), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                
                isFormatting = false;
            }
        };
        
        // 为所有文本输入框添加监听器
        dialogHexA0LEdit.addTextChangedListener(textWatcher);
        dialogHexA0UEdit.addTextChangedListener(textWatcher);
        dialogHexA2LEdit.addTextChangedListener(textWatcher);
        dialogHexA2UEdit.addTextChangedListener(textWatcher);

        // 设置显示模式切换监听器
        radioGroupDisplayMode.setOnCheckedChangeListener((group, checkedId) -> {
            // 切换前按原模式读出各框所显示的内容(未应用的修改和载入的文件)写入缓冲区，再以新模式重画
            ModulePages.keepFieldEdits(new TextView[]{dialogHexA0LEdit, dialogHexA0UEdit, dialogHexA2LEdit,
                dialogHexA2UEdit}, isHexMode, this::hexStringToBytes, this::asciiStringToBytes,
                displayedData, CmisDataBuffer);
            // keepFieldEdits runs first, while isHexMode still names the old mode, so the fields
            // are parsed the way they are currently shown. isHexMode changes before
            // updateDialogData so that the redrawn text is formatted by the new mode's rules.
            isHexMode = (checkedId == R.id.radio_hex);
            updateDialogData(isHexMode);
        });

        // 设置按钮监听器
        Button backButton = findViewById(R.id.back_button);
        // Returns no RESULT_DATA, so the edits go nowhere; only the two flags go back, unchanged.
        backButton.setOnClickListener(v -> {
            // 返回时返回原始状态
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_WAS_AUTO_READ_RUNNING, wasAutoReadRunning);
            resultIntent.putExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWriteRunning);
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        });
        
        Button applyButton = findViewById(R.id.apply_button);
        applyButton.setOnClickListener(v -> {
            // 应用修改并关闭界面
            applyChanges();
        });
        
        Button saveBinButton = findViewById(R.id.save_bin_button);
        saveBinButton.setOnClickListener(v -> {
            // 保存界面数据到二进制文件
            saveBinaryFirmware();
        });

        Button loadBinButton = findViewById(R.id.load_bin_button);
        loadBinButton.setOnClickListener(v -> {
            // 加载二进制文件并显示在界面中
            loadBinaryFile();
        });

    }

    /**
     * Fills the fields from offsets 0, 128, 256 and 384 of the buffer. With a null buffer it
     * returns at once and leaves both the fields and displayedData as they were.
     */
    private void updateDialogData(boolean isHex) {
        if (CmisDataBuffer == null) return;
        // displayedData now refers to the same array as CmisDataBuffer, not to a copy, so later
        // writes into the buffer are also seen through displayedData.
        displayedData = CmisDataBuffer;

        // 按显示模式更新各文本框
        if (isHex) {
            // 显示A0/00h-7Fh
            dialogHexA0LEdit.setText(bytesToHexString(
                    Arrays.copyOfRange(CmisDataBuffer, 0, 128)));

            // 显示A0/80h-FFh
            dialogHexA0UEdit.setText(bytesToHexString(
                    Arrays.copyOfRange(CmisDataBuffer, 128, 256)));

            // 显示A2/00h-7Fh
            dialogHexA2LEdit.setText(bytesToHexString(
                    Arrays.copyOfRange(CmisDataBuffer, 256, 384)));

            // 显示A2/80h-FFh
            dialogHexA2UEdit.setText(bytesToHexString(
                    Arrays.copyOfRange(CmisDataBuffer, 384, 512)));
        } else {
            // ASCII模式显示
            dialogHexA0LEdit.setText(bytesToAsciiString(
                    Arrays.copyOfRange(CmisDataBuffer, 0, 128)));
            dialogHexA0UEdit.setText(bytesToAsciiString(
                    Arrays.copyOfRange(CmisDataBuffer, 128, 256)));
            dialogHexA2LEdit.setText(bytesToAsciiString(
                    Arrays.copyOfRange(CmisDataBuffer, 256, 384)));
            dialogHexA2UEdit.setText(bytesToAsciiString(
                    Arrays.copyOfRange(CmisDataBuffer, 384, 512)));
        }
    }

    private String bytesToHexString(byte[] bytes) {
        return bytesToHexString(bytes, 0, bytes.length);
    }

    private String bytesToAsciiString(byte[] bytes) {
        return bytesToAsciiString(bytes, 0, bytes.length);
    }

    /**
     * In hex mode all four fields are parsed before any copy is made. A bad field therefore throws
     * before the buffer is touched, and the activity stays open with the error toast.
     */
    private void applyChanges() {
        try {
            // 根据当前模式解析数据，写回原缓冲区
            if (isHexMode) {
                byte[] a0l = hexStringToBytes(dialogHexA0LEdit.getText().toString());
                byte[] a0u = hexStringToBytes(dialogHexA0UEdit.getText().toString());
                byte[] a2l = hexStringToBytes(dialogHexA2LEdit.getText().toString());
                byte[] a2u = hexStringToBytes(dialogHexA2UEdit.getText().toString());

                // Math.min keeps each field inside its 128-byte slot. A shorter field overwrites
                // only the start of its slot: 10 bytes in the first field change bytes 0-9, and
                // bytes 10-127 keep their old values.
                System.arraycopy(a0l, 0, CmisDataBuffer, 0, Math.min(a0l.length, 128));
                System.arraycopy(a0u, 0, CmisDataBuffer, 128, Math.min(a0u.length, 128));
                System.arraycopy(a2l, 0, CmisDataBuffer, 256, Math.min(a2l.length, 128));
                System.arraycopy(a2u, 0, CmisDataBuffer, 384, Math.min(a2u.length, 128));
            } else {
                // Each character maps to one byte. A '.' standing for a non-printable shown byte
                // keeps that byte.
                byte[] a0l = asciiStringToBytes(dialogHexA0LEdit.getText().toString());
                byte[] a0u = asciiStringToBytes(dialogHexA0UEdit.getText().toString());
                byte[] a2l = asciiStringToBytes(dialogHexA2LEdit.getText().toString());
                byte[] a2u = asciiStringToBytes(dialogHexA2UEdit.getText().toString());
                // Each call gets its slot's offset so the field's bytes are matched against the
                // same part of displayedData.
                ModulePages.keepHiddenBytes(a0l, displayedData, 0);
                ModulePages.keepHiddenBytes(a0u, displayedData, 128);
                ModulePages.keepHiddenBytes(a2l, displayedData, 256);
                ModulePages.keepHiddenBytes(a2u, displayedData, 384);

                System.arraycopy(a0l, 0, CmisDataBuffer, 0, Math.min(a0l.length, 128));
                System.arraycopy(a0u, 0, CmisDataBuffer, 128, Math.min(a0u.length, 128));
                System.arraycopy(a2l, 0, CmisDataBuffer, 256, Math.min(a2l.length, 128));
                System.arraycopy(a2u, 0, CmisDataBuffer, 384, Math.min(a2u.length, 128));
            }

            // 创建结果Intent
            Intent resultIntent = new Intent();
            // The whole buffer is returned together with both flags, and finish closes the
            // activity only after a successful parse.
            resultIntent.putExtra(RESULT_DATA, CmisDataBuffer);
            resultIntent.putExtra(EXTRA_WAS_AUTO_READ_RUNNING, wasAutoReadRunning);
            resultIntent.putExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWriteRunning);
            setResult(RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.data_format_error_check_input), Toast.LENGTH_SHORT).show();
        }
    }

    // Hex字符串转字节数组
    private byte[] hexStringToBytes(String hex) {
        // The removed whitespace includes the spaces and newlines the watcher inserts. An odd
        // count is padded on the right, so "ABC" becomes "ABC0" and gives 0xAB, 0xC0. An empty
        // string gives an empty array, and a pair such as "G1" makes parseInt throw
        // NumberFormatException, which both callers catch.
        hex = hex.replaceAll("\\s+", ""); // 移除所有空格
        if (hex.length() % 2 != 0) {
            hex = hex + "0"; // 确保长度为偶数
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    // ASCII字符串转字节数组
    private byte[] asciiStringToBytes(String ascii) {
        // The byte cast keeps the low 8 bits of each char. For watcher-filtered text (codes
        // 32-126), that is the character's ASCII code, so 'A' becomes 0x41.
        ascii = ascii.replaceAll("\\n", ""); // 移除换行符
        byte[] bytes = new byte[ascii.length()];
        for (int i = 0; i < ascii.length(); i++) {
            bytes[i] = (byte) ascii.charAt(i);
        }
        return bytes;
    }
    
    /**
     * Builds a new zero-filled 512-byte array from the fields and does not change CmisDataBuffer.
     * A field shorter than 128 bytes leaves zeros in the rest of its slot, whereas applyChanges
     * keeps the buffer's old bytes there.
     */
    private void saveBinaryFirmware() {
        try {
            // 从界面获取当前数据
            byte[] fullData = new byte[512];
            
            // 将当前界面中的数据转换回二进制形式
            byte[] a0l = isHexMode ? hexStringToBytes(dialogHexA0LEdit.getText().toString()) : 
                                     asciiStringToBytes(dialogHexA0LEdit.getText().toString());
            byte[] a0u = isHexMode ? hexStringToBytes(dialogHexA0UEdit.getText().toString()) : 
                                     asciiStringToBytes(dialogHexA0UEdit.getText().toString());
            byte[] a2l = isHexMode ? hexStringToBytes(dialogHexA2LEdit.getText().toString()) : 
                                     asciiStringToBytes(dialogHexA2LEdit.getText().toString());
            byte[] a2u = isHexMode ? hexStringToBytes(dialogHexA2UEdit.getText().toString()) : 
                                     asciiStringToBytes(dialogHexA2UEdit.getText().toString());
            if (!isHexMode) {
                ModulePages.keepHiddenBytes(a0l, displayedData, 0);
                ModulePages.keepHiddenBytes(a0u, displayedData, 128);
                ModulePages.keepHiddenBytes(a2l, displayedData, 256);
                ModulePages.keepHiddenBytes(a2u, displayedData, 384);
            }
            
            // 填充到完整缓冲区
            System.arraycopy(a0l, 0, fullData, 0, Math.min(a0l.length, 128));
            System.arraycopy(a0u, 0, fullData, 128, Math.min(a0u.length, 128));
            System.arraycopy(a2l, 0, fullData, 256, Math.min(a2l.length, 128));
            System.arraycopy(a2u, 0, fullData, 384, Math.min(a2u.length, 128));
            
            // 创建保存文件夹
            File dir = new File(getExternalFilesDir(null), "LocalFirmware");
            // The root folder lies under the app's external files directory. Every later path must
            // resolve inside it.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // baseDir stays fixed as the anchor for each isInsideDir check, while dir moves down
            // into the vendor and part folders.
            File baseDir = dir;
            
            // 创建以厂商命名的子文件夹
            if (!vendor.isEmpty()) {
                dir = new File(dir, vendor);
                // A vendor name such as "../x" resolves outside baseDir. The IOException thrown
                // here is caught below and shown in the failure toast, and nothing is written.
                if (!isInsideDir(baseDir, dir)) {
                    throw new IOException("无效的厂商名称: " + vendor);
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            
            // 创建以型号命名的子文件夹
            if (!part.isEmpty()) {
                dir = new File(dir, part);
                if (!isInsideDir(baseDir, dir)) {
                    throw new IOException("无效的型号名称: " + part);
                }
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
            
            // 使用serial作为文件名，如果serial为空则使用当前日期
            String fileName = "";
            // Saving twice with the same serial reuses the same file name, and FileOutputStream
            // truncates the existing file. Without a serial, the timestamp file name changes once
            // per second.
            if (!serial.isEmpty()) {
                fileName = serial + ".bin";
            } else {
                String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                fileName = dateStr + ".bin";
            }
            
            // 保存文件
            File file = new File(dir, fileName);
            // This check also covers a serial that contains path separators or "..".
            if (!isInsideDir(baseDir, file)) {
                throw new IOException("无效的文件名: " + fileName);
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(fullData);
            } finally {
                fos.close();
            }
            
            Toast.makeText(this, "固件保存成功: " + file.getAbsolutePath(), 
                Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * getCanonicalPath resolves "..", "." and symbolic links before the comparison. Adding the
     * separator stops a sibling folder with the same prefix from matching; for example,
     * /x/LocalFirmwareOld does not start with "/x/LocalFirmware/".
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Accepts any MIME type but only openable content. The chosen Uri is handled by the launcher
     * callback registered in onCreate.
     */
    private void loadBinaryFile() {
        // 创建打开文件选择器的Intent
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        // 启动文件选择器
        filePickerLauncher.launch(Intent.createChooser(intent, "选择二进制文件"));
    }

    /**
     * Stops at length or at the end of the array, whichever comes first. Masking with 0xFF makes a
     * byte of -1 print as "FF", and single digits are padded, so 0x0A prints "0A". A space follows
     * every second byte and a newline every sixteenth byte; neither is added after the last
     * requested byte.
     */
    private String bytesToHexString(byte[] bytes, int start, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && (start + i) < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[start + i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append(hex.toUpperCase());

            // 每两个字节后添加一个空格
            if ((i + 1) % 2 == 0 && i + 1 < length) {
                sb.append(" ");
            }

            // 每16个字节后添加一个换行
            if ((i + 1) % 16 == 0 && i + 1 < length) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Masking maps bytes 0x80-0xFF to chars 128-255, which become '.' just like control codes.
     * Each byte yields exactly one character, so character positions match byte offsets within the
     * slot, and a newline follows every 16 bytes.
     */
    private String bytesToAsciiString(byte[] bytes, int start, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && (start + i) < bytes.length; i++) {
            char c = (char) (bytes[start + i] & 0xFF);
            // 替换不可显示字符为点号
            if (c < 32 || c > 126) {
                c = '.';
            }
            sb.append(c);

            // 每16个字节后添加一个换行
            if ((i + 1) % 16 == 0 && i + 1 < length) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
