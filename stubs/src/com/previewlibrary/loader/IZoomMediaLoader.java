// Stand-in for ZoomPreviewPicture's image loader type (not served): how the preview shows a picture.
package com.previewlibrary.loader;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public interface IZoomMediaLoader {
    void displayImage(Fragment context, String path, ImageView imageView);
}
