/*
 * Bundles the USB interface and endpoints used for SPI traffic; an entry counts as usable once
 * both its out and in endpoints are set, and auxEndpoint is optional.
 */
package device;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class SpiEntry {
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint auxEndpoint;

    public UsbInterface getUsbInterface() {
        return usbInterface;
    }

    public void setInEndpoint(UsbEndpoint usbEndpoint) {
        this.inEndpoint = usbEndpoint;
    }

    public void setUsbInterface(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public void setAuxEndpoint(UsbEndpoint auxEndpoint) {
        this.auxEndpoint = auxEndpoint;
    }

    public UsbEndpoint getAuxEndpoint() {
        return auxEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    /**
     * auxEndpoint and usbInterface are not checked, so true here says nothing about them.
     */
    public boolean hasEndpoints(){
        return outEndpoint!=null&&inEndpoint!=null;
    }

    @Override
    public String toString() {
        // Dereferences outEndpoint and inEndpoint without null checks, so it needs hasEndpoints()
        // to be true; auxEndpoint is not printed.
        return "SpiEntry{" +
                ", outEndpoint=" + outEndpoint.getEndpointNumber() +
                ", inEndpoint=" + inEndpoint.getEndpointNumber() +
                '}';
    }
}
