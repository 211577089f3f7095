package com.selrivia.phone.tuicore.util;

import com.selrivia.phone.tuicore.TUIConfig;

/**
 * Where a message picture is kept once downloaded.
 */
public class ImageUtil {

    /** One file per picture and kind (0 original, 1 thumbnail, 2 large). */
    public static String generateImagePath(String uuid, int imageType) {
        return TUIConfig.getImageDownloadDir() + uuid + "_" + imageType;
    }
}
