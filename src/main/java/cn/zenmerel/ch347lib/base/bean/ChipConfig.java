/*
 * Holds a chip's link settings, timing values, identity strings and transfer sizes as plain
 * mutable fields, each with its own getter and setter, plus two nested configuration objects. No
 * setter checks its argument, so callers must enforce any range rules. The fields are
 * package-private, so other classes in this package can read and write them without going through
 * the accessors.
 */
package cn.zenmerel.ch347lib.base.bean;

//芯片配置
public class ChipConfig {
    int baudRate; //波特率
   byte dataBits; //数据位宽
    byte parity; //校验
    byte protocol;//协议类型
    short txDelay; //发送时间
    short rxDelay;//接收时间
    int readInterval;//读时间间隔
    int writeInterval; //写时间间隔
    int timeout; //超时
    String name;
    String firmwareVersion; //固件版本
    /**
     * frameSize and maxPacket are stored exactly as given and stay zero until a setter runs.
     */
    int frameSize; //每次传输帧大小
    int maxPacket; //最大传输包大小


    /**
     * Created up front so getSpiConfig returns a usable object on a fresh instance. setSpiConfig
     * replaces this reference rather than copying into it, so code still holding the old object no
     * longer sees this config's values.
     */
    SPIConfig spiConfig=new SPIConfig();
    /**
     * Also created up front. setStreamConfig swaps the reference, and passing null makes
     * getStreamConfig return null.
     */
    StreamHwConfig streamConfig=new StreamHwConfig();

    public short getRxDelay() {
        return rxDelay;
    }

    public void setDataBits(byte dataBits) {
        this.dataBits = dataBits;
    }

    public void setMaxPacket(int maxPacket) {
        this.maxPacket = maxPacket;
    }

    public void setSpiConfig(SPIConfig spiConfig) {
        this.spiConfig = spiConfig;
    }

    public void setStreamConfig(StreamHwConfig streamConfig) {
        this.streamConfig = streamConfig;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setRxDelay(short rxDelay) {
        this.rxDelay = rxDelay;
    }

    public short getTxDelay() {
        return txDelay;
    }

    public void setParity(byte parity) {
        this.parity = parity;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTxDelay(short txDelay) {
        this.txDelay = txDelay;
    }

    public byte getDataBits() {
        return dataBits;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public void setReadInterval(int readInterval) {
        this.readInterval = readInterval;
    }

    public int getMaxPacket() {
        return maxPacket;
    }

    public void setWriteInterval(int writeInterval) {
        this.writeInterval = writeInterval;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public byte getParity() {
        return parity;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getReadInterval() {
        return readInterval;
    }

    public int getWriteInterval() {
        return writeInterval;
    }

    public String getName() {
        return name;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public SPIConfig getSpiConfig() {
        return spiConfig;
    }

    public StreamHwConfig getStreamConfig() {
        return streamConfig;
    }



    public byte getProtocol() {
        return protocol;
    }

    public int getBaudRate() {
        return baudRate;
    }



}
