/*
 * Lists the supported USB chips with their vendor and product IDs, serial port count and
 * capability flags. ChipDetector matches devices against these IDs, and ChipEntityFactory chooses
 * an endpoint layout per constant.
 */
package cn.zenmerel.ch347lib.chip;

public enum ChipType {
    CH347F_MODE_1(0x1a86, 0x55DE, 0, false, true, true,true,"CH347F_MODE_1"), //CH347 变种
    CH347F_MODE_2(0x1a86, 0x55e5, 0, false, true, true,false,"CH347F_MODE_2"), //CH347 变种
    CH347T_MODE_1(0x1a86, 0x55db, 1, true, true, true,false,"CH347T_MODE_1"), //CH347T Mode1(SPI ,串口)
    CH347T_MODE_2(0x1a86, 0x55dc, 1, true, true, true,false,"CH347T_MODE_2"),//CH347T Mode2(SPI ,串口)
    CH347T_MODE_3(0x1a86, 0x55dd, 1, true, false, true,true,"CH347T_MODE_3"), //CH347T变种
    /**
     * The description here differs in case from the constant name, so getDescription and name() do
     * not agree for this entry.
     */
    CH339W(0x1a86, 0x55e7, 0, false, true, true,true,"CH339w"), //CH339

    CHIP_CH346C_M0_M1(0x1a86, 0x55EB, 0, false, true, true,false,"CHIP_CH346C_M0_M1"),

    /**
     * CH341_A and CH341_F carry the same vendor and product IDs, so any lookup that scans in
     * declaration order returns CH341_A for both.
     */
    CH341_A(0x1a86, 0x5523, 0, false, false, false,false,"CH341_A"),
    CH341_B(0x1a86, 0x5512, 0, false, false, false,false,"CH341_B"),
    CH341_F(0x1a86, 0x5523, 0, false, false, false,false,"CH341_F"),
    ;

    /**
     * Arguments are vid, pid, serialCount, UART, SPI, I2C, JTAG and description, so the four
     * booleans in each constant line read in that order.
     */
    ChipType(int VID, int PID, int serialCount, boolean UART, boolean SPI, boolean I2C, boolean JTAG, String description) {
        this.vid = VID;
        this.pid = PID;
        this.serialCount = serialCount;
        this.UART = UART;
        this.SPI = SPI;
        this.I2C = I2C;
        this.JTAG = JTAG;
        this.description = description;

    }

    int vid;
    int pid;
    int serialCount;
    boolean UART;
    boolean SPI;
    boolean I2C;
    boolean JTAG;
    String description;

    public String getDescription() {
        return description;
    }

    public int getPid() {
        return pid;
    }

    public int getSerialCount() {
        return serialCount;
    }

    public int getVid() {
        return vid;
    }

    public boolean isSupportI2C() {
        return I2C;
    }

    public boolean isSupportJTAG() {
        return JTAG;
    }

    public boolean isSupportSPI() {
        return SPI;
    }

    public boolean isSupportUART() {
        return UART;
    }

    /**
     * Leaves out the four capability flags.
     */
    @Override
    public String toString() {
        return "ChipType{" +
                "vid=" + vid +
                ", pid=" + pid +
                ", serialCount=" + serialCount +
                ", description='" + description + '\'' +
                '}';
    }
}
