/*
 * Shows a 512-byte QSFP buffer, fetched from the PageQsfpMian fragment that the activity's
 * fragment manager holds under tag "f1", as four 128-byte regions in four edit boxes, either as
 * space-separated hex or as ASCII. The text is reloaded from the buffer when the view is created
 * and on each resume. Switching modes converts the boxes' current text rather than rereading the
 * buffer. Applying parses the boxes back into the array returned by getQsfpDataBuffer, one region
 * at a time, and then asks the main fragment to refresh. Every hex box carries a watcher that
 * keeps its text in two-digit groups and keeps the cursor after the same digit.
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
 * QSFP详细信息Fragment
 * 负责显示和编辑QSFP的详细数据信息
 */
public class QsfpDetailFragment extends Fragment {
    
    /**
     * Both radios sit in displayModeGroup, and hexRadio.isChecked() is the one test every method
     * here uses to choose between the hex and ASCII formats.
     */
    private RadioButton hexRadio;
    private RadioButton asciiRadio;
    private EditText a0lEdit;  // A0L区（0-127字节）
    private EditText a0uEdit;  // A0U区（128-255字节）
    private EditText a2lEdit;  // A2L区（256-383字节）
    private EditText a2uEdit;  // A2U区（384-511字节）
    private RadioGroup displayModeGroup;
    private Button saveBinButton;
    private Button loadBinButton;
    private Button backButton;
    private Button applyButton;
    // True while the ASCII text comes from displayData, where '.' also stands for a
    // non-printable byte.
    private boolean asciiHasPlaceholders;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qsfp_detail, container, false);
        
        // 初始化控件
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
        
        // 设置HEX编辑框的格式化
        setupHexFormatting(a0lEdit);
        setupHexFormatting(a0uEdit);
        setupHexFormatting(a2lEdit);
        setupHexFormatting(a2uEdit);
        
        // 设置显示模式切换监听器
        displayModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Runs after the group has changed its checked button, so switchDisplayMode sees
                // the new mode.
                switchDisplayMode();
            }
        });
        
        // 设置按钮点击事件
        saveBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBinFile();
            }
        });
        
        loadBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBinFile();
            }
        });
        
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换回主界面
                if (getActivity() instanceof QsfpMainActivity) {
                    QsfpMainActivity activity = (QsfpMainActivity) getActivity();
                    activity.getViewPager().setCurrentItem(1, true); // 切换到主界面
                }
            }
        });
        
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch to page 1 happens even when applyChanges could not find the buffer
                // and showed its failure toast.
                applyChanges();
                // 应用后切换回主界面
                if (getActivity() instanceof QsfpMainActivity) {
                    QsfpMainActivity activity = (QsfpMainActivity) getActivity();
                    activity.getViewPager().setCurrentItem(1); // 切换到主界面
                }
            }
        });
        
        // 加载数据
        loadData();
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // 每次页面可见时，重新加载最近的qsfp_data_buffer
        loadData();
    }
    
    /**
     * 切换显示模式（HEX/ASCII）
     */
    private void switchDisplayMode() {
        // Converts what is in the boxes, not the buffer, so edits that were not applied carry over
        // into the other format.
        if (hexRadio.isChecked()) {
            // 切换到HEX模式
            convertToHex();
        } else {
            // 切换到ASCII模式
            convertToAscii();
        }
    }
    
    /**
     * 转换为HEX显示
     */
    private void convertToHex() {
        // Each character becomes its code in hex, so "AB" becomes "41 42".
        String a0lText = a0lEdit.getText().toString();
        String a0uText = a0uEdit.getText().toString();
        String a2lText = a2lEdit.getText().toString();
        String a2uText = a2uEdit.getText().toString();
        
        // 将ASCII文本转换为HEX
        a0lEdit.setText(asciiToHex(a0lText));
        a0uEdit.setText(asciiToHex(a0uText));
        a2lEdit.setText(asciiToHex(a2lText));
        a2uEdit.setText(asciiToHex(a2uText));
    }
    
    /**
     * 转换为ASCII显示
     */
    private void convertToAscii() {
        String a0lText = a0lEdit.getText().toString();
        String a0uText = a0uEdit.getText().toString();
        String a2lText = a2lEdit.getText().toString();
        String a2uText = a2uEdit.getText().toString();
        
        // 将HEX文本转换为ASCII
        a0lEdit.setText(hexToAscii(a0lText));
        a0uEdit.setText(hexToAscii(a0uText));
        a2lEdit.setText(hexToAscii(a2lText));
        a2uEdit.setText(hexToAscii(a2uText));
        // The text now comes from hexToAscii, which gives every byte its own character, so a '.'
        // here stands for a real 0x2E byte.
        asciiHasPlaceholders = false;
    }
    
    /**
     * ASCII转HEX
     */
    private String asciiToHex(String ascii) {
        StringBuilder hex = new StringBuilder();
        for (char c : ascii.toCharArray()) {
            // A char code above 0xFF is written with more than two digits.
            hex.append(String.format("%02X ", (int) c));
        }
        return hex.toString().trim();
    }
    
    /**
     * HEX转ASCII
     */
    private String hexToAscii(String hex) {
        StringBuilder ascii = new StringBuilder();
        // Tokens are split on single spaces, and tokens that are empty or are not hex are dropped:
        // "41 4G 42" gives "AB", and "" gives "".
        String[] hexValues = hex.split(" ");
        for (String hexValue : hexValues) {
            try {
                int byteValue = Integer.parseInt(hexValue, 16);
                ascii.append((char) byteValue);
            } catch (NumberFormatException e) {
                // 忽略无效的HEX值
            }
        }
        return ascii.toString();
    }
    
    /**
     * 加载数据
     */
    private void loadData() {
        // Uses the array returned by getQsfpDataBuffer directly; the boxes are blanked when the
        // activity, the fragment or the array is missing.
        if (getActivity() instanceof QsfpMainActivity) {
            QsfpMainActivity activity = (QsfpMainActivity) getActivity();
            PageQsfpMian mainFragment = (PageQsfpMian) activity.getSupportFragmentManager().findFragmentByTag("f1");
            if (mainFragment != null) {
                byte[] data = mainFragment.getQsfpDataBuffer();
                if (data != null) {
                    displayData(data);
                    return;
                }
            }
        }
        
        // 如果无法获取数据，显示空白
        a0lEdit.setText("");
        a0uEdit.setText("");
        a2lEdit.setText("");
        a2uEdit.setText("");
    }
    
    /**
     * 显示数据
     */
    private void displayData(byte[] data) {
        // The fixed ranges 0-128, 128-256, 256-384 and 384-512 bound each region, and the loops
        // also stop at data.length, so a buffer shorter than 512 bytes gives shorter or empty
        // boxes.
        if (hexRadio.isChecked()) {
            // 显示HEX格式
            a0lEdit.setText(bytesToHexString(data, 0, 128));
            a0uEdit.setText(bytesToHexString(data, 128, 256));
            a2lEdit.setText(bytesToHexString(data, 256, 384));
            a2uEdit.setText(bytesToHexString(data, 384, 512));
        } else {
            // 显示ASCII格式
            asciiHasPlaceholders = true;
            a0lEdit.setText(bytesToAsciiString(data, 0, 128));
            a0uEdit.setText(bytesToAsciiString(data, 128, 256));
            a2lEdit.setText(bytesToAsciiString(data, 256, 384));
            a2uEdit.setText(bytesToAsciiString(data, 384, 512));
        }
    }
    
    /**
     * 字节数组转HEX字符串
     */
    private String bytesToHexString(byte[] data, int start, int end) {
        StringBuilder hex = new StringBuilder();
        for (int i = start; i < end && i < data.length; i++) {
            // Masking turns a signed byte into 0-255, so byte -1 prints as "FF" and not as a
            // negative number.
            hex.append(String.format("%02X ", data[i] & 0xFF));
        }
        return hex.toString().trim();
    }
    
    /**
     * 字节数组转ASCII字符串
     */
    private String bytesToAsciiString(byte[] data, int start, int end) {
        StringBuilder ascii = new StringBuilder();
        for (int i = start; i < end && i < data.length; i++) {
            // Only codes 32 to 126 are shown as themselves; 0x00, 0x7F and 0xC8 each appear as
            // '.'.
            char c = (char) (data[i] & 0xFF);
            if (c >= 32 && c <= 126) { // 可打印ASCII字符
                ascii.append(c);
            } else {
                ascii.append('.'); // 不可打印字符用点表示
            }
        }
        return ascii.toString();
    }
    
    /**
     * 应用更改
     */
    private void applyChanges() {
        // Parses with the format that is checked at the moment of applying, writes into the buffer
        // array in place, then calls refreshData on the main fragment; the failure toast covers a
        // different activity, a missing fragment or a null buffer.
        if (getActivity() instanceof QsfpMainActivity) {
            QsfpMainActivity activity = (QsfpMainActivity) getActivity();
            PageQsfpMian mainFragment = (PageQsfpMian) activity.getSupportFragmentManager().findFragmentByTag("f1");
            if (mainFragment != null) {
                byte[] data = mainFragment.getQsfpDataBuffer();
                if (data != null) {
                    if (hexRadio.isChecked()) {
                        // 从HEX格式更新
                        updateDataFromHex(data);
                    } else {
                        // 从ASCII格式更新
                        updateDataFromAscii(data);
                    }
                    
                    // 通知主Fragment更新数据
                    mainFragment.refreshData();
                    
                    Toast.makeText(getActivity(), "数据已应用", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        Toast.makeText(getActivity(), "无法应用数据", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 从HEX格式更新数据
     */
    private void updateDataFromHex(byte[] data) {
        // Regions are parsed in order from offsets 0, 128, 256 and 384, so a later region's text
        // wins wherever an earlier region's text ran past its 128 bytes.
        String a0lText = a0lEdit.getText().toString();
        String a0uText = a0uEdit.getText().toString();
        String a2lText = a2lEdit.getText().toString();
        String a2uText = a2uEdit.getText().toString();
        
        // 解析A0L区
        updateDataFromHexString(data, a0lText, 0);
        // 解析A0U区
        updateDataFromHexString(data, a0uText, 128);
        // 解析A2L区
        updateDataFromHexString(data, a2lText, 256);
        // 解析A2U区
        updateDataFromHexString(data, a2uText, 384);
    }
    
    /**
     * 从HEX字符串更新数据
     */
    private void updateDataFromHexString(byte[] data, String hexString, int offset) {
        // Token i goes to byte offset + i, so a bad token still uses up a position: "01 ZZ 03" at
        // offset 0 sets data[0]=1 and data[2]=3 and leaves data[1] alone. Empty text splits to
        // [""], which fails to parse and writes nothing. A value with more than two digits such as
        // "1FF" (511) keeps only its low byte, 0xFF.
        String[] hexValues = hexString.split(" ");
        for (int i = 0; i < hexValues.length && offset + i < data.length; i++) {
            try {
                int byteValue = Integer.parseInt(hexValues[i], 16);
                data[offset + i] = (byte) byteValue;
            } catch (NumberFormatException e) {
                // 忽略无效的HEX值
            }
        }
    }
    
    /**
     * 从ASCII格式更新数据
     */
    private void updateDataFromAscii(byte[] data) {
        // As with hex, each region's text may run past 128 characters into the next region, which
        // that region's own text then overwrites as far as that text reaches.
        String a0lText = a0lEdit.getText().toString();
        String a0uText = a0uEdit.getText().toString();
        String a2lText = a2lEdit.getText().toString();
        String a2uText = a2uEdit.getText().toString();
        
        // 解析A0L区
        updateDataFromAsciiString(data, a0lText, 0);
        // 解析A0U区
        updateDataFromAsciiString(data, a0uText, 128);
        // 解析A2L区
        updateDataFromAsciiString(data, a2lText, 256);
        // 解析A2U区
        updateDataFromAsciiString(data, a2uText, 384);
    }
    
    /**
     * 从ASCII字符串更新数据
     */
    private void updateDataFromAsciiString(byte[] data, String asciiString, int offset) {
        for (int i = 0; i < asciiString.length() && offset + i < data.length; i++) {
            // The cast keeps the low eight bits of each char. Empty text leaves the region
            // unchanged, and a '.' placeholder keeps its non-printable byte.
            int old = data[offset + i] & 0xFF;
            // With the flag set, a byte 0x00 shown as '.' stays 0x00, while a byte 0x2E shown as
            // '.' is printable and is written back as 0x2E; with the flag clear, every '.' writes
            // 0x2E.
            if (asciiHasPlaceholders && asciiString.charAt(i) == '.' && (old < 32 || old > 126)) continue;
            data[offset + i] = (byte) asciiString.charAt(i);
        }
    }
    
    /**
     * 保存二进制文件
     */
    private void saveBinFile() {
        Toast.makeText(getActivity(), "保存二进制文件功能", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 加载二进制文件
     */
    private void loadBinFile() {
        Toast.makeText(getActivity(), "加载二进制文件功能", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 刷新数据（仅在视图已创建时重新加载）
     */
    public void refreshData() {
        // The view fields are null until onCreateView assigns them, so a call that comes before
        // the view exists does nothing.
        if (hexRadio != null && a0lEdit != null && a0uEdit != null && a2lEdit != null && a2uEdit != null) {
            loadData();
        }
    }
    
    /**
     * 设置HEX编辑框的格式化功能
     */
    private void setupHexFormatting(EditText editText) {
        // The watcher keeps its own isFormatting and lastCursorPosition, so each of the four boxes
        // tracks its cursor separately.
        editText.addTextChangedListener(new TextWatcher() {
            private boolean isFormatting = false;
            private int lastCursorPosition = 0;
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!isFormatting) {
                    // Not taken during the nested replace, so it holds the end of the user's
                    // inserted text.
                    lastCursorPosition = start + after;
                }
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 不需要在这里处理
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // isFormatting stops the nested call that s.replace fires below, and ASCII mode is
                // left unformatted so that spaces and any other characters survive there.
                if (isFormatting || !hexRadio.isChecked()) {
                    return;
                }
                
                // Set before the replace because replacing the Editable calls this watcher again
                // at once.
                isFormatting = true;
                String input = s.toString();
                
                // 移除所有空格和非HEX字符
                String cleaned = input.replaceAll("\\s+", "").replaceAll("[^0-9A-Fa-f]", "");
                
                // 格式化为每两个字符一个空格
                StringBuilder formatted = new StringBuilder();
                // Groups the remaining digits in pairs and keeps their case: "a1b2c" becomes "a1
                // b2 c", with no trailing space.
                for (int i = 0; i < cleaned.length(); i++) {
                    formatted.append(cleaned.charAt(i));
                    if ((i + 1) % 2 == 0 && i + 1 < cleaned.length()) {
                        formatted.append(" ");
                    }
                }
                
                // 计算新的光标位置
                int newCursorPosition = calculateNewCursorPosition(lastCursorPosition, input, formatted.toString());
                
                // 更新文本
                s.replace(0, s.length(), formatted.toString());
                
                // 设置光标位置
                if (newCursorPosition <= s.length()) {
                    // The computed position can exceed the new length when characters that are not
                    // hex were removed before the cursor, so it is clamped to the end.
                    editText.setSelection(newCursorPosition);
                } else {
                    editText.setSelection(s.length());
                }
                
                isFormatting = false;
            }
            
            /**
             * 计算新的光标位置
             */
            private int calculateNewCursorPosition(int oldPos, String oldText, String newText) {
                // 计算旧文本中光标前的有效字符数（十六进制字符）
                int validCharsBeforeCursor = 0;
                // Counts the hex digits in front of the cursor in the raw text. For example,
                // typing "C" at the end of "A1 B2" gives old text "A1 B2C" with position 6, which
                // is 5 digits.
                for (int i = 0; i < oldPos && i < oldText.length(); i++) {
                    char c = oldText.charAt(i);
                    if (Character.isLetterOrDigit(c) && "0123456789ABCDEFabcdef".indexOf(c) != -1) {
                        validCharsBeforeCursor++;
                    }
                }
                
                // 在新文本中找到对应的位置
                int newPos = 0;
                int validCharsCount = 0;
                // Walks the formatted text until it has passed that many digits. For "A1 B2 C" the
                // fifth digit is at index 6, so the cursor lands at 7, after the inserted "C".
                for (int i = 0; i < newText.length() && validCharsCount < validCharsBeforeCursor; i++) {
                    char c = newText.charAt(i);
                    if (Character.isLetterOrDigit(c)) {
                        validCharsCount++;
                    }
                    newPos = i + 1;
                }
                
                return newPos;
            }
        });
    }
}
