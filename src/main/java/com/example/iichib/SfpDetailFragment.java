/*
 * Shows and edits the 512-byte SFP data buffer held by the PageSfpMian page. That page is found by
 * the ViewPager2 tag "f1", which FragmentStateAdapter gives to the fragment at position 1. The
 * buffer is split into four 128-byte text boxes for offsets 0-127, 128-255, 256-383 and 384-511.
 * loadData and updateDialogData render the buffer as spaced hex or as one char per byte, and
 * applyChanges parses the boxes back into the buffer and asks PageSfpMian to refresh. Text typed
 * but not applied is replaced whenever the buffer is rendered again.
 */
package com.example.iichib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SfpDetailFragment extends Fragment {
    /**
     * One box per 128-byte segment, in the order a0l, a0u, a2l, a2u that every split and copy in
     * this class follows.
     */
    private EditText a0lEdit, a0uEdit, a2lEdit, a2uEdit;
    private RadioGroup modeRadioGroup;
    /**
     * Chooses hex or char rendering for every box, decides how applyChanges parses the boxes, and
     * decides whether the hex formatting watcher runs; it starts as hex.
     */
    private boolean isHexMode = true;
    /**
     * Both launchers are registered in onCreateView, and their callbacks act only when the picker
     * returns RESULT_OK with an Intent.
     */
    private ActivityResultLauncher<Intent> pickFileLauncher;
    private ActivityResultLauncher<Intent> createDocumentLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sfp_detail, container, false);

        // 初始化视图组件
        a0lEdit = view.findViewById(R.id.dialog_hex_a0l_edit);
        a0uEdit = view.findViewById(R.id.dialog_hex_a0u_edit);
        a2lEdit = view.findViewById(R.id.dialog_hex_a2l_edit);
        a2uEdit = view.findViewById(R.id.dialog_hex_a2u_edit);
        modeRadioGroup = view.findViewById(R.id.radio_group_display_mode);

        // 设置十六进制输入格式化
        setupHexFormatting(a0lEdit);
        setupHexFormatting(a0uEdit);
        setupHexFormatting(a2lEdit);
        setupHexFormatting(a2uEdit);

        // 设置显示模式切换监听
        modeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The mode is stored before rendering, so applyChanges later parses with the same
                // format as the text now shown.
                isHexMode = checkedId == R.id.radio_hex;
                // Renders again from the buffer rather than converting the visible text, so edits
                // not yet applied are lost on a mode switch.
                updateDialogData(isHexMode);
            }
        });

        // 设置按钮监听
        Button saveBinButton = view.findViewById(R.id.save_bin_button);
        saveBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBinaryFirmware();
            }
        });

        Button loadBinButton = view.findViewById(R.id.load_bin_button);
        loadBinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBinaryFile();
            }
        });

        Button applyButton = view.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buffer is written and PageSfpMian refreshed before the page switch, so page
                // 1 shows the applied bytes when it comes into view.
                applyChanges();
                // 切换到设备详细信息页面
                if (getActivity() instanceof SfpMainActivity) {
                    ((SfpMainActivity) getActivity()).getViewPager().setCurrentItem(1);
                }
            }
        });

        Button backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回到设备详细信息页面
                if (getActivity() instanceof SfpMainActivity) {
                    ((SfpMainActivity) getActivity()).getViewPager().setCurrentItem(1);
                }
            }
        });

        // 初始化文件选择器
        pickFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        handleFilePick(result.getData());
                    }
                }
        );

        // 初始化文件创建器
        createDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        handleFileSave(result.getData());
                    }
                }
        );

        // 加载SFP数据
        loadData();

        return view;
    }

    /**
     * Opens the document creator only when PageSfpMian exists and holds a buffer; the bytes
     * themselves are written later in handleFileSave, after the user picks the target.
     */
    private void saveBinaryFirmware() {
        // 从PageSfpMian获取SFP数据缓冲区
        PageSfpMian pageSfpMian = (PageSfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
        if (pageSfpMian != null) {
            byte[] sfpDataBuffer = pageSfpMian.getSfpDataBuffer();
            if (sfpDataBuffer != null) {
                // 选择保存位置
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_TITLE, "sfp_firmware.bin");
                createDocumentLauncher.launch(intent);
            }
        }
    }

    /**
     * Any file type may be picked; handleFilePick receives the chosen Uri.
     */
    private void loadBinaryFile() {
        // 创建文件选择器Intent
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        pickFileLauncher.launch(Intent.createChooser(intent, "选择二进制文件"));
    }

    /**
     * Spreads up to 512 file bytes over the boxes in 128-byte steps and copies the same bytes into
     * the start of the shared buffer. Boxes and buffer bytes past the file length keep their old
     * contents. For example, a 300-byte file fills a0l and a0u, puts bytes 256-299 in a2l, leaves
     * a2u untouched and overwrites only buffer offsets 0-299.
     */
    private void handleFilePick(Intent data) {
        try {
            // 读取文件内容
            Uri uri = data.getData();
            // 最多读取512字节
            byte[] fileBuffer = new byte[512];
            // Reads repeat until 512 bytes are held or the stream ends, so at most 512 bytes are
            // used.
            int bytesRead = 0;
            try (FileInputStream fis = (FileInputStream) getActivity().getContentResolver().openInputStream(uri)) {
                int n;
                while (bytesRead < 512 && (n = fis.read(fileBuffer, bytesRead, 512 - bytesRead)) > 0) {
                    bytesRead += n;
                }
            }

            // An empty file changes neither the boxes nor the buffer.
            if (bytesRead <= 0) {
                Toast.makeText(getContext(), "file is empty", Toast.LENGTH_SHORT).show();
                return;
            }

            // 根据文件大小设置到相应的view
            if (bytesRead <= 128) {
                // 不超过128字节，只传递a0l
                if (isHexMode) {
                    // Exactly 128 bytes stays in this branch and fills only a0l; at 129 bytes the
                    // next branch puts one byte in a0u.
                    a0lEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 0, bytesRead)));
                } else {
                    a0lEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 0, bytesRead)));
                }
            } else if (bytesRead <= 256) {
                // 不超过256字节，传递a0l到a0u
                if (isHexMode) {
                    a0lEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 0, 128)));
                    a0uEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 128, bytesRead)));
                } else {
                    a0lEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 0, 128)));
                    a0uEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 128, bytesRead)));
                }
            } else if (bytesRead <= 384) {
                // 不超过384字节，传递a0l到a2l
                if (isHexMode) {
                    a0lEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 0, 128)));
                    a0uEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 128, 256)));
                    a2lEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 256, bytesRead)));
                } else {
                    a0lEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 0, 128)));
                    a0uEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 128, 256)));
                    a2lEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 256, bytesRead)));
                }
            } else {
                // 全部或部分到512，传递到view
                if (isHexMode) {
                    a0lEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 0, 128)));
                    a0uEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 128, 256)));
                    a2lEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 256, 384)));
                    // bytesRead is at most 512 here, so the last box gets between 1 and 128 bytes.
                    a2uEdit.setText(bytesToHex(Arrays.copyOfRange(fileBuffer, 384, Math.min(bytesRead, 512))));
                } else {
                    a0lEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 0, 128)));
                    a0uEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 128, 256)));
                    a2lEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 256, 384)));
                    a2uEdit.setText(bytesToAscii(Arrays.copyOfRange(fileBuffer, 384, Math.min(bytesRead, 512))));
                }
            }

            // 将读取的数据复制到PageSfpMian的缓冲区
            PageSfpMian pageSfpMian = (PageSfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
            // The buffer is written after the boxes, so both hold the same bytes; if PageSfpMian
            // or its buffer is missing, only the boxes change.
            if (pageSfpMian != null) {
                byte[] sfpDataBuffer = pageSfpMian.getSfpDataBuffer();
                if (sfpDataBuffer != null) {
                    // 复制数据到缓冲区
                    System.arraycopy(fileBuffer, 0, sfpDataBuffer, 0, Math.min(bytesRead, 512));
                    // 刷新显示
                    pageSfpMian.refreshData();
                }
            }

            Toast.makeText(getContext(), "file size: " + bytesRead + " bytes", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception from opening, reading or converting ends here, and its message is
            // shown in a toast.
            Toast.makeText(getContext(), "load file failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole shared buffer, at whatever length PageSfpMian holds it, to the chosen
     * document. Nothing is written and no toast shows when the page or its buffer is missing.
     */
    private void handleFileSave(Intent data) {
        try {
            // 保存文件内容
            Uri uri = data.getData();
            // 从PageSfpMian获取SFP数据缓冲区
            PageSfpMian pageSfpMian = (PageSfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
            if (pageSfpMian != null) {
                byte[] sfpDataBuffer = pageSfpMian.getSfpDataBuffer();
                if (sfpDataBuffer != null) {
                    try (FileOutputStream fos = (FileOutputStream) getActivity().getContentResolver().openOutputStream(uri)) {
                        fos.write(sfpDataBuffer);
                    }
                    Toast.makeText(getContext(), "save file success", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "save file failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rendering again on every resume keeps the boxes in step with buffer changes made by other
     * pages, and also discards text not yet applied.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 页面显示时刷新数据
        loadData();
    }

    /**
     * Public entry for other code to render the boxes again from the buffer; it behaves the same
     * as loadData.
     */
    public void refreshData() {
        // 刷新数据，更新屏幕显示的a0l，a0u，a2l，a2u数据
        loadData();
    }

    /**
     * Copies the buffer into four 128-byte arrays and renders each in the current mode. It must
     * run after the four boxes are assigned, and it does nothing, leaving the old text, when
     * PageSfpMian or its buffer is absent.
     */
    private void loadData() {
        // 从PageSfpMian获取数据
        PageSfpMian pageSfpMian = (PageSfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
        if (pageSfpMian != null) {
            byte[] sfpDataBuffer = pageSfpMian.getSfpDataBuffer();
            if (sfpDataBuffer != null) {
                // 创建分离的数据缓冲区
                byte[] a0lData = Arrays.copyOfRange(sfpDataBuffer, 0, 128);
                byte[] a0uData = Arrays.copyOfRange(sfpDataBuffer, 128, 256);
                byte[] a2lData = Arrays.copyOfRange(sfpDataBuffer, 256, 384);
                byte[] a2uData = Arrays.copyOfRange(sfpDataBuffer, 384, 512);

                // 显示数据
                updateEditTextData(a0lEdit, a0lData);
                updateEditTextData(a0uEdit, a0uData);
                updateEditTextData(a2lEdit, a2lData);
                updateEditTextData(a2uEdit, a2uData);
            }
        }
    }

    private void updateEditTextData(EditText editText, byte[] data) {
        if (isHexMode) {
            editText.setText(bytesToHex(data));
        } else {
            editText.setText(bytesToAscii(data));
        }
    }

    /**
     * Renders like loadData but with the mode passed in; the radio listener passes the value it
     * has just stored in isHexMode, so the two agree.
     */
    private void updateDialogData(boolean isHexMode) {
        // 从PageSfpMian获取数据并根据显示模式更新
        PageSfpMian pageSfpMian = (PageSfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
        if (pageSfpMian != null) {
            byte[] sfpDataBuffer = pageSfpMian.getSfpDataBuffer();

            if (sfpDataBuffer != null) {
                // 分成4段
                byte[] a0lData = Arrays.copyOfRange(sfpDataBuffer, 0, 128);
                byte[] a0uData = Arrays.copyOfRange(sfpDataBuffer, 128, 256);
                byte[] a2lData = Arrays.copyOfRange(sfpDataBuffer, 256, 384);
                byte[] a2uData = Arrays.copyOfRange(sfpDataBuffer, 384, 512);

                // 显示数据
                if (isHexMode) {
                    a0lEdit.setText(bytesToHex(a0lData));
                    a0uEdit.setText(bytesToHex(a0uData));
                    a2lEdit.setText(bytesToHex(a2lData));
                    a2uEdit.setText(bytesToHex(a2uData));
                } else {
                    a0lEdit.setText(bytesToAscii(a0lData));
                    a0uEdit.setText(bytesToAscii(a0uData));
                    a2lEdit.setText(bytesToAscii(a2lData));
                    a2uEdit.setText(bytesToAscii(a2uData));
                }
            }
        }
    }

    /**
     * Parses each box in the current mode and copies at most 128 bytes into its segment. A shorter
     * result overwrites only the segment's first bytes: in hex mode, a0l text "01 02" changes
     * offsets 0 and 1 and leaves 2-127 as they were, and an empty box changes nothing. Bytes past
     * 128 are dropped.
     */
    private void applyChanges() {
        // 更新到PageSfpMian的sfpDataBuffer
        PageSfpMian pageSfpMian = (PageSfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
        if (pageSfpMian != null) {
            byte[] sfpDataBuffer = pageSfpMian.getSfpDataBuffer();
            if (sfpDataBuffer != null) {
                // 从EditText获取数据
                byte[] a0lData = isHexMode ? hexToBytes(a0lEdit.getText().toString()) : asciiToBytes(a0lEdit.getText().toString());
                byte[] a0uData = isHexMode ? hexToBytes(a0uEdit.getText().toString()) : asciiToBytes(a0uEdit.getText().toString());
                byte[] a2lData = isHexMode ? hexToBytes(a2lEdit.getText().toString()) : asciiToBytes(a2lEdit.getText().toString());
                byte[] a2uData = isHexMode ? hexToBytes(a2uEdit.getText().toString()) : asciiToBytes(a2uEdit.getText().toString());

                // 复制A0L数据到0-127
                System.arraycopy(a0lData, 0, sfpDataBuffer, 0, Math.min(a0lData.length, 128));
                // 复制A0U数据到128-255
                System.arraycopy(a0uData, 0, sfpDataBuffer, 128, Math.min(a0uData.length, 128));
                // 复制A2L数据到256-383
                System.arraycopy(a2lData, 0, sfpDataBuffer, 256, Math.min(a2lData.length, 128));
                // 复制A2U数据到384-511
                System.arraycopy(a2uData, 0, sfpDataBuffer, 384, Math.min(a2uData.length, 128));
                // 更新组内数据
                pageSfpMian.refreshData();
            }
        }
    }

    /**
     * Each byte becomes two uppercase hex digits plus a space, and Formatter treats a negative
     * byte as unsigned. So {0x0A, (byte) 0xFF} gives "0A FF" once the trailing space is trimmed,
     * and an empty array gives an empty string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * The 0xFF mask maps each byte to a char from 0 to 255, so (byte) 0xC8 becomes char 200 rather
     * than a sign-extended value, and asciiToBytes can restore it.
     */
    private String bytesToAscii(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            char c = (char) (b & 0xFF);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Example: "0A FF 1" becomes "0AFF1" with length 5, so the array holds 2 bytes {0x0A, 0xFF}.
     */
    private byte[] hexToBytes(String hex) {
        // 移除空格
        hex = hex.replaceAll("\\s+", "");
        byte[] bytes = new byte[hex.length() / 2];
        // 只转换完整的两位字符，末尾多余的单个字符忽略
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i+2), 16);
        }
        return bytes;
    }

    private byte[] asciiToBytes(String ascii) {
        // ISO-8859-1 maps each char 0-255 to one byte with the same value, matching bytesToAscii.
        return ascii.getBytes(StandardCharsets.ISO_8859_1);
    }


    /**
     * Attaches a watcher that, in hex mode only, rewrites the box after every edit into hex digit
     * pairs separated by single spaces. It then puts the cursor after the same count of hex digits
     * it followed before. Replacing the text fires the watcher again, and isFormatting blocks that
     * nested pass.
     */
    private void setupHexFormatting(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Set for the whole rewrite, so the nested callbacks from s.replace neither reformat
            // nor overwrite lastCursorPosition.
            private boolean isFormatting = false;
            private int lastCursorPosition = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!isFormatting) {
                    // start + after is where the cursor sits once the pending edit lands; for
                    // example, typing one char at index 2 gives 3.
                    lastCursorPosition = start + after;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 不需要在这里处理
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!isFormatting && isHexMode) {
                    isFormatting = true;

                    // 获取当前输入的字符串，移除所有空格
                    String input = s.toString().replaceAll("\\s+", "");

                    // 移除所有非十六进制字符
                    input = input.replaceAll("[^0-9A-Fa-f]", "");

                    // 格式化为每两个十六进制字符一个空格
                    StringBuilder formatted = new StringBuilder();
                    // A space follows every second digit except the last, so "ABCDE" becomes "AB
                    // CD E".
                    for (int i = 0; i < input.length(); i++) {
                        formatted.append(input.charAt(i));
                        if ((i + 1) % 2 == 0 && i + 1 < input.length()) {
                            formatted.append(" ");
                        }
                    }

                    // 计算新的光标位置
                    int newCursorPosition = calculateNewCursorPosition(lastCursorPosition, s.toString(), formatted.toString());

                    // 更新文本
                    s.replace(0, s.length(), formatted.toString());

                    // 设置新的光标位置
                    if (newCursorPosition <= s.length()) {
                        editText.setSelection(newCursorPosition);
                    } else {
                        editText.setSelection(s.length());
                    }

                    isFormatting = false;
                }
            }

            // Counts hex digits before oldPosition in the raw text, then walks the formatted text
            // until that many have been passed. Appending C to "AB" gives old text "ABC" with
            // position 3, which counts 3 digits; in "AB C" the third digit sits at index 3, so the
            // result is 4, just after C. The result never exceeds the length of newText.
            private int calculateNewCursorPosition(int oldPosition, String oldText, String newText) {
                // 计算旧位置之前的十六进制字符数量
                int hexCharsBeforeCursor = 0;
                for (int i = 0; i < oldPosition && i < oldText.length(); i++) {
                    char c = oldText.charAt(i);
                    if (Character.isLetterOrDigit(c) && "0123456789ABCDEFabcdef".indexOf(c) != -1) {
                        hexCharsBeforeCursor++;
                    }
                }

                // 在新文本中找到相同数量的十六进制字符后的位置
                int hexCharCount = 0;
                int newPosition = 0;

                for (; newPosition < newText.length() && hexCharCount < hexCharsBeforeCursor; newPosition++) {
                    char c = newText.charAt(newPosition);
                    if (Character.isDigit(c) || "0123456789ABCDEFabcdef".indexOf(c) != -1) {
                        hexCharCount++;
                    }
                }

                return newPosition;
            }
        });
    }
}
