/*
 * Stand-in for a CH347 USB adapter (a device): not the real chip, just a plain model of what the
 * driver layer talks to on the adapter's bulk pair (interface 2), with an optical module's I2C
 * EEPROM, an SPI flash and eight GPIO pins behind it. Every answer is built from its own memory
 * and the request bytes. ShadowUsbConnection hands it the transfers; SimulatedAdapter builds it.
 *
 * Wire protocol served (one OUT transfer is one command; its reply is queued as IN packets):
 *   CA 01 00 m      chip info: m=0 -> CA 04 00 fwLo fwHi 00 00, m=1 -> CA 1A 00 + 26 SPI config
 *                   bytes, m=2 -> CA 06 00 00 00 speed 00 00 00
 *   E1 01 00 s      store SPI speed index -> E1 01 00 00;   E2 08 00 ... -> E2 01 00 00
 *   C0 1A 00 cfg26  store SPI config -> C0 01 00 00;        C1 0A 00 ...  chip select, no reply
 *   C2 nLo nHi d[n] SPI write-read, flag bits in nHi frame one select -> C2 nLo nHi miso[n]
 *   CC 08 00 p0..p7 GPIO (per pin 0x80 change, 0x40 set dir from 0x20, 0x10 set level from 0x08)
 *                   -> CC 08 00 + state per pin (0x80 output, 0x40 high)
 *   AA ...          I2C stream, in 512-byte chunks each starting AA and ending at 00: 74 START,
 *                   75 STOP, 80|n write n (one status byte each: 01 ACK, 00 none), C0|n read n,
 *                   C0 read 1, 5x/6x and the rest no data. Outside START..STOP nothing answers.
 *                   Each chunk's status and read bytes, in command order, are one IN packet.
 * I2C devices, present while a module is in: 0x50 (A0: lower 128 bytes, upper half banked by the
 * page number last written at 0x7F, page 0 after plug-in; an SFP's, identifier 03, is not banked)
 * and 0x51 (A2, 256 bytes).
 * SPI flash: JEDEC id EF 40 log2(size), 0x03 + 24-bit address reads; 0xFF while command and
 * address bytes go out, and on any other command.
 */
package adapter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

public class AdapterModel {
    static final int FIRMWARE = 0x0560;
    static final int EP_OUT = 0x06, EP_IN = 0x86;

    private final ArrayDeque<ByteBuffer> in = new ArrayDeque<>();
    private final byte[] flash;
    private final byte[] spiConfig = new byte[26];
    private final byte[] gpio = new byte[8];
    private byte speedIndex;
    private boolean selected;
    private int flashPos, flashCmd, flashAddr;

    private byte[] a0, a2;
    private int page, device = -1;
    private final int[] pointer = new int[2];
    private boolean started, addressNext, offsetNext;

    /**
     * @param module module image, or null for no module: A0 (lower and upper page 0) in bytes
     *               0-255, A2 in 256-511, then A0 upper pages 1, 2, ... of 128 bytes each
     * @param flashImage SPI flash contents from address 0, or null for an erased flash
     */
    public AdapterModel(byte[] module, byte[] flashImage) {
        setModule(module);
        int size = 1 << 20;
        while (flashImage != null && size < flashImage.length) size <<= 1;
        flash = new byte[size];
        Arrays.fill(flash, (byte) 0xFF);
        if (flashImage != null) System.arraycopy(flashImage, 0, flash, 0, flashImage.length);
    }

    /** Inserts a module with the given image (layout as in the constructor); null pulls it out. */
    public synchronized void setModule(byte[] image) {
        a0 = a2 = null;
        page = 0;
        if (image == null) return;
        a0 = new byte[128 + 256 * 128];
        a2 = new byte[256];
        System.arraycopy(image, 0, a0, 0, Math.min(256, image.length));
        if (image.length > 256) System.arraycopy(image, 256, a2, 0, Math.min(256, image.length - 256));
        if (image.length > 512) System.arraycopy(image, 512, a0, 256, Math.min(a0.length - 256, image.length - 512));
    }

