/*
 * Keeps one shared registry of opened CH341 devices, keyed by UsbDevice, and offers
 * argument-checked calls that forward to each Ch341Device and return its result. init(Application)
 * must run first: it gets the UsbManager, creates the device map and registers a UsbStateReceiver.
 * That receiver reports attach, detach and permission events back here, where they are filtered
 * for CH341 chips and passed to the listener set with setUsbStateListener. Callers request
 * permission, call openDevice, use the CH34x* operations, then call closeDevice or close(Context).
 * A detach event closes the device and removes it from the map without any call from the caller.
 */
package cn.zenmerel.ch341lib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import cn.zenmerel.ch341lib.exception.CH341LibException;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.chip.ChipDetector;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.NoPermissionException;

import ch341.Ch341Device;
import log.LogUtil;
import log.UsbDeviceHelper;
import receiver.DeviceFilter;
import receiver.UsbStateReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements IUsbStateChange itself so that registerReceiver can hand this instance to the
 * receiver as its state listener.
 */
public class CH341Manager implements IUsbStateChange {

    //当前连接设备列表
    protected HashMap<UsbDevice, Ch341Device> devices;

    //usb manager
    protected UsbManager usbManager;

    //生成requestCode
    private final AtomicInteger requestCode = new AtomicInteger(111);

    //usb state receiver
    private UsbStateReceiver receiver;
    /**
     * The outside listener that gets the filtered USB events. It may be null, in which case events
     * are only logged.
     */
    private IUsbStateChange listener;
    /**
     * Guards registerReceiver and unregisterReceiver, so repeated calls to init or close register
     * or unregister the receiver at most once per cycle.
     */
    private boolean registered = false;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile CH341Manager instance;

    /**
     * The checks run in a fixed order: init was called, then permission is held, then whether the
     * device is already open. An already open device returns true without building a new
     * Ch341Device. If open() throws, the map is left unchanged. An entry that is present but no
     * longer open fails isConnected and is replaced by the new one.
     */
    public boolean openDevice(UsbDevice usbDevice) throws
                                                   CH341LibException,
                                                   NoPermissionException,
                                                   ChipException {
        if (usbManager == null) throw new CH341LibException("invoke method init() firstly in Application");

        if (!usbManager.hasPermission(usbDevice)) {
            throw new NoPermissionException("No permission: " + usbDevice.toString());
        }

        if (isConnected(usbDevice)) return true;
        Ch341Device device = new Ch341Device(usbManager, usbDevice);
        device.open();
        devices.put(usbDevice, device);
        return true;
    }

    @Override
    public void usbDeviceAttach(UsbDevice usbDevice) {
        // Only devices that ChipDetector accepts as CH341 are logged and forwarded; all other USB
        // events are ignored.
        if (ChipDetector.isCh341Device(usbDevice)) {
            LogUtil.log(String.format(Locale.getDefault(),
                    "device %s attach",
                    usbDevice.getDeviceName()));
            if (listener != null) {
                listener.usbDeviceAttach(usbDevice);
            }
        }
    }

    @Override
    public void usbDeviceDetach(UsbDevice usbDevice) {
        if (ChipDetector.isCh341Device(usbDevice)) {
            LogUtil.log(String.format(Locale.getDefault(),
                    "device %s detach",
                    usbDevice.getDeviceName()));

            // The device is closed and removed before the listener is told. By then
            // getConnectedDevices no longer lists it, and CH34x calls for it throw.
            disconnectPassive(usbDevice);
            if (listener != null) {
                listener.usbDeviceDetach(usbDevice);
            }
        }
    }

    @Override
    public void usbDevicePermission(UsbDevice usbDevice, boolean permission) {
        // Forwards the permission result from the receiver. openDevice still checks
        // usbManager.hasPermission itself, so it does not depend on this callback.
        if (ChipDetector.isCh341Device(usbDevice)) {
            LogUtil.log(String.format(Locale.getDefault(),
                    "device %s request permission result:" + permission,
                    usbDevice.getDeviceName()));
            if (listener != null) {
                listener.usbDevicePermission(usbDevice, permission);
            }
        }
    }

