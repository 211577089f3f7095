// Stand-in for the Tencent Cloud core SDK's Base64Utils.
package com.tencent.qcloud.core.util;

import android.util.Base64;

public class Base64Utils {
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
