/*
 * Serializable wrapper carrying a single uploaded file URL.
 */
package com.selrivia.coral.complaint;

import java.io.Serializable;

public class UploadUrlBean implements Serializable {
    public String url;

    public UploadUrlBean(String url) {
        this.url = url;
    }
}
