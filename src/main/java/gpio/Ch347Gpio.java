/*
 * Reads and changes the direction and level of eight GPIO pins over USB bulk transfers. init must
 * run first, because exchange uses the connection, chip type and endpoints that init stores, and
 * would throw NullPointerException without them. exchange wraps eight per-pin bytes in an 11-byte
 * packet and returns the eight per-pin bytes from the reply. readStatus decodes those bytes into
 * direction and value bitmasks. writeStatus reads the current state, rebuilds the per-pin bytes
 * and changes only the masked pins.
 */
package gpio;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbBulkTransfer;
import cn.zenmerel.ch347lib.exception.GPIOException;
import device.ChipEntity;
import device.SpiEntry;

public class Ch347Gpio {
    private ChipType chipType;
    private SpiEntry endpoints;
    private ChipEntity host;
    private UsbDeviceConnection connection;
    private UsbDevice device;

    /**
     * Returns true or throws GPIOException. Both arrays need at least 8 bytes, and they may be the
     * same array because the request is copied out before the reply is copied in.
     */
    private boolean exchange(byte[] writeBuffer, byte[] readBuffer) throws GPIOException {
        byte[] buffer = new byte[128];
        byte[] buffer1 = new byte[128];

        buffer[0] = (byte) 0xCC;
        buffer[1] = 0x08;
        buffer[2] = 0x00;
        // The packet holds 3 header bytes and then pin bytes 0 to 7 at offsets 3 to 10, 11 bytes
        // in all.
        System.arraycopy(writeBuffer, 0, buffer, 3, 8);

        if (!UsbBulkTransfer.bulkWriteOk(chipType, connection, endpoints.getOutEndpoint(), buffer, 11)) {
            throw new GPIOException("CH347GPIO bulk out fail#1");
        }

        // Only a length of zero or less counts as failure. On a short positive read, the bytes not
        // filled in are still zero from allocation when they are copied.
        if (UsbBulkTransfer.bulkReadLength(chipType, connection, endpoints.getInEndpoint(), buffer1, 11) <= 0) {
            throw new GPIOException("CH347GPIO bulk in fail#1");
        }

        System.arraycopy(buffer1, 3, readBuffer, 0, 8);

        return true;
    }
    public GPIOStatus readStatus() throws GPIOException {
        byte[] buffer = new byte[128];

        // Sends eight zero pin bytes as the request, and the reply lands in the same buffer.
        if (!exchange(buffer,buffer)){
            return null;
        }
        byte dir = 0, value = 0;
        for (int i = 0 ; i < 8; i++) {
            // For pin i, 0x80 in its reply byte sets bit i of dir and 0x40 sets bit i of value;
            // for example, reply byte 0xC0 for pin 2 sets bit 2 in both masks.
            if ((buffer[i] & 0x80) != 0) dir |= 1 << i;
            if ((buffer[i] & 0x40) != 0) value |= 1 << i;
        }
        GPIOStatus status = new GPIOStatus(dir,value);
        return status;
    }

    public void init(ChipEntity host, UsbDeviceConnection device, UsbDevice usbDevice, ChipType chipType) {
        this.host = host;
        this.connection = device;
        this.device = usbDevice;
        this.chipType = chipType;
        this.endpoints = host.getSpiEntry();
    }

    public boolean writeStatus(byte mask, byte newDir, byte newValue) throws GPIOException {
        byte[] buffer = new byte[128];

        GPIOStatus status = readStatus();
        if (status == null) throw new GPIOException("CH347GPIO set error#1");
        byte dir = status.getDir();
        byte value = status.getValue();
        for (int i =0 ; i<8;i++) {
            // Seeds each pin byte from the current state, with 0x20 for direction and 0x08 for
            // value, so the request carries the present state of unmasked pins.
            if ((dir & (1 << i)) != 0) buffer[i] |= 0x20; else buffer[i] &= ~0x20;
            if ((value & (1 << i)) != 0) buffer[i] |= 0x08; else buffer[i] &= ~0x08;
        }

        // Masked pins gain 0x80 and 0x40 and take 0x20 from newDir. When newDir is set they also
        // gain 0x10 and take 0x08 from newValue. Unmasked pins lose 0x80.
        for (int i = 0; i < 8; i++) {
            if ((mask & (1 << i)) != 0) {
                buffer[i] |= 0x80;
                buffer[i] |= 0x40;
                if ((newDir & (1 << i)) != 0) {
                    buffer[i] |= 0x20;
                } else {
                    buffer[i] &= ~0x20;
                }
                // Example: with current dir 0x01 and value 0x01, mask 0x01 and newDir 0x00, pin 0
                // is seeded to 0x28, becomes 0xE8, then loses 0x20 to give 0xC8, so the old 0x08
                // stays.
                if ((newDir & (1 << i)) != 0) {
                    buffer[i] |= 0x10;
                    if ((newValue & (1 << i)) != 0) {
                        buffer[i] |= 0x08;
                    } else {
                        buffer[i] &= ~0x08;
                    }
                }
            } else {
                buffer[i] &= ~0x80;
            }
        }

        // The reply overwrites buffer, which is not read again; the result is true, or else a
        // GPIOException is thrown.
        return exchange(buffer, buffer);
    }
}
