package cn.zenmerel.ch347lib;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.bean.StreamHwConfig;
import cn.zenmerel.ch347lib.base.ch346.CH346LibException;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.core.Ch347Device;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.I2CException;
import cn.zenmerel.ch347lib.exception.JTagException;
import cn.zenmerel.ch347lib.exception.SPIException;
import cn.zenmerel.driver.slave.DataFifoListener;

import log.LogUtil;

/**
 * CH346 & CH347操作API管理类
 */
public class CH347Manager extends AbstractManager implements IUsbStateChange {
    /**
     * Only instance ever handed out. It is volatile so that a thread passing the unlocked check in
     * getInstance never sees a reference to a manager whose construction has not finished.
     */
    private static volatile CH347Manager instance;

    /**
     * Private so that getInstance is the only way to obtain a manager. Every caller therefore
     * shares one connectedDevices map.
     */
    private CH347Manager() {
    }

    private boolean spiConfigure(UsbDevice usbDevice, short clockPolarity, short clockPhase, int maxSpeed, int lsbMode, int selection) throws SPIException, CH347LibException {
        // connectedDevices is inherited from the base manager. A device is usable only while it is
        // present in that map.
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        // The connection check runs before the argument checks. A disconnected device therefore
        // reports CH347LibException even when the arguments are also invalid.
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Every parameter must be nonnegative and zero is allowed for all of them. There is no
        // upper bound here, so range limits are left to spiSetup.
        if (clockPolarity<0 || clockPhase < 0 || maxSpeed < 0 || lsbMode <0 || selection < 0){
            throw new SPIException ("parameter exception");
        }
        return ch347Device.spiSetup (clockPolarity, clockPhase, maxSpeed, lsbMode, selection);
    }

    public static CH347Manager getInstance() {
        // Double-checked locking. The outer test avoids taking the class lock on every call once
        // the manager exists. The inner test inside the lock stops two threads that both saw null
        // from each building a manager.
        if (instance == null) {
            synchronized (CH347Manager.class) {
                if (instance == null) {
                    instance = new CH347Manager ();
                }
            }
        }
        return instance;
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @return [7]=0 URB收发/=1 串口模式/[6]=0 USB HID多功能设备模式/=1 USB自定义多功能设备模式[5:0]。 复位后的工作模式，可通过手册自行配置
     * @throws CH346LibException
     * @category CH346 API 获取芯片工作模式，与CH346_SetMode功能对应
     */
    public byte CH346_GetMode(UsbDevice usbDevice) throws CH346LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        // The CH346 entry points report a missing device with CH346LibException, while the CH347
        // entry points use CH347LibException for the same condition.
        if(ch347Device == null){
            throw new CH346LibException ("the usbDevice isn't connected");
        }
        // No argument checks. The status byte is returned exactly as read.
        return ch347Device.readCh346Status ();
    }


