/*
 * Hashes a string with MD5 and returns the 16-byte digest as 32 lowercase hex characters.
 */
package com.selrivia.coral.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Description:md5加密
 */

public class MD5 {
    /**
     * 参数是，明文的字符串,返回加密后的字符串
     * @param password
     */
    public static String md5Password(String password) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("md5");
            //计算后，获得的结果是一个byte[]
            byte[] bs = md5.digest(password.getBytes());

            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : bs) {
                //byte类型，转成int，给int类型添加一个0xff(按位与)
                int i = b & 0xff;
                String hexString = Integer.toHexString(i);
                // Pads single-digit values: byte 0x0a gives "a", written as "0a", while byte -1
                // masks to 255 and gives "ff".
                if (hexString.length() == 1) {
                    stringBuffer.append("0" + hexString);
                } else {
                    stringBuffer.append(hexString);
                }
            }

            //返回得到加密后的字符串
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns an empty string when the runtime has no MD5 provider.
            e.printStackTrace();
            return "";
        }
    }
}
