// Stand-in for the Tencent IM SDK's image element: the local file; this stand-in uploads nothing, so its image has no URL.
package com.tencent.imsdk.v2;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class V2TIMImageElem implements Serializable {
    private final String path;

    V2TIMImageElem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public List<V2TIMImage> getImageList() {
        return Collections.singletonList(new V2TIMImage());
    }

    public static class V2TIMImage implements Serializable {
        public String getUrl() {
            return null;
        }
    }
}
