// Stand-in for lzy ImagePicker's picked image (not served): its file and size in bytes.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String path;
    public long size;
}
