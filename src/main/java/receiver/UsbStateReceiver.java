/*
 * Turns USB broadcasts into IUsbStateChange callbacks: attach, detach and permission results each
 * map to one listener method, and any other action is ignored. Nothing is forwarded while no
 * listener is set, and setStateListener can swap the listener between broadcasts.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch347lib.callback.IUsbStateChange;

public class UsbStateReceiver extends BroadcastReceiver {
    private IUsbStateChange listener;

    public void setStateListener(IUsbStateChange listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (listener != null)
                listener.usbDeviceAttach(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (listener != null)
                listener.usbDeviceDetach(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
        } else if (PermissionConstants.PERMISSION_ACTION.equals(action)) {
            // The device extra is passed as read, possibly null, and a missing grant flag counts
            // as denied.
            if (listener != null)
                listener.usbDevicePermission(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE), intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        }
    }

}
