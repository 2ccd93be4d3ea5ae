/*
 * Holds named int, short and byte constants whose names spell out their own values. Names ending
 * in _SECOND, _THIRD and so on repeat a value that already exists under a shorter name, so several
 * constants can hold the same number. Byte constants above 0x7F go through a (byte) cast and read
 * as negative numbers when widened to int.
 */
package chip.constants;

/**
 * Every member is public static final. Each one except BYTE_20_THIRD is a constant expression, so
 * its value is fixed into any code that reads it, and a changed value only reaches that code once
 * it is rebuilt.
 */
public class ProtocolConstants {

    /**
     * INT_4096_SECOND holds this same value, 0x1000.
     */
    public static final int INT_4096 = 4096;
    public static final int INT_60000000 = 60000000;
    public static final int INT_218750 = 218750;
    /**
     * 0x400000 is 4194304, which is four times INT_1048576 (0x100000).
     */
    public static final int INT_4194304 = 0x400000;
    /**
     * Byte constants from 0x00 to 0x7F keep their value when cast, so no (byte) cast appears on
     * them.
     */
    public static final byte BYTE_00 = 0x00;
    public static final byte BYTE_01 = 0x01;
    public static final byte BYTE_02 = 0x02;
    public static final byte BYTE_03 = 0x03;
    public static final byte BYTE_04 = 0x04;
    public static final int INT_3 = 0x03;
    /**
     * The cast wraps 0xC0 (192) to -64 as a byte. Mask it with & 0xFF to get 192 back when it is
     * used as an int.
     */
    public static final byte BYTE_C0 = (byte) 0xC0;
    public static final byte BYTE_C1 = (byte) 0xC1;
    public static final byte BYTE_C2 = (byte) 0xC2;
    public static final byte BYTE_C3 = (byte) 0xC3;
    public static final byte BYTE_C4 = (byte) 0xC4;
    public static final int INT_32 = 0x20;
    public static final int INT_512 = 0x200;
    public static final int INT_4096_SECOND = 0x1000;
    public static final int INT_1024 = 0x400;
    /**
     * Same value as INT_1024 (0x400 = 1024).
     */
    public static final int INT_1024_SECOND = 0x400;
    public static final int INT_128 = 0x80;
    public static final int INT_1048576 = 0x100000;
    /**
     * These are int constants, so 0xCA stays 202 here. A byte constant with the same bits would
     * read as -54.
     */
    public static final int INT_202 = 0xCA;
    public static final int INT_201 = 0xC9;
    public static final int INT_203 = 0xCB;
    public static final int INT_204 = 0xCC;

    public static final int INT_205 = 0xCD;
    public static final int INT_218 = 0xDA;
    public static final int INT_225 = 0xE1;
    public static final int INT_226 = 0xE2;
    /**
     * 0x0104 is 260, which fits in a short without any change of value.
     */
    public static final short SHORT_260 = (short) 0x0104;
    /**
     * SHORT_0, SHORT_0_SECOND and SHORT_0_THIRD all hold zero.
     */
    public static final short SHORT_0 = 0x0000;
    public static final short SHORT_0_SECOND = 0x0000;
    public static final short SHORT_2 = 0x0002;
    public static final short SHORT_0_THIRD = 0x0000;
    public static final short SHORT_1 = 0x0001;
    public static final byte BYTE_00_SECOND = 0x00;
    public static final byte BYTE_01_SECOND = 0x01;
    public static final byte BYTE_00_THIRD = 0x00;
    public static final byte BYTE_01_THIRD = 0x01;
    public static final byte BYTE_10 = 0x10;
    public static final byte BYTE_02_SECOND = 0x02;
    public static final byte BYTE_01_FOURTH = 0x01;
    public static final byte BYTE_20 = 0x20;
    public static final byte BYTE_10_SECOND = 0x10;
    public static final byte BYTE_00_FOURTH = 0x00;
    public static final byte BYTE_02_THIRD = 0x02;
    public static final byte BYTE_00_FIFTH = 0x00;
    public static final byte BYTE_01_FIFTH = 0x01;
    public static final byte BYTE_00_SIXTH = 0x00;
    public static final byte BYTE_20_SECOND = 0x20;
    public static final byte BYTE_00_SEVENTH = 0x00;

    public static final byte BYTE_D0 = (byte) 0xD0;
    public static final byte BYTE_D1 = (byte) 0xD1;
    public static final byte BYTE_D2 = (byte) 0xD2;
    public static final byte BYTE_D3 = (byte) 0xD3;
    public static final byte BYTE_D4 = (byte) 0xD4;
    public static final byte BYTE_08 = 0x08;
    public static final byte BYTE_00_EIGHTH = 0x00;
    public static final byte BYTE_01_SIXTH = 0x01;
    public static final byte BYTE_02_FOURTH = 0x02;
    public static final byte BYTE_03_SECOND = 0x03;
    public static final byte BYTE_AA = (byte) 0xAA;
    public static final byte BYTE_74 = 0x74;
    public static final byte BYTE_75 = 0x75;
    /**
     * 0x80 becomes -128, the smallest byte value.
     */
    public static final byte BYTE_80 = (byte) 0x80;
    public static final byte BYTE_C0_SECOND = (byte) 0xC0;
    /**
     * Math.min(63, 32) returns 32 (0x20) when the class is initialised. Because this is a method
     * call, the value is read at run time rather than fixed into the code that uses it.
     */
    public static final byte BYTE_20_THIRD = (byte) Math.min(63, 32);
    public static final byte BYTE_3F = 0x3F;
    public static final byte BYTE_60 = 0x60;
    public static final byte BYTE_40 = 0x40;
    public static final byte BYTE_50 = 0x50;
    public static final byte BYTE_0F = 0x0F;
    public static final byte BYTE_00_NINTH = 0x00;
    public static final byte BYTE_20_FOURTH = 0x20;
    public static final byte BYTE_30 = 0x30;
    /**
     * 0xFF cast to byte is -1.
     */
    public static final byte BYTE_FF = (byte) 0xFF;
    public static final byte BYTE_15 = 0x15;
    public static final byte BYTE_16 = 0x16;
    public static final byte BYTE_18 = 0x18;
    public static final byte BYTE_17 = 0x17;
    public static final byte BYTE_95 = (byte) 0x95;
    public static final byte BYTE_9A = (byte) 0x9A;
    public static final byte BYTE_C2_SECOND = (byte) 0xC2;
    public static final byte BYTE_C5 = (byte) 0xC5;
    public static final byte BYTE_11 = 0x11;
    public static final byte BYTE_13 = 0x13;
}
