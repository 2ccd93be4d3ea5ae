/*
 * Keeps one modem-control byte per serial port for each USB device, in a concurrent map keyed by
 * device whose values are per-port maps. createRecord must run for a device before setModemState
 * or getModemState. Without it, both throw CH347LibException, and they also throw for a port index
 * that createRecord did not create. removeRecord drops all of a device's port states at once.
 */
package serial;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch347lib.exception.CH347LibException;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import log.LogUtil;

//存放调制解调器的状态结构
public class ModemStateStore {
    /**
     * The outer map is concurrent, but each inner per-port map is a plain HashMap that
     * setModemState updates in place.
     */
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Byte>> records;

    public ModemStateStore() {
        records = new ConcurrentHashMap<>();
    }

    public void removeRecord(UsbDevice usbDevice) {
        records.remove(usbDevice);
    }

    /**
     * Seeds ports 0 through serialNum-1 with state 0; serialNum 4 gives keys 0, 1, 2 and 3. A
     * second call for the same device only logs and leaves the existing states untouched. A
     * serialNum of zero or less yields an empty map, so every later lookup for that device throws.
     */
    public void createRecord(UsbDevice usbDevice, int serialNum) {
        if (!records.containsKey(usbDevice)) {
            HashMap<Integer,Byte> modems = new HashMap<>();
            for (int i = 0; i < serialNum; i++) {
                modems.put(i,(byte)0);
            }
            records.put(usbDevice,modems);
        } else {
            LogUtil.log("the device already has modem record");
        }
    }

    /**
     * Only overwrites ports that already exist, so an unknown serialId throws instead of adding a
     * key; the put below stores back the same map object fetched above.
     */
    public void setModemState(UsbDevice usbDevice, int serialId, byte state) throws CH347LibException {
        if (records.containsKey(usbDevice)) {
            HashMap<Integer,Byte> modems = records.get(usbDevice);
            if (modems != null && modems.containsKey(serialId)) {
                modems.put(serialId,state);
            } else {
                throw new CH347LibException("this device has no modem record about the serial");
            }
            records.put(usbDevice,modems);
        } else {
            throw new CH347LibException("this device has no modem record");
        }
    }

    /**
     * The byte returned is the cached value last written by setModemState, not a reading taken
     * from the chip.
     */
    public byte getModemState(UsbDevice usbDevice,int serialId) throws CH347LibException {
        if (records.containsKey(usbDevice)) {
            HashMap<Integer,Byte> modems = records.get(usbDevice);
            if (modems != null && modems.containsKey(serialId)) {
                Byte modem = modems.get(serialId);
                if (modem != null) {
                    return modem;
                } else {
                    throw new CH347LibException("this serial's modem is null");
                }
            } else {
                throw new CH347LibException("this device has no modem record about the serial");
            }
        } else {
            throw new CH347LibException("this device has no modem record");
        }
    }
}
