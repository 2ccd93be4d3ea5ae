package cn.zenmerel.ch347lib.base.bean;

//SPI运行状态: 包长, 缓冲区长度与当前SPI配置
public class SpiState {
    private int packetLength;
    private short readBufferLength;
    private short writeBufferLength;
    private SPIConfig config = new SPIConfig();

    public int getPacketLength() {
        return packetLength;
    }

    public void setPacketLength(int packetLength) {
        this.packetLength = packetLength;
    }

    public void setReadBufferLength(short readBufferLength) {
        this.readBufferLength = readBufferLength;
    }

    public void setWriteBufferLength(short writeBufferLength) {
        this.writeBufferLength = writeBufferLength;
    }

    public SPIConfig getConfig() {
        return config;
    }

    public void setConfig(SPIConfig config) {
        this.config = config;
    }
}