    private void registerReceiver(Context context) {
        if (registered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // A custom action string, added so the receiver also gets the permission-result broadcast
        // alongside the system attach and detach actions.
        filter.addAction("cn.zenmerel.uartlib.permission");
        receiver = new UsbStateReceiver();
        // On Android 13 (TIRAMISU) and later, the flag overload with RECEIVER_NOT_EXPORTED is
        // used. Older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        receiver.setStateListener(this);
        registered = true;
    }

    /**
     * Same close-and-remove steps as closeDevice, with a different log line, for detach events. An
     * unknown device is a no-op.
     */
    private void disconnectPassive(UsbDevice usbDevice) {
        LogUtil.log("passive disconnect " + usbDevice.getDeviceName());
        Ch341Device uart = devices.get(usbDevice);
        if (uart != null) {
            uart.close();
            devices.remove(usbDevice);
        }
    }

    /**
     * Does nothing if no receiver is registered. Clearing the flag lets a later init register a
     * new receiver.
     */
    private void unregisterReceiver(Context context) {
        if (!registered) return;
        //unregister
        context.unregisterReceiver(receiver);
        registered = false;
    }

    /**
     * Lazily creates the single instance, using double-checked locking on the class object. The
     * instance is not usable until init has been called on it.
     */
    public static CH341Manager getInstance() {
        if (instance == null) {
            synchronized (CH341Manager.class) {
                if (instance == null) {
                    instance = new CH341Manager();
                }
            }
        }
        return instance;
    }

    /**
     * Throws CH341LibException if usbDevice has no entry in the map, then requires 0 <= count <=
     * buffer.length and flag 0 or 1 before forwarding to writeArrayWithFill. Most CH34x methods
     * below follow this lookup-then-check pattern; a device removed by closeDevice or by a detach
     * event fails at the lookup.
     */
    public boolean CH34xEppRead(UsbDevice usbDevice, byte[] buffer,
                                int count, byte flag) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (buffer == null || count > buffer.length || count < 0 || flag < 0 || flag > 1) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.writeArrayWithFill(buffer, count, flag);
    }

    /**
     * count may be 0 or exactly buffer.length. The result comes from writeArray.
     */
    public boolean CH34xEppReadAddr(UsbDevice usbDevice, byte[] buffer,
                                    int count) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (buffer == null || count > buffer.length || count < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.writeArray(buffer, count);
    }

    /**
     * Takes the same checks as CH34xEppReadAddr and forwards to readArray.
     */
    public boolean CH34xEppReadData(UsbDevice usbDevice, byte[] buffer,
                                    int count) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (buffer == null || count > buffer.length || count < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.readArray(buffer, count);
    }

    /**
     * Only negative channels are rejected. Any upper limit is left to setEppAddress.
     */
    public boolean CH34xEppSetAddr(UsbDevice usbDevice, int channel) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (channel < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.setEppAddress(channel);
    }

