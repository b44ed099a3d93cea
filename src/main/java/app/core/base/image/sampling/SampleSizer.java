package app.core.base.image.sampling;

import android.graphics.BitmapFactory;

public class SampleSizer {

    /**
     * The largest power of two that keeps both decoded sides at or above the requested ones,
     * from the bounds that a decode with inJustDecodeBounds left in options.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
