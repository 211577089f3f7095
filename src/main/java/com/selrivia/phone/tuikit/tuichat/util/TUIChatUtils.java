package com.selrivia.phone.tuikit.tuichat.util;

import com.selrivia.phone.tuicore.util.ImageUtil;
import com.selrivia.phone.tuikit.tuichat.bean.message.ImageMessageBean;

import java.io.File;

/**
 * Helpers of the chat screens.
 */
public class TUIChatUtils {

    /** The downloaded original of the picture, or null while it is not downloaded. */
    public static String getOriginImagePath(ImageMessageBean msg) {
        for (ImageMessageBean.ImageBean image : msg.getImageBeanList()) {
            if (image.getType() == 0) {
                String path = ImageUtil.generateImagePath(image.getUUID(), 0);
                if (new File(path).exists()) return path;
            }
        }
        return null;
    }
}
