package com.selrivia.phone.tuicore.util;

import android.text.TextUtils;

/**
 * Turns an IM error into the text shown to the user.
 */
public class ErrorMessageConverter {

    public static String convertIMError(int code, String msg) {
        return TextUtils.isEmpty(msg) ? "IM error " + code : msg;
    }
}
