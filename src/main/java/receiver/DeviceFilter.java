/*
 * Picks UsbManager devices by ChipDetector predicates: listMatchingDevices and isOtherDevice both
 * test isSupportedDevice, while listOtherDevices and isMatchingDevice both test isCh341Device, so
 * each list method pairs with the single-device check of the opposite name.
 */
package receiver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch347lib.chip.ChipDetector;
import log.UsbDeviceHelper;

import java.util.ArrayList;

public class DeviceFilter {
    /**
     * Returns a new, possibly empty list in the order UsbDeviceHelper.listDevices produced.
     */
    public static ArrayList<UsbDevice> listMatchingDevices(UsbManager usbManager) {
        ArrayList<UsbDevice> result = new ArrayList<>();
        ArrayList<UsbDevice> devices = UsbDeviceHelper.listDevices(usbManager);
        for (UsbDevice device : devices) {
            if (ChipDetector.isSupportedDevice(device)) {
                result.add(device);
            }
        }
        return result;
    }


    public static boolean isMatchingDevice(UsbDevice usbDevice) {
        return ChipDetector.isCh341Device(usbDevice);
    }

    /**
     * Same loop as listMatchingDevices, with the other predicate.
     */
    public static ArrayList<UsbDevice> listOtherDevices(UsbManager usbManager) {
        ArrayList<UsbDevice> result = new ArrayList<>();
        ArrayList<UsbDevice> devices = UsbDeviceHelper.listDevices(usbManager);
        for (UsbDevice device : devices) {
            if (ChipDetector.isCh341Device(device)) {
                result.add(device);
            }
        }
        return result;
    }

    public static boolean isOtherDevice(UsbDevice usbDevice) {
        return ChipDetector.isSupportedDevice(usbDevice);
    }
}
