// Stand-in for PictureSelector's picked media item (not served): a file on this device.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The file itself; the same as the path here, where no content URIs are handed out. */
    public String getRealPath() {
        return path;
    }
}
