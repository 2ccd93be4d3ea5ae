package com.example.iichib;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.zenmerel.ch347lib.CH347Manager;

/**
 * What the SFP, QSFP, XFP and CMIS home pages share: the adapter that MainActivity opened, the
 * module passwords to write, and the image saved after a read.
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

    /** 4 password bytes from 8 hex digits. */
    static byte[] passwordBytes(String password) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) bytes[i] = (byte) Integer.parseInt(password.substring(2 * i, 2 * i + 2), 16);
        return bytes;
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
