/*
 * Manages USB access to supported chip devices. init obtains the UsbManager and registers a
 * broadcast receiver that reports attach, detach and permission events back to this object, which
 * filters them through ChipDetector and forwards them to an optional app listener. openDevice
 * needs init and granted permission first, then opens a Ch347Device and records it in
 * connectedDevices keyed by its UsbDevice. Every serial, GPIO and close call looks the device up
 * in that map and throws CH347LibException when it is absent. Detach events, closeDevice and
 * close(Context) close the device and remove its entry, and close(Context) also unregisters the
 * receiver.
 */
package cn.zenmerel.ch347lib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.base.uart.SerialDataCallback;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.chip.ChipDetector;
import cn.zenmerel.ch347lib.core.Ch347Device;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.GPIOException;
import cn.zenmerel.ch347lib.exception.NoPermissionException;
import cn.zenmerel.ch347lib.exception.UartException;

import log.LogUtil;
import log.UsbDeviceHelper;
import receiver.DeviceFilter;
import receiver.UsbStateReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractManager implements IUsbStateChange {
    /**
     * Null until init runs; openDevice, enumDevice, hasPermission and requestPermission throw
     * CH347LibException while it is null.
     */
    protected UsbManager usbManager;

    private UsbStateReceiver receiver;
    /**
     * Keeps init from registering the receiver twice and keeps unregisterUsbReceiver from
     * unregistering a receiver that is not registered.
     */
    private boolean registered = false;
    private IUsbStateChange stateListener;
    /**
     * Supplies a distinct request code to each permission request, starting at 110 and rising by
     * one per call; getAndIncrement is atomic, so concurrent callers never get the same code.
     */
    private AtomicInteger requestCounter = new AtomicInteger(110);
    /**
     * A key is present only after Ch347Device.open succeeded, and it is removed once that device
     * is closed; isConnected is just a lookup in this map.
     */
    protected HashMap<UsbDevice, Ch347Device> connectedDevices = new HashMap<>();

    /**
     * 注册广播
     *
     * @param context
     */
    private void registerUsbReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The custom action lets the same receiver also deliver permission results, which arrive
        // through usbDevicePermission.
        intentFilter.addAction("cn.zenmerel.uartlib.permission");
        receiver = new UsbStateReceiver();
        // From TIRAMISU on, the export flag is passed; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out, which matters because the permission action is a custom string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
        registered = true;
        // Makes this manager the target of the receiver's attach, detach and permission callbacks.
        receiver.setStateListener(this);
    }

    /**
     * {@link BroadcastReceiver} 关闭设备
     *
     * @param usbDevice
     */
    private void disconnectPassively(UsbDevice usbDevice) {
        LogUtil.log("passive disconnect " + usbDevice.getDeviceName());
        // A device that was never opened or is already closed has no entry, so its detach only
        // logs.
        Ch347Device device = connectedDevices.get(usbDevice);
        if (device != null) {
            device.close();
            connectedDevices.remove(usbDevice);
        }
    }

    /**
     * 设备插入
     *
     * @param usbDevice
     */
    @Override
    public void usbDeviceAttach(UsbDevice usbDevice) {
        // Events for devices that ChipDetector rejects are dropped without logging or forwarding.
        if (ChipDetector.isSupportedDevice(usbDevice)) {
            LogUtil.log(String.format(Locale.getDefault(), "device %s attach", usbDevice.getDeviceName()));
            if (stateListener != null) {
                stateListener.usbDeviceAttach(usbDevice);
            }
        }
    }

    /**
     * 设备拔出
     *
     * @param usbDevice
     */
    @Override
    public void usbDeviceDetach(UsbDevice usbDevice) {
        if (ChipDetector.isSupportedDevice(usbDevice)) {
            LogUtil.log(String.format(Locale.getDefault(), "device %s detach", usbDevice.getDeviceName()));
            //被动断开
            disconnectPassively(usbDevice);
            if (stateListener != null) {
                stateListener.usbDeviceDetach(usbDevice);
            }
        }
    }

    /**
     * 设备权限
     *
     * @param usbDevice
     */
    @Override
    public void usbDevicePermission(UsbDevice usbDevice, boolean granted) {
        if (ChipDetector.isSupportedDevice(usbDevice)) {
            LogUtil.log(String.format(Locale.getDefault(), "device %s request permission result:" + granted, usbDevice.getDeviceName()));
            if (stateListener != null) {
                stateListener.usbDevicePermission(usbDevice, granted);
            }
        }
    }

    /**
     * Returns true both for a fresh open and for a device that was already connected; on failure
     * it throws instead of returning false.
     */
    public boolean openDevice(UsbDevice usbDevice) throws CH347LibException, NoPermissionException, ChipException {
        if (usbManager == null) {
            throw new CH347LibException("invoke method init() firstly in Application");
        }
        //没有权限
        if (!usbManager.hasPermission(usbDevice)) {
            throw new NoPermissionException("No permission: " + usbDevice.toString());
        }
        // A repeated open keeps the existing Ch347Device rather than opening the hardware a second
        // time.
        if (isConnected(usbDevice)) {
            return true;
        }
        Ch347Device device = new Ch347Device(usbManager, usbDevice);
        try {
            device.open();
        } catch (ChipException e) {
            // Closing here releases whatever open acquired before it failed, and the device is
            // never put into connectedDevices.
            device.close();
            throw e;
        }
        connectedDevices.put(usbDevice, device);
        return true;
    }

    /**
     * 应用退出销毁
     */
    private void unregisterUsbReceiver(Context context) {
        // The flag is cleared before unregistering, so a second call does nothing.
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * 查询并返回指定设备上的GPIO数量。
     * 实现思路如下：
     * 1. 根据提供的{@code usbDevice}参数查找对应的已连接设备。
     * 2. 如果找到了该设备，返回固定的GPIO数量8。
     * 3. 如果没有找到指定的已连接设备，则抛出异常表明问题所在。
     *
     * @param usbDevice 待查询GPIO数量的目标USB设备。
     * @return 返回所查设备上的GPIO引脚数量。
     * @throws Exception 当指定的目标设备未连接时，抛出此异常。
     */
    public int queryGPIOCount(UsbDevice usbDevice) throws Exception {
        //1、通过usbDevice对象找到uartAbstractDevice
        Ch347Device device = connectedDevices.get(usbDevice);
        // Only the connection is checked; the count is a fixed 8 whatever the chip type.
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        } else {
            return 8;
        }
    }

    /**
     * 设置串口参数
     *
     * @param usbDevice
     * @param serialIndex 需要设置参数的串口索引
     * @param baudRate    波特率
     * @param dataBits    数据位
     * @param stopBits    停止位
     * @param parity      奇偶校验
     * @param flowControl 流控
     * @return 串口参数是否设置成功
     * @throws CH347LibException 如果 USB 设备未连接，则抛出该异常。
     * @throws UartException     若给定的串口索引超出范围，则抛出该异常。
     */
    public boolean setSerialParameter(UsbDevice usbDevice, int serialIndex, int baudRate, int dataBits, int stopBits, int parity, boolean flowControl) throws CH347LibException, UartException {
        //1、通过usbDevice对象找到uartAbstractDevice
        Ch347Device device = connectedDevices.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        } else {
            //1.1、比较当前串口
            int serialCount = device.getChipEntity().getChipType().getSerialCount();
            //比较当前串口
            if (serialIndex < 0 || serialIndex >= serialCount) {
                throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
            //2、设置参数
            return device.uartConfigure(serialIndex, baudRate, dataBits, stopBits, parity, flowControl);
        }
    }

    /**
     * 释放上下文注册事件
     * @param context
     */
    public void close(Context context) {
        // Iterates a copied list because closeDevice removes entries from the map, and removing
        // while iterating its keySet directly would throw ConcurrentModificationException.
        ArrayList<UsbDevice> connectedDevices = getConnectedDevices();
        for (UsbDevice connectedDevice : connectedDevices) {
            closeDevice(connectedDevice);
        }
        // Devices are closed before the receiver goes away.
        unregisterUsbReceiver(context);
    }

    /**
     * 关闭设备
     *
     * @param connectedDevice
     */
    public void closeDevice(UsbDevice connectedDevice) {
        LogUtil.log("disconnect " + connectedDevice.getDeviceName());
        // An unknown or already closed device is only logged, so a repeated call has no further
        // effect.
        Ch347Device device = connectedDevices.get(connectedDevice);
        if (device != null) {
            device.close();
            connectedDevices.remove(connectedDevice);
        }
    }

    /**
     * 获取已连接设备上的串口数量。
     *
     * @param usbDevice 已连接的USB设备对象，用于定位特定的硬件。
     * @return 返回该设备的串口数量。
     * @throws CH347LibException 如果指定的USB设备未连接，则抛出此异常。
     * @throws UartException     如果在查询串口数量时发生UART相关错误，则抛出此异常。
     */
    public int getSerialCount(UsbDevice usbDevice) throws CH347LibException, UartException {
        Ch347Device device = connectedDevices.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        } else {
            // Ch347Device.getSerialCount reads the same chip-type count that the index checks in
            // the other serial methods use, but throws UartException on a chip without UART.
            return device.getSerialCount();
        }
    }

    /**
     * 枚举发现的CH347设备列表。
     * 此方法会检查USB管理器是否已经初始化，并利用{@link DeviceFilter#listMatchingDevices(UsbManager)}
     * 方法筛选出符合条件的设备列表。
     *
     * @return {@link UsbDevice} - 符合条件的设备列表。
     * @throws CH347LibException 如果USB管理器尚未初始化，则抛出此异常。
     */
    public ArrayList<UsbDevice> enumDevice() throws CH347LibException {
        if (usbManager == null) {
            throw new CH347LibException("invoke method init() firstly in Application");
        }
        // The listed devices need neither permission nor an open connection; openDevice is the
        // step that checks permission.
        return DeviceFilter.listMatchingDevices(usbManager);
    }

    /**
     * 获取已连接的设备列表。
     *
     * @return {@link UsbDevice} - 已连接的设备列表。
     */
    public ArrayList<UsbDevice> getConnectedDevices() {
        Set<UsbDevice> keys = connectedDevices.keySet();
        // A copy, so a caller changing the returned list does not change connectedDevices.
        ArrayList<UsbDevice> devices = new ArrayList<>(keys);
        LogUtil.log("current connected device count：" + devices.size());
        return devices;
    }

    /**
     * 检查 USB 设备是否获得了用户授权。
     *
     * @param usbDevice 要检查权限的USB设备实例。
     * @return 如果应用程序已被授权访问指定的USB设备，则返回true；否则，返回false。
     * @throws CH347LibException 如果未初始化USB管理器，则抛出此异常。
     */
    public boolean hasPermission(UsbDevice usbDevice) throws CH347LibException {
        if (usbManager == null) {
            throw new CH347LibException("invoke method init() firstly");
        }
        return UsbDeviceHelper.hasUsbPermission(usbManager, usbDevice);
    }

    /**
     * 初始化USB管理器，并注册USB广播接收器。
     *
     * @param application 提供应用上下文以获取系统服务和注册广播接收器。
     */
    public void init(Application application) {
        // A repeated init replaces usbManager but does not register a second receiver, because
        // registered stays true.
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        if (!registered) {
            registerUsbReceiver(application);
        }
    }

    /**
     * 是否连接
     *
     * @param usbDevice
     * @return
     */
    public boolean isConnected(UsbDevice usbDevice) {
        return connectedDevices.containsKey(usbDevice);
    }

    /**
     * 请求设备权限
     *
     * @param context
     * @param device
     */
    public void requestPermission(Context context, UsbDevice device) throws CH347LibException {
        if (usbManager == null) {
            throw new CH347LibException("invoke method init() firstly");
        }
        if (!UsbDeviceHelper.hasUsbPermission(usbManager, device)) {
            // Nothing is requested when permission is already held, and the result arrives later
            // through usbDevicePermission rather than as a return value.
            UsbDeviceHelper.requestPermission(usbManager, context, device, requestCounter.getAndIncrement());
        }
    }

    /**
     * 设置自定义设备状态监听器。
     *
     * @param listener 自定义USB设备状态监听器，用于响应USB设备的连接或断开事件。
     */
    public void setUsbStateListener(IUsbStateChange listener) {
        // Passing null stops forwarding; the callbacks check for null before each use.
        this.stateListener = listener;
    }

    /**
     * 向指定串口写入数据。
     *
     * @param usbDevice 已连接的USB设备对象
     * @param serialIndex     需写入串口的序号
     * @param buffer      数据
     * @param offset      数据偏移
     * @param length      数据长度（需发送长度）
     * @return 写入结果
     * @throws CH347LibException 当提供的USB设备未连接时抛出。
     * @throws UartException     当请求的串口索引超出设备拥有的串口范围时，抛出。
     */
    public int writeSerialData(UsbDevice usbDevice,int serialIndex, byte[] buffer, int offset, int length) throws CH347LibException, UartException {
        Ch347Device device = connectedDevices.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        } else {
            // Same range check as setSerialParameter, run before any data reaches the device.
            int serialCount = device.getChipEntity().getChipType().getSerialCount();
            //比较当前串口
            if (serialIndex < 0 || serialIndex >= serialCount) {
                throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
            // The result of uartWrite is returned unchanged.
            return device.uartWrite(serialIndex,buffer,offset,length);
        }
    }

    /**
     * 为指定的USB设备注册串口数据回调函数。
     * 该回调函数将在设备接收到串口数据时被触发，以便应用程序能够处理这些数据。
     *
     * @param usbDevice          接收串口数据的USB设备。该设备必须已经连接到主机。
     * @param serialDataCallback 当串口数据到达时被调用的回调函数。此函数应该定义如何处理接收到的数据。
     * @throws CH347LibException 如果提供的USB设备未连接，则抛出此异常。
     */
    public void registerSerialDataCallback(UsbDevice usbDevice, SerialDataCallback serialDataCallback) throws CH347LibException {
        Ch347Device device = connectedDevices.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        } else {
            // The callback applies to the device as a whole; no serial index is given here.
            device.setSerialDataCallback(serialDataCallback);
        }
    }

    /**
     * 设置已连接设备上指定串口的DTR信号。
     *
     * @param usbDevice 已连接的USB设备对象，用于定位特定的硬件。
     * @param serialIndex     串口序号。串口序号通常从0开始，依次递增。
     * @return
     * @throws CH347LibException 如果指定的USB设备未连接或无效，则抛出此异常。
     * @throws UartException     如果串口序号超出设备拥有的串口范围，则抛出此异常。
     */
    public boolean setDTR(UsbDevice usbDevice, int serialIndex, boolean flag) throws CH347LibException, UartException {
        Ch347Device device = connectedDevices.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        } else {
            //比较当前串口
            int serialCount = device.getChipEntity().getChipType().getSerialCount();
            // Same range check as the other serial methods; for example, with one port, only index
            // 0 passes.
            if (serialIndex < 0 || serialIndex >= serialCount) {
                throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
            return device.uartSetDtr(serialIndex, flag);
        }
    }

    /**
     * 设置已连接设备上指定串口的RTS信号。
     *
     * @param usbDevice 已连接的USB设备对象，用于定位特定的硬件。
     * @param serialIndex     串口序号。串口序号通常从0开始，依次递增。
     * @return
     * @throws CH347LibException 如果指定的USB设备未连接或无效，则抛出此异常。
     * @throws UartException     如果串口序号超出设备拥有的串口范围，则抛出此异常。
     */
    public boolean setRTS(UsbDevice usbDevice, int serialIndex, boolean flag) throws CH347LibException, UartException {
        Ch347Device device = connectedDevices.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        } else {
            //比较当前串口
            int serialCount = device.getChipEntity().getChipType().getSerialCount();
            if (serialIndex < 0 || serialIndex >= serialCount) {
                throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
            return device.uartSetRts(serialIndex, flag);
        }
    }

    //扩展GPIO引脚
    public GPIOStatus CH347GPIO_Get(UsbDevice usbDevice) throws GPIOException, CH347LibException {
        // Only the connection is checked here; unlike the serial methods, there is no index or
        // range check.
        Ch347Device device = connectedDevices.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        return device.getGpioStatus();
    }

    /**
     * 配置和控制 GPIO 引脚的状态
     *
     * @param usbDevice
     * @param enable
     * @param dir
     * @param value
     * @return
     * @throws GPIOException
     * @throws CH347LibException
     */
    public boolean CH347GPIO_Set(UsbDevice usbDevice, byte enable, byte dir, byte value) throws GPIOException, CH347LibException {
        Ch347Device device = connectedDevices.get(usbDevice);
        if (device == null) {
            throw new CH347LibException("the usbDevice isn't connected");
        }
        // The enable, direction and value bytes reach gpioSetPins unchanged and are not validated
        // here.
        return device.gpioSetPins(enable, dir, value);
    }

}
