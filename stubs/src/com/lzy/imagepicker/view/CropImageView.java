// Stand-in for lzy ImagePicker's crop view (not served): the crop shapes the app names; the stand-in never crops.
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum Style {
        RECTANGLE
    }
}
