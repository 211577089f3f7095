package com.galdalor.common.utils;

import com.previewlibrary.IThumbViewInfo;

/**
 * A picture file for the full-screen preview.
 */
public class UserViewInfo implements IThumbViewInfo {
    private final String url;

    public UserViewInfo(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
