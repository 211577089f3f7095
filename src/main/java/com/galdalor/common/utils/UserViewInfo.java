package com.galdalor.common.utils;

import com.previewlibrary.enitity.IThumbViewInfo;

/**
 * A picture for the preview: a local path or a URL.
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
