package com.galdalor.chatroom.utls;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Play URLs of cached rooms come Base64-encoded; a URL that is not encoded is returned as it is.
 */
public class PushUrlDecoder {

    public static String decodeBase64Safe(String url) {
        if (url == null || url.contains("://")) return url;
        try {
            String decoded = new String(Base64.decode(url, Base64.DEFAULT), StandardCharsets.UTF_8);
            return decoded.contains("://") ? decoded : url;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }
}
