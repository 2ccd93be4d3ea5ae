package log;

public class ByteUtils {
    /**
     * Convert 4 bytes to int using big endian order.
     * @param bytes a byte array whose size is 4
     * @return int
     */
    public static int bytesToIntBigEndian(byte[] bytes) {
        // Only the last four bytes count. Example: {0x01,0x02,0x03,0x04} gives 0x01020304; an
        // empty array gives 0.
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (i > 3) {
                continue;
            }
            int shift = i * 8;
            int b = bytes[bytes.length - i - 1] & 0xFF;
            value = value | ((b << shift));
        }
        return value;
    }

    /**
     * Convert a part of bytes in a byte array to int using little endian order.
     * @param srcBuf the byte array
     * @param fromIndex the start index of byte array
     * @param len the number of bytes to use
     * @return int
     */
    public static int readIntLittleEndian(byte[] srcBuf, int fromIndex, int len) {
        int value = 0;
        // fromIndex + len must stay inside srcBuf or the array read throws. Example: {0x34,0x12}
        // with len 2 gives 0x1234.
        for (int i = 0; i < len; i++) {
            int b = srcBuf[fromIndex + i] & 0xff;
            value = value | (b << (i * 8));
        }
        return value;
    }

    /**
     * Convert int to a byte array using little endian order
     * @param value the value to be converted.
     * @param len  the number of bytes to used
     * @return byte array
     */
    public static byte[] intToBytesLittleEndian(int value, int len) {
        byte[] byteArray = new byte[len];

        // Bytes past index 3 stay zero. Example: 0x1234 with len 2 gives {0x34,0x12}.
        for (int i = 0; i < len; i++) {
            if (i > 3) {
                continue;
            }
            byteArray[i] = (byte) ((value >> i * 8) & 0xFF);
        }
        return byteArray;
    }

    /**
     * Convert 4 bytes to int using little endian order.
     * @param bytes byte array whose size is 4
     * @return int
     */
    public static int bytesToIntLittleEndian(byte[] bytes) {
        int value = 0;
        // Only the first four bytes count; an empty array gives 0.
        for (int i = 0; i < bytes.length; i++) {
            if (i > 3) {
                continue;
            }
            int shift = i * 8;
            int b = bytes[i] & 0xFF;
            value = value | ((b << shift));
        }
        return value;
    }

    /**
     * Convert int to a byte array using big endian order
     * @param value the value to be converted.
     * @param len the number of bytes to used
     * @return byte array
     */
    public static byte[] intToBytesBigEndian(int value, int len) {
        byte[] byteArray = new byte[len];

        // A len below 4 drops the high bytes. Example: 0x12345678 with len 2 gives {0x56,0x78}.
        for (int i = 0; i < len; i++) {
            byteArray[len - i - 1] = (byte) ((value >> i * 8) & 0xFF);
        }
        return byteArray;
    }

    /**
     * Copy part of bytes in a byte array.
     * @param src the byte array
     * @param fromIndex the start index of byte array
     * @param len the number of bytes to used
     * @return byte array
     */
    public static byte[] copyBytes(byte[] src, int fromIndex, int len) {
        // An out-of-range span or an empty src returns null instead of throwing; a negative
        // fromIndex or len still throws.
        if (src.length == 0 || (fromIndex + len) > src.length) {
            return null;
        }
        byte[] resultBytes = new byte[len];
        System.arraycopy(src, fromIndex, resultBytes, 0, len);
        return resultBytes;
    }
}