    synchronized void out(byte[] b) {
        int cmd = b[0] & 0xFF;
        if (cmd == 0xAA) {
            for (int c = 0; c < b.length; c += 512) i2cChunk(b, c, Math.min(b.length, c + 512));
        } else if (cmd == 0xCA && b[3] == 0) {
            reply(0xCA, 4, 0, FIRMWARE & 0xFF, FIRMWARE >> 8, 0, 0);
        } else if (cmd == 0xCA && b[3] == 1) {
            ByteBuffer r = ByteBuffer.allocate(29).put(new byte[]{(byte) 0xCA, 26, 0}).put(spiConfig);
            in.add(r.flip());
        } else if (cmd == 0xCA && b[3] == 2) {
            reply(0xCA, 6, 0, 0, 0, speedIndex, 0, 0, 0);
        } else if (cmd == 0xE1 || cmd == 0xE2 || cmd == 0xC0) {
            if (cmd == 0xE1) speedIndex = b[3];
            if (cmd == 0xC0) System.arraycopy(b, 3, spiConfig, 0, 26);
            reply(cmd, 1, 0, 0);
        } else if (cmd == 0xC1) {
            select((b[3] & 0xC0) == 0x80);
        } else if (cmd == 0xC2) {
            int n = b.length - 3;
            boolean framed = ((b[2] & 0xFF) ^ (n >> 8)) != 0;
            if (framed) select(true);
            ByteBuffer r = ByteBuffer.allocate(n + 3).put(new byte[]{(byte) 0xC2, (byte) n, (byte) (n >> 8)});
            for (int i = 0; i < n; i++) r.put((byte) spi(b[3 + i] & 0xFF));
            if (framed) select(false);
            in.add(r.flip());
        } else if (cmd == 0xCC) {
            for (int i = 0; i < 8; i++) {
                int p = b[3 + i];
                if ((p & 0xC0) == 0xC0) gpio[i] = (byte) ((gpio[i] & 0x40) | ((p & 0x20) != 0 ? 0x80 : 0));
                if ((p & 0x90) == 0x90) gpio[i] = (byte) ((gpio[i] & 0x80) | ((p & 0x08) != 0 ? 0x40 : 0));
            }
            ByteBuffer r = ByteBuffer.allocate(11).put(new byte[]{(byte) 0xCC, 8, 0}).put(gpio);
            in.add(r.flip());
        }
    }

    /** Copies up to len bytes of the oldest IN packet; -1 when none waits. */
    synchronized int read(byte[] buf, int off, int len) {
        ByteBuffer p = in.peek();
        if (p == null) return -1;
        int n = Math.min(len, p.remaining());
        p.get(buf, off, n);
        if (!p.hasRemaining()) in.poll();
        return n;
    }

    private void reply(int... bytes) {
        ByteBuffer r = ByteBuffer.allocate(bytes.length);
        for (int v : bytes) r.put((byte) v);
        in.add(r.flip());
    }

    private void i2cChunk(byte[] b, int i, int end) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        for (i++; i < end && b[i] != 0; ) {
            int op = b[i++] & 0xFF;
            if (op == 0x74) {
                started = addressNext = true;
                device = -1;
            } else if (op == 0x75) {
                started = false;
                device = -1;
            } else if ((op & 0xC0) == 0x80) {
                for (int n = op & 0x3F; n > 0 && i < end; n--) {
                    boolean ack = i2cWrite(b[i++] & 0xFF);
                    if (started) r.write(ack ? 1 : 0);
                }
            } else if ((op & 0xC0) == 0xC0 && started) {
                for (int n = Math.max(1, op & 0x3F); n > 0; n--) r.write(i2cRead());
            }
        }
        if (r.size() > 0) in.add(ByteBuffer.wrap(r.toByteArray()));
    }

    private boolean i2cWrite(int v) {
        if (!started) return false;
        if (addressNext) {
            addressNext = false;
            device = a0 != null && (v >> 1 == 0x50 || v >> 1 == 0x51) ? (v >> 1) - 0x50 : -1;
            offsetNext = (v & 1) == 0;
            return device >= 0;
        }
        if (device < 0) return false;
        if (offsetNext) {
            offsetNext = false;
            pointer[device] = v;
            return true;
        }
        int o = pointer[device];
        if (device == 0 && o == 0x7F && a0[0] != 0x03) page = v;
        if (device == 0) a0[o < 128 ? o : o + page * 128] = (byte) v;
        else a2[o] = (byte) v;
        pointer[device] = (o + 1) & 0xFF;
        return true;
    }

    private int i2cRead() {
        if (device < 0) return 0xFF;
        int o = pointer[device];
        pointer[device] = (o + 1) & 0xFF;
        return (device == 0 ? a0[o < 128 ? o : o + page * 128] : a2[o]) & 0xFF;
    }

    private void select(boolean on) {
        selected = on;
        flashPos = 0;
    }

    private int spi(int mosi) {
        if (!selected) return 0xFF;
        int i = flashPos++;
        if (i == 0) flashCmd = mosi;
        if (i == 0 || flashCmd != 0x9F && flashCmd != 0x03) return 0xFF;
        if (flashCmd == 0x9F) return i == 1 ? 0xEF : i == 2 ? 0x40 : i == 3 ? Integer.numberOfTrailingZeros(flash.length) : 0xFF;
        if (i <= 3) {
            flashAddr = (flashAddr << 8 | mosi) & 0xFFFFFF;
            return 0xFF;
        }
        return flash[flashAddr++ & (flash.length - 1)] & 0xFF;
    }
}
