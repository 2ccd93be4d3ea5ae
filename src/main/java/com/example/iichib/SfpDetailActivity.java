/*
 * Shows a module memory image of 512 bytes, passed in as an intent extra, in four editable
 * 128-byte fields, and lets the user edit it as hex or ASCII. The isHexMode flag decides how a
 * TextWatcher reformats typed text and how applyChanges and saveBinaryFirmware parse the fields
 * back into bytes. Apply writes the parsed bytes into sfpDataBuffer and returns it with RESULT_OK.
 * Save writes a fresh 512-byte file under the app's external files directory, and load fills the
 * fields from a picked file of up to 512 bytes. The displayedData field tracks the bytes behind
 * the visible text and is handed to the ModulePages helpers on every mode switch, load and ASCII
 * parse.
 */
package com.example.iichib;

import android.app.Activity;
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
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SfpDetailActivity extends AppCompatActivity {
    /**
     * The two auto-running flags are read in onCreate and put back unchanged into the result
     * intent by both the back button and applyChanges.
     */
    public static final String EXTRA_DATA = "extra_data";
    public static final String EXTRA_WAS_AUTO_READ_RUNNING = "extra_was_auto_read_running";
    public static final String EXTRA_WAS_AUTO_WRITE_RUNNING = "extra_was_auto_write_running";
    /**
     * Set only by applyChanges, together with RESULT_OK; the back button returns no data.
     */
    public static final String RESULT_DATA = "result_data";

    /**
     * Comes from EXTRA_DATA and is null when that extra is absent. applyChanges overwrites this
     * same array in place and returns it.
     */
    private byte[] sfpDataBuffer;
    private byte[] displayedData; // 当前编辑框所显示内容对应的原始字节
    private boolean wasAutoReadRunning;
    private boolean wasAutoWriteRunning;
    /**
     * Flipped only by the radio listener, and read by the watcher, applyChanges,
     * saveBinaryFirmware and the file-load callback.
     */
    private boolean isHexMode = true; // true: HEX模式, false: ASCII模式

    // 文件选择相关
    private static final int PICK_FILE_REQUEST = 1;
    /**
     * Registered in onCreate and launched by loadBinaryFile; the callback is where picked files
     * are read.
     */
    private ActivityResultLauncher<Intent> filePickerLauncher;

    // 固件保存相关
    private String vendor;
    /**
     * Default to empty strings when the extras are missing, so saveBinaryFirmware can test
     * isEmpty; they become directory and file names.
     */
    private String part;
    private String serial;

    private AppCompatEditText dialogHexA0LEdit; // A0 低128字节
    private AppCompatEditText dialogHexA0UEdit; // A0 高128字节
    private AppCompatEditText dialogHexA2LEdit; // A2 低128字节
    private AppCompatEditText dialogHexA2UEdit; // A2 高128字节
    private RadioGroup radioGroupDisplayMode;
    private RadioButton radioHex;
    private RadioButton radioAscii;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI, because initUI looks up every field and button in
        // it.
        setContentView(R.layout.dialog_sfp_detail);

        // 获取传递过来的数据
        Intent intent = getIntent();
        if (intent != null) {
            sfpDataBuffer = intent.getByteArrayExtra(EXTRA_DATA);
            wasAutoReadRunning = intent.getBooleanExtra(EXTRA_WAS_AUTO_READ_RUNNING, false);
            wasAutoWriteRunning = intent.getBooleanExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, false);

            // 获取模块信息
            vendor = intent.getStringExtra("vendor") != null ? intent.getStringExtra("vendor") : "";
            part = intent.getStringExtra("part") != null ? intent.getStringExtra("part") : "";
            serial = intent.getStringExtra("serial") != null ? intent.getStringExtra("serial") : "";
        }

        // 初始化UI
        initUI();

        // 初始填充数据为十六进制格式
        updateDialogData(isHexMode);

        // 初始化文件选择器
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker, or a result with no intent, is ignored and leaves the
                    // fields as they were.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        try {
                            // 读取文件内容
                            byte[] fileBuffer = new byte[512];
                            int bytesRead = 0;
                            // Any exception here, including a failed cast of the resolver's stream
                            // or an I/O error, ends in the load-failure toast below.
                            try (FileInputStream inputStream = (FileInputStream) getContentResolver().openInputStream(result.getData().getData())) {
                                int n;
                                // Loops because one read may return fewer bytes than asked for,
                                // and stops at 512 bytes or at end of stream. A 600-byte file
                                // therefore yields bytesRead = 512, and the rest is never read.
                                while (bytesRead < fileBuffer.length && (n = inputStream.read(fileBuffer, bytesRead, fileBuffer.length - bytesRead)) > 0) {
                                    bytesRead += n;
                                }
                            }

                            // An empty file leaves bytesRead at 0, so it takes the else branch.
                            if (bytesRead > 0) {
                                // Only the fields are repainted from fileBuffer. Fields that this
                                // branch does not touch keep their old text; for example, a
                                // 200-byte file sets A0L and A0U, and A2L and A2U stay as they
                                // were.
                                displayedData = ModulePages.shownAfterLoad(displayedData, fileBuffer, bytesRead);
                                // 根据文件大小确定显示的区域
                                if (bytesRead <= 128) {
                                    // 只显示低128字节（A0 Lower）
                                    if (isHexMode) {
                                        // For example, a 100-byte file fills A0L with 100 bytes.
                                        dialogHexA0LEdit.setText(bytesToHexString(fileBuffer, 0, bytesRead));
                                    } else {
                                        dialogHexA0LEdit.setText(bytesToAsciiString(fileBuffer, 0, bytesRead));
                                    }
                                } else if (bytesRead <= 256) {
                                    // 显示低128字节（A0 Lower）和高128字节（A0 Upper）
                                    if (isHexMode) {
                                        // For example, 200 bytes gives 128 bytes to A0L and 72 to
                                        // A0U.
                                        dialogHexA0LEdit.setText(bytesToHexString(fileBuffer, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToHexString(fileBuffer, 128, bytesRead - 128));
                                    } else {
                                        dialogHexA0LEdit.setText(bytesToAsciiString(fileBuffer, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToAsciiString(fileBuffer, 128, bytesRead - 128));
                                    }
                                } else if (bytesRead <= 384) {
                                    // 显示A0和A2低128字节
                                    if (isHexMode) {
                                        dialogHexA0LEdit.setText(bytesToHexString(fileBuffer, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToHexString(fileBuffer, 128, 128));
                                        // For example, 300 bytes leaves 44 bytes for A2L.
                                        dialogHexA2LEdit.setText(bytesToHexString(fileBuffer, 256, bytesRead - 256));
                                    } else {
                                        dialogHexA0LEdit.setText(bytesToAsciiString(fileBuffer, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToAsciiString(fileBuffer, 128, 128));
                                        dialogHexA2LEdit.setText(bytesToAsciiString(fileBuffer, 256, bytesRead - 256));
                                    }
                                } else {
                                    // 显示完整的512字节
                                    if (isHexMode) {
                                        dialogHexA0LEdit.setText(bytesToHexString(fileBuffer, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToHexString(fileBuffer, 128, 128));
                                        dialogHexA2LEdit.setText(bytesToHexString(fileBuffer, 256, 128));
                                        // bytesRead is at most 512, so the last field gets at most
                                        // 128 bytes; for example, 450 bytes gives it 66.
                                        dialogHexA2UEdit.setText(bytesToHexString(fileBuffer, 384, Math.min(bytesRead - 384, 128)));
                                    } else {
                                        dialogHexA0LEdit.setText(bytesToAsciiString(fileBuffer, 0, 128));
                                        dialogHexA0UEdit.setText(bytesToAsciiString(fileBuffer, 128, 128));
                                        dialogHexA2LEdit.setText(bytesToAsciiString(fileBuffer, 256, 128));
                                        dialogHexA2UEdit.setText(bytesToAsciiString(fileBuffer, 384, Math.min(bytesRead - 384, 128)));
                                    }
                                }
                                // Reports the bytes actually read, so a larger file reports 512.
                                Toast.makeText(this, "文件加载成功，读取了 " + bytesRead + " 字节", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, "文件为空", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 初始化UI控件和事件监听器
     */
    private void initUI() {
        // 初始化UI控件
        dialogHexA0LEdit = findViewById(R.id.dialog_hex_a0l_edit);
        // All ids come from the dialog_sfp_detail layout set in onCreate.
        dialogHexA0UEdit = findViewById(R.id.dialog_hex_a0u_edit);
        dialogHexA2LEdit = findViewById(R.id.dialog_hex_a2l_edit);
        dialogHexA2UEdit = findViewById(R.id.dialog_hex_a2u_edit);
        radioGroupDisplayMode = findViewById(R.id.radio_group_display_mode);
        radioHex = findViewById(R.id.radio_hex);
        radioAscii = findViewById(R.id.radio_ascii);

        // 添加文本变化监听器
        TextWatcher textWatcher = new TextWatcher() {
            // s.replace below fires afterTextChanged again synchronously, and this flag makes that
            // nested call return at once. A single watcher instance, and so a single flag, serves
            // all four fields.
            private boolean isFormatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isFormatting) return;
                isFormatting = true;

                if (isHexMode) {
                    // 十六进制模式：每2个字符后添加空格，每32个字符后换行
                    String text = s.toString().replaceAll("\\s+", "");

                    // 最大允许输入256个字符（128字节的十六进制表示）
                    if (text.length() > 256) {
                        // 256 hex characters are 128 bytes. Pasting 300 characters keeps the first
                        // 256.
                        text = text.substring(0, 256);
                    }

                    StringBuilder formatted = new StringBuilder();
                    for (int i = 0; i < text.length(); i++) {
                        formatted.append(text.charAt(i));
                        // Adds a space after every character pair and a newline after every 32
                        // characters, skipping both after the last character. "0A1B2C" becomes "0A
                        // 1B 2C", and a line break follows "… " after the 16th pair.
                        if ((i + 1) % 2 == 0 && i + 1 < text.length()) {
                            formatted.append(" ");
                        }
                        if ((i + 1) % 32 == 0 && i + 1 < text.length()) {
                            formatted.append("\n");
                        }
                    }

                    s.replace(0, s.length(), formatted.toString());
                } else {
                    // ASCII模式：每16个字符后换行，过滤不可见字符，最大128字符
                    String text = s.toString().replaceAll("\\n", "");
                    StringBuilder filtered = new StringBuilder();
                    boolean hasInvalidChar = false;

                    // 过滤不可见字符，只允许可见ASCII字符(32-126)
                    for (int i = 0; i < text.length(); i++) {
                        char c = text.charAt(i);
                        // 可见ASCII字符范围为32(空格)到126
                        if (c >= 32 && c <= 126 || c == ' ') {
                            filtered.append(c);
                        } else {
                            hasInvalidChar = true;
                        }
                    }

                    text = filtered.toString();

                    // 最大允许输入128个字符
                    if (text.length() > 128) {
                        // One character per byte, so 128 characters fill the 128-byte page.
                        text = text.substring(0, 128);
                    }

                    StringBuilder formatted = new StringBuilder();
                    for (int i = 0; i < text.length(); i++) {
                        formatted.append(text.charAt(i));
                        // A newline every 16 characters matches the layout that bytesToAsciiString
                        // produces.
                        if ((i + 1) % 16 == 0 && i + 1 < text.length()) {
                            formatted.append("\n");
                        }
                    }

                    s.replace(0, s.length(), formatted.toString());

                    // 如果过滤了不可见字符，显示提示
                    if (hasInvalidChar) {
                        // The watcher already runs on the UI thread, so this runs immediately; the
                        // toast appears once per formatting pass, however many characters were
                        // dropped.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SfpDetailActivity.this, getString(R.string.ascii_mode_only_visible_chars), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                // Clearing the flag lets the next user edit be reformatted.
                isFormatting = false;
            }
        };

        // One shared watcher, so all four fields follow the same mode and length limits.
        dialogHexA0LEdit.addTextChangedListener(textWatcher);
        dialogHexA0UEdit.addTextChangedListener(textWatcher);
        dialogHexA2LEdit.addTextChangedListener(textWatcher);
        dialogHexA2UEdit.addTextChangedListener(textWatcher);

        // RadioGroup选择监听器
        radioGroupDisplayMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // keepFieldEdits must run before isHexMode changes, because it is given the old mode
            // together with both parsers, the visible fields, displayedData and sfpDataBuffer.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 切换前按原模式读出各框所显示的内容(未应用的修改和载入的文件)写入缓冲区，再以新模式重画
                ModulePages.keepFieldEdits(new TextView[]{dialogHexA0LEdit, dialogHexA0UEdit, dialogHexA2LEdit,
                    dialogHexA2UEdit}, isHexMode, SfpDetailActivity.this::hexStringToBytes, SfpDetailActivity.this::asciiStringToBytes,
                    displayedData, sfpDataBuffer);
                // The mode is set before updateDialogData because the setText calls there re-enter
                // the watcher. With the old mode still active, ASCII text would be formatted as
                // hex, or hex as ASCII.
                isHexMode = (checkedId == R.id.radio_hex);
                // 切换即执行格式转换
                updateDialogData(isHexMode);
            }
        });

        // 返回按钮
        Button backButton = findViewById(R.id.back_button);
        // Edits are discarded: only the flags go back, with RESULT_CANCELED.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建返回intent，包含状态信息
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_WAS_AUTO_READ_RUNNING, wasAutoReadRunning);
                resultIntent.putExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWriteRunning);

                // 返回取消状态
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        // 应用按钮
        Button applyButton = findViewById(R.id.apply_button);
        // Parses the fields and finishes with RESULT_OK; the activity stays open if parsing fails.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyChanges();
            }
        });

        // 保存固件按钮
        Button saveBinButton = findViewById(R.id.save_bin_button);
        // Writes a file but neither finishes the activity nor touches sfpDataBuffer.
        saveBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBinaryFirmware();
            }
        });

        // 加载二进制固件按钮
        Button loadBinButton = findViewById(R.id.load_bin_button);
        // Opens the system picker; the bytes arrive in the callback registered in onCreate.
        loadBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBinaryFile();
            }
        });
    }

    /**
     * 根据选择的模式更新Dialog中的数据显示
     */
    private void updateDialogData(boolean isHex) {
        // With no buffer the fields keep their layout content and displayedData is left unchanged.
        if (sfpDataBuffer == null) return;
        // Every repaint resets displayedData to the buffer, replacing any value set after a file
        // load.
        displayedData = sfpDataBuffer;

        if (isHex) {
            // 转换为十六进制格式
            dialogHexA0LEdit.setText(bytesToHexString(Arrays.copyOfRange(sfpDataBuffer, 0, 128)));
            dialogHexA0UEdit.setText(bytesToHexString(Arrays.copyOfRange(sfpDataBuffer, 128, 256)));
            dialogHexA2LEdit.setText(bytesToHexString(Arrays.copyOfRange(sfpDataBuffer, 256, 384)));
            dialogHexA2UEdit.setText(bytesToHexString(Arrays.copyOfRange(sfpDataBuffer, 384, 512)));
        } else {
            // 转换为ASCII格式
            dialogHexA0LEdit.setText(bytesToAsciiString(Arrays.copyOfRange(sfpDataBuffer, 0, 128)));
            dialogHexA0UEdit.setText(bytesToAsciiString(Arrays.copyOfRange(sfpDataBuffer, 128, 256)));
            dialogHexA2LEdit.setText(bytesToAsciiString(Arrays.copyOfRange(sfpDataBuffer, 256, 384)));
            dialogHexA2UEdit.setText(bytesToAsciiString(Arrays.copyOfRange(sfpDataBuffer, 384, 512)));
        }
    }



    /**
     * 应用修改的数据
     */
    private void applyChanges() {
        // All four fields are parsed before any copy, so a NumberFormatException from bad hex
        // leaves sfpDataBuffer untouched and shows the format-error toast.
        try {
            if (isHexMode) {
                // 从十六进制输入转换回字节数组
                byte[] a0LowerData = hexStringToBytes(dialogHexA0LEdit.getText().toString());
                byte[] a0UpperData = hexStringToBytes(dialogHexA0UEdit.getText().toString());
                byte[] a2LowerData = hexStringToBytes(dialogHexA2LEdit.getText().toString());
                byte[] a2UpperData = hexStringToBytes(dialogHexA2UEdit.getText().toString());

                // 复制到sfpDataBuffer
                System.arraycopy(a0LowerData, 0, sfpDataBuffer, 0, Math.min(a0LowerData.length, 128));
                System.arraycopy(a0UpperData, 0, sfpDataBuffer, 128, Math.min(a0UpperData.length, 128));
                System.arraycopy(a2LowerData, 0, sfpDataBuffer, 256, Math.min(a2LowerData.length, 128));
                System.arraycopy(a2UpperData, 0, sfpDataBuffer, 384, Math.min(a2UpperData.length, 128));
            } else {
                // 从ASCII输入转换回字节数组
                byte[] a0LowerData = asciiFieldToBytes(dialogHexA0LEdit.getText().toString(), 0);
                byte[] a0UpperData = asciiFieldToBytes(dialogHexA0UEdit.getText().toString(), 128);
                byte[] a2LowerData = asciiFieldToBytes(dialogHexA2LEdit.getText().toString(), 256);
                byte[] a2UpperData = asciiFieldToBytes(dialogHexA2UEdit.getText().toString(), 384);

                // 复制到sfpDataBuffer
                System.arraycopy(a0LowerData, 0, sfpDataBuffer, 0, Math.min(a0LowerData.length, 128));
                System.arraycopy(a0UpperData, 0, sfpDataBuffer, 128, Math.min(a0UpperData.length, 128));
                System.arraycopy(a2LowerData, 0, sfpDataBuffer, 256, Math.min(a2LowerData.length, 128));
                System.arraycopy(a2UpperData, 0, sfpDataBuffer, 384, Math.min(a2UpperData.length, 128));
            }

            // 创建返回intent，包含修改后的数据和状态信息
            Intent resultIntent = new Intent();
            // The same array received in EXTRA_DATA, now modified in place.
            resultIntent.putExtra(RESULT_DATA, sfpDataBuffer);
            resultIntent.putExtra(EXTRA_WAS_AUTO_READ_RUNNING, wasAutoReadRunning);
            resultIntent.putExtra(EXTRA_WAS_AUTO_WRITE_RUNNING, wasAutoWriteRunning);

            // 设置返回结果为OK
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.data_format_error_check_input), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 字节数组转换为十六进制字符串（带格式）
     */
    private String bytesToHexString(byte[] data, int offset, int length) {
        // Stops at length or at the end of data, whichever comes first, so an overlong length
        // cannot index past the array.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && offset + i < data.length; i++) {
            // The 0xFF mask stops sign extension; without it, byte 0xFF would print as "ffffffff".
            String hex = Integer.toHexString(data[offset + i] & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex.toUpperCase());

            // The count here is in bytes, so a space follows every two bytes. {0x0A,0xFF,0x10}
            // gives "0AFF 10", and the watcher then regroups it to "0A FF 10" when setText fires.
            if ((i + 1) % 2 == 0 && i + 1 < length) {
                sb.append(" ");
            }

            // 每16个字节（32个十六进制字符）换行
            if ((i + 1) % 16 == 0 && i + 1 < length) {
                // After 16 bytes, which is 32 hex characters, the same break point the watcher
                // uses.
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * 字节数组转换为十六进制字符串（带格式）
     */
    private String bytesToHexString(byte[] data) {
        // Converts the whole array.
        return bytesToHexString(data, 0, data.length);
    }

    /**
     * 字节数组转换为ASCII字符串（带格式，每16个字符换行）
     */
    private String bytesToAsciiString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        int charCount = 0;

        for (int i = 0; i < length && offset + i < data.length; i++) {
            // Masked to 0–255 so bytes above 127 do not become negative char values.
            char c = (char) (data[offset + i] & 0xFF);

            // 只显示可见ASCII字符 (32-126)
            if (c >= 32 && c <= 126) {
                sb.append(c);
            } else if (c == 0) {
                // 空字符显示为点号
                sb.append('.');
            } else {
                // 不可见字符显示为点号
                sb.append('.');
            }

            // charCount always equals i + 1, so this breaks after every 16 bytes.
            charCount++;

            // 每16个字符换行
            if (charCount % 16 == 0 && i + 1 < length) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * 字节数组转换为ASCII字符串（带格式）
     */
    private String bytesToAsciiString(byte[] data) {
        // Converts the whole array.
        return bytesToAsciiString(data, 0, data.length);
    }

    /**
     * 十六进制字符串转换为字节数组
     */
    private byte[] hexStringToBytes(String hexString) {
        // 移除所有空格和换行符
        String cleanHex = hexString.replaceAll("\\s+", "");

        // 如果字符串长度为奇数，补齐一个0
        if (cleanHex.length() % 2 != 0) {
            // The padding zero becomes the low nibble of the last byte: "ABC" becomes "ABC0",
            // giving {0xAB, 0xC0}.
            cleanHex = cleanHex + "0";
        }

        // 转换为字节数组
        byte[] result = new byte[cleanHex.length() / 2];
        for (int i = 0; i < cleanHex.length(); i += 2) {
            // parseInt with radix 16 throws NumberFormatException on pairs such as "G1";
            // applyChanges and saveBinaryFirmware catch it. Empty input yields an empty array.
            result[i / 2] = (byte) Integer.parseInt(cleanHex.substring(i, i + 2), 16);
        }

        return result;
    }

    /**
     * ASCII字符串转换为字节数组
     */
    private byte[] asciiStringToBytes(String asciiString) {
        // 移除所有换行符
        String cleanAscii = asciiString.replaceAll("\\n", "");

        // 转换为字节数组
        byte[] result = new byte[cleanAscii.length()];
        for (int i = 0; i < cleanAscii.length(); i++) {
            // The cast keeps the low 8 bits of each char; the watcher limits ASCII text to 32–126,
            // so each character maps to one byte of the same value.
            result[i] = (byte) cleanAscii.charAt(i);
        }

        return result;
    }

    /**
     * ASCII字符串转换为字节数组，显示为点号的不可见字节保留原值
     */
    private byte[] asciiFieldToBytes(String asciiString, int offset) {
        // The parsed bytes, displayedData and the page offset go to ModulePages.keepHiddenBytes,
        // and the same array is returned.
        byte[] result = asciiStringToBytes(asciiString);
        ModulePages.keepHiddenBytes(result, displayedData, offset);
        return result;
    }

    /**
     * 保存当前数据为二进制固件数据
     */
    private void saveBinaryFirmware() {
        // Parses the fields the same way applyChanges does, but into a fresh zero-filled array, so
        // sfpDataBuffer is not changed.
        try {
            // 获取当前编辑的数据
            byte[] a0LowerData = isHexMode ? hexStringToBytes(dialogHexA0LEdit.getText().toString()) : asciiFieldToBytes(dialogHexA0LEdit.getText().toString(), 0);
            byte[] a0UpperData = isHexMode ? hexStringToBytes(dialogHexA0UEdit.getText().toString()) : asciiFieldToBytes(dialogHexA0UEdit.getText().toString(), 128);
            byte[] a2LowerData = isHexMode ? hexStringToBytes(dialogHexA2LEdit.getText().toString()) : asciiFieldToBytes(dialogHexA2LEdit.getText().toString(), 256);
            byte[] a2UpperData = isHexMode ? hexStringToBytes(dialogHexA2UEdit.getText().toString()) : asciiFieldToBytes(dialogHexA2UEdit.getText().toString(), 384);

            // 合并数据到512字节
            byte[] fullData = new byte[512];
            // Short fields leave zeros, not old buffer bytes. For example, 100 bytes in A0L leave
            // bytes 100–127 at zero.
            System.arraycopy(a0LowerData, 0, fullData, 0, Math.min(a0LowerData.length, 128));
            System.arraycopy(a0UpperData, 0, fullData, 128, Math.min(a0UpperData.length, 128));
            System.arraycopy(a2LowerData, 0, fullData, 256, Math.min(a2LowerData.length, 128));
            System.arraycopy(a2UpperData, 0, fullData, 384, Math.min(a2UpperData.length, 128));

            // 创建目录结构
            File baseDir = new File(getExternalFilesDir(null), "LocalFirmware");
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

            // 创建厂商目录
            File vendorDir = baseDir;
            // With vendor and part set the path is LocalFirmware/vendor/part/<name>.bin; an empty
            // vendor or part skips that level.
            if (!vendor.isEmpty()) {
                vendorDir = new File(baseDir, vendor);
                if (!vendorDir.exists()) {
                    vendorDir.mkdirs();
                }
            }

            // 创建型号目录
            File partDir = vendorDir;
            if (!part.isEmpty()) {
                partDir = new File(vendorDir, part);
                if (!partDir.exists()) {
                    partDir.mkdirs();
                }
            }

            // 生成文件名：优先使用序列号，如果没有则使用时间戳
            String fileName;
            // The serial alone names the file, so saving again for the same serial replaces the
            // earlier file.
            if (!serial.isEmpty()) {
                fileName = serial + ".bin";
            } else {
                // 生成时间戳文件名
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // The name follows the yyyyMMdd_HHmmss pattern in the device's default time zone.
                String timestamp = sdf.format(new Date());
                fileName = timestamp + ".bin";
            }

            // 保存文件
            File binFile = new File(partDir, fileName);
            // FileOutputStream creates the file or truncates an existing one, then all 512 bytes
            // are written.
            try (FileOutputStream fos = new FileOutputStream(binFile)) {
                fos.write(fullData);
            }

            Toast.makeText(this, "固件保存成功: " + binFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 加载二进制固件文件
     */
    private void loadBinaryFile() {
        // Any MIME type is accepted; CATEGORY_OPENABLE limits the choice to items that can be
        // opened as a stream, which the callback needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        filePickerLauncher.launch(Intent.createChooser(intent, "选择二进制文件"));
    }
}
