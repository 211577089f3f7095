/*
 * Helpers that deliver results to an IUIKitCallback and skip the call when the callback is null.
 */
package com.selrivia.phone.tuikit.tuiconversation.util;

import com.selrivia.phone.tuicore.component.interfaces.IUIKitCallback;
import com.selrivia.phone.tuicore.util.ErrorMessageConverter;

public class TUIConversationUtils {

    public static <T> void callbackOnError(IUIKitCallback<T> callback, String module, int errorCode, String errorMessage) {
        if (callback != null) {
            // The code and raw text go through ErrorMessageConverter first, so the callback
            // receives the converted message.
            callback.onError(module, errorCode, ErrorMessageConverter.convertIMError(errorCode, errorMessage));
        }
    }

    public static <T> void callbackOnError(IUIKitCallback<T> callback, int errorCode, String errorMessage) {
        if (callback != null) {
            // Same as the four-argument form, but the module is passed as null.
            callback.onError(null, errorCode, ErrorMessageConverter.convertIMError(errorCode, errorMessage));
        }
    }

    public static <T> void callbackOnSuccess(IUIKitCallback<T> callback, T data) {
        if (callback != null) {
            callback.onSuccess(data);
        }
    }


}
