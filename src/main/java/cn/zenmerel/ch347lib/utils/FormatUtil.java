/*
 * Converts between Java integers and byte arrays in a chosen byte order, and between byte arrays
 * and hex text. The fixed-width readers copy a slice into a ByteBuffer with an explicit order,
 * flip it, then read the value; the writers put the value and return the whole backing array. The
 * hex helpers stand alone: one formats bytes as upper-case pairs each followed by a space, two
 * parse hex text while ignoring spaces, and one writes each char's code in hex. Every method is
 * static and allocates its own buffers, so no state is shared between calls.
 */
package cn.zenmerel.ch347lib.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FormatUtil {

    /**
     * 从start处取len(应为4)个字节组成大端模式整型数据<br>
     */
    public static int bytes2Int(byte[] b, int start, int len) {
        // No order is set, so the buffer keeps ByteBuffer's default big-endian order, and bytes
        // {0x00,0x00,0x01,0x02} give 258. len must be 4: with fewer bytes getInt throws
        // BufferUnderflowException after the flip, and with more the put overflows the 4-byte
        // buffer.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(b, start, len);
        ((Buffer) buffer).flip();//need flip
        // The flip above set the limit to the bytes written and moved the position back to zero,
        // so getInt reads from the first byte. Casting to Buffer binds the call to Buffer.flip(),
        // which every runtime has, rather than the ByteBuffer override added in Java 9.
        return buffer.getInt();
    }

    //将byte数组转换为16进制格式
    public static String bytesToHexString(byte[] data, int len) {
        // Null, empty, or len beyond the array length returns "". Each byte is masked to 0..255,
        // padded to two digits, upper-cased and followed by a space, so {0x0A,(byte)0xFF} with len
        // 2 gives "0A FF " with a trailing space.
        if (data == null || data.length == 0 || (len > data.length)) {
            return "";
        }
        int loop = Math.min(data.length, len);
        StringBuffer sb = new StringBuffer(loop);
        for (int i = 0; i < loop; i++) {
            String temp = Integer.toHexString(0xFF & data[i]);
            if (temp.length() < 2) {
                sb.append(0);//0的ASCII为48
            }
            sb.append((temp.toUpperCase() + " "));

        }
        return sb.toString();
    }

    /**
     * Uses the same format as the two-argument overload but begins at start. The count is the
     * smaller of len and the bytes left after start, so start 3 on a 5-byte array with len 4
     * prints only indices 3 and 4.
     */
    public static String bytesToHexString(byte[] data, int start, int len) {
        if (data == null || data.length == 0 || (len > data.length)) {
            return "";
        }
        int loop = Math.min(data.length - start, len);
        StringBuffer sb = new StringBuffer(loop);
        for (int i = start; i < loop + start; i++) {
            String temp = Integer.toHexString(0xFF & data[i]);
            if (temp.length() < 2) {
                sb.append(0);//0的ASCII为48
            }
            sb.append((temp.toUpperCase() + " "));

        }
        return sb.toString();
    }

    /**
     * 从字节数组内取4个字节组成大端模式整型数据(高字节在前)
     *
     * @param data   字节数组
     * @param offset 需要取的4个字节起始位置
     */
    public static int bytesToIntBigEndian(byte[] data, int offset) {
        // Copies exactly 4 bytes from offset, so offset + 4 must not exceed data.length or
        // System.arraycopy throws IndexOutOfBoundsException. The bytes {0x12,0x34,0x56,0x78} give
        // 0x12345678.
        byte[] dataTemp = new byte[4];
        System.arraycopy(data, offset, dataTemp, 0, 4);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);// /大端模式
        buffer.put(dataTemp);
        ((Buffer) buffer).flip();//need flip
        return buffer.getInt();
    }

    /**
     * 从字节数组内取4个字节组成小端模式整型数据(低字节在前)
     *
     * @param data   字节数组
     * @param offset 需要取的4个字节起始位置
     */
    public static int bytesToIntLittleEndian(byte[] data, int offset) {
        // Follows the same copy rule as the big-endian version, but the little-endian order turns
        // {0x12,0x34,0x56,0x78} into 0x78563412.
        byte[] dataTemp = new byte[4];
        System.arraycopy(data, offset, dataTemp, 0, 4);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);// /小端模式
        buffer.put(dataTemp);
        ((Buffer) buffer).flip();//need flip
        return buffer.getInt();
    }

    /**
     * 从字节数组内取8个字节组成大端模式长整型数据(高字节在前)
     *
     * @param data   字节数组
     * @param offset 需要取的8个字节起始位置
     */
    public static long bytesToLongBigEndian(byte[] data, int offset) {
        // Reads 8 bytes from offset, so offset + 8 must fit in data. The first byte is the most
        // significant, e.g. {0,0,0,0,0,0,0x01,0x00} gives 256.
        byte[] dataTemp = new byte[8];
        System.arraycopy(data, offset, dataTemp, 0, 8);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);// /大端模式
        buffer.put(dataTemp);
        ((Buffer) buffer).flip();//need flip
        return buffer.getLong();
    }

    /**
     * 从字节数组内取8个字节组成小端模式长整型数据(低字节在前)
     *
     * @param data   字节数组
     * @param offset 需要取的8个字节起始位置
     */
    public static long bytesToLongLittleEndian(byte[] data, int offset) {
        // Reads 8 bytes from offset with the first byte least significant, so
        // {0x00,0x01,0,0,0,0,0,0} gives 256.
        byte[] dataTemp = new byte[8];
        System.arraycopy(data, offset, dataTemp, 0, 8);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);// /小端模式
        buffer.put(dataTemp);
        ((Buffer) buffer).flip();//need flip
        return buffer.getLong();
    }

    /**
     * 从字节数组内取2个字节组成大端模式短整型数据(高字节在前)
     *
     * @param data   字节数组
     * @param offset 需要取的2个字节起始位置
     */
    public static short bytesToShortBigEndian(byte[] data, int offset) {
        // Reads 2 bytes and keeps the result signed: {0x80,0x01} gives 0x8001, which is -32767.
        byte[] dataTemp = new byte[2];
        System.arraycopy(data, offset, dataTemp, 0, 2);
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.BIG_ENDIAN);// /大端模式
        buffer.put(dataTemp);
        ((Buffer) buffer).flip();//need flip
        return buffer.getShort();
    }

    /**
     * 从字节数组内取2个字节组成小端模式短整型数据(低字节在前)
     *
     * @param data   字节数组
     * @param offset 需要取的2个字节起始位置
     */
    public static short bytesToShortLittleEndian(byte[] data, int offset) {
        // Reads 2 bytes with the low byte first, so {0x01,0x80} also gives 0x8001 (-32767).
        byte[] dataTemp = new byte[2];
        System.arraycopy(data, offset, dataTemp, 0, 2);
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);// /小端模式
        buffer.put(dataTemp);
        ((Buffer) buffer).flip();//need flip
        return buffer.getShort();
    }

    /**
     * 将16进制的字符串按gbk编码转换为字符串
     *
     * @param _s Hex String
     * @return String
     */
    public static String hexString2String(final String _s) {
        // Spaces are removed and each pair of hex digits becomes one byte, then the bytes are
        // decoded as GBK, whose single-byte range matches ASCII, so "41 42" gives "AB". An odd
        // leftover digit is dropped by the integer division. A pair that does not parse prints a
        // stack trace and leaves that byte 0. Null or "" returns "".
        String hs = "";

        if (_s == null || _s.equals("")) return hs;

        hs = _s.replace(" ", "");
        byte[] baKeyword = new byte[hs.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(hs.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // If GBK decoding throws, the stack trace is printed and the space-stripped hex text
            // itself is returned.
            hs = new String(baKeyword, "gbk");
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return hs;
    }

    public static byte[] hexStringToBytes(final String src) {
        // Non-space characters are gathered into a fixed 1000-char array, so the input may hold at
        // most 1000 of them. An odd count is rounded up by one, giving the last digit a zero low
        // nibble. For example, "A1 B" yields digits A, 1, B, so iTemp is 4, the nibbles are 10, 1,
        // 11, 0, and the bytes are 0xA1 and 0xB0.
        char[] regHex = new char[1000];
        char[] srcChar = null;
        int iTemp = 0;
        int index = 0;

        if (src != null) {
            srcChar = src.toCharArray();

            for (int i = 0; i < srcChar.length; i++) {
                if (srcChar[i] != ' ') {
                    regHex[index] = srcChar[i];
                    index++;
                }
            }

            if (index % 2 == 0) iTemp = index;
            else iTemp = index + 1;
        }

        // Null input, or input of only spaces, leaves iTemp at 0 and returns an empty array.
        if (iTemp != 0) {
            int[] iTempAry = new int[iTemp];
            iTempAry[iTempAry.length - 1] = 0;
            for (int i = 0; i < index; i++) {
                // Characters outside 0-9, a-f and A-F are not rejected; their nibble stays 0, so
                // "G1" becomes 0x01.
                if ((regHex[i] >= 0x30) && (regHex[i] <= 0x39)) {
                    iTempAry[i] = regHex[i] - 0x30;
                } else if ((regHex[i] >= 0x61) && (regHex[i] <= 0x66)) {//a~f
                    iTempAry[i] = regHex[i] - 0x61 + 10;
                } else if ((regHex[i] >= 0x41) && (regHex[i] <= 0x46)) {//A~F
                    iTempAry[i] = regHex[i] - 0x41 + 10;
                }
            }

            byte[] res = new byte[iTempAry.length / 2];
            for (int i = 0; i < res.length; i++) {
                res[i] = (byte) ((iTempAry[i * 2] * 16) + iTempAry[i * 2 + 1]);//把2个十进制数(以16进制表示)组成一个整数(以十进制表示),表示一个16进制的字节
            }
            return res;
        } else return new byte[0];
    }

    public static short htole16(short value) {
        // Swaps the two bytes unconditionally, with no check of platform order, so 0x1234 becomes
        // 0x3412. The mask is needed because >>> first widens the short to a sign-extended int:
        // for 0x8001 the shift leaves 0xFF80 after the cast, masking keeps 0x80, and the result is
        // 0x0180.
        short ret = 0x00;
        ret = (short) (value << 8);
        value = (short) (value >>> 8);
        value &= 0x00FF;
        ret |= value;
        return ret;
    }

    /**
     * 将整型数据转换为大端模式的4字节数组(高字节在前)
     *
     * @param data 整型数据
     */
    public static byte[] intToBytesBigEndian(int data) {
        // After putInt the backing array holds all four bytes, so the flip does not change the
        // result; 0x12345678 gives {0x12,0x34,0x56,0x78}.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);// /大端模式
        buffer.putInt(data);
        ((Buffer) buffer).flip();//need flip
        return buffer.array();
    }

    /**
     * 将整型数据转换为小端模式的4字节数组(低字节在前)
     *
     * @param data 整型数据
     */
    public static byte[] intToBytesLittleEndian(int data) {
        // Here 0x12345678 gives {0x78,0x56,0x34,0x12}.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);// /小端模式
        buffer.putInt(data);
        ((Buffer) buffer).flip();//need flip
        return buffer.array();
    }

    public static short le16toh(short value) {
        // Performs the same unconditional byte swap as htole16, so applying both restores the
        // input: le16toh(htole16(x)) == x.
        short ret = 0x00;
        ret = (short) (value << 8);
        value = (short) (value >>> 8);
        value &= 0x00FF;
        ret |= value;
        return ret;
    }

    /**
     * 将长整型数据转换为大端模式的8字节数组(高字节在前)
     *
     * @param data 长整型数据
     */
    public static byte[] longToBytesBigEndian(long data) {
        // Returns 8 bytes, most significant first; 1L gives seven zero bytes then 0x01.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);// /大端模式
        buffer.putLong(data);
        ((Buffer) buffer).flip();//need flip
        return buffer.array();
    }

    /**
     * 将长整型数据转换为小端模式的8字节数组(低字节在前)
     *
     * @param data 长整型数据
     */
    public static byte[] longToBytesLittleEndian(long data) {
        // Returns 8 bytes, least significant first; 1L gives 0x01 then seven zero bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);// /小端模式
        buffer.putLong(data);
        ((Buffer) buffer).flip();//need flip
        return buffer.array();
    }

    /**
     * 将短整型数据转换为大端模式的2字节数组(高字节在前)
     *
     * @param data 短整型数据
     */
    public static byte[] shortToBytesBigEndian(short data) {
        // Returns 2 bytes, high byte first; (short) 0x1234 gives {0x12,0x34}.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.BIG_ENDIAN);// /大端模式
        buffer.putShort(data);
        ((Buffer) buffer).flip();//need flip
        return buffer.array();
    }

    /**
     * 将短整型数据转换为小端模式的2字节数组(低字节在前)
     *
     * @param data 短整型数据
     */
    public static byte[] shortToBytesLittleEndian(short data) {
        // Returns 2 bytes, low byte first; (short) 0x1234 gives {0x34,0x12}.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);// /小端模式
        buffer.putShort(data);
        ((Buffer) buffer).flip();//need flip
        return buffer.array();
    }

    //----------------------string to hex-------------------------------
    public static String string2HexString(String msg) {
        // Each char's code is appended in lower-case hex with no padding or separator. "AB" gives
        // "4142", but "\n" gives a single "a" and a char above 0xFF gives three or four digits. A
        // null msg throws NullPointerException.
        String result = "";
        for (int i = 0; i < msg.length(); i++) {
            result += Integer.toHexString(msg.charAt(i));
        }
        return result;
    }
}
