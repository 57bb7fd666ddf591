// Small working replacement for Android-Image-Cropper: holds the crop options' enums (there is no
// crop view; CropImageActivity crops without one).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    private CropImageView() {
    }

    /**
     * No guidelines are drawn here, since nothing is shown while cropping.
     */
    public enum Guidelines {
        OFF
    }

    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
