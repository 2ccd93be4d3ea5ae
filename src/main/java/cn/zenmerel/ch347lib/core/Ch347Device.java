/*
 * Opens a CH34x-family USB device, identifies its chip type and gives the shared connection and
 * chip description to per-function controllers for GPIO, I2C, SPI, JTAG, UART and the CH346 mode.
 * open() must run first. It opens or adopts the connection, builds chipEntity and claims the USB
 * interfaces. For UART-capable chips it also starts one reader task per serial endpoint, plus a
 * dispatcher, on a private thread pool; received data reaches the caller through dataListener and
 * the SerialDataCallback. After that, each public operation except the GPIO ones checks a
 * capability flag (or, for CH346, the exact chip type) before delegating. close() stops the
 * readers and dispatcher, shuts the pool down, disables the CH346 FIFO and closes the connection
 * only if this object opened it.
 */
package cn.zenmerel.ch347lib.core;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.bean.StreamHwConfig;
import cn.zenmerel.ch347lib.base.ch346.CH346LibException;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.base.jtag.JtagController;
import cn.zenmerel.ch347lib.base.uart.SerialDataCallback;
import cn.zenmerel.ch347lib.chip.ChipDetector;
import cn.zenmerel.ch347lib.chip.ChipEntityFactory;
import cn.zenmerel.ch347lib.chip.ChipStatusReader;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbBulkTransfer;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.GPIOException;
import cn.zenmerel.ch347lib.exception.I2CException;
import cn.zenmerel.ch347lib.exception.JTagException;
import cn.zenmerel.ch347lib.exception.SPIException;
import cn.zenmerel.ch347lib.exception.UartException;
import cn.zenmerel.driver.slave.DataFifoListener;

import chip.session.ChipSession;
import device.ChipEntity;
import device.SerialEntry;
import gpio.Ch347Gpio;
import i2c.I2cDriver;
import log.LogUtil;
import serial.ModemStateStore;
import serial.UartController;
import spi.Ch347Spi;
import transfer.BulkReader;
import transfer.ReceiveDispatcher;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one CH34x-family USB device and routes each operation to a per-function controller. Every
 * operation except the constructors reads chipEntity, so open() must have succeeded first; before
 * that, chipEntity is null and any call but close() throws NullPointerException.
 */
public class Ch347Device {

    /**
     * True only for the UsbManager constructor, where open() opens the connection and close()
     * closes it. A connection handed in by the caller is used as given and is never closed here.
     */
    private final boolean ownsConnection;
    /**
     * Set only by the manager constructor and null otherwise. That is harmless because open()
     * reads it only when ownsConnection is true.
     */
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    /**
     * Shared by every controller and reader task. When ownsConnection is true it stays null until
     * open() assigns it.
     */
    private UsbDeviceConnection usbConnection;

    private final Ch347Gpio gpioController;
    private final I2cDriver i2cController;
    private final Ch347Spi spiController;
    private final JtagController jtagController;
    private final ChipSession ch346Controller;
    private final UartController uartController;
    /**
     * Holds per-serial records that open() creates for the chip's serial count and passes to the
     * UART controller. No SPI method in this class reads it.
     */
    private final ModemStateStore spiConfigHelper;
    /**
     * Reader tasks keyed "INT n" or "BULK n" by serial id, kept so close() can stop each one. A
     * repeated serial id replaces the earlier map entry.
     */
    private HashMap<String,BulkReader> transferTasks;
    /**
     * Dispatcher that hands received buffers to dataListener. It is created only for chips that
     * support UART, so it stays null otherwise.
     */
    private ReceiveDispatcher readLoop;
    /**
     * Null until open() gets past ChipEntityFactory. Every capability check below dereferences it.
     */
    private ChipEntity chipEntity;
    /**
     * Runs the reader tasks and the dispatcher. It is created only in the UART branch of open(),
     * so close() null-checks it.
     */
    private ThreadPoolExecutor executor;
    /**
     * Called by the dispatcher with the endpoint a buffer came from. It reads chipEntity at call
     * time, so it depends on open() having set that field before the dispatcher was started.
     */
    private final ReceiveDispatcher.DataCallback dataListener = (endpoint, buffer, length) -> {
        int number = findSerialIndex(chipEntity, endpoint);
        if(number < 0){
            LogUtil.log("serial number not found!");
            return;
        }
        // Copied to a local so that a concurrent setSerialDataCallback(null) between the null
        // check and the call cannot cause a NullPointerException. While the callback is null,
        // incoming data is dropped.
        SerialDataCallback callback = Ch347Device.this.serialDataCallback;
        if (callback != null) {
            // On HID-type chips the payload length comes from a length prefix inside the buffer
            // and the transfer length is ignored. Other interface types pass the raw transfer
            // length through.
            if(UsbBulkTransfer.getInterfaceType(chipEntity.getChipType()) == UsbBulkTransfer.InterfaceType.TYPE_HID){
                int newLength = UsbBulkTransfer.unpackLengthPrefixed(buffer);
                callback.onData(number, buffer, newLength);
            } else {
                callback.onData(number, buffer, length);
            }
        }
    };

