/*
 * Measures an image from a stream by asking BitmapFactory for its bounds only, so no pixel memory
 * is used.
 */
package image;

import android.graphics.BitmapFactory;

import java.io.InputStream;

/** The size of an image, read from its stream without decoding its pixels. */
public class ImageInfo
{
    public final int width;
    public final int height;

    public ImageInfo(InputStream in)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        // Both stay -1 when the stream can't be decoded.
        width = options.outWidth;
        height = options.outHeight;
    }
}
