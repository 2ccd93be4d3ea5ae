/*
 * Records one chip's runtime state: index, enable flag, buffer length, a 16-bit status word, SPI
 * mode fields, and an embedded ChipConfig and SpiState. Several accessor pairs reach the same
 * field under unrelated names, so follow the field rather than the method name when changing
 * behaviour.
 */
package cn.zenmerel.ch347lib.base.bean;

//芯片状态
public class ChipStatus {

    private int chipIndex;
    private boolean enabled;
    private int bufferLength;
    private short status;


    private byte mode; //模式
    private byte ioMode; //io模式
    private byte csPolarity; //cs 极性
    private short timeout; //超时
    private byte clockMode;

    private ChipConfig config=new ChipConfig();
    private SpiState spiState = new SpiState();
    private int spiSpeedHz; //0: 未设置
    private boolean packetSplit; //自动取消片选, 默认单包

    public SpiState getSpiState() {
        return spiState;
    }

    public int getSpiSpeedHz() {
        return spiSpeedHz;
    }

    public void setSpiSpeedHz(int spiSpeedHz) {
        this.spiSpeedHz = spiSpeedHz;
    }

    public boolean isPacketSplit() {
        return packetSplit;
    }

    /**
     * Sets packetSplit, the flag that isPacketSplit reads.
     */
    public void setAutoDeactivateCs(boolean packetSplit) {
        this.packetSplit = packetSplit;
    }

    /**
     * Returns the embedded ChipConfig object, not a delay value.
     */
    public ChipConfig getRxDelay() {
        return config;
    }

    public void setCsPolarity(byte csPolarity) {
        this.csPolarity = csPolarity;
    }

    public void setBufferLength(int bufferLength) {
        this.bufferLength = bufferLength;
    }

    public void setConfig(ChipConfig config) {
        this.config = config;
    }

    public void setStatus(short status) {
        this.status = status;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the status word stored by setStatus. ChipStatusReader fills that word from the first
     * two payload bytes of a mode 0 query.
     */
    public short getFirmwareVersion() {
        return status;
    }

    /**
     * Writes ioMode, which getHighSpeedMode reads back.
     */
    public void setStreamMode(byte ioMode) {
        this.ioMode = ioMode;

    }

    public void setChipIndex(int chipIndex) {
        this.chipIndex = chipIndex;
    }

    /**
     * Shares the timeout field with getReadDelay.
     */
    public void setI2cTimeout(short timeout) {
        this.timeout = timeout;
    }


    public short getReadDelay() {
        return timeout;
    }

    /**
     * clockMode is read back through getSpeedIndex.
     */
    public void setClockMode(byte clockMode) {
        this.clockMode = clockMode;
    }

    public int getBufferLength() {
        return bufferLength;
    }

    /**
     * mode is read back through getMode.
     */
    public void setReadMode(byte mode) {
        this.mode = mode;
    }



    public byte getCsPolarity() {
        return csPolarity;
    }

    public byte getHighSpeedMode() {
        return ioMode;
    }


    public byte getSpeedIndex() {
        return clockMode;
    }


    public byte getMode() {
        return mode;
    }

    public int getChipIndex() {
        return chipIndex;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
