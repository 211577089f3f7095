// Stand-in for PictureSelector (not served; a device's gallery screen): the gallery is the folder named by the
// system property coral.pictures.
package com.luck.picture.lib.basic;

import android.content.Context;

public final class PictureSelector {

    public static PictureSelector create(Context context) {
        return new PictureSelector();
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(mimeType);
    }
}
