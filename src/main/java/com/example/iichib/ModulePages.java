package com.example.iichib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;

import cn.zenmerel.ch347lib.CH347Manager;

/**
 * What the SFP, QSFP, XFP and CMIS home pages share: the adapter that MainActivity opened, the
 * template and password screens, the module passwords to write, and the image saved after a read.
 */
final class ModulePages {

    private ModulePages() {
    }

    /** The first adapter, opened (openDevice returns at once for one already open); null if none. */
    static UsbDevice openAdapter() {
        try {
            CH347Manager manager = CH347Manager.getInstance();
            ArrayList<UsbDevice> devices = manager.enumDevice();
            return !devices.isEmpty() && manager.openDevice(devices.get(0)) ? devices.get(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The home page's template button (its result goes to templateLauncher) and password button. */
    static void wireTemplateAndPasswordButtons(Fragment page, View view, ActivityResultLauncher<Intent> templateLauncher) {
        view.findViewById(R.id.menu_template).setOnClickListener(v -> templateLauncher.launch(
                new Intent(page.requireContext(), BinTemplateActivity.class).putExtra("is_offline_login",
                        page.requireActivity().getIntent().getBooleanExtra("is_offline_login", false))));
        view.findViewById(R.id.menu_password).setOnClickListener(v ->
                page.startActivity(new Intent(page.requireContext(), LocalPasswordActivity.class)));
    }

    /** Copies the 128-byte segments a BinTemplateActivity result selects into the buffer; the size, or -1. */
    static int loadTemplate(ActivityResult result, byte[] buffer) {
        Intent data = result.getData();
        byte[] firmware = data == null ? null : data.getByteArrayExtra("firmwareData");
        if (result.getResultCode() != Activity.RESULT_OK || firmware == null) return -1;
        int size = Math.min(data.getIntExtra("firmwareSize", firmware.length), firmware.length);
        String[] keys = {"loadA0L", "loadA0U", "loadA2L", "loadA2U"};
        for (int i = 0; i < 4; i++) {
            int from = i * 128;
            if (data.getBooleanExtra(keys[i], false) && size > from) {
                System.arraycopy(firmware, from, buffer, from, Math.min(128, size - from));
            }
        }
        return size;
    }

    /**
     * Module passwords to try, in order: the config page's own, the local password library when
     * the local source is chosen, the fetched cloud pack when the cloud source is chosen, then
     * PasswordManager's additional ones. Only 8 hex digits make a password.
     */
    static List<String> passwords(Context context, String own, boolean local, boolean cloud, List<String> cloudPack) {
        List<String> sources = new ArrayList<>();
        sources.add(own);
        if (local) {
            sources.addAll(LocalPasswordActivity.getSavedPasswords(
                    context.getSharedPreferences("LocalPasswordPrefs", Context.MODE_PRIVATE)));
        }
        if (cloud) sources.addAll(cloudPack);
        sources.addAll(PasswordManager.getAdditionalPasswords());
        List<String> passwords = new ArrayList<>();
        for (String source : sources) {
            String p = source == null ? "" : source.replaceAll("\\s", "");
            if (p.matches("[0-9A-Fa-f]{8}") && !passwords.contains(p)) passwords.add(p);
        }
        return passwords;
    }

    /**
     * The module password's address from the config page's hex text; -1 (no password is written)
     * when it is empty or not hex, with address_empty_skip_write or address_format_error_hex_required.
     */
    static int passwordAddress(String text, IntConsumer message) {
        text = text.trim();
        if (text.isEmpty()) {
            message.accept(R.string.address_empty_skip_write);
            return -1;
        }
        try {
            return Integer.parseInt(text, 16) & 0xFF;
        } catch (NumberFormatException e) {
            message.accept(R.string.address_format_error_hex_required);
            return -1;
        }
    }

    /** passwords() as 4 bytes each, to write at the given address; none when the address is -1. */
    static List<byte[]> passwordsToWrite(Context context, int address, String own, boolean local, boolean cloud,
                                         List<String> cloudPack) {
        List<byte[]> bytes = new ArrayList<>();
        if (address < 0) return bytes;
        for (String password : passwords(context, own, local, cloud, cloudPack)) bytes.add(passwordBytes(password));
        return bytes;
    }

    /** 4 password bytes from 8 hex digits. */
    static byte[] passwordBytes(String password) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) bytes[i] = (byte) Integer.parseInt(password.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /**
     * In a field shown as text, a '.' over a byte that was shown as non-printable (outside 32-126)
     * keeps that byte. Only the field's 128 bytes from offset are looked at.
     */
    static void keepHiddenBytes(byte[] typed, byte[] shown, int offset) {
        if (shown == null) return;
        for (int i = 0; i < typed.length && i < 128 && offset + i < shown.length; i++) {
            int b = shown[offset + i] & 0xFF;
            if (typed[i] == '.' && (b < 32 || b > 126)) {
                typed[i] = shown[offset + i];
            }
        }
    }

    /**
     * Before a display-mode switch: what the four page fields show, read in the mode they are in
     * over what they showed before (a '.' over a hidden byte keeps it), goes into the screen's
     * buffer, so the redraw keeps edits not yet applied and a loaded file. When a field does not
     * parse, the buffer stays as it is and the redraw shows it.
     */
    static void keepFieldEdits(TextView[] fields, boolean hex, Function<String, byte[]> hexToBytes,
                               Function<String, byte[]> asciiToBytes, byte[] shown, byte[] buffer) {
        try {
            byte[] result = shown.clone();
            for (int p = 0; p < fields.length; p++) {
                String text = fields[p].getText().toString();
                byte[] page = hex ? hexToBytes.apply(text) : asciiToBytes.apply(text);
                if (!hex) keepHiddenBytes(page, shown, p * 128);
                System.arraycopy(page, 0, result, p * 128, Math.min(page.length, 128));
            }
            System.arraycopy(result, 0, buffer, 0, result.length);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** What the fields show after a file load: the file's bytes over what they showed before. */
    static byte[] shownAfterLoad(byte[] shown, byte[] file, int length) {
        byte[] result = shown != null ? shown.clone() : new byte[512];
        System.arraycopy(file, 0, result, 0, Math.min(length, result.length));
        return result;
    }

    /** Saves an image as LocalFirmware/vendor/part/serial.bin, where BinTemplateActivity lists it. */
    static File saveImage(Context context, String vendor, String part, String serial, byte[] data) throws IOException {
        File dir = new File(context.getExternalFilesDir(null), "LocalFirmware/" + safeName(vendor) + "/" + safeName(part));
        dir.mkdirs();
        File file = new File(dir, safeName(serial) + ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static String safeName(String name) {
        String s = name.trim().replaceAll("[/\\\\\\x00-\\x1f]", "_");
        return s.isEmpty() || s.startsWith(".") ? "_" + s : s;
    }
}
