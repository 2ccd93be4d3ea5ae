package adapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Test helper: a module locked by a password it was not given. Put in by insert(File), it
 * acknowledges every write but keeps its memory; only the page select byte (0x7F) takes writes.
 * Put in by insert(File, password), it acknowledges no data write until those 4 bytes are
 * written at A2 0x7B, and takes every write from then on.
 */
public final class LockedModule extends AdapterModel {
    private final byte[] image, password;
    private boolean unlocked;

    private LockedModule(byte[] image, byte[] password) {
        super(image, null);
        this.image = image;
        this.password = password;
    }

    /** Puts a locked module with the given image in the plugged adapter's socket. */
    public static void insert(File moduleImage) throws IOException {
        insert(moduleImage, null);
    }

    /** Puts a module in the socket that is unlocked by writing the password at A2 0x7B. */
    public static void insert(File moduleImage, byte[] password) throws IOException {
        ShadowUsbConnection.adapter = new LockedModule(Files.readAllBytes(moduleImage.toPath()), password);
    }

    @Override
    synchronized void out(byte[] b) {
        // I2C: AA 74 8n A0 offset ...; n is above 2 when data follows the offset
        boolean i2c = (b[0] & 0xFF) == 0xAA && b.length > 4 && (b[4] & 0xFF) != 0x7F;
        if (password == null) {
            super.out(b);
            if (i2c) setModule(image);
            return;
        }
        boolean entry = i2c && (b[3] & 0xFF) == 0xA2 && (b[4] & 0xFF) == 0x7B;
        if (i2c && !entry && !unlocked && (b[2] & 0x3F) > 2) {
            b = b.clone();
            b[3] = (byte) 0xA4; // no device answers
        }
        super.out(b);
        if (entry && (b[2] & 0x3F) == 6) unlocked = Arrays.equals(Arrays.copyOfRange(b, 5, 9), password);
    }
}
