/*
 * Shows a byte buffer from the launching intent as four 128-byte text fields (A0L, A0U, A2L and
 * A2U, at offsets 0, 128, 256 and 384), either in hex or in printable ASCII. The user can edit the
 * fields, fill them from a picked file, save them as a 512-byte .bin file, or apply them.
 * updateDialogData draws the fields from xfpDataBuffer, and one shared TextWatcher reformats every
 * edit. applyChanges and saveBinaryFirmware turn the text back into bytes with the converter for
 * the current mode. Apply returns the buffer with RESULT_OK; Back returns RESULT_CANCELED without
 * data, and both echo the two auto-run flags.
 */
package com.example.iichib;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class XfpDetailActivity extends AppCompatActivity {

    /**
     * Key of the byte array read in onCreate; the edited buffer goes back under RESULT_DATA
     * instead.
     */
    public static final String EXTRA_DATA = "extra_data";
    public static final String RESULT_DATA = "result_data";
    /**
     * Both auto-run flags are read from the launching intent, defaulting to false, and are written
     * back unchanged into whichever result the activity finishes with.
     */
    public static final String EXTRA_WAS_AUTO_READ_RUNNING = "extra_was_auto_read_running";
    public static final String EXTRA_WAS_AUTO_WRITE_RUNNING = "extra_was_auto_write_running";

    /**
     * The four fields show bytes 0–127, 128–255, 256–383 and 384–511 of the buffer; every
     * conversion in this class uses these fixed offsets and the 128-byte page length.
     */
    private AppCompatEditText dialogHexA0LEdit;
    private AppCompatEditText dialogHexA0UEdit;
    private AppCompatEditText dialogHexA2LEdit;
    private AppCompatEditText dialogHexA2UEdit;
    private RadioGroup radioGroupDisplayMode;
    private RadioButton radioHex;
    private RadioButton radioAscii;

    /**
     * Expected to hold 512 bytes. applyChanges writes into this array in place and returns it, so
     * the part of a page that a short field does not reach keeps its earlier bytes. Stays null
     * when the intent has no EXTRA_DATA, and then no field is drawn.
     */
    private byte[] xfpDataBuffer;
    /**
     * Replaced after a file load by what ModulePages.shownAfterLoad returns, and passed to
     * ModulePages whenever field text is turned back into bytes in ASCII mode or on a mode switch.
     */
    private byte[] displayedData; // 当前编辑框所显示内容对应的原始字节
    private boolean wasAutoReadRunning;
    private boolean wasAutoWriteRunning;
    private static final int PICK_FILE_REQUEST = 1;
    /**
     * Starts in hex mode and is changed only by the radio group listener, after the fields have
     * been read in the old mode.
     */
    private boolean isHexMode = true;

    /**
     * Used as directory and file names when saving; an absent extra becomes an empty string, so
     * the isEmpty checks in saveBinaryFirmware can skip that level.
     */
    private String vendor;
    private String part;
    private String serial;
    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * activity is started; loadBinaryFile launches it.
     */
    private ActivityResultLauncher<Intent> filePickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_xfp_detail);

        Intent intent = getIntent();
        if (intent != null) {
            // Null when the extra is missing; updateDialogData then returns without drawing
            // anything.
            xfpDataBuffer = intent.getByteArrayExtra(EXTRA_DATA);
            wasAutoReadRunning = intent.getBooleanExtra(EXTRA_WAS_AUTO_READ_RUNNING, false);
            wasAutoWriteRunning = intent.getBooleanExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, false);
            
            // 获取设备信息
            vendor = intent.getStringExtra("vendor");
            part = intent.getStringExtra("part");
            serial = intent.getStringExtra("serial");
            
            // 如果vendor/part/serial为null，设置为空字符串
            if (vendor == null) vendor = "";
            if (part == null) part = "";
            if (serial == null) serial = "";
        }

        // initUI must run first so the field references exist before updateDialogData writes to
        // them; each setText also fires the watcher, which reformats the text.
        initUI();
        updateDialogData(isHexMode);
        
        // 初始化文件选择器
        filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled picker, or one that returns no Intent, changes nothing. Any failure
                // below, such as an open or read error, is caught and shown as a toast.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    try {
                        // At most 512 bytes are used, read until the stream ends. Loading changes
                        // only the text fields. xfpDataBuffer is updated only when Apply is
                        // pressed or the mode is switched.
                        byte[] fileData = new byte[512];
                        int bytesRead = 0;
                        try (FileInputStream inputStream = (FileInputStream) getContentResolver().openInputStream(result.getData().getData())) {
                            int n;
                            // The loop stops when read returns -1 at end of stream (or 0), or when
                            // all 512 slots are filled; a 40-byte file ends after one read with
                            // bytesRead = 40.
                            while (bytesRead < fileData.length && (n = inputStream.read(fileData, bytesRead, fileData.length - bytesRead)) > 0) {
                                bytesRead += n;
                            }
                        }
                        // An empty file changes nothing but the toast. Otherwise the data is split
                        // at the 128-byte page bounds, and fields past the end of the data are not
                        // cleared: a 300-byte file fills A0L and A0U, puts bytes 256–299 into A2L,
                        // and leaves A2U with its earlier text.
                        if (bytesRead > 0) {
                            // Set before the fields are filled, so a later apply, save or mode
                            // switch passes this returned array to ModulePages instead of the one
                            // drawn from xfpDataBuffer.
                            displayedData = ModulePages.shownAfterLoad(displayedData, fileData, bytesRead);
                            // 根据文件大小和页面布局，智能分配数据到各个文本框
                            if (bytesRead <= 128) {
                                // 文件小于等于128字节，只填充A0L
                                if (isHexMode) {
                                    dialogHexA0LEdit.setText(bytesToHexString(fileData, 0, bytesRead));
                                } else {
                                    dialogHexA0LEdit.setText(bytesToAsciiString(fileData, 0, bytesRead));
                                }
                            } else if (bytesRead <= 256) {
                                // 文件小于等于256字节，填充A0L和A0U
                                if (isHexMode) {
                                    dialogHexA0LEdit.setText(bytesToHexString(fileData, 0, 128));
                                    dialogHexA0UEdit.setText(bytesToHexString(fileData, 128, bytesRead - 128));
                                } else {
                                    dialogHexA0LEdit.setText(bytesToAsciiString(fileData, 0, 128));
                                    dialogHexA0UEdit.setText(bytesToAsciiString(fileData, 128, bytesRead - 128));
                                }
                            } else if (bytesRead <= 384) {
                                // 文件小于等于384字节，填充A0L、A0U和A2L
                                if (isHexMode) {
                                    dialogHexA0LEdit.setText(bytesToHexString(fileData, 0, 128));
                                    dialogHexA0UEdit.setText(bytesToHexString(fileData, 128, 128));
                                    dialogHexA2LEdit.setText(bytesToHexString(fileData, 256, bytesRead - 256));
                                } else {
                                    dialogHexA0LEdit.setText(bytesToAsciiString(fileData, 0, 128));
                                    dialogHexA0UEdit.setText(bytesToAsciiString(fileData, 128, 128));
                                    dialogHexA2LEdit.setText(bytesToAsciiString(fileData, 256, bytesRead - 256));
                                }
                            } else {
                                // 文件大于384字节，完整填充所有数据
                                if (isHexMode) {
                                    dialogHexA0LEdit.setText(bytesToHexString(fileData, 0, 128));
                                    dialogHexA0UEdit.setText(bytesToHexString(fileData, 128, 128));
                                    dialogHexA2LEdit.setText(bytesToHexString(fileData, 256, 128));
                                    // bytesRead is at most 512 here, so this length is between 1
                                    // and 128.
                                    dialogHexA2UEdit.setText(bytesToHexString(fileData, 384, Math.min(bytesRead - 384, 128)));
                                } else {
                                    dialogHexA0LEdit.setText(bytesToAsciiString(fileData, 0, 128));
                                    dialogHexA0UEdit.setText(bytesToAsciiString(fileData, 128, 128));
                                    dialogHexA2LEdit.setText(bytesToAsciiString(fileData, 256, 128));
                                    dialogHexA2UEdit.setText(bytesToAsciiString(fileData, 384, Math.min(bytesRead - 384, 128)));
                                }
                            }
                            Toast.makeText(this, "文件加载成功，读取了 " + bytesRead + " 字节", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "文件为空", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * Binds the views, attaches one TextWatcher instance to all four fields, then wires the mode
     * switch and the four buttons.
     */
    private void initUI() {
        dialogHexA0LEdit = findViewById(R.id.dialog_hex_a0l_edit);
        dialogHexA0UEdit = findViewById(R.id.dialog_hex_a0u_edit);
        dialogHexA2LEdit = findViewById(R.id.dialog_hex_a2l_edit);
        dialogHexA2UEdit = findViewById(R.id.dialog_hex_a2u_edit);
        radioGroupDisplayMode = findViewById(R.id.radio_group_display_mode);
        radioHex = findViewById(R.id.radio_hex);
        radioAscii = findViewById(R.id.radio_ascii);

        // One watcher object serves all four fields, so its isFormatting flag is shared; this
        // works because each reformat finishes synchronously inside afterTextChanged.
        TextWatcher hexWatcher = new TextWatcher() {
            private boolean isFormatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The s.replace below fires afterTextChanged again on the same field; the flag
                // makes that nested call return at once instead of recursing.
                if (isFormatting) {
                    return;
                }
                isFormatting = true;
                
                // The mode is read at edit time, so a setText from updateDialogData is reformatted
                // in the mode being drawn.
                if (isHexMode) {
                    // HEX模式：去除空白后重新格式化
                    String text = s.toString().replaceAll("\\s+", "");
                    // 每个文本框限制为128字节（256个hex字符）
                    if (text.length() > 256) {
                        // 256 hex digits make 128 bytes. Characters that are not hex digits are
                        // kept, so they reach hexStringToBytes and make parseInt throw there.
                        text = text.substring(0, 256);
                    }
                    
                    // 格式化为每行16字节，每16字节换行显示
                    StringBuilder formatted = new StringBuilder();
                    // Puts a space after every two digits and a newline after every 32 digits,
                    // never at the end: typing a1b2c gives "a1 b2 c". Letter case is kept as
                    // typed.
                    for (int i = 0; i < text.length(); i++) {
                        formatted.append(text.charAt(i));
                        if ((i + 1) % 2 == 0 && i + 1 < text.length()) {
                            formatted.append(" ");
                        }
                        if ((i + 1) % 32 == 0 && i + 1 < text.length()) {
                            formatted.append("\n"); // 每行16字节后换行
                        }
                    }
                    s.replace(0, s.length(), formatted.toString());
                } else {
                    // ASCII模式：过滤控制字符，只保留可打印字符和空格
                    String text = s.toString().replaceAll("\\n", ""); // 移除换行符，重新格式化
                    StringBuilder filtered = new StringBuilder();
                    boolean hasInvalidChar = false;
                    
                    // Newlines were removed first because they are only layout; any other
                    // character outside 0x20–0x7E, such as a tab or a non-ASCII letter, is dropped
                    // and flagged.
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        // 只保留可打印ASCII字符（0x20-0x7E）和空格
                        if (c >= 0x20 && c <= 0x7E || c == ' ') {
                            filtered.append(c);
                        } else {
                            hasInvalidChar = true; // 发现无效字符
                        }
                    }
                    
                    // 每个文本框限制为128字节
                    String filteredText = filtered.toString();
                    // Each character is one byte, so 128 characters fill a page; the rest of a
                    // longer paste is discarded.
                    if (filteredText.length() > 128) {
                        filteredText = filteredText.substring(0, 128);
                        filtered = new StringBuilder(filteredText);
                    }
                    
                    // 格式化为每行16字节，每16字节换行显示
                    StringBuilder formatted = new StringBuilder();
                    // Puts a newline after every 16 characters, matching the layout from
                    // bytesToAsciiString, so redrawn text keeps its shape.
                    for (int i = 0; i < filtered.length(); i++) {
                        formatted.append(filtered.charAt(i));
                        if ((i + 1) % 16 == 0 && i + 1 < filtered.length()) {
                            formatted.append("\n"); // 每行16字节后换行
                        }
                    }
                    s.replace(0, s.length(), formatted.toString());
                    
                    // 如果发现无效字符，提示用户
                    if (hasInvalidChar) {
                        // afterTextChanged already runs on the UI thread, so this Runnable runs
                        // right away; one toast is shown per edit however many characters were
                        // dropped.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(XfpDetailActivity.this, 
                                    getString(R.string.ascii_mode_only_visible_chars), 
                                    Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                
                // Reset only after the nested callback from s.replace has returned, so the next
                // user edit is formatted again.
                isFormatting = false;
            }
        };

        dialogHexA0LEdit.addTextChangedListener(hexWatcher);
        dialogHexA0UEdit.addTextChangedListener(hexWatcher);
        dialogHexA2LEdit.addTextChangedListener(hexWatcher);
        dialogHexA2UEdit.addTextChangedListener(hexWatcher);

        radioGroupDisplayMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 切换前按原模式读出各框所显示的内容(未应用的修改和载入的文件)写入缓冲区，再以新模式重画
                ModulePages.keepFieldEdits(new TextView[]{dialogHexA0LEdit, dialogHexA0UEdit, dialogHexA2LEdit,
                    dialogHexA2UEdit}, isHexMode, XfpDetailActivity.this::hexStringToBytes, XfpDetailActivity.this::asciiStringToBytes,
                    displayedData, xfpDataBuffer);
                // isHexMode changes only after keepFieldEdits has read the fields in the old mode;
                // reading hex text with the ASCII converter would turn the text "AB" into the
                // bytes of the letters A and B.
                isHexMode = (checkedId == R.id.radio_hex);
                // Redraws all four fields from xfpDataBuffer and points displayedData back at it.
                updateDialogData(isHexMode);
            }
        });

        Button buttonBack = findViewById(R.id.back_button);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_WAS_AUTO_READ_RUNNING, wasAutoReadRunning);
                returnIntent.putExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWriteRunning);
                // A cancelled result carries no RESULT_DATA, so none of the edits reach the
                // caller; only the two flags come back.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        Button applyButton = findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyChanges();
            }
        });

        Button saveBinButton = findViewById(R.id.save_bin_button);
        saveBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBinaryFirmware();
            }
        });

        Button loadBinButton = findViewById(R.id.load_bin_button);
        loadBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBinaryFile();
            }
        });
    }

    /**
     * Draws the four pages of xfpDataBuffer into the fields in the given format.
     * Arrays.copyOfRange pads with zeros past the end of a shorter array but throws when a start
     * offset is past its length, so at least 384 bytes are needed.
     */
    private void updateDialogData(boolean isHex) {
        if (xfpDataBuffer == null) return;
        // Same array object, not a copy, so an in-place write to xfpDataBuffer is also seen
        // through displayedData.
        displayedData = xfpDataBuffer;

        if (isHex) {
            dialogHexA0LEdit.setText(bytesToHexString(Arrays.copyOfRange(xfpDataBuffer, 0, 128)));
            dialogHexA0UEdit.setText(bytesToHexString(Arrays.copyOfRange(xfpDataBuffer, 128, 256)));
            dialogHexA2LEdit.setText(bytesToHexString(Arrays.copyOfRange(xfpDataBuffer, 256, 384)));
            dialogHexA2UEdit.setText(bytesToHexString(Arrays.copyOfRange(xfpDataBuffer, 384, 512)));
        } else {
            dialogHexA0LEdit.setText(bytesToAsciiString(Arrays.copyOfRange(xfpDataBuffer, 0, 128)));
            dialogHexA0UEdit.setText(bytesToAsciiString(Arrays.copyOfRange(xfpDataBuffer, 128, 256)));
            dialogHexA2LEdit.setText(bytesToAsciiString(Arrays.copyOfRange(xfpDataBuffer, 256, 384)));
            dialogHexA2UEdit.setText(bytesToAsciiString(Arrays.copyOfRange(xfpDataBuffer, 384, 512)));
        }
    }

    private String bytesToHexString(byte[] bytes) {
        return bytesToHexString(bytes, 0, bytes.length);
    }
    
    private String bytesToAsciiString(byte[] bytes) {
        return bytesToAsciiString(bytes, 0, bytes.length);
    }

    /**
     * Parses each field with the current mode's converter and copies at most 128 bytes of each
     * into its page of xfpDataBuffer. A shorter result overwrites only the start of its page: an
     * empty A2U field leaves bytes 384–511 as they were. An exception, such as
     * NumberFormatException from a non-hex character, skips setResult, so the activity stays open
     * and shows the error toast.
     */
    private void applyChanges() {
        try {
            if (isHexMode) {
                // HEX模式：将十六进制字符串转换为字节数组
                byte[] a0lData = hexStringToBytes(dialogHexA0LEdit.getText().toString());
                byte[] a0uData = hexStringToBytes(dialogHexA0UEdit.getText().toString());
                byte[] a2lData = hexStringToBytes(dialogHexA2LEdit.getText().toString());
                byte[] a2uData = hexStringToBytes(dialogHexA2UEdit.getText().toString());

                System.arraycopy(a0lData, 0, xfpDataBuffer, 0, Math.min(a0lData.length, 128));
                System.arraycopy(a0uData, 0, xfpDataBuffer, 128, Math.min(a0uData.length, 128));
                System.arraycopy(a2lData, 0, xfpDataBuffer, 256, Math.min(a2lData.length, 128));
                System.arraycopy(a2uData, 0, xfpDataBuffer, 384, Math.min(a2uData.length, 128));
            } else {
                // ASCII模式：将ASCII字符串转换为字节数组
                byte[] a0lData = asciiStringToBytes(dialogHexA0LEdit.getText().toString());
                byte[] a0uData = asciiStringToBytes(dialogHexA0UEdit.getText().toString());
                byte[] a2lData = asciiStringToBytes(dialogHexA2LEdit.getText().toString());
                byte[] a2uData = asciiStringToBytes(dialogHexA2UEdit.getText().toString());
                // In ASCII mode each parsed page goes to ModulePages.keepHiddenBytes with
                // displayedData and its page offset before copying, because the ASCII view shows
                // every unprintable byte as '.' and that text parses back to 0x2E.
                ModulePages.keepHiddenBytes(a0lData, displayedData, 0);
                ModulePages.keepHiddenBytes(a0uData, displayedData, 128);
                ModulePages.keepHiddenBytes(a2lData, displayedData, 256);
                ModulePages.keepHiddenBytes(a2uData, displayedData, 384);

                System.arraycopy(a0lData, 0, xfpDataBuffer, 0, Math.min(a0lData.length, 128));
                System.arraycopy(a0uData, 0, xfpDataBuffer, 128, Math.min(a0uData.length, 128));
                System.arraycopy(a2lData, 0, xfpDataBuffer, 256, Math.min(a2lData.length, 128));
                System.arraycopy(a2uData, 0, xfpDataBuffer, 384, Math.min(a2uData.length, 128));
            }

            // xfpDataBuffer, edited in place, goes back under RESULT_DATA together with the two
            // flags as received.
            Intent returnIntent = new Intent();
            returnIntent.putExtra(RESULT_DATA, xfpDataBuffer);
            returnIntent.putExtra(EXTRA_WAS_AUTO_READ_RUNNING, wasAutoReadRunning);
            returnIntent.putExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWriteRunning);
            setResult(RESULT_OK, returnIntent);
            finish();

        } catch (Exception e) {

            Toast.makeText(this, getString(R.string.data_format_error_check_input), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes all whitespace, pads an odd digit count with a trailing 0 and parses pairs: "AB C"
     * becomes ABC0, which gives 0xAB and 0xC0. An empty string gives an empty array. A non-hex
     * pair makes Integer.parseInt throw NumberFormatException, which applyChanges and
     * saveBinaryFirmware catch.
     */
    private byte[] hexStringToBytes(String hexString) {
        hexString = hexString.replaceAll("\\s+", "");
        if (hexString.length() % 2 != 0) {
            hexString += "0";
        }
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            result[i / 2] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
        }
        return result;
    }
    
    /**
     * Drops newlines and keeps the low 8 bits of each remaining char, one byte per char, so 'A'
     * becomes 0x41 and '.' becomes 0x2E whatever byte it was drawn from.
     */
    private byte[] asciiStringToBytes(String asciiString) {
        // 移除换行符
        asciiString = asciiString.replaceAll("\\n", "");
        // 直接将ASCII字符转换为字节数组
        byte[] result = new byte[asciiString.length()];
        for (int i = 0; i < asciiString.length(); i++) {
            result[i] = (byte) asciiString.charAt(i);
        }
        return result;
    }

    /**
     * Builds the image from the field text, not from xfpDataBuffer, so unapplied edits are saved
     * and xfpDataBuffer stays untouched. firmwareData starts zeroed, so a page whose field gives
     * fewer than 128 bytes is zero-padded, while applyChanges keeps the old bytes in that case.
     */
    private void saveBinaryFirmware() {
        try {
            // 获取当前显示的数据
            byte[] a0lData = null;
            byte[] a0uData = null;
            byte[] a2lData = null;
            byte[] a2uData = null;
            
            if (isHexMode) {
                a0lData = hexStringToBytes(dialogHexA0LEdit.getText().toString());
                a0uData = hexStringToBytes(dialogHexA0UEdit.getText().toString());
                a2lData = hexStringToBytes(dialogHexA2LEdit.getText().toString());
                a2uData = hexStringToBytes(dialogHexA2UEdit.getText().toString());
            } else {
                a0lData = asciiStringToBytes(dialogHexA0LEdit.getText().toString());
                a0uData = asciiStringToBytes(dialogHexA0UEdit.getText().toString());
                a2lData = asciiStringToBytes(dialogHexA2LEdit.getText().toString());
                a2uData = asciiStringToBytes(dialogHexA2UEdit.getText().toString());
                ModulePages.keepHiddenBytes(a0lData, displayedData, 0);
                ModulePages.keepHiddenBytes(a0uData, displayedData, 128);
                ModulePages.keepHiddenBytes(a2lData, displayedData, 256);
                ModulePages.keepHiddenBytes(a2uData, displayedData, 384);
            }
            
            // 创建完整的二进制数据
            byte[] firmwareData = new byte[512];
            System.arraycopy(a0lData, 0, firmwareData, 0, Math.min(a0lData.length, 128));
            System.arraycopy(a0uData, 0, firmwareData, 128, Math.min(a0uData.length, 128));
            System.arraycopy(a2lData, 0, firmwareData, 256, Math.min(a2lData.length, 128));
            System.arraycopy(a2uData, 0, firmwareData, 384, Math.min(a2uData.length, 128));
            
            // 保存到LocalFirmware目录/[vendor]/[part]/[serial].bin并覆盖
            File baseDir = new File(getExternalFilesDir(null), "LocalFirmware");
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

            // 按 vendor/part 目录管理
            File vendorDir = baseDir;
            if (!vendor.isEmpty()) {
                vendorDir = new File(baseDir, vendor);
                // Each path is checked after it is built, because vendor, part or serial may
                // contain separators or ".."; a name that resolves outside baseDir ends the save
                // with an IOException shown in the toast.
                if (!isInsideDir(baseDir, vendorDir)) {
                    throw new IOException("Invalid vendor: " + vendor);
                }
                if (!vendorDir.exists()) vendorDir.mkdirs();
            }
            File partDir = vendorDir;
            if (!part.isEmpty()) {
                partDir = new File(vendorDir, part);
                if (!isInsideDir(baseDir, partDir)) {
                    throw new IOException("Invalid part: " + part);
                }
                if (!partDir.exists()) partDir.mkdirs();
            }

            // 文件名用 serial.bin
            String fileName;
            // Without a serial the name comes from the current local time in yyyyMMdd_HHmmss form,
            // so saves made in different seconds go to different files.
            if (!serial.isEmpty()) {
                fileName = serial + ".bin";
            } else {
                // 如果serial为空，使用时间戳
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                fileName = sdf.format(new Date()) + ".bin";
            }
            File firmwareFile = new File(partDir, fileName);
            if (!isInsideDir(baseDir, firmwareFile)) {
                throw new IOException("Invalid serial: " + serial);
            }
            
            // FileOutputStream truncates an existing file, so saving again with the same serial
            // replaces it; the finally block closes the stream even when the write fails.
            FileOutputStream fos = new FileOutputStream(firmwareFile);
            try {
                fos.write(firmwareData);
            } finally {
                fos.close();
            }
            
            Toast.makeText(this, "固件保存成功: " + firmwareFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            
        } catch (Exception e) {
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    
    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Adding the separator stops
     * a sibling such as LocalFirmware2 from matching LocalFirmware by prefix, and the directory
     * itself counts as inside. With base /d/LocalFirmware, a vendor of ../x resolves to /d/x and
     * is rejected.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Asks for any MIME type and only openable items, so the returned Uri can be read with
     * ContentResolver.openInputStream in the launcher callback.
     */
    private void loadBinaryFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        filePickerLauncher.launch(Intent.createChooser(intent, "选择二进制文件"));
    }
    


    /**
     * Writes up to length bytes from start, two uppercase hex digits each, and stops early at the
     * end of the array. A space follows every second byte and a newline every sixteenth, but never
     * the last: {0x0A, 0xFF, 0x10} gives "0AFF 10". The field watcher then regroups this to one
     * space per byte.
     */
    private String bytesToHexString(byte[] bytes, int start, int length) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < length && (start + i) < bytes.length; i++) {
            // Masking with 0xFF keeps negative bytes to two digits, so -1 gives ff rather than
            // ffffffff; a single digit gets a leading 0.
            String hex = Integer.toHexString(0xFF & bytes[start + i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex.toUpperCase());
            if ((i+1) % 2 == 0 && i + 1 < length) {
                hexString.append(" ");
            }
            // A sixteenth byte also passes the every-second-byte test, so it is followed by a
            // space and then the newline.
            if ((i+1) % 16 == 0 && i + 1 < length) { 
                hexString.append("\n");
            }
        }
        return hexString.toString();
    }
    
    /**
     * One char per byte, with anything outside 0x20–0x7E shown as '.', so the text cannot tell a
     * real 0x2E from a hidden byte. A newline follows every sixteenth character except the last,
     * so a full 128-byte page gives 8 lines.
     */
    private String bytesToAsciiString(byte[] bytes, int start, int length) {
        StringBuilder asciiString = new StringBuilder();
        for (int i = 0; i < length && (start + i) < bytes.length; i++) {
            char ch = (char) (0xFF & bytes[start + i]);
            // 只显示可打印字符（0x20-0x7E）和空格，其他控制字符显示为点
            if (ch >= 0x20 && ch <= 0x7E || ch == ' ') {
                asciiString.append(ch);
            } else {
                asciiString.append('.');
            }
            if ((i+1) % 16 == 0 && i + 1 < length) {
                asciiString.append("\n");
            }
        }
        return asciiString.toString();
    }
}
