// Stand-in for ZoomPreviewPicture's picture entry (not served).
package com.previewlibrary;

public interface IThumbViewInfo {
    String getUrl();
}
