/*
 * Stand-in for the USB link to the simulated CH347 adapter (a device): a Robolectric shadow of
 * UsbDeviceConnection, registered for every run by src/test/resources/robolectric.properties.
 * Transfers on the adapter's bulk pair go to the plugged AdapterModel; nothing is wired to the
 * serial endpoints, so their OUT data is taken and their IN reads wait out the timeout and fail.
 * With no adapter plugged in, or once closed, every transfer fails (-1).
 */
package adapter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {
    /** The plugged adapter; null when none is. */
    static volatile AdapterModel adapter;
    private volatile boolean closed;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return adapter != null && !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return !closed;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return adapter != null && !closed ? length : -1;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        AdapterModel a = adapter;
        if (a == null || closed) return -1;
        boolean isIn = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
        int n = -1;
        if (endpoint.getAddress() == (isIn ? AdapterModel.EP_IN : AdapterModel.EP_OUT)) {
            if (!isIn) a.out(Arrays.copyOfRange(buffer, offset, offset + length));
            n = isIn ? a.read(buffer, offset, length) : length;
        } else if (!isIn) {
            n = length;
        }
        if (n < 0) {
            try {
                Thread.sleep(timeout); // real time: the fake clock must not run ahead
            } catch (InterruptedException ignored) {
            }
        }
        return n;
    }

    @Resetter
    public static void reset() {
        adapter = null;
    }
}
