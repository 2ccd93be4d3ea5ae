/*
 * Shows and edits a 512-byte buffer held by the main page fragment as four 128-byte pages, each in
 * its own text box, either in hex or as one char per byte. Every read path looks up the main page
 * by the tag "f1", splits its buffer and renders it with bytesToHex or bytesToAscii. applyChanges
 * parses the boxes back, writes them into that same array and asks the main page to refresh. The
 * isHexMode flag is shared by rendering, parsing and the hex-formatting watchers, so it must
 * change before text is rendered again. A fixed file in the app's external files folder lets the
 * whole buffer be saved and loaded back.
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
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class XfpDetailFragment extends Fragment {

    /**
     * Pages by buffer offset: a0l holds bytes 0–127, a0u 128–255, a2l 256–383 and a2u 384–511. The
     * same split is used for display and for writing back.
     */
    private EditText a0lEdit, a0uEdit, a2lEdit, a2uEdit;
    private RadioGroup modeRadioGroup;
    /**
     * The text watchers also read this flag, so while it is false the editors keep whatever is
     * typed.
     */
    private boolean isHexMode = true; // Default to hex mode

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xfp_detail, container, false);

        a0lEdit = view.findViewById(R.id.dialog_hex_a0l_edit);
        a0uEdit = view.findViewById(R.id.dialog_hex_a0u_edit);
        a2lEdit = view.findViewById(R.id.dialog_hex_a2l_edit);
        a2uEdit = view.findViewById(R.id.dialog_hex_a2u_edit);
        modeRadioGroup = view.findViewById(R.id.radio_group_display_mode);

        // Set up hex byte formatting for the editors
        setupHexFormatting(a0lEdit);
        setupHexFormatting(a0uEdit);
        setupHexFormatting(a2lEdit);
        setupHexFormatting(a2uEdit);

        // Set up radio group listener
        modeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The flag is set before rendering because setText fires the hex watchers, which must
            // already see the new mode; otherwise ASCII text would be stripped down to hex digits.
            isHexMode = checkedId == R.id.radio_hex;
            updateDialogData(isHexMode);
        });

        // Bind buttons
        Button saveBinButton = view.findViewById(R.id.save_bin_button);
        saveBinButton.setOnClickListener(v -> saveBinaryFirmware());

        Button loadBinButton = view.findViewById(R.id.load_bin_button);
        loadBinButton.setOnClickListener(v -> loadBinaryFile());

        Button applyButton = view.findViewById(R.id.apply_button);
        // Writes the edited pages into the buffer before switching to page 1, which
        // XfpPagerAdapter builds as the main page.
        applyButton.setOnClickListener(v -> {
            applyChanges();
            if (getActivity() instanceof XfpMainActivity) {
                ((XfpMainActivity) getActivity()).getViewPager().setCurrentItem(1);
            }
        });

        Button backButton = view.findViewById(R.id.back_button);
        // Nothing is applied here, so edits live only in the text boxes until the next loadData
        // overwrites them.
        backButton.setOnClickListener(v -> {
            // Back to main page
            if (getActivity() instanceof XfpMainActivity) {
                ((XfpMainActivity) getActivity()).getViewPager().setCurrentItem(1);
            }
        });

        // Load data
        loadData();

        return view;
    }

    /**
     * Writes the whole buffer as it stands, whatever its length, to xfp_firmware.bin in the
     * app-specific external files folder, replacing any earlier file. loadBinaryFile reads the
     * same path.
     */
    private void saveBinaryFirmware() {
        // Get current firmware data from main page
        PageXfpMian mainFragment = (PageXfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
        if (mainFragment == null) return;

        byte[] data = mainFragment.getXfpDataBuffer();
        if (data == null) return;

        try {
            File file = new File(getContext().getExternalFilesDir(null), "xfp_firmware.bin");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
            Toast.makeText(getContext(), "固件保存成功: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadBinaryFile() {
        try {
            File file = new File(getContext().getExternalFilesDir(null), "xfp_firmware.bin");
            if (!file.exists()) {
                Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }

            // The load is accepted only when the read returns exactly 512. An empty file returns
            // -1 and a short file returns fewer bytes, and both end in the size message; anything
            // past byte 512 is never read.
            byte[] data = new byte[512];
            int bytesRead;
            try (FileInputStream fis = new FileInputStream(file)) {
                bytesRead = fis.read(data);
            }

            if (bytesRead == 512) {
                // Update main firmware data
                PageXfpMian mainFragment = (PageXfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
                if (mainFragment != null) {
                    byte[] firmwareData = mainFragment.getXfpDataBuffer();
                    // Copies into the main page's array in place and then has that page refresh,
                    // so both pages show the loaded bytes.
                    System.arraycopy(data, 0, firmwareData, 0, 512);
                    mainFragment.refreshData();

                    // Refresh dialog data
                    loadData();
                    Toast.makeText(getContext(), "固件加载成功", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), "文件大小不正确", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        // This also runs when the pager comes back to this page, so applied edits or a loaded file
        // show up, and any unapplied text is replaced.
        super.onResume();
        // Refresh data when page becomes visible
        loadData();
    }

    public void refreshData() {
        loadData();
    }

    /**
     * Finds the main page by tag "f1", which ViewPager2's FragmentStateAdapter gives to item id 1,
     * that is position 1 here. If that page or its buffer is absent it returns without touching
     * the boxes.
     */
    private void loadData() {
        // Get firmware data from main page
        PageXfpMian mainFragment = (PageXfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
        if (mainFragment == null) return;

        byte[] data = mainFragment.getXfpDataBuffer();
        if (data == null) return;

        // Split into the four 128-byte pages and display in the current mode
        byte[] a0l = Arrays.copyOfRange(data, 0, 128);
        byte[] a0u = Arrays.copyOfRange(data, 128, 256);
        byte[] a2l = Arrays.copyOfRange(data, 256, 384);
        byte[] a2u = Arrays.copyOfRange(data, 384, 512);

        updateEditTextData(a0lEdit, a0l);
        updateEditTextData(a0uEdit, a0u);
        updateEditTextData(a2lEdit, a2l);
        updateEditTextData(a2uEdit, a2u);
    }

    private void updateEditTextData(EditText editText, byte[] data) {
        if (isHexMode) {
            editText.setText(bytesToHex(data));
        } else {
            editText.setText(bytesToAscii(data));
        }
    }

    /**
     * Uses the same split and rendering as loadData but takes the mode as a parameter. The radio
     * listener passes the value it has just stored in isHexMode.
     */
    private void updateDialogData(boolean isHex) {
        // Get firmware data from main page
        PageXfpMian mainFragment = (PageXfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
        if (mainFragment == null) return;

        byte[] data = mainFragment.getXfpDataBuffer();
        if (data == null) return;

        // Parse data
        byte[] a0l = Arrays.copyOfRange(data, 0, 128);
        byte[] a0u = Arrays.copyOfRange(data, 128, 256);
        byte[] a2l = Arrays.copyOfRange(data, 256, 384);
        byte[] a2u = Arrays.copyOfRange(data, 384, 512);

        if (isHex) {
            a0lEdit.setText(bytesToHex(a0l));
            a0uEdit.setText(bytesToHex(a0u));
            a2lEdit.setText(bytesToHex(a2l));
            a2uEdit.setText(bytesToHex(a2u));
        } else {
            a0lEdit.setText(bytesToAscii(a0l));
            a0uEdit.setText(bytesToAscii(a0u));
            a2lEdit.setText(bytesToAscii(a2l));
            a2uEdit.setText(bytesToAscii(a2u));
        }
    }

    /**
     * Parses each box in the current mode and overwrites the start of its page in the main page's
     * array.
     */
    private void applyChanges() {
        // Get firmware data from main page
        PageXfpMian mainFragment = (PageXfpMian) getActivity().getSupportFragmentManager().findFragmentByTag("f1");
        if (mainFragment == null) return;

        byte[] data = mainFragment.getXfpDataBuffer();
        if (data == null) return;

        // Get data based on current mode
        byte[] newA0l = isHexMode ? hexToBytes(a0lEdit.getText().toString()) : asciiToBytes(a0lEdit.getText().toString());
        byte[] newA0u = isHexMode ? hexToBytes(a0uEdit.getText().toString()) : asciiToBytes(a0uEdit.getText().toString());
        byte[] newA2l = isHexMode ? hexToBytes(a2lEdit.getText().toString()) : asciiToBytes(a2lEdit.getText().toString());
        byte[] newA2u = isHexMode ? hexToBytes(a2uEdit.getText().toString()) : asciiToBytes(a2uEdit.getText().toString());

        // Update data in buffer
        System.arraycopy(newA0l, 0, data, 0, Math.min(newA0l.length, 128));
        // As with the a0l copy, each copy is capped at 128 so a long box cannot spill into the
        // next page. A short box replaces only the leading bytes: three hex pairs set the first
        // three bytes of the page and keep the other 125.
        System.arraycopy(newA0u, 0, data, 128, Math.min(newA0u.length, 128));
        System.arraycopy(newA2l, 0, data, 256, Math.min(newA2l.length, 128));
        System.arraycopy(newA2u, 0, data, 384, Math.min(newA2u.length, 128));

        // Refresh display
        mainFragment.refreshData();
    }

    /**
     * Emits two uppercase digits and a space for each byte, then trims the last space. %X on a
     * byte prints negative values unsigned, so {0x0A, -1} gives "0A FF". A 128-byte page gives 383
     * chars.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    private String bytesToAscii(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking keeps each char in 0–255 instead of a sign-extended value such as 0xFFE9.
            char c = (char) (b & 0xFF);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Removes whitespace, then reads each pair in base 16, so "0A FF" gives {0x0A, (byte) 0xFF}.
     * Integer.parseInt throws NumberFormatException on a non-hex pair; while hex mode is on, the
     * watcher removes such chars as they are typed.
     */
    private byte[] hexToBytes(String hex) {
        hex = hex.replaceAll("\\s+", "");
        byte[] bytes = new byte[hex.length() / 2];
        // A trailing unpaired digit is ignored
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    private byte[] asciiToBytes(String ascii) {
        // Uses ISO-8859-1, so each char 0 to 255 shown by bytesToAscii, such as 0xE9, comes back
        // as the same single byte.
        return ascii.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Attaches a watcher that, in hex mode, rewrites the whole text as space-separated pairs after
     * each edit. The cursor is kept after the same number of hex digits as before.
     */
    private void setupHexFormatting(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Set while the watcher does its own replace. That replace fires the watcher again,
            // and without this flag afterTextChanged would recurse.
            private boolean isFormatting = false;
            private int lastCursorPosition = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!isFormatting) {
                    // The end of the user's inserted text, skipped during our own replace.
                    lastCursorPosition = start + after;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isFormatting || !isHexMode) return;
                isFormatting = true;

                // Remove all spaces and non-hex characters
                String input = s.toString().replaceAll("\\s+", "").replaceAll("[^0-9A-Fa-f]", "");

                // Add a space after every 2 characters
                StringBuilder formatted = new StringBuilder();
                // For example "ABC" becomes "AB C": a space follows every second digit except the
                // last one.
                for (int i = 0; i < input.length(); i++) {
                    formatted.append(input.charAt(i));
                    if ((i + 1) % 2 == 0 && i + 1 < input.length()) {
                        formatted.append(" ");
                    }
                }

                // Calculate cursor position
                int newCursorPosition = calculateNewCursorPosition(lastCursorPosition, s.toString(), formatted.toString());

                // Update text
                s.replace(0, s.length(), formatted.toString());

                // Set cursor position
                if (newCursorPosition <= s.length()) {
                    editText.setSelection(newCursorPosition);
                } else {
                    editText.setSelection(s.length());
                }

                isFormatting = false;
            }

            // Counts the hex digits in the old text before the cursor, then walks the new text
            // until it has passed that many. For example, typing D at the end of "AB C" gives old
            // text "AB CD" with cursor 5, so 4 digits and position 5. It returns 0 when no digit
            // comes before the cursor.
            private int calculateNewCursorPosition(int oldPosition, String oldText, String newText) {
                int charCountBeforeCursor = 0;
                for (int i = 0; i < oldPosition && i < oldText.length(); i++) {
                    char c = oldText.charAt(i);
                    if (Character.isLetterOrDigit(c) && "0123456789ABCDEFabcdef".indexOf(c) != -1) {
                        charCountBeforeCursor++;
                    }
                }

                int hexCharCount = 0;
                int newPosition = 0;
                for (int i = 0; i < newText.length() && hexCharCount < charCountBeforeCursor; i++) {
                    char c = newText.charAt(i);
                    // The new text holds only hex digits and spaces, so any letter or digit here
                    // is a hex digit.
                    if (Character.isLetterOrDigit(c)) {
                        hexCharCount++;
                    }
                    newPosition = i + 1;
                }

                return newPosition;
            }
        });
    }
}