    /**
     * Defers opening to open(), which calls openDevice on the manager and fails with ChipException
     * if that returns null.
     */
    public Ch347Device(UsbManager manager, UsbDevice usbDevice) {
        this.usbManager = manager;
        this.usbDevice = usbDevice;
        this.gpioController = new Ch347Gpio();
        this.i2cController = new I2cDriver();
        this.spiController = new Ch347Spi();
        this.jtagController = new JtagController();
        this.ch346Controller = new ChipSession();
        this.uartController = new UartController();
        this.spiConfigHelper = new ModemStateStore();
        this.transferTasks = new HashMap<>();
        this.ownsConnection = true;
    }

    /**
     * Adopts a connection the caller already opened, so open() skips openDevice and close() leaves
     * the connection open.
     */
    public Ch347Device(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        this.usbDevice = usbDevice;
        this.usbConnection = usbDeviceConnection;
        this.gpioController = new Ch347Gpio();
        this.i2cController = new I2cDriver();
        this.spiController = new Ch347Spi();
        this.jtagController = new JtagController();
        this.ch346Controller = new ChipSession();
        this.uartController = new UartController();
        this.spiConfigHelper = new ModemStateStore();
        this.transferTasks = new HashMap<>();
        this.ownsConnection = false;
    }

    // maps an endpoint to the serial port it belongs to, -1 if none matches
    private int findSerialIndex(ChipEntity chipEntity, UsbEndpoint mUsbEndpoint){
        // Matches on endpoint number only, using the entry's out or in endpoint according to the
        // given endpoint's direction. The result is the entry's serial id, not its list position.
        // For example, an IN endpoint numbered 2 yields the id of the first entry whose in
        // endpoint number is 2.
        int endPointNumber = mUsbEndpoint.getEndpointNumber();
        int direction = mUsbEndpoint.getDirection();
        for(SerialEntry serialEntry : chipEntity.getSerialEntries()){
            UsbEndpoint inEndPoint = serialEntry.getInEndpoint();
            UsbEndpoint outEndPoint = serialEntry.getOutEndpoint();
            if(direction == UsbConstants.USB_DIR_OUT){
                if(endPointNumber == outEndPoint.getEndpointNumber()){
                    return serialEntry.getSerialId();
                }
            } else if(direction == UsbConstants.USB_DIR_IN) {
                if (endPointNumber == inEndPoint.getEndpointNumber()) {
                    return serialEntry.getSerialId();
                }
            }
        }
        return -1;
    }

    public byte readCh346Status() throws CH346LibException {
        // Compares against one exact chip type rather than a capability flag, so only
        // CHIP_CH346C_M0_M1 reaches the CH346 session; every other chip gets CH346LibException.
        if (chipEntity.getChipType() != ChipType.CHIP_CH346C_M0_M1) {
            throw new CH346LibException("The current chip is not CH346");
        }
        return ch346Controller.readMode();
    }

