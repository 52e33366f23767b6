// Stand-in for the image cropper library (not served): the crop result handed back to the caller.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

import java.io.Serializable;

public final class CropImageView {
    private CropImageView() {
    }

    /**
     * Holds only the URI, unlike the library's result.
     */
    public static class CropResult implements Serializable {
        private final String uri;

        CropResult(Uri uri) {
            this.uri = uri != null ? uri.toString() : null;
        }

        public Uri getUri() {
            return uri != null ? Uri.parse(uri) : null;
        }
    }
}
