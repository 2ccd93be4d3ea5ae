package cn.zenmerel.ch347lib.callback;

import android.hardware.usb.UsbDevice;

//USB设备插拔与权限回调
public interface IUsbStateChange {
    void usbDeviceAttach(UsbDevice usbDevice);

    void usbDeviceDetach(UsbDevice usbDevice);

    void usbDevicePermission(UsbDevice usbDevice, boolean granted);
}
