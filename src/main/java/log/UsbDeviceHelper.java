/*
 * Wraps UsbManager calls for listing attached devices and for requesting and checking access to
 * one of them; a permission request's result arrives later as a broadcast.
 */
package log;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class UsbDeviceHelper {
    public static ArrayList<UsbDevice> listDevices(UsbManager usbManager) {
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        Collection<UsbDevice> usbDevices = usbDeviceList.values();
        // The values are copied into a new list, so its order follows HashMap iteration, not
        // attach order.
        ArrayList<UsbDevice> deviceArrayList = new ArrayList<UsbDevice>(usbDevices);
        return deviceArrayList;
    }

    public static void requestPermission(UsbManager usbManager, Context context, UsbDevice usbDevice, int requestCode) {
        // Same literal as PermissionConstants.PERMISSION_ACTION, which UsbStateReceiver matches;
        // if the two differ the receiver ignores the result.
        Intent intent = new Intent("cn.zenmerel.uartlib.permission");
        intent.setPackage(context.getPackageName());
        // From API 31 a PendingIntent must declare mutability, and it must be mutable so the
        // system can add the device and grant extras.
        int pendingIntentFlag = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlag);
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    public static boolean hasUsbPermission(UsbManager usbManager, UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }
}
