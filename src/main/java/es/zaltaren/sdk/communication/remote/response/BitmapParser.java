/*
 * Decodes a downloaded body into an Android Bitmap for the ResultParser path.
 */
package es.zaltaren.sdk.communication.remote.response;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapParser implements ResultParser<Bitmap> {
    @Override
    public Bitmap parse(byte[] body) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
        // decodeByteArray returns null for bytes it cannot decode; throwing here sends that case
        // down the caller's failure path instead of handing on a null bitmap.
        if (bitmap == null) {
            throw new Exception("Not an image");
        }
        return bitmap;
    }
}
