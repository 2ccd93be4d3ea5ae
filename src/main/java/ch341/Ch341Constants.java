package ch341;

/**
 * CH341 芯片常量定义
 */
public class Ch341Constants {
    /**
     * By its name this is in milliseconds: 1000 ms is one second.
     */
    public static final int TIMEOUT_MS = 1000;

    /**
     * Byte casts wrap values above 0x7F to negatives, e.g. (byte) 192 is -64.
     */
    public static final byte CODE_0X40 = (byte) 64;
    public static final byte CODE_0XC0 = (byte) 192;
    public static final byte CODE_0XB1 = (byte) 177;
    public static final byte CODE_0X5F = (byte) 95;
    public static final byte CODE_0XAC = (byte) 172;
    public static final byte CODE_0XAD = (byte) 173;
    public static final byte CODE_0XA6 = (byte) 166;
    public static final byte CODE_0XA7 = (byte) 167;

    public static final byte FLAG_0X40 = (byte) 64;
    public static final byte FLAG_0X50 = (byte) 80;
    public static final byte FLAG_0X0F = (byte) 15;
    public static final byte FLAG_0X00 = (byte) 0;
    public static final byte ALT_FLAG_0X00 = (byte) 0;
    public static final byte ALT_FLAG_0X40 = (byte) 64;
    /**
     * Byte.MIN_VALUE is -128, which is the byte 0x80.
     */
    public static final byte ALT_FLAG_0X80 = Byte.MIN_VALUE;
    public static final byte ALT_FLAG_0XC0 = (byte) 192;
    public static final byte ALT_FLAG_0X20 = (byte) 32;
    /**
     * -128 | 33 sets the top bit on 0x21, giving 0xA1, which is -95 as a byte.
     */
    public static final byte FLAG_0XA1 = Byte.MIN_VALUE | 33;
    public static final byte FLAG_0XA8 = Byte.MIN_VALUE | 40;
    public static final byte FLAG_0XAA = Byte.MIN_VALUE | 42;
    public static final byte FLAG_0XAB = Byte.MIN_VALUE | 43;

    public static final int SIZE_LIMIT_200 = 200;
    public static final int SIZE_LIMIT_32 = 32;
    public static final int SIZE_LIMIT_512 = 512;
    public static final int SIZE_LIMIT_4096 = 4096;
    public static final int SIZE_LIMIT_1024 = 1024;
    public static final int SIZE_LIMIT_65536 = 65536;

    public static final byte VALUE_0XC0 = (byte) 192;
    /**
     * Math.min(63, 32) evaluates to 32, which is 0x20.
     */
    public static final byte VALUE_0X20 = (byte) Math.min(63, 32);
    public static final int MASK_0X1F = 31;
    /**
     * (byte) -1 is 0xFF. Widened to int it stays -1 unless masked with 0xFF.
     */
    public static final byte VALUE_0XFF = (byte) -1;
    public static final byte VALUE_0X95 = (byte) 149;
    public static final byte VALUE_0X9A = (byte) 154;
    public static final byte VALUE_0XC3 = (byte) 195;
    public static final byte VALUE_0X74 = (byte) 116;
    public static final byte VALUE_0X75 = (byte) 117;
    public static final byte VALUE_0X80 = Byte.MIN_VALUE;
    public static final byte VALUE_0X60 = (byte) 96;
}