    /**
     * Returns the controller's writeBits result unchanged, after the JTAG capability check.
     */
    public int jtagBitReadDr(int byteNumber, byte[] outByte) throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.writeBits(byteNumber, outByte);
    }

    /**
     * serialIndex, length and timeOut reach the UART controller without any range check here. The
     * int result is whatever the controller returns.
     */
    public int uartWrite(int serialIndex, byte[] buffer, int length, int timeOut)
            throws UartException {
        if(!chipEntity.getChipType().isSupportUART()){
            throw new UartException("this usb device not support Uart");
        }
        return uartController.write(serialIndex, buffer, length, timeOut);
    }

    /**
     * chipSelect and chipSelectValue pass straight through to the controller. The buffer carries
     * both the bytes to write and the bytes read back, as the controller defines.
     */
    public int spiRead(boolean chipSelect, int chipSelectValue, int writeLength, int readLength, byte[] buffer)
            throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.read(chipSelect, chipSelectValue, writeLength, readLength, buffer);
    }

    public int jtagWriteRead(boolean isDr, int writeLength, byte[] writeBuffer, int readLength, byte[] readBuffer)
            throws JTagException {
        if (!chipEntity.getChipType().isSupportJTAG()) {
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.shiftBits(isDr, writeLength, writeBuffer, readLength, readBuffer);
    }

    /**
     * Returns the count from the session's readFifo. dataLen is not checked against dataBuffer's
     * size here.
     */
    public int ch346ReadData(byte[] dataBuffer, int dataLen) throws CH346LibException {
        if (chipEntity.getChipType() != ChipType.CHIP_CH346C_M0_M1) {
            throw new CH346LibException("The current chip is not CH346");
        }
        return ch346Controller.readFifo(dataBuffer, dataLen);
    }

    /**
     * Read by dataListener on each arrival rather than captured in open(), so it can be replaced
     * at any time. Data arriving while it is null is lost.
     */
    private SerialDataCallback serialDataCallback;

    public void setSerialDataCallback(SerialDataCallback serialDataCallback) {
        this.serialDataCallback = serialDataCallback;
    }

    /**
     * Needs open() first, because the chip-type check dereferences chipEntity.
     */
    public void setDataFifoListener(DataFifoListener dataFifoListener) throws CH346LibException {
        if (chipEntity.getChipType() != ChipType.CHIP_CH346C_M0_M1) {
            throw new CH346LibException("The current chip is not CH346");
        }
        ch346Controller.setFifoListener(dataFifoListener);
    }

    public boolean ch346Control(byte mode) throws CH346LibException {
        if (chipEntity.getChipType() != ChipType.CHIP_CH346C_M0_M1) {
            throw new CH346LibException("The current chip is not CH346");
        }
        return ch346Controller.setMode(mode);
    }

    /**
     * Unlike every other function, GPIO calls do no chip-type check and never read chipEntity
     * before delegating.
     */
    public boolean gpioSetPins(byte enable, byte dir, byte value) throws GPIOException {
        return gpioController.writeStatus(enable, dir, value);
    }

    /**
     * All I2C methods share this isSupportI2C gate and throw I2CException on chips without I2C.
     */
    public boolean i2cControl(int mode) throws I2CException {
        if(!chipEntity.getChipType().isSupportI2C()){
            throw new I2CException("this usb device not support I2C");
        }
        return i2cController.setAckClockMode(mode);
    }

    /**
     * Port settings go to the controller unvalidated. Its boolean result is returned as the
     * success flag.
     */
    public boolean uartConfigure(int serialIndex, int baudRate, int byteSize, int stopBits, int parity, boolean enableFlowControl)
            throws UartException {
        if(!chipEntity.getChipType().isSupportUART()){
            throw new UartException("this usb device not support Uart");
        }
        return uartController.setBaudAndFlow(serialIndex, baudRate, byteSize, stopBits, parity, enableFlowControl);
    }

    public boolean uartSetDtr(int serialIndex, boolean enableDTR)
            throws UartException {
        if(!chipEntity.getChipType().isSupportUART()){
            throw new UartException("this usb device not support Uart");
        }
        return uartController.setDtr(serialIndex, enableDTR);
    }

    /**
     * Delegates a combined write-then-read to the I2C controller. readLength may be zero when only
     * a write is wanted, as far as the controller allows.
     */
    public boolean i2cWriteStream(int writeLength, byte[] writeBuffer, int readLength, byte[] readBuffer)
            throws I2CException {
        if(!chipEntity.getChipType().isSupportI2C()){
            throw new I2CException("this usb device not support I2C");
        }
        return i2cController.writeStream(writeLength, writeBuffer, readLength, readBuffer);
    }

    public boolean spiInit(SPIConfig spiCfg) throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.configure(spiCfg);
    }

    /**
     * offsetAddr and dataLen are forwarded as given; the EEPROM type decides how the controller
     * addresses the device.
     */
    public boolean i2cReadEeprom(EEPROM_TYPE eepromType, int offsetAddr, int dataLen, byte[] buffer)
            throws I2CException {
        if(!chipEntity.getChipType().isSupportI2C()){
            throw new I2CException("this usb device not support I2C");
        }
        return i2cController.readEeprom(eepromType, offsetAddr, dataLen, buffer);
    }

    /**
     * Forwards the chip-select and delay fields to the controller's writeConfigPacket. Its boolean
     * result is returned unchanged.
     */
    public boolean spiSetup(short enableSelect, short chipSelect, int autoDeactivate, int activeDelay, int deactivateDelay)
            throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.writeConfigPacket(enableSelect, chipSelect, autoDeactivate, activeDelay, deactivateDelay);
    }

    /**
     * close() calls this with false for CH346 chips, so it must still run while the connection is
     * open.
     */
    public boolean ch346Enable(boolean enable) throws CH346LibException {
        if (chipEntity.getChipType() != ChipType.CHIP_CH346C_M0_M1) {
            throw new CH346LibException("The current chip is not CH346");
        }
        return ch346Controller.setFifoEnabled(enable);
    }

    /**
     * ioBuffer is used in both directions: the controller writes length bytes from it and puts the
     * read data back into it.
     */
    public boolean spiWriteRead(boolean chipSelect, int chipSelectValue, int length, byte[] ioBuffer)
            throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.writeRead(chipSelect, chipSelectValue, length, ioBuffer);
    }

    /**
     * Gated on JTAG support like every JTAG method; the TMS bytes and bit counts go to
     * writeTmsSequence unchanged.
     */
    public boolean jtagTmsChange(byte[] tmsNumber, int tmsValue, int tdiBitNumber)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.writeTmsSequence(tmsNumber, tmsValue, tdiBitNumber);
    }

    public boolean jtagIoScan(byte[] tmsNumber, int tdiDataLen, boolean tmsNumberNecessary)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.scan(tmsNumber, tdiDataLen, tmsNumberNecessary);
    }

    /**
     * nSync and isEnd pass straight to scanBits. The boolean result is the controller's.
     */
    public boolean jtagIoScanT(byte[] cmd, int dwBitNum, boolean nSync, boolean isEnd) throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.scanBits(cmd, dwBitNum, nSync, isEnd);
    }

    public int jtagBitReadIr(int byteNumber, byte[] outByte)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.readBits(byteNumber, outByte);
    }

    /**
     * Returns an int from writeStreamAck, unlike i2cWriteStream, which returns a boolean.
     */
    public int i2cWriteStreamAck(int writeLength, byte[] writeBuffer, int readLength, byte[] readBuffer)
            throws I2CException {
        if(!chipEntity.getChipType().isSupportI2C()){
            throw new I2CException("this usb device not support I2C");
        }
        return i2cController.writeStreamAck(writeLength, writeBuffer, readLength, readBuffer);
    }

    /**
     * Same arguments as jtagWriteRead, but delegates to the controller's shiftBitsFast.
     */
    public int jtagWriteReadFast(boolean isDr, int writeLength, byte[] writeBuffer, int readLength, byte[] readBuffer)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.shiftBitsFast(isDr, writeLength, writeBuffer, readLength, readBuffer);
    }

    /**
     * Delegates to the session's resetChip after the exact CH346 type check.
     */
    public boolean ch346Ready() throws CH346LibException {
        if (chipEntity.getChipType() != ChipType.CHIP_CH346C_M0_M1) {
            throw new CH346LibException("The current chip is not CH346");
        }
        return ch346Controller.resetChip();
    }

    public boolean i2cSetDriveMode(byte mode) throws I2CException {
        if(!chipEntity.getChipType().isSupportI2C()){
            throw new I2CException("this usb device not support I2C");
        }
        return i2cController.setAckPolarity(mode);
    }

    public boolean i2cSetAckDelay(int times) throws I2CException {
        if(!chipEntity.getChipType().isSupportI2C()){
            throw new I2CException("this usb device not support I2C");
        }
        return i2cController.setAckDelay(times);
    }

    public boolean uartSetRts(int serialIndex, boolean enableRTS)
            throws UartException {
        if(!chipEntity.getChipType().isSupportUART()){
            throw new UartException("this usb device not support Uart");
        }
        return uartController.setRts(serialIndex, enableRTS);
    }

    /**
     * Same gate and argument order as i2cReadEeprom; buffer holds the bytes to be written.
     */
    public boolean i2cWriteEeprom(EEPROM_TYPE eepromType, int offsetAddr, int dataLen, byte[] buffer) throws I2CException {
        if(!chipEntity.getChipType().isSupportI2C()){
            throw new I2CException("this usb device not support I2C");
        }
        return i2cController.writeEeprom(eepromType, offsetAddr, dataLen, buffer);
    }

    public boolean i2cSetStretch(boolean enabled) throws I2CException {
        if(!chipEntity.getChipType().isSupportI2C()){
            throw new I2CException("this usb device not support I2C");
        }
        return i2cController.setAckEnabled(enabled);
    }

    /**
     * packLength is forwarded with the total length, and the controller decides how the data is
     * split into packets.
     */
    public boolean spiWrite(boolean chipSelect, int chipSelectValue, int length, int packLength, byte[] data)
            throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.write(chipSelect, chipSelectValue, length, packLength, data);
    }

    public boolean ch346WriteData(byte[] buffer, int dataLen) throws CH346LibException {
        if (chipEntity.getChipType() != ChipType.CHIP_CH346C_M0_M1) {
            throw new CH346LibException("The current chip is not CH346");
        }
        return ch346Controller.write(buffer, dataLen);
    }

    /**
     * Returns nothing: it clears the session's FIFO and surfaces only the type-check exception.
     */
    public void ch346Reset() throws CH346LibException {
        if (chipEntity.getChipType() != ChipType.CHIP_CH346C_M0_M1) {
            throw new CH346LibException("The current chip is not CH346");
        }
        ch346Controller.clearFifo();
    }

    /**
     * nTMS is handed to the controller's initChip unchanged.
     */
    public boolean jtagInit(byte nTMS) throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.initChip(nTMS);
    }

    public boolean i2cSetDelay(int maxDelaymS) throws I2CException {
        if(!chipEntity.getChipType().isSupportI2C()){
            throw new I2CException("this usb device not support I2C");
        }
        return i2cController.setTimeout(maxDelaymS);
    }

    public boolean jtagBitWriteDr(int byteNumber, byte[] outByte)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.writeAllBits(byteNumber, outByte);
    }

    public boolean jtagResetTrst(boolean enabled) throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.setShiftMode(enabled);
    }

    /**
     * Returns the session's FIFO count as an int.
     */
    public int ch346Status() throws CH346LibException {
        if (chipEntity.getChipType() != ChipType.CHIP_CH346C_M0_M1) {
            throw new CH346LibException("The current chip is not CH346");
        }
        return ch346Controller.getFifoCount();
    }

    /**
     * value goes to the controller's sendStep unchanged.
     */
    public boolean jtagSwitchTapState(byte value)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.sendStep(value);
    }

    public boolean jtagBitWriteIr(int byteNumber, byte[] outByte)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.readAllBits(byteNumber, outByte);
    }

    public boolean spiSetAutoCs(boolean enabled) throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.setDeactivateCs(enabled);
    }

    /**
     * Returns the byte array built by the controller's buildStateBytes rather than a status.
     */
    public byte[] jtagClockTms(int dwDataLen)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.buildStateBytes(dwDataLen);
    }

    public int jtagByteReadDr(int nSetNum, byte[] nByte)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.writeBitsFast(nSetNum, nByte);
    }

    /**
     * Like gpioSetPins, this makes no capability check.
     */
    public GPIOStatus getGpioStatus() throws GPIOException {
        return gpioController.readStatus();
    }

    public boolean spiChangeCs(byte chipSelect) throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.setChipSelect(chipSelect);
    }

    /**
     * The frequency in Hz is passed unchanged to setSpeed.
     */
    public boolean spiSetFrequency(int iSpiSpeedHz) throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.setSpeed(iSpiSpeedHz);
    }

    public byte jtagGetConfig() throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.readConfig();
    }

    public int jtagByteReadIr(int byteNumber, byte[] outByte)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.readBitsFast(byteNumber, outByte);
    }

    public boolean spiControlFlag(byte enabled) throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.setStreamMode(enabled);
    }

    /**
     * Returns the single byte produced by buildFlagByte.
     */
    public byte jtagIdleClock() throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.buildFlagByte();
    }

    public boolean jtagByteWriteDr(int byteNumber, byte[] outByte)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.writeAllBitsFast(byteNumber, outByte);
    }

    public boolean jtagReset() throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.resetState();
    }

    public boolean jtagByteWriteIr(int byteNumber, byte[] outByte)
            throws JTagException {
        if(!chipEntity.getChipType().isSupportJTAG()){
            throw new JTagException("this usb device not support jtag");
        }
        return jtagController.readAllBitsFast(byteNumber, outByte);
    }

    /**
     * Both SPI configuration getters are gated on SPI support and return the controller's objects.
     */
    public SPIConfig getSpiConfig() throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.getConfig();
    }

    public StreamHwConfig getStreamHwConfig() throws SPIException {
        if(!chipEntity.getChipType().isSupportSPI()){
            throw new SPIException("this usb device not support SPI");
        }
        return spiController.getHwStreamConfig();
    }

    /**
     * Can be called even if open() never ran or failed part way, because every field it touches is
     * null-checked and the task map is empty then.
     */
    public void close() {
        // shutdown() below does not interrupt running tasks, so ending each reader relies on these
        // stop() calls happening first.
        for(BulkReader mBulkReader : transferTasks.values()){
            if(mBulkReader != null){
                mBulkReader.stop();
            }
        }
        if(readLoop != null) {
            readLoop.stop();
        }
        if(executor != null) {
            executor.shutdown();
        }
        // The CH346 FIFO is disabled while the connection is still open. Any CH346LibException is
        // swallowed so the connection is still closed afterwards.
        if(chipEntity != null && chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1){
            try {
                ch346Enable(false);
            } catch (CH346LibException ignored) {}
        }
        // A connection supplied through the second constructor stays open for its owner.
        if (ownsConnection && usbConnection != null) {
            usbConnection.close();
        }
    }

    public ChipEntity getChipEntity() {
        return chipEntity;
    }

    /**
     * Returns the count declared by the chip type, not the number of serial entries in chipEntity.
     */
    public int getSerialCount() throws UartException {
        if(!chipEntity.getChipType().isSupportUART()){
            throw new UartException("this usb device not support Uart");
        }
        return chipEntity.getChipType().getSerialCount();
    }

    /**
     * The steps must run in this order: connection, chip type, chipEntity, then the interface
     * claims before any reader starts a transfer. A ChipException thrown part way leaves the
     * connection and any claimed interfaces open until close() is called.
     */
    public void open() throws ChipException {
        if (ownsConnection) {
            // open the USB device
            usbConnection = usbManager.openDevice(usbDevice);
            // Only reached when this object owns the connection; openDevice returns null on
            // failure, and open() stops here.
            if (usbConnection == null) {
                throw new ChipException("open device fail!");
            }
        }
        // An unrecognised device gives a null type and aborts before chipEntity is set.
        ChipType chipType = ChipDetector.findChipType(usbDevice);
        if (chipType == null) {
            throw new ChipException("init get chip type fail");
        }
        chipEntity = ChipEntityFactory.createEntity(usbDevice, chipType);
        if (chipEntity == null) {
            throw new ChipException("get chipEntity fail");
        }
        // UART
        if (chipType.isSupportUART()) {
            // The record store is sized by the chip type's serial count and must exist before
            // attach() receives it.
            spiConfigHelper.createRecord(usbDevice, chipType.getSerialCount());
            uartController.attach(chipEntity, usbConnection, usbDevice, spiConfigHelper);
            //claim interface
            for (SerialEntry serialEntry : chipEntity.getSerialEntries()) {
                //INT interface
                if (serialEntry.getIntUsbInterface() != null) {
                    // With force set to true, Android disconnects any kernel driver from the
                    // interface. Any failed claim aborts open().
                    if (!usbConnection.claimInterface(serialEntry.getIntUsbInterface(), true)) {
                        throw new ChipException("claim serial IntUsbInterface fail");
                    }
                }
                //BULK interface
                if (!usbConnection.claimInterface(serialEntry.getUsbInterface(), true)) {
                    throw new ChipException("claim serial BulkUsbInterface fail");
                }
            }
            //init thread pool
            executor = new ThreadPoolExecutor(chipType.getSerialCount() * 2 + 1,
                    chipType.getSerialCount() * 2 + 1,
                    5,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(8),
                    Executors.defaultThreadFactory(),
                    new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            // Rejected tasks are only logged and never run. The pool is fixed at
                            // serialCount*2+1 threads, and since core equals max the 5-second
                            // keep-alive never applies. For example, with 2 serials that each have
                            // an interrupt endpoint, 2 INT readers, 2 BULK readers and the
                            // dispatcher fill all 5 threads; further tasks wait in the 8-slot
                            // queue.
                            LogUtil.log("ThreadPool rejected");
                        }
                    });
            // start transfer task
            BulkReader task;
            // Each serial entry gets an INT reader only if it has an interrupt endpoint, and
            // always a BULK reader on its in endpoint. The third BulkReader argument differs
            // between the two readers.
            for (SerialEntry serialEntry : chipEntity.getSerialEntries()) {
                if (serialEntry.getIntEndpoint() != null) {
                    task = new BulkReader(usbConnection, serialEntry.getIntEndpoint(), false);
                    // Locale.US keeps the id digits as ASCII, so the map keys do not depend on the
                    // device locale.
                    transferTasks.put(String.format(Locale.US, "INT %d", serialEntry.getSerialId()), task);
                    executor.execute(task);
                }
                task = new BulkReader(usbConnection, serialEntry.getInEndpoint(), true);
                transferTasks.put(String.format(Locale.US, "BULK %d", serialEntry.getSerialId()), task);
                executor.execute(task);
            }
            readLoop = new ReceiveDispatcher();
            // The listener is handed to the dispatcher before it is submitted, so it has a target
            // from its first delivery.
            readLoop.start(dataListener);
            executor.execute(readLoop);
        }

        // SPI
        if (chipEntity.getSpiEntry() != null) {
            // The SPI interface is claimed whenever the chip has an SPI entry, whether or not it
            // supports UART.
            if (!usbConnection.claimInterface(chipEntity.getSpiEntry().getUsbInterface(), true)) {
                throw new ChipException("claim SPI BulkUsbInterface fail");
            }
        }
        // CH346 opens only its session and skips readChipStatus and the GPIO, I2C, JTAG and SPI
        // init calls. Every other chip must pass readChipStatus before those four controllers get
        // the shared connection.
        if (chipType == ChipType.CHIP_CH346C_M0_M1) {
            ch346Controller.open(chipEntity, usbConnection, usbDevice, chipType);
        } else {
            if (!ChipStatusReader.readChipStatus(chipEntity, usbConnection)) {
                throw new ChipException("init chip fail");
            }
            gpioController.init(chipEntity, usbConnection, usbDevice, chipType);
            i2cController.init(chipEntity, usbConnection, usbDevice, chipType);
            jtagController.init(chipEntity, usbConnection, usbDevice, chipType);
            spiController.init(chipEntity, usbConnection, usbDevice, chipType);
        }
    }
}
