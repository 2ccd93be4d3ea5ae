package cn.zenmerel.ch347lib.base.i2c;

//EEPROM型号, 值随容量递增
public enum EEPROM_TYPE {
    ID_24C01(0), ID_24C02(1), ID_24C04(2), ID_24C08(3), ID_24C16(4), ID_24C32(5), ID_24C64(6),
    ID_24C128(7), ID_24C256(8), ID_24C512(9), ID_24C1024(10), ID_24C2048(11), ID_24C4096(12);

    private final int value;

    EEPROM_TYPE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
