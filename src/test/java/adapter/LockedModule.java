package adapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: a module that acknowledges every write but keeps its memory, as one does that is
 * locked by a password it was not given. Only the page select byte (0x7F) takes writes.
 */
public final class LockedModule extends AdapterModel {
    private final byte[] image;

    private LockedModule(byte[] image) {
        super(image, null);
        this.image = image;
    }

    /** Puts a locked module with the given image in the plugged adapter's socket. */
    public static void insert(File moduleImage) throws IOException {
        ShadowUsbConnection.adapter = new LockedModule(Files.readAllBytes(moduleImage.toPath()));
    }

    @Override
    synchronized void out(byte[] b) {
        super.out(b);
        // I2C: AA 74 8n A0 offset ...
        if ((b[0] & 0xFF) == 0xAA && b.length > 4 && (b[4] & 0xFF) != 0x7F) setModule(image);
    }
}
