/*
 * Encodes bytes as Base64-style text with a custom 64-character alphabet, using the alphabet's
 * 65th character '+' as padding, and decodes that text back. Encoding packs each three bytes into
 * four 6-bit indices and pads a one- or two-byte tail out to four characters. Decoding uses a
 * 128-entry reverse table, built once in the static initializer, to turn characters back into
 * indices. It detects padding from trailing '+' characters and handles the last padded group on
 * its own.
 */
package com.example.iichib;

public class MyBase64 {
    
    /**
     * Indices 0–63 are the data digits; index 64 ('+') is used only as padding.
     */
    private static final char[] acCode = "abcdefghijklmnopqrstuvwxyz0123456789.*ABCDEFGHIJKLMNOPQRSTUVWXYZ+".toCharArray();
    /**
     * Indexed by char code; a character outside the alphabet maps to 0, and a char code of 128 or
     * more is out of range for the array.
     */
    private static final byte[] g_abyDeCode = new byte[128];
    
    static {
        initDncode();
    }
    
    private static void initDncode() {
        for (int i = 0; i < acCode.length; i++) {
            // Also maps '+' to 64, which the decoder never reads as data.
            g_abyDeCode[acCode[i]] = (byte) i;
        }
    }
    
    /**
     * 自定义Base64编码
     * @param data 要编码的数据
     * @param dataLen 数据长度
     * @return 编码后的字符串
     */
    public static String myEncode(byte[] data, int dataLen) {
        if (data == null || dataLen <= 0) {
            return "";
        }
        
        StringBuilder encoded = new StringBuilder((dataLen / 3) * 4 + 4);
        int i;
        // Runs while three full bytes remain; for dataLen 5 it encodes bytes 0–2 and leaves i = 3
        // for the 2-byte tail.
        for (i = 0; i < dataLen - 2; i += 3) {
            int val = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
            encoded.append(acCode[(val >> 18) & 0x3F]);
            encoded.append(acCode[(val >> 12) & 0x3F]);
            encoded.append(acCode[(val >> 6) & 0x3F]);
            encoded.append(acCode[val & 0x3F]);
        }
        
        // One leftover byte splits into 6 + 2 bits, with the 2 bits shifted up by 4, e.g. 0xFF
        // gives indices 63 and 48, then two '+'.
        if (dataLen % 3 == 1) {
            int val = data[i] & 0xFF;
            encoded.append(acCode[(val >> 2) & 0x3F]);
            encoded.append(acCode[(val & 0x03) << 4]);
            encoded.append(acCode[64]);
            encoded.append(acCode[64]);
        } else if (dataLen % 3 == 2) {
            // Two leftover bytes give 16 bits, split 6 + 6 + 4, with the last 4 bits shifted left
            // by 2 and one '+' after them.
            int val = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            encoded.append(acCode[(val >> 10) & 0x3F]);
            encoded.append(acCode[(val >> 4) & 0x3F]);
            encoded.append(acCode[(val & 0x0F) << 2]);
            encoded.append(acCode[64]);
        }
        
        return encoded.toString();
    }
    
    /**
     * 自定义Base64解码
     * @param encodedData 要解码的字符串
     * @return 解码后的字节数组
     */
    public static byte[] myDncode(String encodedData) {
        if (encodedData == null || encodedData.isEmpty()) {
            return new byte[0];
        }
        
        int encodedLen = encodedData.length();
        int padding = 0;
        
        // 检查填充字符
        if (encodedLen > 1 && encodedData.charAt(encodedLen - 1) == '+') {
            padding = 1;
        }
        // Checked after the one-'+' test, so two trailing '+' override it and set padding to 2.
        if (encodedLen > 2 && encodedData.charAt(encodedLen - 2) == '+') {
            padding = 2;
        }
        
        // 计算解码后的长度
        int decodedLen = (encodedLen / 4) * 3;
        int end = encodedLen;
        if (padding != 0) {
            // Leaves out the final padded group so that the loop handles only complete groups.
            end -= 4;
        }
        
        // Full groups times 3, minus the padding, e.g. 8 characters ending "++" give 6 - 2 = 4
        // bytes.
        byte[] decoded = new byte[decodedLen - padding];
        int decodedIndex = 0;
        int i;
        
        for (i = 0; i < end; i += 4) {
            // Four 6-bit indices combine into 24 bits, split into three bytes from the high end.
            int val = (g_abyDeCode[encodedData.charAt(i)] << 6) | g_abyDeCode[encodedData.charAt(i + 1)];
            val = (val << 6) | g_abyDeCode[encodedData.charAt(i + 2)];
            val = (val << 6) | g_abyDeCode[encodedData.charAt(i + 3)];
            decoded[decodedIndex++] = (byte) (val >> 16);
            decoded[decodedIndex++] = (byte) ((val >> 8) & 0xFF);
            decoded[decodedIndex++] = (byte) (val & 0xFF);
        }
        
        if (padding == 1) {
            int val = (g_abyDeCode[encodedData.charAt(encodedLen - 4)] << 6) | g_abyDeCode[encodedData.charAt(encodedLen - 3)];
            // 第三个字符只携带低4位（编码时左移了2位）
            val = (val << 4) | (g_abyDeCode[encodedData.charAt(encodedLen - 2)] >> 2);
            // 6 + 6 + 4 bits give the 16 bits of the two tail bytes.
            decoded[decodedIndex++] = (byte) (val >> 8);
            decoded[decodedIndex++] = (byte) (val & 0xFF);
        } else if (padding == 2) {
            // 第二个字符只携带低2位（编码时左移了4位）
            int val = (g_abyDeCode[encodedData.charAt(encodedLen - 4)] << 2) | (g_abyDeCode[encodedData.charAt(encodedLen - 3)] >> 4);
            decoded[decodedIndex++] = (byte) (val);
        }
        
        return decoded;
    }
}
