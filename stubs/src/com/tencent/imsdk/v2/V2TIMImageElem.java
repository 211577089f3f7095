// Stand-in for the Tencent IM SDK's image element: the local path and, when it can be read, the original
// (type 0) and thumbnail (type 1), both the file itself; the send uploads it and gives both its uuid.
package com.tencent.imsdk.v2;

import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class V2TIMImageElem implements Serializable {
    final String path;
    final List<V2TIMImage> imageList = new ArrayList<>();

    V2TIMImageElem(String path) {
        this.path = path;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        for (int type = 0; type < 2; type++) {
            V2TIMImage image = new V2TIMImage();
            image.type = type;
            image.size = bytes.length;
            image.width = Math.max(bounds.outWidth, 0);
            image.height = Math.max(bounds.outHeight, 0);
            imageList.add(image);
        }
    }

    public String getPath() {
        return path;
    }

    public List<V2TIMImage> getImageList() {
        return imageList;
    }

    public static class V2TIMImage implements Serializable {
        int type;
        String uuid;
        int size;
        int width;
        int height;

        public int getType() {
            return type;
        }

        public String getUUID() {
            return uuid;
        }

        /** The stand-in's server keeps uploads by uuid and serves no URL. */
        public String getUrl() {
            return null;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void downloadImage(String path, V2TIMDownloadCallback callback) {
            V2TIMManager.download(uuid, path, callback);
        }
    }
}
