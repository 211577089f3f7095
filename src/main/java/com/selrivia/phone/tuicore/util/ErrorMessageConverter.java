package com.selrivia.phone.tuicore.util;

import android.text.TextUtils;

/**
 * Text for an IM error: the SDK's own description, or the code when it gives none.
 */
public class ErrorMessageConverter {

    public static String convertIMError(int code, String msg) {
        return TextUtils.isEmpty(msg) ? "IM error " + code : msg;
    }
}
