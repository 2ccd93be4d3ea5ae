/*
 * Turns a detected USB device into a ChipEntity by walking its interfaces and assigning endpoints
 * to serial and SPI entries according to a per-chip layout. createEntity picks one builder by
 * ChipType. Each builder matches interfaces by their reported ID rather than their position, sorts
 * endpoints by transfer type and direction, and returns null unless the required entries pass
 * hasEndpoints. A null result is logged and handed back to the caller, with no retry.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

import device.ChipEntity;
import device.SerialEntry;
import device.SpiEntry;
import log.LogUtil;

public class ChipEntityFactory {

    /**
     * CH347T_MODE_1 and CH347T_MODE_3 share one endpoint layout, so their builder receives the
     * type to record on the entity; the other builders hard-code their type. Types with no branch,
     * such as CH347F_MODE_2 and the CH341 entries, log and return null.
     */
    public static ChipEntity createEntity(UsbDevice usbDevice, ChipType chipType) {
        if (chipType == ChipType.CH347T_MODE_1 ||
                chipType == ChipType.CH347T_MODE_3
        ) {
            ChipEntity chipEntity = createCh347t1Entity(usbDevice, chipType);
            // Every branch returns the builder's result even when it is null, after logging, so
            // callers must check for null.
            if (chipEntity == null) {
                LogUtil.log("get CH347T_MODE_1 chipEntity fail");
            }
            return chipEntity;
        }

        if (chipType == ChipType.CH347T_MODE_2) {
            ChipEntity chipEntity = createCh347t2Entity(usbDevice);
            if (chipEntity == null) {
                LogUtil.log("get CH347T_MODE_2 chipEntity fail");
            }
            return chipEntity;
        }

        if (chipType == ChipType.CH347F_MODE_1) {
            ChipEntity chipEntity = createCh347f1Entity(usbDevice);
            if (chipEntity == null) {
                LogUtil.log("get CH347T_MODE_2 chipEntity fail");
            }
            return chipEntity;
        }

        if (chipType==ChipType.CH339W){
            ChipEntity chipEntity = createCh339wEntity(usbDevice );
            if (chipEntity==null){
                LogUtil.log("get CH339W chipEntity fail");
            }
            return chipEntity;
        }

        if (chipType==ChipType.CHIP_CH346C_M0_M1){
            ChipEntity chipEntity = createCh346cEntity(usbDevice );
            if (chipEntity==null){
                LogUtil.log("get CH346D_M0_M1 chipEntity fail");
            }
            return chipEntity;
        }


        LogUtil.log("unknown chip type");
        return null;
    }

    //CH347T_MODE_1 usb端点初始化
    private static ChipEntity createCh347t1Entity(UsbDevice usbDevice, ChipType chipType) {

        // Layout: interface 0 holds the serial interrupt endpoint, interface 1 the serial bulk
        // pair, and interface 2 the SPI bulk pair plus an interrupt endpoint kept as the aux
        // endpoint.
        SerialEntry serialEntry = null;
        SpiEntry spiEntry = null;
        ArrayList<SerialEntry> serialEntryList = new ArrayList<>();
        // A single serial entry is built here and wrapped in a one-element list before it is
        // attached.
        serialEntry = new SerialEntry(0);
        spiEntry = new SpiEntry();
        // Interfaces are visited by index but dispatched on getId, so the order in which the
        // device lists them does not matter.
        int countI = usbDevice.getInterfaceCount();

        // For example, a device with one interrupt endpoint on interface 0, a bulk IN/OUT pair on
        // 1, and a bulk pair plus an interrupt endpoint on 2 fills every slot this builder uses.
        for (int i = 0; i < countI; i++) {
            UsbInterface uif = usbDevice.getInterface(i);
            int countE = uif.getEndpointCount();
            int id = uif.getId();
            // Every endpoint is examined, and a later endpoint with the same type and direction
            // overwrites the earlier one.
            for (int j = 0; j < countE; j++) {
                UsbEndpoint point = uif.getEndpoint(j);
                if (id == 0) { //有中断
                    // The interrupt interface is recorded for every endpoint on interface 0, but
                    // only an interrupt-type endpoint is stored.
                    serialEntry.setIntUsbInterface(uif);
                    if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        serialEntry.setIntEndpoint(point);
                    }
                } else if (id == 1) { //串口
                    // Non-bulk endpoints on interface 1 are ignored.
                    if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        serialEntry.setUsbInterface(uif);
                        if (point.getDirection() == UsbConstants.USB_DIR_IN) { //in
                            serialEntry.setInEndpoint(point);
                        } else if (point.getDirection() == UsbConstants.USB_DIR_OUT) { //out
                            serialEntry.setOutEndpoint(point);
                        }
                    }
                } else if (id == 2) { //SPI
                    if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        spiEntry.setUsbInterface(uif);
                        if (point.getDirection() == UsbConstants.USB_DIR_IN) { //in
                            spiEntry.setInEndpoint(point);
                        } else if (point.getDirection() == UsbConstants.USB_DIR_OUT) { //out
                            spiEntry.setOutEndpoint(point);
                        }
                    } else if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        spiEntry.setAuxEndpoint(point);
                    }
                }
            }
        }


        //  需要检测所有必需的端点是否初始化了。
        if (!spiEntry.hasEndpoints() || !serialEntry.hasEndpoints()) {
            // Both entries must pass hasEndpoints. If either fails, the partly filled entries are
            // dropped and null is returned.
            LogUtil.log("CH347T_MODE_1 :spi entity invalid!");
            return null;
        }

        //add endpoints
        serialEntryList.add(serialEntry);

        // The entity is assembled only after that check, so a returned entity always has entries
        // that passed hasEndpoints.
        ChipEntity chipEntity = new ChipEntity();
        chipEntity.setUsbDevice(usbDevice);
        chipEntity.setSpiEntry(spiEntry);
        chipEntity.setSerialEntries(serialEntryList);
        // Records the type passed in, which is how MODE_1 and MODE_3 entities stay
        // distinguishable.
        chipEntity.setChipType(chipType);

        return chipEntity;
    }

    //CH347T_MODE_2 usb端点初始化
    private static ChipEntity createCh347t2Entity(UsbDevice usbDevice) {
        // Mode 2 uses a different layout. Interface 0 carries the serial endpoints and interface 1
        // the SPI endpoints, both taking interrupt-type endpoints instead of bulk ones, and no aux
        // endpoint is assigned.
        SerialEntry serialEntry = null;
        SpiEntry spiEntry =null;
        ArrayList<SerialEntry> serialEntryList = new ArrayList<>();
        serialEntry = new SerialEntry(0);
        spiEntry = new SpiEntry();
        int countI = usbDevice.getInterfaceCount();
        for (int i = 0; i < countI; i++) {
            UsbInterface uif = usbDevice.getInterface(i);
            int countE = uif.getEndpointCount();
            int id = uif.getId();
            for (int j = 0; j < countE; j++) {
                UsbEndpoint point = uif.getEndpoint(j);
                if (id == 0) { //串口接口
                    if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        // The interface is stored only once an interrupt endpoint is seen on it,
                        // so an interface without one leaves the entry with no interface.
                        serialEntry.setUsbInterface(uif);
                        if (point.getDirection() == UsbConstants.USB_DIR_IN) { //in
                            serialEntry.setInEndpoint(point);
                        } else if (point.getDirection() == UsbConstants.USB_DIR_OUT) { //out
                            serialEntry.setOutEndpoint(point);
                        }
                    }
                } else if (id == 1) {  //spi接口
                    if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        spiEntry.setUsbInterface(uif);
                        if (point.getDirection() == UsbConstants.USB_DIR_IN) { //in
                            spiEntry.setInEndpoint(point);
                        } else if (point.getDirection() == UsbConstants.USB_DIR_OUT) { //out
                            spiEntry.setOutEndpoint(point);
                        }
                    }
                }
            }

        }

        //  需要检测所有必需的端点是否初始化了。
        if (!spiEntry.hasEndpoints() || !serialEntry.hasEndpoints()) {
            // The same check on both entries applies as in the mode 1 builder.
            LogUtil.log("CH347T_MODE_2 :spi entity invalid!");
            return null;
        }

        //add endpoints
        serialEntryList.add(serialEntry);

        ChipEntity chipEntity = new ChipEntity();
        chipEntity.setUsbDevice(usbDevice);
        chipEntity.setSerialEntries(serialEntryList);
        chipEntity.setSpiEntry(spiEntry);
        chipEntity.setChipType(ChipType.CH347T_MODE_2);

        return chipEntity;
    }

    //CH347F_MODE_1 usb 端点初始化
    private static ChipEntity createCh347f1Entity(UsbDevice usbDevice) {
        // Only interface 4 is used, and no serial list is attached. Its bulk pair fills the in and
        // out slots.
        SpiEntry spiEntry =null;
        spiEntry = new SpiEntry();
        int countI = usbDevice.getInterfaceCount();
        for (int i = 0; i < countI; i++) {
            UsbInterface uif = usbDevice.getInterface(i);
            int countE = uif.getEndpointCount();
            int id = uif.getId();
            for (int j = 0; j < countE; j++) {
                UsbEndpoint point = uif.getEndpoint(j);
                if (id == 4) {
                    // Unlike the other layouts, the interrupt endpoint itself is not stored;
                    // seeing it only causes the interface to be recorded.
                    if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) { //有中断
                        spiEntry.setUsbInterface(uif);
                    } else if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (point.getDirection() == UsbConstants.USB_DIR_IN) { //in
                            spiEntry.setInEndpoint(point);
                        } else if (point.getDirection() == UsbConstants.USB_DIR_OUT) { //out
                            spiEntry.setOutEndpoint(point);
                        }
                    }
                }
            }

        }

        //  需要检测所有必需的端点是否初始化了。
        if (!spiEntry.hasEndpoints()) {
            LogUtil.log("CH347T_MODE_2 :spi entity invalid!");
            return null;
        }

        ChipEntity chipEntity = new ChipEntity();
        chipEntity.setUsbDevice(usbDevice);
        chipEntity.setSpiEntry(spiEntry);
        chipEntity.setChipType(ChipType.CH347F_MODE_1);

        return chipEntity;
    }


    //CH339W usb端点初始化
    private static ChipEntity createCh339wEntity(UsbDevice usbDevice ) {
        // Uses interface 2 alone: bulk endpoints become in and out, and an interrupt endpoint
        // becomes the aux endpoint, matching the SPI part of the mode 1 layout.
        SpiEntry spiEntry =null;
        spiEntry = new SpiEntry();
        int countI = usbDevice.getInterfaceCount();
        for (int i = 0; i < countI; i++) {
            UsbInterface uif = usbDevice.getInterface(i);
            int countE = uif.getEndpointCount();
            int id = uif.getId();
            for (int j = 0; j < countE; j++) {
                UsbEndpoint point = uif.getEndpoint(j);
                if (id == 2) {
                    if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        spiEntry.setUsbInterface(uif);
                        if (point.getDirection() == UsbConstants.USB_DIR_IN) { //in
                            spiEntry.setInEndpoint(point);
                        } else if (point.getDirection() == UsbConstants.USB_DIR_OUT) { //out
                            spiEntry.setOutEndpoint(point);
                        }
                    } else if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT){
                        spiEntry.setAuxEndpoint(point);
                    }
                }
            }

        }

        //  需要检测所有必需的端点是否初始化了。
        if (!spiEntry.hasEndpoints()) {
            LogUtil.log("CH339W :spi entity invalid!");
            return null;
        }


        ChipEntity chipEntity = new ChipEntity();
        chipEntity.setUsbDevice(usbDevice);
        chipEntity.setSpiEntry(spiEntry);
        chipEntity.setChipType(ChipType.CH339W);

        return chipEntity;
    }

    //CHIP_CH346C_M0_M1 usb端点初始化
    public static ChipEntity createCh346cEntity(UsbDevice usbDevice) {
        // Same interface 2 layout as createCh339wEntity, differing only in the recorded type. This
        // builder is public, so it can be called without going through createEntity.
        SpiEntry spiEntry =null;
        spiEntry = new SpiEntry();
        int countI = usbDevice.getInterfaceCount();
        for (int i = 0; i < countI; i++) {
            UsbInterface uif = usbDevice.getInterface(i);
            int countE = uif.getEndpointCount();
            int id = uif.getId();
            for (int j = 0; j < countE; j++) {
                UsbEndpoint point = uif.getEndpoint(j);
                if (id == 2) {
                    if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        spiEntry.setUsbInterface(uif);
                        if (point.getDirection() == UsbConstants.USB_DIR_IN) { //in
                            spiEntry.setInEndpoint(point);
                        } else if (point.getDirection() == UsbConstants.USB_DIR_OUT) { //out
                            spiEntry.setOutEndpoint(point);
                        }
                    } else if (point.getType() == UsbConstants.USB_ENDPOINT_XFER_INT){
                        spiEntry.setAuxEndpoint(point);
                    }
                }
            }

        }

        //  需要检测所有必需的端点是否初始化了。
        if (!spiEntry.hasEndpoints()) {
            // Only the SPI entry is required here, since no serial entries are built.
            LogUtil.log("CH336M0_M1 :spi entity invalid!");
            return null;
        }

        ChipEntity chipEntity = new ChipEntity();
            chipEntity.setUsbDevice(usbDevice);
            chipEntity.setSpiEntry(spiEntry);
            chipEntity.setChipType(ChipType.CHIP_CH346C_M0_M1);

        return chipEntity;
    }

    
}