    /**
     * Takes the same count and flag rules as CH34xEppRead and forwards to readArrayWithFill.
     */
    public boolean CH34xEppWrite(UsbDevice usbDevice, byte[] buffer,
                                 int count, byte flag) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (buffer == null || count > buffer.length || count < 0 || flag < 0 || flag > 1) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.readArrayWithFill(buffer, count, flag);
    }

    /**
     * Checks buffer and count as above, then returns readBuffer's result.
     */
    public boolean CH34xEppWriteAddr(UsbDevice usbDevice, byte[] buffer,
                                     int count) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (buffer == null || count > buffer.length || count < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.readBuffer(buffer, count);
    }

    /**
     * Checks buffer and count as above, then returns sendArray's result.
     */
    public boolean CH34xEppWriteData(UsbDevice usbDevice, byte[] buffer,
                                     int count) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (buffer == null || count > buffer.length || count < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.sendArray(buffer, count);
    }

    /**
     * Checks nothing beyond the connection and returns the int from getVersion as it is.
     */
    public int CH34xGetInput(UsbDevice usbDevice) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        return ch341Device.getVersion();
    }

    /**
     * Returns the connected device's isBusy() result.
     */
    public boolean CH34xInitMEM(UsbDevice usbDevice) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        return ch341Device.isBusy();
    }

    /**
     * iMode must be 0, 1 or 2. For example, 3 or -1 throws before setMode is reached.
     */
    public boolean CH34xInitParallel(UsbDevice usbDevice,
                                     byte iMode) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (iMode < 0 || iMode > 2) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.setMode(iMode);
    }

    /**
     * flag must be 0 or 1 and count must fit the buffer, then readBufferWithFill is called.
     */
    public boolean CH34xMEMReadData(UsbDevice usbDevice, byte[] buffer,
                                    int count, byte flag) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (buffer == null || count > buffer.length || count < 0 || flag < 0 || flag > 1) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.readBufferWithFill(buffer, count, flag);
    }

    /**
     * Same checks as CH34xMEMReadData, forwarding to sendArrayWithFill.
     */
    public boolean CH34xMEMWriteData(UsbDevice usbDevice, byte[] buffer,
                                     int count, byte flag) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (buffer == null || count > buffer.length || count < 0 || flag < 0 || flag > 1) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.sendArrayWithFill(buffer, count, flag);
    }

    /**
     * Requires a non-null eeType and buf, eeAddr >= 0 and 0 <= len <= buf.length, then returns
     * writeEeprom's result. eeAddr + len is not checked against any EEPROM size here.
     */
    public boolean CH34xReadEEPROM(UsbDevice usbDevice, EEPROM_TYPE eeType, int eeAddr, int len,
                                   byte[] buf) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (eeType == null || eeAddr < 0 || buf == null || len > buf.length || len < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.writeEeprom(eeType, eeAddr, len, buf);
    }

    /**
     * Any non-negative delay is passed to selectChannel.
     */
    public boolean CH34xSetDelaymS(UsbDevice usbDevice, int delay) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (delay < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.selectChannel(delay);
    }

    /**
     * Each of the three ints must be non-negative. Values larger than a byte are passed on as they
     * are.
     */
    public boolean CH34xSetOutput(UsbDevice usbDevice, int iEnable, int iSetDirOut,
                                  int iSetDataOut) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (iEnable < 0 || iSetDirOut < 0 || iSetDataOut < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.writeTriple(iEnable, iSetDirOut, iSetDataOut);
    }

    /**
     * Uses the same 0 to 2 range as CH34xInitParallel, forwarding to writeFlag.
     */
    public boolean CH34xSetParaMode(UsbDevice usbDevice, byte iMode) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (iMode < 0 || iMode > 2) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.writeFlag(iMode);
    }

    /**
     * Only the connection is checked. iMode goes to checkFlag as given.
     */
    public boolean CH34xSetStream(UsbDevice usbDevice, byte iMode) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        return ch341Device.checkFlag(iMode);
    }

    /**
     * Both timeouts must be non-negative. configure returns nothing, so a failure can only surface
     * as an exception from it.
     */
    public void CH34xSetTimeout(UsbDevice usbDevice, int iWriteTimeout,
                                int iReadTimeout) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (iWriteTimeout < 0 || iReadTimeout < 0) {
            throw new CH341LibException("Parameter error");
        }
        ch341Device.configure(iWriteTimeout, iReadTimeout);
    }

    /**
     * Because the parameters are signed bytes, the < 0 test also rejects 0x80 to 0xFF. For
     * example, (byte) 0x80 is -128 and throws.
     */
    public boolean CH34xSet_D5_D0(UsbDevice usbDevice, byte iSetDirOut,
                                  byte iSetDataOut) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (iSetDirOut < 0 || iSetDataOut < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.writeBytePair(iSetDirOut, iSetDataOut);
    }

    /**
     * Only the connection is checked. The lengths and buffers go straight to writeMixed.
     */
    public boolean CH34xStreamI2C(UsbDevice usbDevice, int iWriteLength,
                                  byte[] iWriteBuffer, int iReadLength,
                                  byte[] oReadBuffer) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        return ch341Device.writeMixed(iWriteLength, iWriteBuffer, iReadLength, oReadBuffer);
    }

    /**
     * iLength must lie between 0 and ioBuffer.length. iChipSelect is passed on unchecked.
     */
    public boolean CH34xStreamSPI4(UsbDevice usbDevice, int iChipSelect, int iLength,
                                   byte[] ioBuffer) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (iLength < 0 || ioBuffer == null || iLength > ioBuffer.length) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.writeBlock(iChipSelect, iLength, ioBuffer);
    }

    /**
     * Both buffers must hold at least iLength bytes. For example, iLength 8 with a 4-byte
     * oReadBuffer throws.
     */
    public boolean CH34xStreamSPI5(UsbDevice usbDevice, int iChipSelect, int iLength,
                                   byte[] iWriteBuffer,
                                   byte[] oReadBuffer) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (iLength < 0 || iWriteBuffer == null || oReadBuffer == null || iLength > iWriteBuffer.length ||
                iLength > oReadBuffer.length) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.writeBlockPair(iChipSelect, iLength, iWriteBuffer, oReadBuffer);
    }

    /**
     * Uses the same argument rules as CH34xReadEEPROM, forwarding to readEeprom.
     */
    public boolean CH34xWriteEEPROM(UsbDevice usbDevice, EEPROM_TYPE eeType, int eeAddr, int len,
                                    byte[] buf) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        if (eeType == null || eeAddr < 0 || buf == null || len > buf.length || len < 0) {
            throw new CH341LibException("Parameter error");
        }
        return ch341Device.readEeprom(eeType, eeAddr, len, buf);
    }

    /**
     * Returns the array from getChipInfo unchanged.
     */
    public byte[] CH34x_GetChipVersion(UsbDevice usbDevice) throws CH341LibException {
        Ch341Device ch341Device = devices.get(usbDevice);
        if (ch341Device == null) throw new CH341LibException("the usbDevice isn't connected");
        return ch341Device.getChipInfo();
    }

    /**
     * 关闭所有已连接的设备并取消注册广播
     */
    public void close(Context context) {
        // Loops over the copied list from getConnectedDevices, not over devices.keySet().
        // closeDevice removes entries, which would break iteration over the live key set.
        for (UsbDevice device : getConnectedDevices()) {
            closeDevice(device);
        }
        unregisterReceiver(context);
    }

    /**
     * 关闭单个设备
     *
     * @param usbDevice usbDevice
     */
    public void closeDevice(UsbDevice usbDevice) {
        // Closes and removes the device if it is in the map. An unknown device only produces the
        // log line.
        LogUtil.log("disconnect " + usbDevice.getDeviceName());
        Ch341Device uart = devices.get(usbDevice);
        if (uart != null) {
            uart.close();
            devices.remove(usbDevice);
        }
    }

    /**
     * 返回设备列表
     *
     * @return 设备列表
     */
    public ArrayList<UsbDevice> enumDevice() throws CH341LibException {
        // Returns DeviceFilter.listOtherDevices(usbManager) as it is.
        if (usbManager == null) throw new CH341LibException("invoke method init() firstly in Application");
        return DeviceFilter.listOtherDevices(usbManager);
    }

    /**
     * 返回当前连接设备列表
     *
     * @return 设备列表
     */
    public ArrayList<UsbDevice> getConnectedDevices() {
        // The returned list is a snapshot copy. Later opens or removals do not change it, and
        // changing it does not touch the map.
        Set<UsbDevice> set = devices.keySet();
        ArrayList<UsbDevice> list = new ArrayList<>(set);
        LogUtil.log("current connected device count：" + list.size());
        return list;
    }

    /**
     * 是否有USB权限
     *
     * @param usbDevice usbDevice
     * @return true/false
     */
    public boolean hasPermission(UsbDevice usbDevice) throws CH341LibException {
        // Needs init first. The check itself is done by UsbDeviceHelper.hasUsbPermission.
        if (this.usbManager == null) throw new CH341LibException("invoke method init() firstly");
        return UsbDeviceHelper.hasUsbPermission(this.usbManager, usbDevice);
    }

    /**
     * 库初始化
     *
     * @param application Application
     */
    public void init(Application application) {
        // A second call replaces devices with a new empty map. The receiver stays registered only
        // once because of the registered flag.
        this.usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        devices = new HashMap<>();
        registerReceiver(application);
    }

    /**
     * Both conditions are needed: the device must be in the map and its isOpen() must report true.
     */
    public boolean isConnected(UsbDevice usbDevice) {
        Ch341Device device = devices.get(usbDevice);
        if (device == null) return false;
        return device.isOpen();
    }

    /**
     * 请求USB权限
     *
     * @param context   context
     * @param usbDevice usbDevice
     */
    public void requestPermission(Context context, UsbDevice usbDevice) throws CH341LibException {
        // Asks for permission only when it is missing. Each request takes the next request code:
        // 111, then 112, and so on.
        if (this.usbManager == null) throw new CH341LibException("invoke method init() firstly");
        if (!UsbDeviceHelper.hasUsbPermission(this.usbManager, usbDevice)) {
            UsbDeviceHelper.requestPermission(this.usbManager, context, usbDevice, requestCode.getAndIncrement());
        }
    }

    /**
     * Replaces any earlier listener. Passing null stops forwarding.
     */
    public void setUsbStateListener(IUsbStateChange listener) {
        this.listener = listener;
    }
}
