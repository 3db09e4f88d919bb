// Stand-in for the image picker's ImagePicker (com.esafirm.imagepicker), which no registry serves
// here: it reads a picker result, the images handed back in the result intent under
// EXTRA_SELECTED_IMAGES for request code RC_IMAGE_PICKER, as UbahProfil.onActivityResult does.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    public static final int RC_IMAGE_PICKER = 2000;
    public static final String EXTRA_SELECTED_IMAGES = "selectedImages";

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra(EXTRA_SELECTED_IMAGES);
    }

    @SuppressWarnings("unchecked")
    public static List<Image> getImages(Intent data) {
        ArrayList<Image> images = data == null ? null : (ArrayList<Image>) data.getSerializableExtra(EXTRA_SELECTED_IMAGES);
        return images == null ? new ArrayList<Image>() : images;
    }

    public static Image getFirstImageOrNull(Intent data) {
        List<Image> images = getImages(data);
        return images.isEmpty() ? null : images.get(0);
    }
}
