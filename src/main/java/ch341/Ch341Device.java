package ch341;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch341lib.exception.CH341LibException;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.exception.ChipException;

/**
 * CH341 USB 设备管理类
 * 封装设备打开、关闭和各种操作
 */
public class Ch341Device {
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbEndpoints endpoints;
    private Ch341Chip chip;
    /**
     * Set only at the end of open, after the chip answers. Every operation except close and isOpen
     * throws until then.
     */
    private boolean initialized = false;

    public Ch341Device(UsbManager manager, UsbDevice device) {
        this.usbDevice = device;
        this.usbManager = manager;
    }

    /**
     * 查找端点
     */
    private UsbEndpoints findEndpoints() throws ChipException {
        // Only interface id 0 is searched. If it has several bulk endpoints in one direction, the
        // last one scanned wins.
        UsbEndpoints endpoints = new UsbEndpoints();
        int interfaceCount = this.usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface iface = this.usbDevice.getInterface(i);
            int endpointCount = iface.getEndpointCount();
            int ifaceId = iface.getId();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = iface.getEndpoint(j);
                if (ifaceId == 0) {
                    // Recorded inside the endpoint loop, so an interface 0 with no endpoints is
                    // never recorded and the completeness check fails.
                    endpoints.setUsbInterface(iface);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpoints.setInEndpoint(endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpoints.setOutEndpoint(endpoint);
                        }
                    }
                }
            }
        }
        // Interrupt and control endpoints do not count. Interface 0 must offer both a bulk IN and
        // a bulk OUT endpoint, or this throws.
        if (!endpoints.isComplete()) {
            throw new ChipException("ch341 entity invalid!");
        }
        return endpoints;
    }

    public int getVersion() throws CH341LibException {
        // Each operation repeats this guard, so no call reaches Ch341Chip before open has
        // succeeded.
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        // Ch341Chip is called statically, so it acts on whatever endpoints the most recent
        // Ch341Chip.init call received.
        return Ch341Chip.getVersion();
    }

    public void configure(int arg1, int arg2) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        Ch341Chip.configure(arg1, arg2);
    }

    public boolean writeByte(byte arg1) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeByte(arg1);
    }

    public boolean writeBytePair(byte arg1, byte arg2) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeBytePair(arg1, arg2);
    }

    public boolean setMode(int arg1) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.setMode(arg1);
    }

    public boolean writeTriple(int arg1, int arg2, int arg3) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeTriple(arg1, arg2, arg3);
    }

    public boolean writeBlock(int arg1, int arg2, byte[] data) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeBlock(arg1, arg2, data);
    }

    public boolean writeBlockPair(int arg1, int arg2, byte[] data1, byte[] data2) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeBlockPair(arg1, arg2, data1, data2);
    }

    public boolean writeMixed(int arg1, byte[] data1, int arg2, byte[] data2) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeMixed(arg1, data1, arg2, data2);
    }

    public boolean writeEeprom(EEPROM_TYPE type, int addr, int length, byte[] data) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeEeprom(type, addr, length, data);
    }

    public boolean writeArray(byte[] data, int length) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeArray(data, length);
    }

    public boolean writeArrayWithFill(byte[] data, int length, byte fill) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeArrayWithFill(data, length, fill);
    }

    public boolean isBusy() throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.isBusy();
    }

    public boolean writeFlag(byte pattern) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.writeFlag(pattern);
    }

    public boolean selectChannel(int channel) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.selectChannel(channel);
    }

    public boolean readEeprom(EEPROM_TYPE type, int addr, int length, byte[] data) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.readEeprom(type, addr, length, data);
    }

    public boolean readArray(byte[] data, int length) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.readArray(data, length);
    }

    public boolean readArrayWithFill(byte[] data, int length, byte fill) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.readArrayWithFill(data, length, fill);
    }

    public boolean checkFlag(byte pattern) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.checkFlag(pattern);
    }

    public boolean readBuffer(byte[] data, int length) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.readBuffer(data, length);
    }

    public boolean readBufferWithFill(byte[] data, int delay, byte fill) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.readBufferWithFill(data, delay, fill);
    }

    /**
     * 获取芯片信息
     */
    public byte[] getChipInfo() throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.getChipInfo();
    }

    public boolean sendArray(byte[] data, int length) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.sendArray(data, length);
    }

    public boolean sendArrayWithFill(byte[] data, int length, byte fill) throws CH341LibException {
        if (!this.initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.sendArrayWithFill(data, length, fill);
    }

    /**
     * 关闭设备
     */
    public void close() {
        // A second call returns at once, because the first one clears initialized.
        if (!this.initialized) {
            return;
        }
        if (this.connection != null) {
            this.connection.close();
        }
        this.initialized = false;
    }

    /**
     * 打开设备
     */
    public void open() throws ChipException, CH341LibException {
        // openDevice returns null when the device cannot be opened, for example without USB
        // permission. That case is reported as ChipException.
        this.connection = this.usbManager.openDevice(this.usbDevice);
        if (this.connection == null) {
            throw new ChipException("open device fail!");
        }
        try {
            // Throws before anything is claimed if interface 0 lacks either bulk endpoint.
            this.endpoints = findEndpoints();
            // Device and connection are stored after the search, because findEndpoints builds a fresh
            // holder without them.
            this.endpoints.setDevice(this.usbDevice);
            this.endpoints.setConnection(this.connection);
            // force=true detaches any kernel driver bound to the interface before claiming it.
            if (!this.connection.claimInterface(this.endpoints.getUsbInterface(), true)) {
                throw new ChipException("claim ch341 UsbInterface fail");
            }
            // Init runs only after the claim, so the chip's transfers go through a claimed interface.
            Ch341Chip.init(this.endpoints);
            // The chip info read confirms the device answers. On a null reply initialized stays false,
            // so all operations keep throwing.
            if (Ch341Chip.getChipInfo() == null) {
                throw new ChipException("get chip version fail");
            }
        } catch (Exception e) {
            this.connection.close();
            this.connection = null;
            throw e;
        }
        // Set last, so a failure at any earlier step leaves isOpen reporting false.
        this.initialized = true;
    }

    /**
     * 是否已打开
     */
    public boolean isOpen() {
        // True only between a successful open and the next close.
        return this.initialized;
    }
}
