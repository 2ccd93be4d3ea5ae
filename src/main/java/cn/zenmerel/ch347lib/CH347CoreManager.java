package cn.zenmerel.ch347lib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.bean.StreamHwConfig;
import cn.zenmerel.ch347lib.base.ch346.CH346LibException;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.chip.ChipDetector;
import cn.zenmerel.ch347lib.core.Ch347Device;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.GPIOException;
import cn.zenmerel.ch347lib.exception.I2CException;
import cn.zenmerel.ch347lib.exception.JTagException;
import cn.zenmerel.ch347lib.exception.SPIException;
import cn.zenmerel.driver.slave.DataFifoListener;

import java.util.HashMap;

import log.LogUtil;

/**
 * The type Ch 347 manager core.
 */
public class CH347CoreManager {
    /**
     * Volatile is needed for the double-checked locking in getInstance. Without it, another thread
     * could see a non-null reference before the constructor has finished.
     */
    private static volatile CH347CoreManager instance;
    /**
     * Holds one Ch347Device per UsbDevice, added only by addTargetDevice after open succeeded.
     * Every public operation looks its device up here first. The map has no locking, so threads
     * that add, remove and use devices at the same time must coordinate outside this class.
     */
    protected HashMap<UsbDevice, Ch347Device> deviceConnections = new HashMap<>();

    public void addTargetDevice(UsbDevice targetDevice, UsbDeviceConnection connection) throws CH347LibException, ChipException {
        // the detector returns true for a supported device
        if (!ChipDetector.isSupportedDevice(targetDevice)) {
            throw new CH347LibException("The device is not recognized");
        }
        // A device that is already registered keeps its first Ch347Device. The connection passed
        // on this call is not used, nothing is reopened, and no error is raised.
        if (deviceConnections.containsKey(targetDevice)) {
            return;
        }
        Ch347Device device = new Ch347Device(targetDevice, connection);
        // The device is opened before it is stored. If open throws, the device is never
        // registered, and every later call for it reports that it isn't connected.
        device.open();
        deviceConnections.put(targetDevice, device);
    }

    public static CH347CoreManager getInstance() {
        // The unlocked test lets every call after the first return without taking the class lock.
        if (instance == null) {
            synchronized (CH347CoreManager.class) {
                // This is rechecked under the lock because two threads can both pass the outer
                // null test. Only the first thread to enter creates the instance, and the second
                // returns that same object.
                if (instance == null) {
                    instance = new CH347CoreManager();
                }
            }
        }
        return instance;
    }

