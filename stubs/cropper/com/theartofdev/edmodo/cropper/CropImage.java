// Stand-in for the image cropper library (not served): picks an image, then crops it in
// CropImageActivity (centre crop to the aspect ratio, scaled between the min and max sizes).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static void startPickImageActivity(Activity activity) {
        // Offers only the content picker; the library's chooser also lists camera apps.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        // Null without data, where the library returns its camera capture URI.
        return data != null ? data.getData() : null;
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static CropImageView.CropResult getActivityResult(Intent data) {
        return data != null ? (CropImageView.CropResult) data.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        private ActivityBuilder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setAllowRotation(boolean allow) {
            // Ignored; rotation is never applied.
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            intent.putExtra("minWidth", width).putExtra("minHeight", height);
            return this;
        }

        public ActivityBuilder setMaxCropResultSize(int width, int height) {
            intent.putExtra("maxWidth", width).putExtra("maxHeight", height);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fix) {
            intent.putExtra("fixAspectRatio", fix);
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
