/*
 * Fills a picture message from the IM message. For an own message whose local file still exists,
 * it keeps the path and reads the size from the file's header. It then wraps every uploaded
 * picture and lets the original's reported size take over.
 */
package com.selrivia.phone.tuikit.tuichat.bean.message;

import android.graphics.BitmapFactory;

import com.selrivia.phone.tuikit.tuichat.util.TUIChatLog;
import com.tencent.imsdk.v2.V2TIMDownloadCallback;
import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.imsdk.v2.V2TIMMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A picture message: the local file of an own picture, its size, and the uploaded pictures to download.
 */
public class ImageMessageBean extends TUIMessageBean {
    private String dataPath;
    private int imgWidth;
    private int imgHeight;
    /**
     * Each onProcessMessage call appends to this list, so a bean is filled once.
     */
    private List<ImageBean> imageBeanList = new ArrayList<>();

    @Override
    public void onProcessMessage(V2TIMMessage message) {
        V2TIMImageElem elem = message.getImageElem();
        setExtra("[图片]");
        if (isSelf() && elem.getPath() != null && new File(elem.getPath()).exists()) {
            dataPath = elem.getPath();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Decodes only the width and height, without loading any pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = new FileInputStream(dataPath)) {
                BitmapFactory.decodeStream(in, null, bounds);
            } catch (IOException e) {
                TUIChatLog.e("ImageMessageBean", "cannot read " + dataPath);
            }
            // A failed decode leaves -1 here, which is clamped to 0; a file that cannot be opened
            // leaves 0 as well.
            imgWidth = Math.max(bounds.outWidth, 0);
            imgHeight = Math.max(bounds.outHeight, 0);
        }
        for (V2TIMImageElem.V2TIMImage image : elem.getImageList()) {
            imageBeanList.add(new ImageBean(image));
            // The original (type 0) wins: a local 800×600 file with an uploaded original of
            // 1600×1200 ends as 1600×1200. With no type 0 entry, the local size stays.
            if (image.getType() == 0) {
                imgWidth = image.getWidth();
                imgHeight = image.getHeight();
            }
        }
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public List<ImageBean> getImageBeanList() {
        return imageBeanList;
    }

    /** One uploaded picture: type 0 original, 1 thumbnail, 2 large. */
    public static class ImageBean {
        private final V2TIMImageElem.V2TIMImage image;

        ImageBean(V2TIMImageElem.V2TIMImage image) {
            this.image = image;
        }

        public int getType() {
            return image.getType();
        }

        public String getUUID() {
            return image.getUUID();
        }

        /**
         * Downloads this picture to path, and the IM SDK reports progress and the result to
         * callback.
         */
        public void downloadImage(String path, ImageDownloadCallback callback) {
            image.downloadImage(path, callback);
        }

        /** The IM SDK's download callback under the name the callers use. */
        public interface ImageDownloadCallback extends V2TIMDownloadCallback {
        }
    }
}
