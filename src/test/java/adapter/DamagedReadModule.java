package adapter;

import java.io.File;
import java.nio.file.Files;

/**
 * Test helper: puts the simulated adapter's module behind a damaged read path, so that the last
 * byte of every long I2C read comes back inverted while writes still go in.
 */
public final class DamagedReadModule extends AdapterModel {
    private DamagedReadModule(byte[] module, byte[] flash) {
        super(module, flash);
    }

    /** Replaces the plugged adapter's model by one loaded from the given files. */
    public static void plugIn(File module, File flash) throws Exception {
        ShadowUsbConnection.adapter = new DamagedReadModule(Files.readAllBytes(module.toPath()),
                Files.readAllBytes(flash.toPath()));
    }

    @Override
    synchronized int read(byte[] buf, int off, int len) {
        int n = super.read(buf, off, len);
        if (n > 100) buf[off + n - 1] ^= (byte) 0xFF;
        return n;
    }
}
