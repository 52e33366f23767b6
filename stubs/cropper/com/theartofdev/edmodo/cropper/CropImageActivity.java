// Stand-in for the image cropper library (not served): crops the source image to a centred square when
// the aspect ratio is fixed, scales it up to the minimum and down to the maximum size, saves it as a
// JPEG in the cache folder and returns its URI (RESULT_OK) or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE when it fails.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        // Crops at once with no screen, unlike the library's activity, where the user moves the
        // crop window first.
        try (InputStream stream = getContentResolver().openInputStream(in.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            Bitmap source = BitmapFactory.decodeStream(stream);
            if (source == null) {
                throw new IOException("Not an image");
            }
            int width = source.getWidth();
            int height = source.getHeight();
            if (in.getBooleanExtra("fixAspectRatio", false)) {
                width = height = Math.min(width, height);
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                    (source.getHeight() - height) / 2, width, height);
            float scale = Math.max(1f, Math.max(in.getIntExtra("minWidth", 0) / (float) width,
                    in.getIntExtra("minHeight", 0) / (float) height));
            scale = Math.min(scale, Math.min(in.getIntExtra("maxWidth", Integer.MAX_VALUE) / (float) width,
                    in.getIntExtra("maxHeight", Integer.MAX_VALUE) / (float) height));
            Bitmap result = Bitmap.createScaledBitmap(cropped, Math.round(width * scale), Math.round(height * scale), true);
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                result.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            finishWith(RESULT_OK, new CropImageView.CropResult(Uri.fromFile(file)));
        } catch (IOException | RuntimeException e) {
            // Gives no error detail, where the library's result carries the exception.
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new CropImageView.CropResult(null));
        }
    }

    private void finishWith(int resultCode, CropImageView.CropResult result) {
        setResult(resultCode, new Intent().putExtra(CropImage.EXTRA_RESULT, result));
        finish();
    }
}
