/*
 * Gathers what the program knows about one attached chip: its type, the UsbDevice it came from,
 * the SPI and serial endpoint groups, and three configuration objects. Getters hand out the stored
 * references, so a caller that edits a returned configuration object changes this entity's state
 * directly.
 */
package device;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch347lib.base.bean.ChipConfig;
import cn.zenmerel.ch347lib.base.bean.ChipStatus;
import cn.zenmerel.ch347lib.chip.ChipType;
import config.DeviceSettings;

import java.util.ArrayList;

public class ChipEntity {
    private ChipType chipType;
    /**
     * The three configuration objects start as fresh instances, so their getters return null only
     * after a setter stores null; chipType, spiEntry, serialEntries and usbDevice stay null until
     * set.
     */
    private ChipStatus spiConfig = new ChipStatus();
    private ChipConfig chipConfig = new ChipConfig();
    private DeviceSettings deviceConfig = new DeviceSettings();

    private SpiEntry spiEntry;
    private ArrayList<SerialEntry> serialEntries;

    private UsbDevice usbDevice;

    public ChipConfig getChipConfig() {
        return chipConfig;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public void setChipConfig(ChipConfig chipConfig) {
        this.chipConfig = chipConfig;
    }

    public void setSpiConfig(ChipStatus spiConfig) {
        this.spiConfig = spiConfig;
    }

    public void setChipType(ChipType chipType) {
        this.chipType = chipType;
    }

    public void setSpiEntry(SpiEntry spiEntry) {
        this.spiEntry = spiEntry;
    }

    /**
     * Stores the list by reference, so later changes to the caller's list show through
     * getSerialEntries.
     */
    public void setSerialEntries(ArrayList<SerialEntry> serialEntries) {
        this.serialEntries = serialEntries;
    }

    public void setDeviceConfig(DeviceSettings deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    public DeviceSettings getDeviceConfig() {
        return deviceConfig;
    }

    public ChipType getChipType() {
        return chipType;
    }

    public ChipStatus getSpiConfig() {
        return spiConfig;
    }

    public SpiEntry getSpiEntry() {
        return spiEntry;
    }

    public ArrayList<SerialEntry> getSerialEntries() {
        return serialEntries;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public String toString() {
        // Prints only the chip type and the SPI entry; a null spiEntry prints as null, otherwise
        // SpiEntry.toString runs.
        return "ChipEntity{" +
                "chipType=" + chipType +
                ", speEntries=" + spiEntry +
                '}';
    }
}
