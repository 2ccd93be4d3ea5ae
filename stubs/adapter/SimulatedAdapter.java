/*
 * Stand-in for plugging a CH347 USB adapter (a device) into the phone under Robolectric: builds
 * the adapter's UsbDevice, puts it in Robolectric's ShadowUsbManager with permission granted,
 * gives ShadowUsbConnection an AdapterModel loaded from the given input, and on unplugging sends
 * the detach broadcast. One adapter at a time.
 *
 * Input files (see AdapterModel):
 *   module image  binary: A0 lower and upper page 0 (bytes 0-255), A2 (256-511), then A0 upper
 *                 pages 1, 2, ... (128 bytes each); shorter files leave the rest 0; no file, no
 *                 module in the socket (nothing answers on I2C)
 *   flash image   binary: the SPI flash from address 0 (the app reads its device id from the
 *                 first 32 bytes); the rest of the flash, or all of it without a file, is 0xFF
 *
 * Use: UsbDevice d = SimulatedAdapter.plugIn(context, moduleFile, flashFile); then the app or a
 * test goes through CH347Manager; setModule(file) swaps or (null) pulls the module;
 * unplug(context) takes the adapter away.
 */
package adapter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class SimulatedAdapter {
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    private SimulatedAdapter() {
    }

    /** Plugs in a CH347T (mode 1, PID 0x55DB) fed from the given files; either may be null. */
    public static UsbDevice plugIn(Context context, File moduleImage, File flashImage) throws IOException {
        return plugIn(context, 0x55DB, read(moduleImage), read(flashImage));
    }

    /**
     * Plugs in an adapter with the given PID: 0x55DB or 0x55DD (CH347T: serial interfaces 0 and 1
     * plus interface 2), 0x55E7 (CH339W: interface 2 only) or 0x55DE (CH347F: interface 4 only).
     */
    public static UsbDevice plugIn(Context context, int pid, byte[] moduleImage, byte[] flashImage) {
        ShadowUsbConnection.adapter = new AdapterModel(moduleImage, flashImage);
        List<UsbInterface> interfaces = new ArrayList<>();
        if (pid == 0x55DB || pid == 0x55DD) {
            interfaces.add(usbInterface(0, endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT)));
            interfaces.add(usbInterface(1, endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK),
                    endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK)));
        }
        interfaces.add(usbInterface(pid == 0x55DE ? 4 : 2,
                endpoint(AdapterModel.EP_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK),
                endpoint(AdapterModel.EP_IN, UsbConstants.USB_ENDPOINT_XFER_BULK),
                endpoint(0x87, UsbConstants.USB_ENDPOINT_XFER_INT)));
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(interfaces.toArray(new UsbInterface[0]));
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, 0x1A86, pid, 0xFF, 0, 0, "simulated",
                "CH347 stand-in", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Puts a module with the given image in the adapter's socket; null pulls the module out. */
    public static void setModule(File moduleImage) throws IOException {
        ShadowUsbConnection.adapter.setModule(read(moduleImage));
    }

    /** Takes the adapter away: it leaves the device list and every transfer fails. */
    public static void unplug(Context context) {
        UsbManager manager = context.getSystemService(UsbManager.class);
        UsbDevice device = manager.getDeviceList().get(DEVICE_NAME);
        ShadowUsbConnection.adapter = null;
        if (device == null) return;
        shadowOf(manager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static byte[] read(File file) throws IOException {
        return file == null ? null : Files.readAllBytes(file.toPath());
    }

    private static UsbEndpoint endpoint(int address, int type) {
        return new UsbEndpoint(address, type, type == UsbConstants.USB_ENDPOINT_XFER_BULK ? 512 : 16, 1);
    }

    private static UsbInterface usbInterface(int id, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "", 0xFF, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }
}
