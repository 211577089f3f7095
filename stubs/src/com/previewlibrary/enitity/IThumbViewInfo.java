// Stand-in for ZoomPreviewPicture's picture description (not served): where the picture is.
package com.previewlibrary.enitity;

public interface IThumbViewInfo {
    String getUrl();
}