    /**
     * Ch 346 get mode byte.
     *
     * @param usbDevice the usb device
     * @return the byte
     * @throws CH346LibException the ch 346 lib exception
     */
    public byte CH346_GetMode(UsbDevice usbDevice) throws CH346LibException {
        // Every CH346 method looks the device up first and throws CH346LibException when it was
        // never added or has been removed. Argument checks run only after this lookup, so an
        // unknown device always yields the connection error, even when the arguments are also bad.
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH346LibException("the usbDevice isn't connected");
        }
        return device.readCh346Status();
    }

    /**
     * Ch 346 set mode boolean.
     *
     * @param usbDevice the usb device
     * @param mode      the mode
     * @return the boolean
     * @throws CH346LibException the ch 346 lib exception
     */
    public boolean CH346_SetMode(UsbDevice usbDevice, byte mode) throws CH346LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH346LibException("the usbDevice isn't connected");
        }
        // Only 0 and 1 pass. Mode is a signed byte, so values from 128 to 255 arrive negative and
        // are refused by the same test.
        if (mode < 0 || mode > 1) {
            throw new CH346LibException("parameter exception");
        }
        return device.ch346Control(mode);
    }

    /**
     * Ch 346 slave control boolean.
     *
     * @param usbDevice the usb device
     * @param nEnable   the n enable
     * @return the boolean
     * @throws CH346LibException the ch 346 lib exception
     */
    public boolean CH346_Slave_Control(UsbDevice usbDevice, boolean nEnable) throws CH346LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH346LibException("the usbDevice isn't connected");
        }
        return device.ch346Enable(nEnable);
    }

    /**
     * Ch 346 slave fifo reset.
     *
     * @param usbDevice the usb device
     * @throws CH346LibException the ch 346 lib exception
     */
    public void CH346_Slave_FIFOReset(UsbDevice usbDevice) throws CH346LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH346LibException("the usbDevice isn't connected");
        }
        device.ch346Reset();
    }

    /**
     * Ch 346 slave qwery data int.
     *
     * @param usbDevice the usb device
     * @return the int
     * @throws CH346LibException the ch 346 lib exception
     */
    public int CH346_Slave_QweryData(UsbDevice usbDevice) throws CH346LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH346LibException("the usbDevice isn't connected");
        }
        return device.ch346Status();
    }

    /**
     * Ch 346 slave read data int.
     *
     * @param usbDevice the usb device
     * @param pData     the p data
     * @param nLen      the n len
     * @return the int
     * @throws CH346LibException the ch 346 lib exception
     */
    public int CH346_Slave_ReadData(UsbDevice usbDevice, byte[] pData, int nLen) throws CH346LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH346LibException("the usbDevice isn't connected");
        }
        // A length of zero is accepted here, so a call may move no bytes. nLen may not exceed
        // pData.length, and a null array is refused before its length is read.
        if (pData == null || nLen < 0 || nLen > pData.length) {
            throw new CH346LibException("parameter exception");
        }

        return device.ch346ReadData(pData, nLen);
    }

    /**
     * Ch 346 slave write data boolean.
     *
     * @param usbDevice the usb device
     * @param pData     the p data
     * @param nLen      the n len
     * @return the boolean
     * @throws CH346LibException the ch 346 lib exception
     */
    public boolean CH346_Slave_WriteData(UsbDevice usbDevice, byte[] pData, int nLen) throws CH346LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH346LibException("the usbDevice isn't connected");
        }
        // Unlike the method above, a zero length is refused. nLen must be from 1 to pData.length,
        // so with an 8-byte array the lengths 1 through 8 are valid.
        if (pData == null || nLen <= 0 || nLen > pData.length) {
            throw new CH346LibException("parameter exception");
        }
        return device.ch346WriteData(pData, nLen);
    }

    /**
     * Ch 347 gpio get gpio status.
     *
     * @param usbDevice the usb device
     * @return the gpio status
     * @throws GPIOException     the gpio exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public GPIOStatus CH347GPIO_Get(UsbDevice usbDevice) throws GPIOException, CH347LibException {
        // For an unknown device, the CH347 methods throw CH347LibException. Bad arguments instead
        // raise the interface-specific exception (I2CException, JTagException or SPIException), so
        // callers can tell the two cases apart by type.
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.getGpioStatus();
    }

    /**
     * Ch 347 gpio set boolean.
     *
     * @param usbDevice the usb device
     * @param enable    the mask of pins to change
     * @param dir       the direction bits, 1 for output
     * @param value     the output level bits
     * @return the boolean
     * @throws GPIOException     the gpio exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347GPIO_Set(UsbDevice usbDevice, byte enable, byte dir, byte value) throws GPIOException, CH347LibException {
        // No range checks are made here. enable, dir and value go to the device as given.
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.gpioSetPins(enable, dir, value);
    }

    /**
     * Ch 347 i 2 c set boolean.
     *
     * @param usbDevice the usb device
     * @param iMode     the mode
     * @return the boolean
     * @throws I2CException      the i 2 c exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347I2C_Set(UsbDevice usbDevice, int iMode) throws I2CException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Only negative modes are refused here. Any upper bound is left to the device.
        if (iMode < 0) {
            throw new I2CException("parameter exception");
        }
        return device.i2cControl(iMode);
    }

    /**
     * Ch 347 i 2 c setack clk delay us boolean.
     *
     * @param usbDevice the usb device
     * @param iDelay    the delay
     * @return the boolean
     * @throws I2CException      the i 2 c exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347I2C_SetAckClk_DelayuS(UsbDevice usbDevice, int iDelay) throws I2CException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Zero is a valid delay. Only negative values are refused.
        if (iDelay < 0) {
            throw new I2CException("parameter exception");
        }
        return device.i2cSetAckDelay(iDelay);
    }

    /**
     * Ch 347 i 2 c set delay m s boolean.
     *
     * @param usbDevice the usb device
     * @param iDelay    the delay
     * @return the boolean
     * @throws I2CException      the i 2 c exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347I2C_SetDelaymS(UsbDevice usbDevice, int iDelay) throws I2CException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Zero is accepted, and only negative delays are refused.
        if (iDelay < 0) {
            throw new I2CException("parameter exception");
        }
        return device.i2cSetDelay(iDelay);
    }

    /**
     * Ch 347 i 2 c set drive mode boolean.
     *
     * @param usbDevice   the usb device
     * @param iDriverMode the i driver mode
     * @return the boolean
     * @throws I2CException      the i 2 c exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347I2C_SetDriveMode(UsbDevice usbDevice, byte iDriverMode) throws I2CException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Drive mode must be exactly 0 or 1. Any other byte, including values that arrive
        // negative, is refused.
        if (iDriverMode < 0 || iDriverMode > 1) {
            throw new I2CException("parameter exception");
        }
        return device.i2cSetDriveMode(iDriverMode);
    }

    /**
     * Ch 347 i 2 c set stretch boolean.
     *
     * @param usbDevice the usb device
     * @param nEnable   the n enable
     * @return the boolean
     * @throws I2CException      the i 2 c exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347I2C_SetStretch(UsbDevice usbDevice, boolean nEnable) throws I2CException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.i2cSetStretch(nEnable);
    }

    /**
     * Ch 347 jtag bit read dr int.
     *
     * @param usbDevice the usb device
     * @param nBit      the n bit
     * @param pDataBit  the p data bit
     * @return the int
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public int CH347Jtag_BitReadDR(UsbDevice usbDevice, int nBit, byte[] pDataBit) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // nBit must be at least 1 and no larger than pDataBit.length, so a 16-bit transfer needs
        // an array of at least 16 entries.
        if (nBit <= 0 || pDataBit == null || nBit > pDataBit.length) {
            throw new JTagException("parameter exception");
        }
        return device.jtagBitReadDr(nBit, pDataBit);
    }

    /**
     * Ch 347 jtag bit read ir int.
     *
     * @param usbDevice   the usb device
     * @param lpBitCount  the lp bit count
     * @param pDataToRead the p data to read
     * @return the int
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public int CH347Jtag_BitReadIR(UsbDevice usbDevice, int lpBitCount, byte[] pDataToRead) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        if (lpBitCount <= 0 || pDataToRead == null || lpBitCount > pDataToRead.length) {
            throw new JTagException("parameter exception");
        }
        return device.jtagBitReadIr(lpBitCount, pDataToRead);
    }

    /**
     * Ch 347 jtag bit write dr boolean.
     *
     * @param usbDevice      the usb device
     * @param dwBitLen       the dw bit len
     * @param pDataDToWriter the p data d to writer
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_BitWriteDR(UsbDevice usbDevice, int dwBitLen, byte[] pDataDToWriter) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Unlike the bit reads, a length of zero passes here. Only negative lengths and lengths
        // above the array size are refused. The array must be non-null even for zero.
        if (dwBitLen < 0 || pDataDToWriter == null || dwBitLen > pDataDToWriter.length) {
            throw new JTagException("parameter exception");
        }
        return device.jtagBitWriteDr(dwBitLen, pDataDToWriter);
    }

    /**
     * Ch 347 jtag bit write ir boolean.
     *
     * @param usbDevice    the usb device
     * @param dwBitLen     the dw bit len
     * @param pDataToWrite the p data to write
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_BitWriteIR(UsbDevice usbDevice, int dwBitLen, byte[] pDataToWrite) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // As with the DR write, zero passes and the array length is the upper bound. A null array
        // is refused even when no bits are asked for.
        if (dwBitLen < 0 || pDataToWrite == null || dwBitLen > pDataToWrite.length) {
            throw new JTagException("parameter exception");
        }
        return device.jtagBitWriteIr(dwBitLen, pDataToWrite);
    }

    /**
     * Ch 347 jtag byte read dr int.
     *
     * @param usbDevice the usb device
     * @param nByte     the n byte
     * @param pDataByte the p data byte
     * @return the int
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public int CH347Jtag_ByteReadDR(UsbDevice usbDevice, int nByte, byte[] pDataByte) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // A byte read needs at least one byte and no more than pDataByte.length.
        if (nByte <= 0 || pDataByte == null || nByte > pDataByte.length) {
            throw new JTagException("parameter exception");
        }
        return device.jtagByteReadDr(nByte, pDataByte);
    }

    /**
     * Ch 347 jtag byte read ir int.
     *
     * @param usbDevice    the usb device
     * @param dwBitLen     the dw bit len
     * @param pDataToRead  the p data to read
     * @return the int
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public int CH347Jtag_ByteReadIR(UsbDevice usbDevice, int dwBitLen, byte[] pDataToRead) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // The count here is named in bits but is checked against the array length, like the other
        // JTAG buffers. It must be from 1 to pDataToRead.length.
        if (dwBitLen <= 0 || pDataToRead == null || dwBitLen > pDataToRead.length) {
            throw new JTagException("parameter exception");
        }
        return device.jtagByteReadIr(dwBitLen, pDataToRead);
    }

    /**
     * Ch 347 jtag byte write dr boolean.
     *
     * @param usbDevice  the usb device
     * @param dwByteLen  the dw byte len
     * @param pDataWrite the p data write
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_ByteWriteDR(UsbDevice usbDevice, int dwByteLen, byte[] pDataWrite) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Zero bytes are accepted. The count may not exceed pDataWrite.length, and the array must
        // be non-null.
        if (dwByteLen < 0 || pDataWrite == null || dwByteLen > pDataWrite.length) {
            throw new JTagException("parameter exception");
        }
        return device.jtagByteWriteDr(dwByteLen, pDataWrite);
    }

    /**
     * Ch 347 jtag byte write ir boolean.
     *
     * @param usbDevice    the usb device
     * @param dwByteLen    the dw byte len
     * @param pDataToWrite the p data to write
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_ByteWriteIR(UsbDevice usbDevice, int dwByteLen, byte[] pDataToWrite) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Same rule as the DR byte write: zero up to pDataToWrite.length, with a non-null array.
        if (dwByteLen < 0 || pDataToWrite == null || dwByteLen > pDataToWrite.length) {
            throw new JTagException("parameter exception");
        }
        return device.jtagByteWriteIr(dwByteLen, pDataToWrite);
    }

    /**
     * Ch 347 jtag clock tms byte [ ].
     *
     * @param usbDevice the usb device
     * @param nCycle    the n cycle
     * @return the byte [ ]
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public byte[] CH347Jtag_ClockTms(UsbDevice usbDevice, int nCycle) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Zero cycles are accepted. Only negative counts are refused.
        if (nCycle < 0) {
            throw new JTagException("parameter exception");
        }
        return device.jtagClockTms(nCycle);
    }

    /**
     * Ch 347 jtag get cfg byte.
     *
     * @param usbDevice the usb device
     * @return the byte
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public byte CH347Jtag_GetCfg(UsbDevice usbDevice) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.jtagGetConfig();
    }

    /**
     * Ch 347 jtag init boolean.
     *
     * @param usbDevice    the usb device
     * @param nVpiocLength the n vpioc length
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_INIT(UsbDevice usbDevice, byte nVpiocLength) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Because the parameter is a signed byte, only 0 to 127 get through.
        if (nVpiocLength < 0) {
            throw new JTagException("parameter exception");
        }
        return device.jtagInit(nVpiocLength);
    }

    /**
     * Ch 347 jtag idle clock byte.
     *
     * @param usbDevice the usb device
     * @return the byte
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public byte CH347Jtag_IdleClock(UsbDevice usbDevice) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.jtagIdleClock();
    }

    /**
     * Ch 347 jtag io scan boolean.
     *
     * @param usbDevice    the usb device
     * @param nDataBits    the n data bits
     * @param nCount       the n count
     * @param nTdiValueOut the n tdi value out
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_IoScan(UsbDevice usbDevice, byte[] nDataBits, int nCount, boolean nTdiValueOut) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Only a null array and a negative count are refused. nCount is not compared with
        // nDataBits.length here.
        if (nDataBits == null || nCount < 0) {
            throw new JTagException("parameter exception");
        }
        return device.jtagIoScan(nDataBits, nCount, nTdiValueOut);
    }

    /**
     * Ch 347 jtag io scan t boolean.
     *
     * @param usbDevice    the usb device
     * @param nDataBits    the n data bits
     * @param nCount       the n count
     * @param nTdiValueOut the n tdi value out
     * @param nIactTDO     the n iact tdo
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_IoScanT(UsbDevice usbDevice, byte[] nDataBits, int nCount, boolean nTdiValueOut, boolean nIactTDO) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Same checks as IoScan: nCount is not bounded by the array size, and zero passes.
        if (nDataBits == null || nCount < 0) {
            throw new JTagException("parameter exception");
        }
        return device.jtagIoScanT(nDataBits, nCount, nTdiValueOut, nIactTDO);
    }

    /**
     * Ch 347 jtag reset boolean.
     *
     * @param usbDevice the usb device
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_Reset(UsbDevice usbDevice) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.jtagReset();
    }

    /**
     * Ch 347 jtag reset trst boolean.
     *
     * @param usbDevice the usb device
     * @param nLevel    the n level
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_ResetTrst(UsbDevice usbDevice, boolean nLevel) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.jtagResetTrst(nLevel);
    }

    /**
     * Ch 347 jtag switch tap state boolean.
     *
     * @param usbDevice the usb device
     * @param tapState  the tap state
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_SwitchTapState(UsbDevice usbDevice, byte tapState) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // A signed byte, so only tap states 0 to 127 pass.
        if (tapState < 0) {
            throw new JTagException("parameter exception");
        }
        return device.jtagSwitchTapState(tapState);
    }

    /**
     * Ch 347 jtag tms change boolean.
     *
     * @param usbDevice   the usb device
     * @param pTMS        the p tms
     * @param nStepNum    the n step num
     * @param nStepBitNum the n step bit num
     * @return the boolean
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347Jtag_TmsChange(UsbDevice usbDevice, byte[] pTMS, int nStepNum, int nStepBitNum) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Zero step counts pass. Neither nStepNum nor nStepBitNum is checked against pTMS.length
        // here.
        if (pTMS == null || nStepNum < 0 || nStepBitNum < 0) {
            throw new JTagException("parameter exception");
        }
        return device.jtagTmsChange(pTMS, nStepNum, nStepBitNum);
    }

    /**
     * Ch 347 jtag write read int.
     *
     * @param usbDevice    the usb device
     * @param isDr         true for the DR register, false for the IR register
     * @param iWriteLength the i write length
     * @param iWriteBuffer the i write buffer
     * @param oReadLength  the o read length
     * @param oReadBuffer  the o read buffer
     * @return the int
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public int CH347Jtag_WriteRead(UsbDevice usbDevice, boolean isDr, int iWriteLength, byte[] iWriteBuffer, int oReadLength, byte[] oReadBuffer) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // The write buffer must be non-null even when iWriteLength is 0.
        if (iWriteLength < 0 || iWriteBuffer == null || iWriteLength > iWriteBuffer.length) {
            throw new JTagException("parameter exception");
        }
        if (oReadLength < 0) {
            throw new JTagException("parameter exception");
        }
        // The read buffer is checked only when data is to be read. A null oReadBuffer is therefore
        // allowed together with oReadLength 0, but is refused for any positive length.
        if (oReadLength != 0) {
            if (oReadBuffer == null) {
                throw new JTagException("parameter exception");
            }
            if (oReadLength > oReadBuffer.length) {
                throw new JTagException("parameter exception");
            }
        }
        return device.jtagWriteRead(isDr, iWriteLength, iWriteBuffer, oReadLength, oReadBuffer);
    }

    /**
     * Ch 347 jtag write read fast int.
     *
     * @param usbDevice    the usb device
     * @param isDr         true for the DR register, false for the IR register
     * @param iWriteLength the i write length
     * @param iWriteBuffer the i write buffer
     * @param oReadLength  the o read length
     * @param oReadBuffer  the o read buffer
     * @return the int
     * @throws JTagException     the j tag exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public int CH347Jtag_WriteRead_Fast(UsbDevice usbDevice, boolean isDr, int iWriteLength, byte[] iWriteBuffer, int oReadLength, byte[] oReadBuffer) throws JTagException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // As in the non-fast variant, the write buffer must exist even for a zero-length write.
        if (iWriteLength < 0 || iWriteBuffer == null || iWriteLength > iWriteBuffer.length) {
            throw new JTagException("parameter exception");
        }
        if (oReadLength < 0) {
            throw new JTagException("parameter exception");
        }
        // As above, a null read buffer is allowed only when oReadLength is 0.
        if (oReadLength != 0) {
            if (oReadBuffer == null) {
                throw new JTagException("parameter exception");
            }
            if (oReadLength > oReadBuffer.length) {
                throw new JTagException("parameter exception");
            }
        }
        return device.jtagWriteReadFast(isDr, iWriteLength, iWriteBuffer, oReadLength, oReadBuffer);
    }

    /**
     * Ch 347 read eeprom boolean.
     *
     * @param usbDevice the usb device
     * @param iEepromID the i eeprom id
     * @param iAddr     the i addr
     * @param iLength   the i length
     * @param oBuffer   the o buffer
     * @return the boolean
     * @throws I2CException      the i 2 c exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347ReadEEPROM(UsbDevice usbDevice, EEPROM_TYPE iEepromID, int iAddr, int iLength, byte[] oBuffer) throws I2CException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // iAddr must be from 0 up, and iLength from 1 to oBuffer.length. iEepromID is not checked
        // here, so null passes on.
        if (iAddr < 0 || iLength <= 0 || oBuffer == null || iLength > oBuffer.length) {
            throw new I2CException("parameter exception");
        }
        return device.i2cReadEeprom(iEepromID, iAddr, iLength, oBuffer);
    }

    /**
     * Ch 347 spi change cs boolean.
     *
     * @param usbDevice the usb device
     * @param status    the status
     * @return the boolean
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347SPI_ChangeCS(UsbDevice usbDevice, byte status) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Only status values 0 to 127 pass, since status is a signed byte.
        if (status < 0) {
            throw new SPIException("parameter exception");
        }
        return device.spiChangeCs(status);
    }

    /**
     * Ch 347 spi get cfg spi config.
     *
     * @param usbDevice the usb device
     * @return the spi config
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public SPIConfig CH347SPI_GetCfg(UsbDevice usbDevice) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.getSpiConfig();
    }

    /**
     * Ch 347 spi get hw stream cfg stream hw config.
     *
     * @param usbDevice the usb device
     * @return the stream hw config
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public StreamHwConfig CH347SPI_GetHwStreamCfg(UsbDevice usbDevice) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.getStreamHwConfig();
    }

    /**
     * Ch 347 spi init boolean.
     *
     * @param usbDevice the usb device
     * @param spiConfig the spi config
     * @return the boolean
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347SPI_Init(UsbDevice usbDevice, SPIConfig spiConfig) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // spiConfig is passed on without a null check.
        return device.spiInit(spiConfig);
    }

    /**
     * Ch 347 spi read int.
     *
     * @param usbDevice    the usb device
     * @param ChipSelect   the chip select
     * @param iChipSelectValue the chip select value
     * @param iLength          the number of bytes to send
     * @param oLength          the number of bytes to read
     * @param oDataBuffer  the o data buffer
     * @return the int
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public int CH347SPI_Read(UsbDevice usbDevice, boolean ChipSelect, int iChipSelectValue, int iLength, int oLength, byte[] oDataBuffer) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Only oLength is bounded by the buffer size, and zero is accepted for it.
        // iChipSelectValue and iLength only need to be non-negative.
        if (iChipSelectValue < 0 || iLength < 0 || oLength < 0 || oDataBuffer == null || oLength > oDataBuffer.length) {
            throw new SPIException("parameter exception");
        }
        return device.spiRead(ChipSelect, iChipSelectValue, iLength, oLength, oDataBuffer);
    }

    /**
     * Ch 347 spi set auto cs boolean.
     *
     * @param usbDevice  the usb device
     * @param iAutoDeact the i auto deact
     * @return the boolean
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347SPI_SetAutoCS(UsbDevice usbDevice, boolean iAutoDeact) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.spiSetAutoCs(iAutoDeact);
    }

    /**
     * Ch 347 spi set chip select boolean.
     *
     * @param usbDevice       the usb device
     * @param iEnableSelect   the i enable select
     * @param iChipSelect     the i chip select
     * @param iIsAutoDeactive the i is auto deactive
     * @param iActiveDelay    the i active delay
     * @param iDelayDeactive  the i delay deactive
     * @return the boolean
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347SPI_SetChipSelect(UsbDevice usbDevice, short iEnableSelect, short iChipSelect, int iIsAutoDeactive, int iActiveDelay, int iDelayDeactive) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // All five values must be non-negative. The shorts may therefore range from 0 to 32767,
        // and the ints from 0 up.
        if (iEnableSelect < 0 || iChipSelect < 0 || iIsAutoDeactive < 0 || iActiveDelay < 0 || iDelayDeactive < 0) {
            throw new SPIException("parameter exception");
        }
        return device.spiSetup(iEnableSelect, iChipSelect, iIsAutoDeactive, iActiveDelay, iDelayDeactive);
    }

    /**
     * Ch 347 spi set data bits boolean.
     *
     * @param usbDevice the usb device
     * @param DataBits  the data bits
     * @return the boolean
     * @throws CH347LibException the ch 347 lib exception
     * @throws SPIException      the spi exception
     */
    public boolean CH347SPI_SetDataBits(UsbDevice usbDevice, byte DataBits) throws CH347LibException, SPIException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Only DataBits from 0 to 127 pass, since the parameter is a signed byte.
        if (DataBits < 0) {
            throw new SPIException("parameter exception");
        }
        return device.spiControlFlag(DataBits);
    }

    /**
     * Ch 347 spi set frequency boolean.
     *
     * @param usbDevice  the usb device
     * @param iFrequency the i frequency
     * @return the boolean
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347SPI_SetFrequency(UsbDevice usbDevice, int iFrequency) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Only negative frequencies are refused here, so zero passes on to the device.
        if (iFrequency < 0) {
            throw new SPIException("parameter exception");
        }
        return device.spiSetFrequency(iFrequency);
    }

    /**
     * Ch 347 spi write boolean.
     *
     * @param usbDevice    the usb device
     * @param ChipSelect   the chip select
     * @param iChipSelectValue the chip select value
     * @param iLength          the number of bytes to write
     * @param iPackLength      the number of bytes per packet
     * @param iDataBuffer  the i data buffer
     * @return the boolean
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347SPI_Write(UsbDevice usbDevice, boolean ChipSelect, int iChipSelectValue, int iLength, int iPackLength, byte[] iDataBuffer) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Here the buffer bound applies to iLength, which must be from 1 to iDataBuffer.length.
        // iPackLength only needs to be at least 1, and iChipSelectValue only non-negative. For a
        // 4-byte buffer, iLength may be 1 to 4 while iPackLength is not compared with the buffer at
        // all.
        if (iChipSelectValue < 0 || iLength <= 0 || iPackLength <= 0 || iDataBuffer == null || iLength > iDataBuffer.length) {
            throw new SPIException("parameter exception");
        }
        return device.spiWrite(ChipSelect, iChipSelectValue, iLength, iPackLength, iDataBuffer);
    }

    /**
     * Ch 347 spi write read boolean.
     *
     * @param usbDevice    the usb device
     * @param ChipSelect   the chip select
     * @param iChipSelectValue the chip select value
     * @param iLength          the write length
     * @param iWriteBuffer the i write buffer
     * @return the boolean
     * @throws SPIException      the spi exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347SPI_WriteRead(UsbDevice usbDevice, boolean ChipSelect, int iChipSelectValue, int iLength, byte[] iWriteBuffer) throws SPIException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // Only iLength is bounded by iWriteBuffer.length. iChipSelectValue just needs to be
        // non-negative.
        if (iChipSelectValue < 0 || iLength < 0 || iWriteBuffer == null || iLength > iWriteBuffer.length) {
            throw new SPIException("parameter exception");
        }
        return device.spiWriteRead(ChipSelect, iChipSelectValue, iLength, iWriteBuffer);
    }

    /**
     * Ch 347 stream i 2 c boolean.
     *
     * @param usbDevice    the usb device
     * @param iWriteLength the write length
     * @param iWriteBuffer the write buffer
     * @param iReadLength  the read length
     * @param oReadBuff    the read buffer
     * @return the boolean
     * @throws I2CException      the i 2 c exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347StreamI2C(UsbDevice usbDevice, int iWriteLength, byte[] iWriteBuffer, int iReadLength, byte[] oReadBuff) throws I2CException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // The write buffer must be non-null even when iWriteLength is 0.
        if (iWriteLength < 0 || iWriteBuffer == null || iWriteLength > iWriteBuffer.length) {
            throw new I2CException("parameter exception");
        }
        if (iReadLength < 0) {
            throw new I2CException("parameter exception");
        }
        // oReadBuff may be null only when iReadLength is 0. Otherwise it must hold at least
        // iReadLength bytes.
        if (iReadLength != 0) {
            if (oReadBuff == null) {
                throw new I2CException("parameter exception");
            }
            if (iReadLength > oReadBuff.length) {
                throw new I2CException("parameter exception");
            }
        }
        return device.i2cWriteStream(iWriteLength, iWriteBuffer, iReadLength, oReadBuff);
    }

    /**
     * Ch 347 stream i 2 c ret ack int.
     *
     * @param usbDevice    the usb device
     * @param iWriteLength the write length
     * @param iWriteBuffer the write buffer
     * @param iReadLength  the read length
     * @param oReadBuffer  the read buffer
     * @return the int
     * @throws I2CException      the i 2 c exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public int CH347StreamI2C_RetAck(UsbDevice usbDevice, int iWriteLength, byte[] iWriteBuffer, int iReadLength, byte[] oReadBuffer) throws I2CException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // The same write-buffer rule as CH347StreamI2C applies: it must be non-null, with 0 up to
        // its length allowed.
        if (iWriteLength < 0 || iWriteBuffer == null || iWriteLength > iWriteBuffer.length) {
            throw new I2CException("parameter exception");
        }
        if (iReadLength < 0) {
            throw new I2CException("parameter exception");
        }
        // oReadBuffer may be null only when nothing is to be read.
        if (iReadLength != 0) {
            if (oReadBuffer == null) {
                throw new I2CException("parameter exception");
            }
            if (iReadLength > oReadBuffer.length) {
                throw new I2CException("parameter exception");
            }
        }
        return device.i2cWriteStreamAck(iWriteLength, iWriteBuffer, iReadLength, oReadBuffer);
    }

    /**
     * Ch 347 write eeprom boolean.
     *
     * @param usbDevice the usb device
     * @param iEepromID the i eeprom id
     * @param iAddr     the i addr
     * @param iLength   the i length
     * @param iBuffer   the i buffer
     * @return the boolean
     * @throws I2CException      the i 2 c exception
     * @throws CH347LibException the ch 347 lib exception
     */
    public boolean CH347WriteEEPROM(UsbDevice usbDevice, EEPROM_TYPE iEepromID, int iAddr, int iLength, byte[] iBuffer) throws I2CException, CH347LibException {
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // iAddr must be from 0 up, and iLength from 1 to iBuffer.length. iEepromID is passed on
        // without a check.
        if (iAddr < 0 || iLength <= 0 || iBuffer == null || iLength > iBuffer.length) {
            throw new I2CException("parameter exception");
        }
        return device.i2cWriteEeprom(iEepromID, iAddr, iLength, iBuffer);
    }

    /**
     * Query the number of available GPIO for CH347
     *
     * @param usbDevice the usb device
     * @return the number of Available GPIOS.
     * @throws Exception the ch 347 lib exception
     */
    public int queryGPIOCount(UsbDevice usbDevice) throws Exception {
        // For any registered device the count is fixed at 8, and the device is not queried.
        // Unknown devices still throw CH347LibException.
        if (deviceConnections.get(usbDevice) == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return 8;
    }

    /**
     * Remove all target device.
     */
    public void removeAllTargetDevice() {
        // Each removed Ch347Device is closed, as addTargetDevice opened it. Every device must be
        // added again before any other call for it succeeds.
        for (Ch347Device device : deviceConnections.values()) {
            device.close();
        }
        deviceConnections.clear();
    }

    /**
     * Remove target device.
     *
     * @param usbDevice the usb device
     */
    public void removeTargetDevice(UsbDevice usbDevice) {
        // Removing a device that was never added does nothing. After removal, calls for it throw
        // the connection error until addTargetDevice is called again. Its Ch347Device is closed.
        if (!deviceConnections.containsKey(usbDevice)) {
            return;
        }
        deviceConnections.remove(usbDevice).close();
    }

    /**
     * Sets the data FIFO listener of the device.
     *
     * @param usbDevice        the usb device
     * @param dataFifoListener the data fifo listener
     * @throws CH346LibException the ch 346 lib exception
     */
    public void setDataFifoListener(UsbDevice usbDevice, DataFifoListener dataFifoListener) throws CH346LibException {
        // A missing device raises CH346LibException, matching the CH346 methods.
        Ch347Device device = deviceConnections.get(usbDevice);
        if (device == null) {
            throw new CH346LibException("the usbDevice isn't connected");
        }
        device.setDataFifoListener(dataFifoListener);
    }

    /**
     * Open the debug function
     *
     * @param isDebug Whether to open the debug function.
     */
    public void setDebug(boolean isDebug) {
        // This is a single switch in LogUtil, so it applies to all devices at once rather than to
        // one.
        LogUtil.setEnabled(isDebug);
    }
}
