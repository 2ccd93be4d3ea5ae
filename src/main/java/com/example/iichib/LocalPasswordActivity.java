/*
 * Lets the user edit a list of 8-character hex codes that is stored as one concatenated string
 * under a single preferences key. The screen shows the stored string split into lines of eight
 * characters. The input listener keeps only whitespace and hex digits, upper-cases them and adds a
 * line break once the digit count reaches a multiple of eight. Saving strips all whitespace before
 * writing. Static helpers read the same key and split it into 8-character chunks, or append one
 * new code when it is not already present; both the loader and the splitter ignore a remainder
 * shorter than eight characters.
 */
package com.example.iichib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class LocalPasswordActivity extends AppCompatActivity {
    
    private static final String PREF_NAME = "LocalPasswordPrefs";
    /**
     * Shared by the screen and the static helpers, so all of them read and write the same
     * concatenated value.
     */
    private static final String KEY_PASSWORD = "password";
    
    private EditText editTextPassword;
    private Button buttonSave;
    private Button buttonClear;
    private SharedPreferences sharedPreferences;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_password);

        editTextPassword = findViewById(R.id.edit_text_password);
        buttonSave = findViewById(R.id.button_save);
        buttonClear = findViewById(R.id.button_clear);
        
        // 初始化SharedPreferences
        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        // 加载保存的密码并格式化显示
        loadSavedPassword();
        
        // 添加输入框内容变化监听器，实现智能换行功能和大写字母转换
        editTextPassword.addTextChangedListener(new TextWatcher() {
            // Set when any character in the inserted range is rejected; reset at the start of
            // every edit in beforeTextChanged.
            private boolean containsInvalidChar = false;
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 重置无效字符标记
                containsInvalidChar = false;
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 输入验证：只允许空格和16进制字符(0-9, A-F)，自动转换为大写字母，有效字符不显示警告
                String input = s.toString();
                // Only the inserted range [start, start + count) is filtered; the text before it
                // is kept as is and the text after it is only upper-cased.
                StringBuilder validInput = new StringBuilder(input.substring(0, start));
                for (int i = start; i < start + count; i++) {
                    char c = input.charAt(i);
                    // Character.isWhitespace also accepts the '\n' this listener inserts, so
                    // existing line breaks survive filtering.
                    if (Character.isWhitespace(c) || isHexChar(c)) {
                        // 允许空格、换行符和16进制字符，自动转换为大写
                        validInput.append(Character.toUpperCase(c));
                    } else {
                        // 只对无效字符显示警告和标记
                        containsInvalidChar = true;
                    }
                }
                // 添加剩余部分并转换为大写
                validInput.append(input.substring(start + count).toUpperCase());
                
                // 如果包含无效字符，移除无效字符后重新设置输入
                if (containsInvalidChar) {
                    // Detaching the listener around setText stops setText from re-entering
                    // onTextChanged recursively.
                    editTextPassword.removeTextChangedListener(this);
                    editTextPassword.setText(validInput.toString());
                    // The cursor moves back by the number of removed characters, e.g. pasting
                    // "1G2" into an empty field gives input length 3, kept text "12", and a cursor
                    // at 0 + 2 - 3 + 3 = 2.
                    editTextPassword.setSelection(start + validInput.length() - input.length() + count);
                    editTextPassword.addTextChangedListener(this);
                    Toast.makeText(LocalPasswordActivity.this, "只允许输入16进制字符(0-9, A-F)", Toast.LENGTH_SHORT).show();
                    // Returning here skips the line-break step for this edit.
                    return;
                }
                
                // Reached only when everything was valid but some letters were lower case;
                // upper-casing keeps the length, so the cursor can stay at start + count.
                if (!validInput.toString().equals(input)) {
                    editTextPassword.removeTextChangedListener(this);
                    editTextPassword.setText(validInput.toString());
                    editTextPassword.setSelection(start + count);
                    editTextPassword.addTextChangedListener(this);
                }

                // 实现智能换行功能
                String cleanedText = validInput.toString().replaceAll("\\s", "");
                // Only non-whitespace characters are counted, so a break is added when an edit that
                // inserts a digit brings the digit count to a multiple of 8, e.g. the 8th or 16th.
                if (cleanedText.length() > 0 && cleanedText.length() % 8 == 0
                        && !input.substring(start, start + count).replaceAll("\\s", "").isEmpty()) {
                    // 添加换行
                    StringBuilder formattedText = new StringBuilder(validInput.toString());
                    // 找到最后一个非空白字符的位置
                    int insertPosition = formattedText.length() - 1;
                    // Walks back over trailing whitespace so that the break goes right after the
                    // last digit, e.g. "12345678 " becomes "12345678\n ".
                    while (insertPosition >= 0 && Character.isWhitespace(formattedText.charAt(insertPosition))) {
                        insertPosition--;
                    }
                    formattedText.insert(insertPosition + 1, '\n');
                    editTextPassword.removeTextChangedListener(this);
                    editTextPassword.setText(formattedText.toString());
                    // The cursor always jumps to the end after a break is inserted, wherever the
                    // edit happened.
                    editTextPassword.setSelection(formattedText.length());
                    editTextPassword.addTextChangedListener(this);
                }
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword();
            }
        });
        
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPassword();
            }
        });
    }
    
    private void loadSavedPassword() {
        // A missing key defaults to "", which is treated the same as an empty value.
        String savedPassword = sharedPreferences.getString(KEY_PASSWORD, "");
        if (!savedPassword.isEmpty()) {
            StringBuilder formattedPassword = new StringBuilder();
            int index = 0;
            // Only complete 8-character groups are shown, with a break between groups, e.g.
            // "AAAAAAAABBBBBBBB" displays as "AAAAAAAA\nBBBBBBBB".
            while (index + 8 <= savedPassword.length()) {
                formattedPassword.append(savedPassword.substring(index, index + 8));
                // 除了最后一个8位字符，每8位后面都添加换行符
                if (index + 8 < savedPassword.length()) {
                    formattedPassword.append('\n');
                }
                index += 8;
            }
            editTextPassword.setText(formattedPassword.toString());
        }
    }
    
    private void savePassword() {
        // Removing all whitespace strips the display line breaks, so the stored value is the
        // digits alone, back to back.
        String password = editTextPassword.getText().toString().replaceAll("\\s","");
        if (password.isEmpty()) {
            Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 保存密码
        sharedPreferences.edit().putString(KEY_PASSWORD, password).apply();
        
        // apply writes in the background; the screen closes straight after a successful save.
        Toast.makeText(this, "密码保存成功", Toast.LENGTH_SHORT).show();
        finish();
    }
    
    private void clearPassword() {
        // Clearing the field also runs the listener, which does nothing for empty text.
        editTextPassword.setText("");
        // Removes the key itself, so the loader and the static helpers then see "".
        sharedPreferences.edit().remove(KEY_PASSWORD).apply();
        Toast.makeText(this, "密码已清空", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 获取所有保存的密码列表（每8位16进制字符为一个密码）
     * @param sharedPreferences SharedPreferences实例
     * @return 密码列表
     */
    public static List<String> getSavedPasswords(SharedPreferences sharedPreferences) {
        // Returns an empty list, never null, when nothing is stored.
        List<String> passwords = new ArrayList<>();
        String savedPassword = sharedPreferences.getString(KEY_PASSWORD, "");
        if (!savedPassword.isEmpty()) {
            int index = 0;
            // Steps in groups of eight, e.g. a 24-character value yields three entries.
            while (index + 8 <= savedPassword.length()) {
                passwords.add(savedPassword.substring(index, index + 8));
                index += 8;
            }
        }
        return passwords;
    }
    
    /**
     * 添加新密码到保存列表中
     * @param sharedPreferences SharedPreferences实例
     * @param password 要添加的密码（8位16进制字符）
     * @return 是否添加成功
     */
    public static boolean addPassword(SharedPreferences sharedPreferences, String password) {
        // Only the length is checked; the content is stored exactly as given.
        if (password == null || password.length() != 8) {
            return false;
        }
        
        // 获取当前保存的密码
        String currentPasswords = sharedPreferences.getString(KEY_PASSWORD, "");
        
        // 检查密码是否已存在
        if (!currentPasswords.isEmpty()) {
            int index = 0;
            while (index + 8 <= currentPasswords.length()) {
                String currentPassword = currentPasswords.substring(index, index + 8);
                // The match is exact and case-sensitive, so "abcdef12" and "ABCDEF12" count as
                // different codes.
                if (currentPassword.equals(password)) {
                    // 密码已存在
                    return false;
                }
                index += 8;
            }
        }
        
        // 添加新密码
        String updatedPasswords = currentPasswords + password;
        // The new code goes at the end, keeping the existing codes in their order.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PASSWORD, updatedPasswords);
        editor.apply();
        return true;
    }
    
    /**
     * 检查字符是否为16进制字符（0-9, A-F）
     * @param c 要检查的字符
     * @return 是否为16进制字符
     */
    private boolean isHexChar(char c) {
        // Lower-case a–f is accepted here; the listener upper-cases it afterwards.
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