    /**
     * @param usbDevice CH346的UsbDevice
     * @param dev_mode  工作模式，取值0或1
     * @return true/false 执行是否成功
     * @throws CH346LibException
     * @category CH346 API 设置芯片工作模式
     */
    public boolean CH346_SetMode(UsbDevice usbDevice, byte dev_mode) throws CH346LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH346LibException ("the usbDevice isn't connected");
        }
        // Only 0 and 1 are accepted. Any other byte, negative or above 1, throws before the device
        // is touched.
        if(dev_mode < 0 || dev_mode > 1){
            throw new CH346LibException("parameter exception");
        }
        return ch347Device.ch346Control (dev_mode);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @return true/false 执行是否成功
     * @throws CH346LibException
     * @category CH346 API 多功能的初始化
     */
    public boolean CH346_SlaveInit(UsbDevice usbDevice) throws CH346LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH346LibException ("the usbDevice isn't connected");
        }
        // Takes only the device, so the sole failure reported here before the call is a missing
        // connection.
        return ch347Device.ch346Ready ();
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param enable
     * @return true/false 执行是否成功
     * @throws CH346LibException
     * @category CH346 API 操作接口使能控制
     * 参数enable =true,启动接口发送和接收的操作
     * 参数enable =false,停止接口发送和接收的操作
     */
    public boolean CH346_Slave_Control(UsbDevice usbDevice, boolean enable) throws CH346LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH346LibException ("the usbDevice isn't connected");
        }
        // The enable flag is passed through unchanged. Both true and false reach the device.
        return ch347Device.ch346Enable (enable);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @category CH346 API 输入和输出缓冲区清零
     */
    public void CH346_Slave_FIFOReset(UsbDevice usbDevice) throws CH346LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH346LibException ("the usbDevice isn't connected");
        }
        // Returns nothing, so a failed reset is not reported to the caller through a return value.
        ch347Device.ch346Reset ();
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @return 小于0:操作失败, 否则返回具体状态
     * @throws CH346LibException
     * @category CH346 API 返回当前状态
     * [7] 实时值：读取INT# 引脚的电平，默认为高电平，等于1。
     * [6] 实时值：读取BUSY# 引脚的电平，默认为高电平，等于1。
     * [5] 实时值：读取CS# 引脚的电平，默认为高电平，等于1。
     * [4] 实时值：读取AD1# 引脚的电平，默认为高电平，等于1。
     * [3] 实时值：读取 ERR# 引脚的电平，默认为高电平，等于1。
     * [2] 实时值：读取 PERR# 引脚的电平，默认为高电平，等于1。
     * [1] 实时值：读取SLCT引脚的电平，默认为低电平，等于0。
     * [0] 实时值：读取WR# 引脚的电平，默认为高电平，等于1。
     */
    public int CH346_Slave_QweryData(UsbDevice usbDevice) throws CH346LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH346LibException ("the usbDevice isn't connected");
        }
        // The int result is returned unchanged. Per the Javadoc, negative values signal failure
        // and the bits otherwise carry pin levels.
        return ch347Device.ch346Status ();
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param buffer    接收数据暂存缓冲区
     * @param dataLen   准备读取的数据量
     * @return 读取结果
     * @throws CH346LibException
     * @category CH346 API 读取接口数据
     */
    public int CH346_Slave_ReadData(UsbDevice usbDevice, byte[] buffer, int dataLen) throws CH346LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH346LibException ("the usbDevice isn't connected");
        }
        // Zero is a valid length here, and the buffer must hold at least dataLen bytes.
        if(buffer == null || dataLen < 0 || dataLen > buffer.length){
            throw new CH346LibException("parameter exception");
        }
        return ch347Device.ch346ReadData (buffer, dataLen);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param buffer    发送数据暂存缓冲区
     * @param dataLen   准备发送的数据量
     * @return true/false 执行是否成功
     * @throws CH346LibException
     * @category CH346 API 写入接口数据
     */
    public boolean CH346_Slave_WriteData(UsbDevice usbDevice, byte[] buffer, int dataLen) throws CH346LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH346LibException ("the usbDevice isn't connected");
        }
        // Unlike the read call, a length of 0 throws. The length must be 1 to buffer.length.
        if(buffer == null || dataLen<=0 || dataLen > buffer.length){
            throw new CH346LibException("parameter exception");
        }
        return ch347Device.ch346WriteData (buffer, dataLen);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iMode     iMode位7：对应SCL引脚输出电平，默认为高电平1。
     *                  iMode位6：对应SDA引脚输出电平，默认为高电平1。
     *                  iMode位0-5：未定义,全部为低电平。
     * @return true/false 执行是否成功
     * @throws I2CException
     * @category 立即输出设置好的值至SCL和SDA引脚
     */
    public boolean CH347I2C_Set(UsbDevice usbDevice, int iMode) throws I2CException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // iMode is passed through without a range check, so any int value reaches the device.
        return ch347Device.i2cControl (iMode);
    }


    /**
     * @param usbDevice CH346的UsbDevice
     * @param ack_clk_delay
     * @return true/false 执行是否成功
     * @throws I2CException
     * @category 设置应答时钟的延时时间
     */
    public boolean CH347I2C_SetAckClk_DelayuS(UsbDevice usbDevice, int ack_clk_delay) throws I2CException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Zero is accepted as a delay. Only negative values throw.
        if(ack_clk_delay < 0){
            throw new I2CException("parameter exception");
        }
        return ch347Device.i2cSetAckDelay (ack_clk_delay);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iDelay    延时时间，单位：毫秒（mS）。
     * @return true/false 执行是否成功
     * @throws I2CException
     * @category I2C延时设置
     */
    public boolean CH347I2C_SetDelaymS(UsbDevice usbDevice, int iDelay) throws I2CException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // A delay of 0 ms is valid. Negative values throw I2CException.
        if(iDelay < 0){
            throw new I2CException("parameter exception");
        }
        return ch347Device.i2cSetDelay (iDelay);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iMode     驱动模式，取值0或1
     * @return true/false
     * @category 设置I2C驱动模式
     * @throws I2CException
     */
    public boolean CH347I2C_SetDriveMode(UsbDevice usbDevice, byte iMode) throws I2CException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Drive mode is limited to 0 or 1 here. Every other byte value throws I2CException.
        if(iMode < 0 || iMode > 1){
            throw new I2CException("parameter exception");
        }
        return ch347Device.i2cSetDriveMode (iMode);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iEnable   true 启用，false 禁用 硬件拉伸支持
     * @return true/false  操作是否成功
     * @category 硬件拉伸支持
     * @throws I2CException
     */
    public boolean CH347I2C_SetStretch(UsbDevice usbDevice, boolean iEnable) throws I2CException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // The flag is forwarded unchanged, and there is no argument that could fail validation.
        return ch347Device.i2cSetStretch (iEnable);
    }

    /**
     * @param usbDevice      CH346的UsbDevice
     * @param iTdoIndex      声明所在的TDO引脚位于第几位置
     * @param oReadBitsArray 返回读取到的数据
     * @return 返回等于数据位数
     * @throws JTagException
     * @throws CH347LibException
     * @category 加载DR命令，并一次读入线字串
     */
    public int CH347Jtag_BitReadDR(UsbDevice usbDevice, int iTdoIndex, byte[] oReadBitsArray) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // The index must lie in 1 to oReadBitsArray.length. Zero is rejected for the read
        // variants, while the write variants below accept zero.
        if(iTdoIndex<=0 || oReadBitsArray == null || iTdoIndex > oReadBitsArray.length){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagBitReadDr (iTdoIndex, oReadBitsArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTdoIndex      声明所在的TDO引脚位于第几位置
     * @param oReadBitsArray 返回读取到的数据
     * @return 返回等于数据位数
     * @throws JTagException
     * @throws CH347LibException
     * @category 加载IR命令，并一次读入线字串
     */
    public int CH347Jtag_BitReadIR(UsbDevice usbDevice, int iTdoIndex, byte[] oReadBitsArray) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        if(iTdoIndex<=0 || oReadBitsArray == null || iTdoIndex > oReadBitsArray.length){
            // Index must be 1 to the array length. A null array is rejected before its length is
            // read.
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagBitReadIr (iTdoIndex, oReadBitsArray);
    }


    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTdoIndex      声明所在的TDO引脚位于第几位置
     * @param iWriteBitArray 设定的端口
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 加载DR命令，并一次写入线字串
     */
    public boolean CH347Jtag_BitWriteDR(UsbDevice usbDevice, int iTdoIndex, byte[] iWriteBitArray) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Unlike the read variants, zero is a valid index here. The accepted range is 0 to
        // iWriteBitArray.length, so an empty array passes with index 0.
        if(iTdoIndex<0 || iWriteBitArray == null || iTdoIndex > iWriteBitArray.length){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagBitWriteDr (iTdoIndex, iWriteBitArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTdoIndex      声明所在的TDO引脚位于第几位置
     * @param iWriteBitArray 设定的端口
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 加载IR命令，并一次写入线字串
     */
    public boolean CH347Jtag_BitWriteIR(UsbDevice usbDevice, int iTdoIndex, byte[] iWriteBitArray) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Zero is allowed and the upper bound is the array length, so with an empty array only
        // index 0 passes.
        if(iTdoIndex<0 || iWriteBitArray == null || iTdoIndex > iWriteBitArray.length){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagBitWriteIr (iTdoIndex, iWriteBitArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTdoIndex      声明所在的TDO引脚位于第几位置
     * @param oReadBitsArray 返回读取到的数据
     * @return 返回等于数据个数
     * @throws JTagException
     * @throws CH347LibException
     * @category 以Byte为单位加载DR命令，并一次读入线字串
     */
    public int CH347Jtag_ByteReadDR(UsbDevice usbDevice, int iTdoIndex, byte[] oReadBitsArray) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Same rule as the other read variants: the index must be at least 1 and no larger than
        // the array length.
        if(iTdoIndex<=0 || oReadBitsArray == null || iTdoIndex > oReadBitsArray.length){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagByteReadDr (iTdoIndex, oReadBitsArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTdoIndex         声明所在的TDO引脚位于第几位置
     * @param oReadBitsArray    返回读取到的数据
     * @return 返回等于数据位数
     * @throws JTagException
     * @throws CH347LibException
     * @category 加载IR命令，并一次读入线字串
     */
    public int CH347Jtag_ByteReadIR(UsbDevice usbDevice, int iTdoIndex, byte[] oReadBitsArray) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // The index must be 1 to oReadBitsArray.length, so a null or empty array always fails.
        if(iTdoIndex<=0 || oReadBitsArray == null || iTdoIndex > oReadBitsArray.length ){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagByteReadIr (iTdoIndex, oReadBitsArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTdoIndex      声明所在的TDO引脚位于第几位置
     * @param iWriteBitArray 设定的字节
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 以Byte为单位加载DR命令，并一次写入线字串
     */
    public boolean CH347Jtag_ByteWriteDR(UsbDevice usbDevice, int iTdoIndex, byte[] iWriteBitArray) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Zero is allowed, as in the other write variants. The upper bound is the array length.
        if(iTdoIndex<0 || iWriteBitArray == null || iTdoIndex > iWriteBitArray.length){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagByteWriteDr (iTdoIndex, iWriteBitArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTdoIndex      声明所在的TDO引脚位于第几位置
     * @param iWriteBitArray 设定的字节
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 以Byte为单位加载IR命令，并一次写入线字串
     */
    public boolean CH347Jtag_ByteWriteIR(UsbDevice usbDevice, int iTdoIndex, byte[] iWriteBitArray) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Range 0 to iWriteBitArray.length inclusive.
        if(iTdoIndex<0 || iWriteBitArray == null || iTdoIndex > iWriteBitArray.length ){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagByteWriteIr (iTdoIndex, iWriteBitArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTckCyc        根据需要引发的时钟信号进行设定时钟跳变次数
     * @return 返回的数据
     * @throws JTagException
     * @throws CH347LibException
     * @category 摇晃TMS管脚一次或多次引发TCK输出脉冲个数
     */
    public byte[] CH347Jtag_ClockTms(UsbDevice usbDevice, int iTckCyc) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Zero cycles is accepted and passed on. Only negative counts throw.
        if(iTckCyc < 0){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagClockTms (iTckCyc);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @return 回传TDO_TDI_TMS等管脚高低状态的设定
     * @throws JTagException
     * @throws CH347LibException
     * @category 回传TDO_TDI_TMS等管脚高低状态的设定
     */
    public byte CH347Jtag_GetCfg(UsbDevice usbDevice) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // No validation is needed, since only the device handle is taken.
        return ch347Device.jtagGetConfig ();
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTdo           位0～:TDI（D5）数据脚:设置对应高低状态，出厂缺省值为1
     *                       位1～:TDO（D6）数据脚:只能进行设定高低状态，出厂缺省值为1
     *                       位2～:TCK（D0）脚：设为1则输出脉冲时，每个脉冲后回传高电平，正常为0
     *                       位3～:TMS（D2）脚：设为1则输出脉冲时，每个脉冲后回传高电平，正常为0
     *                       位4～:TDI脚(D5)的方向，其值为0的时候输入，为1时输出
     *                       位5～:TDI脚(D5)的高低状态
     *                       位6～:TDO脚(D6)的高低状态
     *                       位7～:TCK脚（D0）的高低状态
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 设置设定的字节，字节对应位进行设定
     */
    public boolean CH347Jtag_INIT(UsbDevice usbDevice, byte iTdo) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // byte is signed in Java, so this rejects every value with bit 7 set. For example 0x80
        // arrives as -128 and throws, and only 0x00 to 0x7F reach the device.
        if(iTdo < 0){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagInit (iTdo);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @return 执行结果
     * @throws JTagException
     * @throws CH347LibException
     * @category 控制在TCK输出周期数
     */
    public byte CH347Jtag_IdleClock(UsbDevice usbDevice) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Only the connection is checked before the device call.
        return ch347Device.jtagIdleClock ();
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTDO           设定的字节或字节对应位进行设定
     * @param iITDIBitLength 根据当前状态设定 决定是否回传TDO实际检测值或按设定的进行回传，当回传TDO实测值时，固定输出设定高低状态
     * @param iMode          位0=1/0引起来TMS在最后一位拉高TMS状态，TMS引起过渡值
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category IO扫描
     */
    public boolean CH347Jtag_IoScan(UsbDevice usbDevice, byte[] iTDO, int iITDIBitLength, boolean iMode) throws JTagException, CH347LibException{
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // The bit length is only required to be nonnegative. It is not compared with the size of
        // iTDO.
        if(iTDO == null || iITDIBitLength < 0){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagIoScan (iTDO,iITDIBitLength,iMode);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iTDO           根据CH347的配置产生相应的时钟进行IO扫描
     * @param iITDIBitLength 根据当前状态设定 决定是否回传TDO实际检测值或按设定的进行回传，当回传TDO实测值时，固定输出设定高低状态
     * @param iOldTapStatus  值为零，结束IO扫描状态不变；值非零，CH367将TAP状态拉回到设定的TAP状态
     * @param iNewTapStatus  下一个（或当前）的状态，当值非零时有效，赋值为对应值
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 根据CH347的配置产生相应的时钟进行IO扫描
     */
    public boolean CH347Jtag_IoScanT(UsbDevice usbDevice, byte[] iTDO, int iITDIBitLength, boolean iOldTapStatus, boolean iNewTapStatus) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Same checks as CH347Jtag_IoScan. The array must be non-null and the bit length
        // nonnegative, and zero is accepted.
        if(iTDO == null || iITDIBitLength < 0){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagIoScanT (iTDO,iITDIBitLength,iOldTapStatus,iNewTapStatus);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 复位JTAG
     */
    public boolean CH347Jtag_Reset(UsbDevice usbDevice) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // No arguments beyond the device, so only a missing connection throws here.
        return ch347Device.jtagReset ();
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param isPulse        为0时,语句强拉芯片TRST引脚为低电平复位；其他数值则强拉芯片TRST引脚为高电平复位；
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 控制TRST的发送状态
     */
    public boolean CH347Jtag_ResetTrst(UsbDevice usbDevice, boolean isPulse) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // The boolean is forwarded as is.
        return ch347Device.jtagResetTrst (isPulse);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iState         0x00=JTAG_STATE_TLRESET, 0x01=JTAG_STATE_IDLE, 0x02=JTAG_STATE_SELECT_DR, 0x03=JTAG_STATE_CAPTURE,
     *                       0x04=JTAG_STATE_SHIFT, 0x05=JTAG_STATE_EXIT1, 0x06=JTAG_STATE_PAUSE, 0x07=JTAG_STATE_EXIT2,
     *                       0x08=JTAG_STATE_UPDATE, 0x09=JTAG_STATE_SELECT_IR, 0x0A=JTAG_STATE_IRCAPTURE,
     *                       0x0B=JTAG_STATE_SHIFTIR, 0x0C=JTAG_STATE_EXIT1IR, 0x0D=JTAG_STATE_PAUSEIR, 0x0E=JTAG_STATE_EXIT2IR. 0x0F=JTAG_STATE_UPDATEIR,
     *                       对应JTAG状态状态机
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 切换TAP状态
     */
    public boolean CH347Jtag_SwitchTapState(UsbDevice usbDevice, byte iState) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Because byte is signed, this accepts 0x00 to 0x7F. All documented TAP states 0x00 to
        // 0x0F pass, and values above 0x7F are rejected as negative.
        if(iState < 0){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagSwitchTapState (iState);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param oReadBitsArray             设定的字节或字节对应位进行设定
     * @param iTMSvalueBitLength         根据CH347的配置执行相应的字节或位操作,键入计数
     * @param FinishCurrentJtagStateFlag 执行相应的位操作的结束的最后一位
     * @return true/false 执行是否成功
     * @throws JTagException
     * @throws CH347LibException
     * @category 根据CH347的配置执行相应的字节或位操作
     */
    public boolean CH347Jtag_TmsChange(UsbDevice usbDevice, byte[] oReadBitsArray, int iTMSvalueBitLength, int FinishCurrentJtagStateFlag) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Only signs and null are checked. The bit length is not compared with the size of
        // oReadBitsArray here.
        if(oReadBitsArray == null || iTMSvalueBitLength < 0 || FinishCurrentJtagStateFlag < 0){
            throw new JTagException("parameter exception");
        }
        return ch347Device.jtagTmsChange (oReadBitsArray, iTMSvalueBitLength, FinishCurrentJtagStateFlag);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param isDr                         true 操作DR寄存器，false 操作IR寄存器
     * @param iWriteLength                 写入的数据长度
     * @param iWriteBuffer                 写入的数据
     * @param oReadLength                  读取的数据长度，为0时不读取
     * @param oReadBuffer                  读取数据的缓冲区
     * @throws JTagException
     * @throws CH347LibException
     * @category 根据CH347的配置执行相应的计时
     */
    public int CH347Jtag_WriteRead(UsbDevice usbDevice, boolean isDr, int iWriteLength, byte[] iWriteBuffer, int oReadLength, byte[] oReadBuffer) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // The int count must fit in the byte array passed after it. A count of 0 with an empty
        // array is accepted.
        if(iWriteLength < 0 || iWriteBuffer == null || iWriteLength > iWriteBuffer.length){
            throw new JTagException("parameter exception");
        }
        if(oReadLength < 0){
            throw new JTagException("parameter exception");
        }
        // The read buffer is checked only when a nonzero read length is requested. With a length
        // of 0, the last argument may be null and is passed on as is.
        if(oReadLength != 0){
            if(oReadBuffer == null){
                throw new JTagException("parameter exception");
            }
            if(oReadLength > oReadBuffer.length){
                throw new JTagException("parameter exception");
            }
        }
        return ch347Device.jtagWriteRead (isDr, iWriteLength, iWriteBuffer, oReadLength, oReadBuffer);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param isDr                         true 操作DR寄存器，false 操作IR寄存器
     * @param iWriteLength                 写入的数据长度
     * @param iWriteBuffer                 写入的数据
     * @param oReadLength                  读取的数据长度，为0时不读取
     * @param oReadBuffer                  读取数据的缓冲区
     * @throws JTagException
     * @throws CH347LibException
     * @category 根据CH347的配置执行相应的字节或位操作
     */
    public int CH347Jtag_WriteRead_Fast(UsbDevice usbDevice, boolean isDr, int iWriteLength, byte[] iWriteBuffer, int oReadLength, byte[] oReadBuffer) throws JTagException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Negative counts and counts longer than the array throw. Zero is accepted.
        if(iWriteLength < 0 || iWriteBuffer == null || iWriteLength > iWriteBuffer.length){
            throw new JTagException("parameter exception");
        }
        if(oReadLength < 0){
            throw new JTagException("parameter exception");
        }
        // Same rule as in CH347Jtag_WriteRead: a zero read length skips the buffer checks, so a
        // null buffer is passed through.
        if(oReadLength != 0){
            if(oReadBuffer == null){
                throw new JTagException("parameter exception");
            }
            if(oReadLength > oReadBuffer.length){
                throw new JTagException("parameter exception");
            }
        }
        return ch347Device.jtagWriteReadFast (isDr, iWriteLength, iWriteBuffer, oReadLength, oReadBuffer);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iEepromType          EEPROM型号
     * @param iOffsetAddr          操作的偏移地址
     * @param iDataLen             执行的EEPROM读取所需要传输数据的数量
     * @param oReadDataArray       返回读出的EEPROM的数据
     * @return true/false
     * @throws I2CException
     * @throws CH347LibException
     * @category 接口用于读EEPROM，指定偏移地址/读取的数据/所需要读取数据的数量
     */
    public boolean CH347ReadEEPROM(UsbDevice usbDevice, EEPROM_TYPE iEepromType, int iOffsetAddr, int iDataLen, byte[] oReadDataArray) throws I2CException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // The offset must be nonnegative. The length must be at least 1 and fit in the array,
        // so a zero-length read is refused here, unlike the stream I2C calls.
        if(iOffsetAddr < 0 ||  iDataLen <= 0 || oReadDataArray == null || iDataLen  > oReadDataArray.length){
            throw new I2CException("parameter exception");
        }
        return ch347Device.i2cReadEeprom (iEepromType, iOffsetAddr, iDataLen, oReadDataArray);
    }

    /**
     * @param iChipSelect 片选控制(0/1) 为0或2时对D3输出低电平有效,否则输出高电平
     *                    为0或1时对D0输出低电平有效,否则输出高电平
     *                    为0或者1时对D1输出低电平有效，否则输出高电平
     *                    为0或4时对D5输出低电平有效,否则输出高电平
     * @return true/false 执行是否成功
     * @throws SPIException
     * @throws CH347LibException
     * @category SPI片选输出，单独控制，非读写操作执行
     */
    public boolean CH347SPI_ChangeCS(UsbDevice usbDevice, byte iChipSelect) throws SPIException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // As a signed byte, any chip-select value of 0x80 or above is negative and rejected here.
        // 0 to 127 are passed through unchanged.
        if(iChipSelect < 0){
            throw new SPIException("parameter exception");
        }
        return ch347Device.spiChangeCs (iChipSelect);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @return SPI配置信息
     * @throws SPIException
     * @throws CH347LibException
     * @category 获取CH347T的SPI配置信息
     */
    public SPIConfig CH347SPI_GetCfg(UsbDevice usbDevice) throws SPIException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Returns whatever configuration object the device supplies. This method does not build or
        // copy one.
        return ch347Device.getSpiConfig ();
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @return 硬件模式信息
     * @throws SPIException
     * @throws CH347LibException
     * @category 获取CH347的硬件模式信息
     */
    public StreamHwConfig CH347SPI_GetHwStreamCfg(UsbDevice usbDevice) throws SPIException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Like CH347SPI_GetCfg, only the connection is verified before the result is returned.
        return ch347Device.getStreamHwConfig ();
    }

    /**
     * @param spiConfig SPI配置
     * @return true/false 执行是否成功
     * @throws SPIException
     * @throws CH347LibException
     * @category SPI接口初始化配置，参考SPIConfig结构体
     */
    public boolean CH347SPI_Init(UsbDevice usbDevice, SPIConfig spiConfig) throws SPIException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // spiConfig is not checked here; a null configuration is passed straight to spiInit.
        return ch347Device.spiInit (spiConfig);
    }


    /**
     * @param usbDevice CH346的UsbDevice
     * @param iChipSelect      片选控制
     * @param iChipSelectValue 片选值
     * @param iLength          发送的字符串长度字节数
     * @param oLength          读取的字符串长度字节数
     * @param oReadDataArray   数据缓冲区
     * @return 返回等于数据字节
     * @throws SPIException
     * @throws CH347LibException
     * @category SPI读操作
     */
    public int CH347SPI_Read(UsbDevice usbDevice, boolean iChipSelect, int iChipSelectValue, int iLength, int oLength, byte[] oReadDataArray) throws SPIException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Only oLength is bound by the buffer size. iLength just has to be nonnegative and is not
        // compared with oReadDataArray.
        if(iLength < 0 || oLength < 0 || oReadDataArray == null || oLength > oReadDataArray.length){
            throw new SPIException("parameter exception");
        }
        return ch347Device.spiRead (iChipSelect, iChipSelectValue, iLength, oLength, oReadDataArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iEnable  是否启动自动片选 ture 启动, false 禁用
     * @throws SPIException
     * @throws CH347LibException
     * @category 启用自动片选
     */
    public boolean CH347SPI_SetAutoCS(UsbDevice usbDevice, boolean iEnable) throws SPIException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // The flag is forwarded unchanged.
        return ch347Device.spiSetAutoCs (iEnable);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param dataBits  指定 7 或 8, 数据位
     * @return true/false 执行是否成功
     * @throws CH347LibException
     * @throws SPIException
     * @category 设置SPI数据的时钟线沿和有效数据位数
     */
    public boolean CH347SPI_SetDataBits(UsbDevice usbDevice, byte dataBits) throws CH347LibException, SPIException{
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Only negative bytes are rejected. The 7 or 8 named in the Javadoc is not enforced here,
        // so 0 to 127 all reach spiControlFlag.
        if(dataBits < 0){
            throw new SPIException("parameter exception");
        }
        return ch347Device.spiControlFlag (dataBits);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iSpeed    SPI的时钟线速度
     * @return true/false
     * @throws SPIException
     * @throws CH347LibException
     * @category 设置SPI的时钟线速度
     */
    public boolean CH347SPI_SetFrequency(UsbDevice usbDevice, int iSpeed) throws SPIException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // A speed of 0 passes this check. Only negative values are rejected.
        if(iSpeed < 0){
            throw new SPIException("parameter exception");
        }
        return ch347Device.spiSetFrequency (iSpeed);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iChipSelect       片选控制
     * @param iChipSelectValue  片选值
     * @param iLength           写的字节数
     * @param iPackLength       每包数据的字节数
     * @param iDataArray        写入的数据
     * @return true/false 执行是否成功
     * @throws SPIException
     * @throws CH347LibException
     * @category SPI写操作
     */
    public boolean CH347SPI_Write(UsbDevice usbDevice, boolean iChipSelect, int iChipSelectValue, int iLength, int iPackLength, byte[] iDataArray) throws SPIException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Both lengths must be at least 1. Only iLength is bound by the array size, and
        // iPackLength has no upper bound here.
        if(iLength <= 0 || iPackLength <= 0 || iDataArray == null || iLength > iDataArray.length){
            throw new SPIException("parameter exception");
        }
        return ch347Device.spiWrite (iChipSelect, iChipSelectValue, iLength, iPackLength, iDataArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iChipSelect       片选控制
     * @param iChipSelectValue  片选值
     * @param iLength           发送的字符串长度字节数
     * @param ioDataArray       发送和接收数据的缓冲区
     * @return true/false 执行是否成功
     * @throws SPIException
     * @throws CH347LibException
     * @category SPI写读操作
     */
    public boolean CH347SPI_WriteRead(UsbDevice usbDevice, boolean iChipSelect, int iChipSelectValue, int iLength, byte[] ioDataArray) throws SPIException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // A length of 0 is accepted. The buffer serves both directions and must hold iLength
        // bytes.
        if(iLength < 0 || ioDataArray == null || iLength > ioDataArray.length){
            throw new SPIException("parameter exception");
        }
        return ch347Device.spiWriteRead (iChipSelect, iChipSelectValue, iLength, ioDataArray);
    }


    /**
     * @param usbDevice     CH346的UsbDevice
     * @param iWriteLength  写数据的字符串长度字节数
     * @param iWriteBuffer  写操作发送的数据
     * @param oReadLength   读取的数据的字符串长度字节数，为0时不读取
     * @param iReadBuffer   读操作返回的数据
     * @return true/false 执行是否成功
     * @throws I2CException
     * @throws CH347LibException
     * @category CH347通用硬件I2C操作，仅做开始结构的读写操作，需要应答判断。
     */
    public boolean CH347StreamI2C(UsbDevice usbDevice, int iWriteLength, byte[] iWriteBuffer, int oReadLength, byte[] iReadBuffer) throws I2CException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // A write length of 0 is accepted, but the write buffer must still be non-null even then.
        if(iWriteLength < 0 || iWriteBuffer == null || iWriteLength > iWriteBuffer.length){
            throw new I2CException("parameter exception");
        }
        if(oReadLength < 0){
            throw new I2CException("parameter exception");
        }
        // The read buffer is inspected only when a read is requested. With oReadLength 0 a null
        // buffer is allowed and passed on.
        if(oReadLength != 0){
            if(iReadBuffer == null){
                throw new I2CException("parameter exception");
            }
            if(oReadLength > iReadBuffer.length){
                throw new I2CException("parameter exception");
            }
        }
        return ch347Device.i2cWriteStream (iWriteLength, iWriteBuffer, oReadLength, iReadBuffer);
    }

    /**
     * @param usbDevice     CH346的UsbDevice
     * @param iWriteLength  发送的字符串长度字节数
     * @param iWriteBuffer  发送缓冲区
     * @param oReadLength   接收的字符串长度字节数，为0时不读取
     * @param oReadBuffer   接收缓冲区
     * @return 返回等于数据字节
     * @throws I2CException
     * @throws CH347LibException
     * @category CH347进行自动应答查询，非正常结束
     */
    public int CH347StreamI2C_RetAck(UsbDevice usbDevice, int iWriteLength, byte[] iWriteBuffer, int oReadLength, byte[] oReadBuffer) throws I2CException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // Same rule as CH347StreamI2C: zero write length is allowed, but a null write buffer is
        // not.
        if(iWriteLength < 0 || iWriteBuffer == null || iWriteLength > iWriteBuffer.length){
            throw new I2CException("parameter exception");
        }
        if(oReadLength < 0){
            throw new I2CException("parameter exception");
        }
        // With oReadLength 0 these checks are skipped, so oReadBuffer may be null.
        if(oReadLength != 0){
            if(oReadBuffer == null){
                throw new I2CException("parameter exception");
            }
            if(oReadLength > oReadBuffer.length){
                throw new I2CException("parameter exception");
            }
        }
        return ch347Device.i2cWriteStreamAck (iWriteLength, iWriteBuffer, oReadLength, oReadBuffer);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param iEepromType      EEPROM型号
     * @param iOffsetAddr      操作的偏移地址
     * @param iDataLen         写入EEPROM的数据的数量
     * @param iWriteDataArray  要写入EEPROM的数据
     * @return true/false 执行是否成功
     * @throws I2CException
     * @throws CH347LibException
     * @category 用于写EEPROM，指定偏移地址/写入所需要的数据/所需要存储数据的数量
     */
    public boolean CH347WriteEEPROM(UsbDevice usbDevice, EEPROM_TYPE iEepromType, int iOffsetAddr, int iDataLen, byte[] iWriteDataArray) throws I2CException, CH347LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH347LibException ("the usbDevice isn't connected");
        }
        // The offset may be 0. The length must be 1 to iWriteDataArray.length, so an empty array
        // always throws.
        if(iOffsetAddr <  0 || iDataLen <= 0 || iWriteDataArray == null || iDataLen  > iWriteDataArray.length){
            throw new I2CException("parameter exception");
        }
        return ch347Device.i2cWriteEeprom (iEepromType, iOffsetAddr, iDataLen, iWriteDataArray);
    }

    /**
     * @param usbDevice CH346的UsbDevice
     * @param listener
     * @throws CH346LibException
     * @category CH346 API 数据交换，获取数据后回调此接口
     */
    public void setDataFifoListener(UsbDevice usbDevice, DataFifoListener listener) throws CH346LibException {
        Ch347Device ch347Device = connectedDevices.get (usbDevice);
        if(ch347Device == null){
            throw new CH346LibException ("the usbDevice isn't connected");
        }
        // The listener is stored per device, so each connected UsbDevice can have its own
        // callback.
        ch347Device.setDataFifoListener(listener);
    }


    /**
     * @param isDebug 是否开启Log输出
     * @category 开启Log输出
     */
    public void setDebug(boolean isDebug) {
        // This switch is not tied to a device. It takes no UsbDevice and affects log output for
        // every device the manager handles.
        LogUtil.setEnabled (isDebug);
    }
}
