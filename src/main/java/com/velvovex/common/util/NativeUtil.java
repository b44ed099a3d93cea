package com.velvovex.common.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class NativeUtil {

    /**
     * Writes the bitmap to path as a JPEG of the given quality. Android's encoder has no separate
     * optimize pass, so optimize changes nothing here.
     */
    public static void compressBitmap(Bitmap bitmap, int quality, String path, boolean optimize) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("JPEG encoding failed: " + path);
            }
        }
    }
}
