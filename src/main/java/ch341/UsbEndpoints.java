package ch341;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import config.DeviceSettings;

/**
 * CH341 USB 端点管理类
 * 管理设备、连接、接口和端点
 */
public class UsbEndpoints {
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbInterface usbInterface;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    /**
     * Created together with the holder, so getState never returns null, even before any device is
     * set.
     */
    private DeviceSettings state = new DeviceSettings();

    public DeviceSettings getState() {
        return this.state;
    }

    public void setDevice(UsbDevice usbDevice) {
        this.device = usbDevice;
    }

    public void setConnection(UsbDeviceConnection deviceConnection) {
        this.connection = deviceConnection;
    }

    public void setInEndpoint(UsbEndpoint ep) {
        this.inEndpoint = ep;
    }

    public void setUsbInterface(UsbInterface iface) {
        this.usbInterface = iface;
    }

    public UsbEndpoint getInEndpoint() {
        return this.inEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint ep) {
        this.outEndpoint = ep;
    }

    public UsbEndpoint getOutEndpoint() {
        return this.outEndpoint;
    }

    public UsbDevice getDevice() {
        return this.device;
    }

    public UsbDeviceConnection getConnection() {
        return this.connection;
    }

    public UsbInterface getUsbInterface() {
        return this.usbInterface;
    }

    /**
     * Device and connection are not checked here. findEndpoints calls this before either is set,
     * so only the interface and both bulk endpoints must be present.
     */
    public boolean isComplete() {
        return this.inEndpoint != null && this.outEndpoint != null && this.usbInterface != null;
    }
}
