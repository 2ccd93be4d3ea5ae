/*
 * Shows the 512-byte buffer owned by the PageCmisMian fragment tagged "f1" as four 128-byte text
 * fields, either as space-separated hex pairs or as ASCII, and writes the edited text back into
 * that same array. loadData pulls the buffer on creation, on every resume and through refreshData,
 * and displayData picks the format from the hex radio button. Switching the radio button converts
 * the text already in the fields instead of reloading it, so edits not yet applied survive a
 * switch. applyChanges parses the fields in the current mode, asks the owning fragment to redraw,
 * and the pager then returns to page 1.
 */
package com.example.iichib;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * CMIS内存数据详情与编辑Fragment
 *
 * 功能：
 * 1. 显示CMIS 512B内存数据的四个区域（A0H低、A0H高、A2H低、A2H高）
 * 2. 支持16进制和ASCII两种编辑模式
 * 3. 提供数据保存和加载按钮（目前仅显示提示）
 */
public class CmisDetailFragment extends Fragment {

    // UI组件
    private EditText a0lEdit, a0uEdit, a2lEdit, a2uEdit;
    private RadioButton hexRadio, asciiRadio;
    private RadioGroup displayModeGroup;
    private Button saveBinButton, loadBinButton, backButton, applyButton;
    // True while the ASCII text comes from displayData, where '.' also stands for a
    // non-printable byte.
    private boolean asciiHasPlaceholders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cmis_detail, container, false);

        // 初始化UI组件
        a0lEdit = view.findViewById(R.id.dialog_hex_a0l_edit);
        a0uEdit = view.findViewById(R.id.dialog_hex_a0u_edit);
        a2lEdit = view.findViewById(R.id.dialog_hex_a2l_edit);
        a2uEdit = view.findViewById(R.id.dialog_hex_a2u_edit);

        hexRadio = view.findViewById(R.id.radio_hex);
        asciiRadio = view.findViewById(R.id.radio_ascii);
        displayModeGroup = view.findViewById(R.id.radio_group_display_mode);

        saveBinButton = view.findViewById(R.id.save_bin_button);
        loadBinButton = view.findViewById(R.id.load_bin_button);
        backButton = view.findViewById(R.id.back_button);
        applyButton = view.findViewById(R.id.apply_button);

        // 设置格式化输入
        setupHexFormatting(a0lEdit);
        setupHexFormatting(a0uEdit);
        setupHexFormatting(a2lEdit);
        setupHexFormatting(a2uEdit);

        // 设置事件监听器
        setupEventListeners();

        // 加载数据
        loadData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 每次显示时重新加载数据，确保数据是最新的
        loadData();
    }

    /**
     * 设置事件监听器
     */
    private void setupEventListeners() {
        // 显示模式切换
        displayModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switchDisplayMode();
            }
        });

        // 保存二进制文件按钮
        saveBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBinFile();
            }
        });

        // 加载二进制文件按钮
        loadBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBinFile();
            }
        });

        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            // Leaves without applying: the fields keep their text, but the shared buffer is
            // untouched until Apply is pressed.
            @Override
            public void onClick(View v) {
                // 返回到基础信息界面
                if (getActivity() instanceof CmisMainActivity) {
                    ((CmisMainActivity) getActivity()).getViewPager().setCurrentItem(1, true);
                }
            }
        });

        // 应用按钮
        applyButton.setOnClickListener(new View.OnClickListener() {
            // Apply writes into the buffer before moving to page 1; the pager still moves after
            // the failure toast when no buffer was found.
            @Override
            public void onClick(View v) {
                applyChanges();

                // 返回到基础信息界面
                if (getActivity() instanceof CmisMainActivity) {
                    ((CmisMainActivity) getActivity()).getViewPager().setCurrentItem(1);
                }
            }
        });
    }

    /**
     * 切换显示模式
     */
    private void switchDisplayMode() {
        // Runs after the radio state has changed, so isChecked already reports the new mode while
        // the fields still hold text in the old one.
        if (hexRadio.isChecked()) {
            // 切换到16进制模式
            convertToHex();
        } else {
            // 切换到ASCII模式
            convertToAscii();
        }
    }

    /**
     * 转换为16进制显示
     */
    private void convertToHex() {
        // 获取当前文本
        String a0lText = a0lEdit.getText().toString();
        String a0uText = a0uEdit.getText().toString();
        String a2lText = a2lEdit.getText().toString();
        String a2uText = a2uEdit.getText().toString();

        // 转换为16进制并设置
        a0lEdit.setText(asciiToHex(a0lText));
        // With hex already checked, each setText runs the formatting watcher, which regroups the
        // pairs; asciiToHex output already has that shape, so it passes through unchanged for
        // characters up to 0xFF.
        a0uEdit.setText(asciiToHex(a0uText));
        a2lEdit.setText(asciiToHex(a2lText));
        a2uEdit.setText(asciiToHex(a2uText));
    }

    /**
     * 转换为ASCII显示
     */
    private void convertToAscii() {
        // 获取当前文本
        String a0lText = a0lEdit.getText().toString();
        String a0uText = a0uEdit.getText().toString();
        String a2lText = a2lEdit.getText().toString();
        String a2uText = a2uEdit.getText().toString();

        // 转换为ASCII并设置
        a0lEdit.setText(hexToAscii(a0lText));
        a0uEdit.setText(hexToAscii(a0uText));
        a2lEdit.setText(hexToAscii(a2lText));
        a2uEdit.setText(hexToAscii(a2uText));
        // The text now holds the exact characters parsed from hex, so a '.' here is a real 0x2E
        // byte and must be written on apply.
        asciiHasPlaceholders = false;
    }

    /**
     * ASCII字符串转16进制字符串
     */
    private String asciiToHex(String ascii) {
        // Each char becomes its code as two upper-case hex digits plus a space, e.g. "AB" gives
        // "41 42 " and trim drops the last space; an empty string gives "".
        StringBuilder hex = new StringBuilder();
        for (char c : ascii.toCharArray()) {
            hex.append(String.format("%02X ", (int) c));
        }
        return hex.toString().trim();
    }

    /**
     * 16进制字符串转ASCII字符串
     */
    private String hexToAscii(String hex) {
        StringBuilder ascii = new StringBuilder();
        // Splits on single spaces; an empty input yields one empty token, which fails to parse and
        // is skipped, so the result is empty. Tokens "41" and "4" give 'A' and the character 0x04.
        String[] hexValues = hex.split(" ");
        for (String hexValue : hexValues) {
            try {
                int value = Integer.parseInt(hexValue, 16);
                ascii.append((char) value);
            } catch (NumberFormatException e) {
                // 忽略无效的16进制值
            }
        }
        return ascii.toString();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // 获取父Activity中的CMIS数据
        if (getActivity() instanceof CmisMainActivity) {
            // 通过Activity获取当前显示的PageCmisMian Fragment
            PageCmisMian cmisMainFragment = (PageCmisMian) ((CmisMainActivity) getActivity())
                    .getSupportFragmentManager()
                    .findFragmentByTag("f1");

            // The fragment is looked up by tag on each call, and getCmisDataBuffer returns its
            // live array, so later writes go straight into that fragment's data.
            if (cmisMainFragment != null) {
                byte[] cmisBuffer = cmisMainFragment.getCmisDataBuffer();
                if (cmisBuffer != null) {
                    displayData(cmisBuffer);
                    return;
                }
            }
        }

        // 如果没有数据，显示空白
        a0lEdit.setText("");
        // Reached when the host is not CmisMainActivity, the fragment is missing, or its buffer is
        // null; blanking the fields keeps stale bytes off the screen.
        a0uEdit.setText("");
        a2lEdit.setText("");
        a2uEdit.setText("");
    }

    /**
     * 显示数据
     */
    private void displayData(byte[] buffer) {
        // Ranges 0-127, 128-255, 256-383 and 384-511 go to the a0l, a0u, a2l and a2u fields in
        // that order; the update methods use the same offsets.
        if (hexRadio.isChecked()) {
            // 16进制显示
            a0lEdit.setText(bytesToHexString(buffer, 0, 128));
            a0uEdit.setText(bytesToHexString(buffer, 128, 256));
            a2lEdit.setText(bytesToHexString(buffer, 256, 384));
            a2uEdit.setText(bytesToHexString(buffer, 384, 512));
        } else {
            // ASCII显示
            asciiHasPlaceholders = true;
            // Set whenever ASCII text is built from the buffer; only a later hex-to-ASCII switch
            // clears it.
            a0lEdit.setText(bytesToAsciiString(buffer, 0, 128));
            a0uEdit.setText(bytesToAsciiString(buffer, 128, 256));
            a2lEdit.setText(bytesToAsciiString(buffer, 256, 384));
            a2uEdit.setText(bytesToAsciiString(buffer, 384, 512));
        }
    }

    /**
     * 将字节数组转换为16进制字符串
     */
    private String bytesToHexString(byte[] bytes, int start, int end) {
        StringBuilder sb = new StringBuilder();
        // The i < bytes.length check stops early for a buffer shorter than 512, giving a shorter
        // field. The & 0xFF mask maps a negative byte to 0-255, so -1 prints as "FF" rather than a
        // sign-extended value.
        for (int i = start; i < end && i < bytes.length; i++) {
            sb.append(String.format("%02X ", bytes[i] & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * 将字节数组转换为ASCII字符串
     */
    private String bytesToAsciiString(byte[] bytes, int start, int end) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end && i < bytes.length; i++) {
            char c = (char) (bytes[i] & 0xFF);
            // Bytes outside 32..126 show as '.'; applying from ASCII mode keeps their old value
            // while the '.' is left in place.
            if (c >= 32 && c <= 126) { // 可打印ASCII字符
                sb.append(c);
            } else {
                sb.append('.');
            }
        }
        return sb.toString();
    }

    /**
     * 应用更改
     */
    private void applyChanges() {
        // 获取父Activity中的CMIS数据并更新
        if (getActivity() instanceof CmisMainActivity) {
            // 通过Activity获取当前显示的PageCmisMian Fragment
            PageCmisMian cmisMainFragment = (PageCmisMian) ((CmisMainActivity) getActivity())
                    .getSupportFragmentManager()
                    .findFragmentByTag("f1");

            // Same lookup as loadData; the mode at apply time picks the parser, so the text must
            // be in the format of the checked radio button.
            if (cmisMainFragment != null) {
                byte[] cmisBuffer = cmisMainFragment.getCmisDataBuffer();
                if (cmisBuffer != null) {
                    if (hexRadio.isChecked()) {
                        // 从16进制更新数据
                        updateDataFromHex(cmisBuffer);
                    } else {
                        // 从ASCII更新数据
                        updateDataFromAscii(cmisBuffer);
                    }

                    // 通知PageCmisMian刷新数据显示
                    cmisMainFragment.refreshData();

                    Toast.makeText(getActivity(), "数据已应用", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Reached when no buffer could be found; nothing has been changed.
        Toast.makeText(getActivity(), "无法应用数据", Toast.LENGTH_SHORT).show();
    }

    /**
     * 从16进制更新数据
     */
    private void updateDataFromHex(byte[] buffer) {
        String a0l = a0lEdit.getText().toString();
        String a0u = a0uEdit.getText().toString();
        String a2l = a2lEdit.getText().toString();
        String a2u = a2uEdit.getText().toString();

        updateDataFromHexString(buffer, a0l, 0);
        updateDataFromHexString(buffer, a0u, 128);
        updateDataFromHexString(buffer, a2l, 256);
        updateDataFromHexString(buffer, a2u, 384);
    }

    /**
     * 从16进制字符串更新字节数组
     */
    private void updateDataFromHexString(byte[] buffer, String hexString, int startPos) {
        // Token i goes to buffer[startPos + i]; an unparsable token is skipped but still counts,
        // so its byte keeps its value and later tokens keep their positions. Example: "41 42 4" at
        // 128 writes 0x41, 0x42 and 0x04 to bytes 128-130 and leaves the rest of the range as it
        // was.
        String[] hexValues = hexString.split(" ");
        for (int i = 0; i < hexValues.length && (startPos + i) < buffer.length; i++) {
            try {
                int value = Integer.parseInt(hexValues[i], 16);
                buffer[startPos + i] = (byte) value;
            } catch (NumberFormatException e) {
                // 忽略无效的16进制值
            }
        }
    }

    /**
     * 从ASCII更新数据
     */
    private void updateDataFromAscii(byte[] buffer) {
        String a0l = a0lEdit.getText().toString();
        String a0u = a0uEdit.getText().toString();
        String a2l = a2lEdit.getText().toString();
        String a2u = a2uEdit.getText().toString();

        updateDataFromAsciiString(buffer, a0l, 0);
        updateDataFromAsciiString(buffer, a0u, 128);
        updateDataFromAsciiString(buffer, a2l, 256);
        updateDataFromAsciiString(buffer, a2u, 384);
    }

    /**
     * 从ASCII字符串更新字节数组
     */
    private void updateDataFromAsciiString(byte[] buffer, String asciiString, int startPos) {
        // Character i goes to buffer[startPos + i]; a shorter text leaves the rest of the range
        // unchanged, and the (byte) cast keeps only the low 8 bits of a char.
        for (int i = 0; i < asciiString.length() && (startPos + i) < buffer.length; i++) {
            int old = buffer[startPos + i] & 0xFF;
            // With placeholders on, an old 0x00 shown as '.' and left as '.' stays 0x00; an old
            // 0x2E also shows as '.', is printable, and is rewritten with the same value.
            if (asciiHasPlaceholders && asciiString.charAt(i) == '.' && (old < 32 || old > 126)) continue;
            buffer[startPos + i] = (byte) asciiString.charAt(i);
        }
    }

    /**
     * 保存二进制文件
     */
    private void saveBinFile() {
        // 目前仅显示提示
        Toast.makeText(getActivity(), "保存二进制文件功能", Toast.LENGTH_SHORT).show();
    }

    /**
     * 加载二进制文件
     */
    private void loadBinFile() {
        // 目前仅显示提示
        Toast.makeText(getActivity(), "加载二进制文件功能", Toast.LENGTH_SHORT).show();
    }

    /**
     * 供外部调用刷新数据
     */
    public void refreshData() {
        // 确保控件已经初始化，如果没有初始化则不执行任何操作
        if (hexRadio != null && a0lEdit != null && a0uEdit != null &&
            a2lEdit != null && a2uEdit != null) {
            // Widgets are null until onCreateView has run; the data is loaded then, and again on
            // each onResume, so skipping here loses nothing.
            loadData();
        }
    }

    /**
     * 设置16进制格式化输入
     * 自动在每两个字符之间添加空格
     */
    private void setupHexFormatting(final EditText editText) {
        // The watcher rewrites the field only in hex mode, so ASCII text and the switch to ASCII
        // are left alone.
        editText.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry, because s.replace below fires this same watcher again;
            // without the flag the replace would recurse.
            private boolean isFormatting = false;
            private int lastCursorPosition = 0;
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!isFormatting) {
                    // start + after is where the cursor sits after the user's edit, e.g. typing
                    // one character at position 5 records 6; ignored while this watcher's own
                    // replace runs.
                    lastCursorPosition = start + after;
                }
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 不需要在此方法中处理
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                if (!isFormatting && hexRadio.isChecked()) {
                    isFormatting = true;
                    
                    // 移除所有非16进制字符（包括空格）
                    String cleanString = s.toString().replaceAll("\\s+", "").replaceAll("[^0-9A-Fa-f]", "");
                    
                    // 格式化字符串：每两个字符之间添加一个空格
                    StringBuilder formattedString = new StringBuilder();
                    for (int i = 0; i < cleanString.length(); i++) {
                        formattedString.append(cleanString.charAt(i));
                        // A space follows every second digit except at the end, e.g. "41424"
                        // becomes "41 42 4", so an odd trailing digit stands alone until its pair
                        // is typed.
                        if ((i + 1) % 2 == 0 && i + 1 < cleanString.length()) {
                            formattedString.append(" ");
                        }
                    }
                    
                    // 更新文本但保持光标位置
                    int newCursorPosition = calculateNewCursorPosition(lastCursorPosition, s.toString(), formattedString.toString());
                    
                    // Replacing the whole Editable triggers the watcher again, which returns at
                    // once because isFormatting is still true.
                    s.replace(0, s.length(), formattedString.toString());
                    
                    // 设置光标位置
                    if (newCursorPosition <= s.length()) {
                        editText.setSelection(newCursorPosition);
                    } else {
                        editText.setSelection(s.length());
                    }
                    
                    isFormatting = false;
                }
            }
            
            /**
             * 计算新的光标位置
             */
            private int calculateNewCursorPosition(int lastCursorPos, String oldText, String newText) {
                // 计算光标前的16进制字符数量
                int hexCharsBeforeCursor = 0;
                // oldText is the text just after the user's edit, before regrouping. The cursor is
                // mapped by counting hex digits before it there and stopping after as many digits
                // in newText: typing '3' at the end of "41 42" gives "41 423" with cursor 6 and
                // five digits before it, and the walk ends at 7, the end of "41 42 3".
                for (int i = 0; i < lastCursorPos && i < oldText.length(); i++) {
                    char c = oldText.charAt(i);
                    if (Character.isLetterOrDigit(c) && "0123456789ABCDEFabcdef".indexOf(c) != -1) {
                        hexCharsBeforeCursor++;
                    }
                }
                
                // 在新文本中找到对应位置
                int newCursorPos = 0;
                int hexCharsCount = 0;
                for (int i = 0; i < newText.length() && hexCharsCount < hexCharsBeforeCursor; i++) {
                    // newText holds only hex digits and spaces, so letter-or-digit counts exactly
                    // the hex digits here; with no digits before the cursor the loop never runs
                    // and the cursor goes to 0.
                    if (Character.isLetterOrDigit(newText.charAt(i))) {
                        hexCharsCount++;
                    }
                    newCursorPos = i + 1;
                }
                
                return newCursorPos;
            }
        });
    }
}
