/*
 * Static helpers for byte arrays: writing a 16-bit value big-endian, rendering bytes as lowercase
 * hex, and copying a slice.
 */
package com.tencent.liteav.demo.superplayer.download;

public class ByteUtils {
    public static void Word2Byte(byte[] buf, int offset, short word) {
        // High byte first, so 0x1234 stores 0x12 at offset and 0x34 at offset+1.
        buf[offset] = (byte) (word >> 8);
        buf[offset + 1] = (byte) word;
    }

    public static String bytesToHex(byte[] bytes) {
        if (null != bytes && bytes.length > 0) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                // Masking turns a signed byte like -1 into 255, giving "ff".
                int temp = bytes[i] & 0xff;
                if (temp < 0x10) {
                    //在每个16进制数字前面补零
                    sb.append("0");
                }
                //将字节转换为16进制数字
                String hexString = Long.toString(temp, 16);
                sb.append(hexString);
            }
            return sb.toString();
        }
        // Null or empty input returns null, not an empty string.
        return null;
    }
    public static byte[] subByte(byte[] src, int start, int length) {
        int len = src.length;
        if (start < 0 || start + length > len) {
            return null;
        }
        // This runs after the bounds check, so start 4 and length -1 on ten bytes copies the six
        // bytes from index 4 onward.
        if (length < 0) {
            length = src.length - start;
        }
        byte[] target = new byte[length];
        System.arraycopy(src, start, target, 0, length);
        return target;
    }
}
