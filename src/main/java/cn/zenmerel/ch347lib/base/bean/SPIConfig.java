/*
 * Carries SPI settings as package-private fields with matching get and set methods, mixing byte,
 * short and int widths. Each accessor name is the field name with get or set in front, including
 * the leading i, so getiMode reads iMode. Every field starts at zero, and setters store values
 * unchecked.
 */
package cn.zenmerel.ch347lib.base.bean;

//SPI配置
public class SPIConfig {
    int iChipSelect;

    byte iMode;

    byte iClock;

    /**
     * Stored as a short, not a boolean, and kept exactly as passed.
     */
    short iIsAutoDeativeCS;

    /**
     * iDelayDeactive is an int while iActiveDelay is a short, so their accessors take and return
     * different types.
     */
    int iDelayDeactive;

    short iActiveDelay;

    short iSpiWriteReadInterval;

    byte iSpiOutDefaultData;

    byte iByteOrder;


    /**
     * CS2Polarity and CS1Polarity do not use the i prefix, so their accessors are named
     * getCS1Polarity, setCS2Polarity and so on.
     */
    byte CS2Polarity;

    byte CS1Polarity;

    public byte getCS1Polarity() {
        return CS1Polarity;
    }

    public byte getCS2Polarity() {
        return CS2Polarity;
    }

    public short getiActiveDelay() {
        return iActiveDelay;
    }

    public byte getiByteOrder() {
        return iByteOrder;
    }

    public int getiChipSelect() {
        return iChipSelect;
    }

    public byte getiClock() {
        return iClock;
    }

    public int getiDelayDeactive() {
        return iDelayDeactive;
    }

    public short getiIsAutoDeativeCS() {
        return iIsAutoDeativeCS;
    }

    public byte getiMode() {
        return iMode;
    }

    public byte getiSpiOutDefaultData() {
        return iSpiOutDefaultData;
    }

    public short getiSpiWriteReadInterval() {
        return iSpiWriteReadInterval;
    }

    public void setCS1Polarity(byte CS1Polarity) {
        this.CS1Polarity = CS1Polarity;
    }

    public void setCS2Polarity(byte CS2Polarity) {
        this.CS2Polarity = CS2Polarity;
    }

    public void setiActiveDelay(short iActiveDelay) {
        this.iActiveDelay = iActiveDelay;
    }

    public void setiByteOrder(byte iByteOrder) {
        this.iByteOrder = iByteOrder;
    }

    public void setiChipSelect(int iChipSelect) {
        this.iChipSelect = iChipSelect;
    }

    public void setiClock(byte iClock) {
        this.iClock = iClock;
    }

    public void setiDelayDeactive(int iDelayDeactive) {
        this.iDelayDeactive = iDelayDeactive;
    }

    public void setiIsAutoDeativeCS(short iIsAutoDeativeCS) {
        this.iIsAutoDeativeCS = iIsAutoDeativeCS;
    }

    public void setiMode(byte iMode) {
        this.iMode = iMode;
    }

    public void setiSpiOutDefaultData(byte iSpiOutDefaultData) {
        this.iSpiOutDefaultData = iSpiOutDefaultData;
    }

    public void setiSpiWriteReadInterval(short iSpiWriteReadInterval) {
        this.iSpiWriteReadInterval = iSpiWriteReadInterval;
    }
}
