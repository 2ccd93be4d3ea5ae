package cn.zenmerel.ch347lib.base.bean;

//SPI硬件流配置
public class StreamHwConfig {
    private ChipTimingConfig spiInitTypeDef = new ChipTimingConfig();
    private short spiWriteReadInterval; //数据块间隔
    private byte spiOutDefaultData;     //SPI默认输出数据
    private byte otherCfg;              //bit7 CS1极性, bit6 CS2极性
    private byte[] reserved = new byte[4];

    public ChipTimingConfig getSpiInitTypeDef() {
        return spiInitTypeDef;
    }

    public short getSpiWriteReadInterval() {
        return spiWriteReadInterval;
    }

    public void setSpiWriteReadInterval(short spiWriteReadInterval) {
        this.spiWriteReadInterval = spiWriteReadInterval;
    }

    public byte getSpiOutDefaultData() {
        return spiOutDefaultData;
    }

    public void setSpiOutDefaultData(byte spiOutDefaultData) {
        this.spiOutDefaultData = spiOutDefaultData;
    }

    public byte getOtherCfg() {
        return otherCfg;
    }

    public void setOtherCfg(byte otherCfg) {
        this.otherCfg = otherCfg;
    }

    public byte[] getReserved() {
        return reserved;
    }

    public void setReserved(byte[] reserved) {
        this.reserved = reserved;
    }
}
