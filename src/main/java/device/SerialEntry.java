/*
 * Describes one serial channel of a USB device: an id fixed at construction, the interface and the
 * out and in endpoints used for data, plus an optional intUsbInterface and intEndpoint pair.
 * hasEndpoints decides whether the entry is usable, and toString relies on that check having
 * passed.
 */
package device;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class SerialEntry {
    private UsbInterface usbInterface;
    private UsbInterface intUsbInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint intEndpoint;
    private int serialId;


    /**
     * serialId has no setter, so it keeps the value given here.
     */
    public SerialEntry(int serialId) {
        this.serialId = serialId;
    }

    public UsbInterface getUsbInterface() {
        return usbInterface;
    }

    public void setInEndpoint(UsbEndpoint inEndpoint) {
        this.inEndpoint = inEndpoint;
    }

    public void setUsbInterface(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public void setIntEndpoint(UsbEndpoint intEndpoint) {
        this.intEndpoint = intEndpoint;
    }

    public void setIntUsbInterface(UsbInterface intUsbInterface) {
        this.intUsbInterface = intUsbInterface;
    }

    public UsbEndpoint getIntEndpoint() {
        return intEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    public UsbInterface getIntUsbInterface() {
        return intUsbInterface;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    public int getSerialId() {
        return serialId;
    }

    /**
     * Only the out and in endpoints are required; intEndpoint and both interfaces may still be
     * null when this returns true.
     */
    public boolean hasEndpoints(){
        return outEndpoint!=null&&inEndpoint!=null;
    }

    @Override
    public String toString() {
        // intUsbInterface and intEndpoint are null-guarded, but outEndpoint and inEndpoint are
        // dereferenced directly, so call this only when hasEndpoints() is true.
        return "SerialEntry{" +
                "serialId=" + serialId +
                ",intUsbInterface id: "+(intUsbInterface!=null?(intUsbInterface.getId()+""):"null")+
                ", outEndpoint=" + outEndpoint.getEndpointNumber() +
                ", inEndpoint=" + inEndpoint.getEndpointNumber() +
                ", intEndpoint=" + (intEndpoint!=null?(intEndpoint.getEndpointNumber()+""):"null") +
                '}';
    }
}
