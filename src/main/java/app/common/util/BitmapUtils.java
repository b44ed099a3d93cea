/*
 * Decodes, resizes, crops, mirrors and rotates Android bitmaps, and turns dp sizes into pixels
 * using the application context's display metrics. Decoding helpers read the image bounds first,
 * pick a sample size, then decode the pixels. loadScaledFile chains decodeSampledFile into
 * scaleDown, while shrinkIfLarger and scaleBitmap go through scaleAndCrop into fitBitmap, which
 * does the final scale and center crop. Methods given a recycle flag recycle their input when it
 * is set, and flipHorizontal and decodeSquareRotated always do, so callers must keep only the
 * returned bitmap.
 */
package app.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import app.base.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Both static fields read BaseApplication.context while the class initializes, so the context
     * must be set before this class is first touched.
     */
    public static int thumbSize = dpToPx(36);
    public static int contentWidth = getScreenWidth() - dpToPx(10);

    public static final int dpToPx(float count) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.625 gives
        // 26.25 + 0.5 = 26.75, truncated to 26.
        return (int) (count * BaseApplication.context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        return scaleAndCrop(bitmap, targetWidth, targetHeight, 0);
    }

    public static Bitmap scaleAndCrop(Bitmap bitmap, int targetWidth, int targetHeight, int flags) {
        if (bitmap == null) {
            return null;
        }
        // The factor comes from the shorter side, but with flag 1 fitBitmap takes the scaling
        // path, where setScale replaces this matrix's scale with one derived from the target size.
        float f = bitmap.getWidth() < bitmap.getHeight()
                ? (float) targetWidth / bitmap.getWidth()
                : (float) targetHeight / bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(f, f);
        // Flag 1 is forced on, so the result is always exactly targetWidth by targetHeight, scaled
        // and center-cropped.
        return fitBitmap(matrix, bitmap, targetWidth, targetHeight, 1 | flags);
    }

    /**
     * Flag bit 1 always scales the source; flag bit 2 recycles the source bitmap.
     */
    public static Bitmap fitBitmap(Matrix matrix, Bitmap bitmap, int targetWidth, int targetHeight, int flags) {
        boolean scaleAlways = false;
        boolean recycleSource;
        if ((flags & 1) != 0) {
            scaleAlways = true;
        }
        recycleSource = false;
        if ((flags & 2) != 0) {
            recycleSource = true;
        }
        int excessWidth = bitmap.getWidth() - targetWidth;
        int excessHeight = bitmap.getHeight() - targetHeight;
        // Reached only without flag 1. Example: a 50x80 source into 100x100 gives left 0 and top 0
        // (the halves -25 and -10 clamped), a 50x80 source rect and offsets 25 and 10, so it is
        // drawn unscaled at (25,10)-(75,90). A side larger than the target is instead cut around
        // its center through left or top.
        if (!scaleAlways && (excessWidth < 0 || excessHeight < 0)) {
            // source is smaller than the target: center it on a blank bitmap
            Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            int left = Math.max(0, excessWidth / 2);
            int top = Math.max(0, excessHeight / 2);
            Rect rect = new Rect(left, top, Math.min(targetWidth, bitmap.getWidth()) + left,
                    Math.min(targetHeight, bitmap.getHeight()) + top);
            int offsetX = (targetWidth - rect.width()) / 2;
            int offsetY = (targetHeight - rect.height()) / 2;
            canvas.drawBitmap(bitmap, rect, new Rect(offsetX, offsetY, targetWidth - offsetX, targetHeight - offsetY), null);
            if (recycleSource) {
                bitmap.recycle();
            }
            canvas.setBitmap(null);
            return result;
        }

        float sourceWidth = bitmap.getWidth();
        float sourceHeight = bitmap.getHeight();
        float width = targetWidth;
        float height = targetHeight;
        // The scale makes the result cover the target on both sides, matching one side exactly.
        // Example: 400x200 into 100x100 has ratio 2 > 1, so scale = 100/200 = 0.5, giving 200x100.
        if (sourceWidth / sourceHeight > width / height) {
            float scale = height / sourceHeight;
            matrix.setScale(scale, scale);
        } else {
            float scale = width / sourceWidth;
            matrix.setScale(scale, scale);
        }
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the same object when nothing changes, so the source is
        // recycled only when a new bitmap was made.
        if (recycleSource && scaled != bitmap) {
            bitmap.recycle();
        }
        // Continuing the example, cropX is 100 and cropY is 0, so the 100x100 window starts at
        // (50, 0) and is centered.
        int cropX = Math.max(0, scaled.getWidth() - targetWidth);
        int cropY = Math.max(0, scaled.getHeight() - targetHeight);
        Bitmap cropped = Bitmap.createBitmap(scaled, cropX / 2, cropY / 2, targetWidth, targetHeight);
        // The intermediate is recycled only when it differs from the crop; if it is still the
        // caller's own source, it is recycled only when flag 2 asked for that.
        if (cropped != scaled && (recycleSource || scaled != bitmap)) {
            scaled.recycle();
        }
        return cropped;
    }

    public static Bitmap decodeSampledFile(File file, int reqWidth, int reqHeight) {
        try {
            int min;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the first pass fills only outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;

            int i2 = 1;
            if ((file == null) || (!file.exists())) return null;

            // An empty file is deleted and treated as missing.
            if (file.length() == 0) {
                file.delete();
                return null;
            } else {

                // The stream is opened here but read only in the second pass; the finally below
                // closes it once decoding ends.
                FileInputStream fileis = new FileInputStream(file);

                BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                // The sample size is the truncated ratio of outHeight to reqWidth, or 1 when
                // reqHeight is 0. Example: outHeight 2000 with reqWidth 500 gives 4; a ratio below
                // 1 truncates to 0 and is raised to 1 below.
                min = (reqHeight != 0 ? (int) (((float) options.outHeight / (float) reqWidth)) : 1);

                if (min <= 0) {
                    min = i2;
                }
                options.inSampleSize = min;
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(fileis, null, options);
                } finally {
                    fileis.close();
                }

                return bitmap;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodeSampledPath(String path, int reqw) {

        Bitmap bitmap = null;

        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;

            } else if (file.length() == 0) {
                file.delete();
                return null;

            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // Sampling compares the shorter image side with reqw; BitmapFactory rounds an
                // inSampleSize that is not a power of two down to one.
                options.inSampleSize = calculateSampleSize(Math.min(options.outHeight, options.outWidth), reqw);
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inInputShareable = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(path, options);
                return bitmap;
            }

        } catch (Exception e) {
            // Any exception, including a failed decode, yields null.
            e.printStackTrace();

            bitmap=null;
        }
        return bitmap;
    }

    /**
     * Runs the same two-pass decode as decodeSampledPath, but on a byte array; a null array throws
     * inside the try, so the result is null.
     */
    public static Bitmap decodeSampledBytes(byte[] bytes, int reqw) {

        Bitmap bitmap = null;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = calculateSampleSize(Math.min(options.outHeight, options.outWidth), reqw);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();

            bitmap=null;
        }
        return bitmap;
    }

    public static Bitmap loadFromUri(Context context, Uri uri, int outReqW, boolean useContentResolver) {
        Bitmap bitmap = null;
        // Only on API 29 and later with useContentResolver is the uri read through the
        // ContentResolver, decoded at full size and ignoring outReqW; there, a null uri or one
        // with no scheme returns null.
        if ((useContentResolver) && (Build.VERSION.SDK_INT >= 29)) {

            try {
                if (uri != null && uri.getScheme() != null) {
                    ContentResolver resolver = context.getContentResolver();
                    InputStream stream = resolver.openInputStream(uri);
                    try {
                        bitmap = BitmapFactory.decodeStream(stream);
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }

                    return bitmap;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Otherwise the uri's path part is used as a file path and decoded with sampling.
            String path = uri.getPath();
            return decodeSampledPath(path, outReqW);
        }
        return bitmap;
    }

    public static Bitmap scaleDown(Bitmap bitmap, int outW, int outH, boolean recycleSource) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        boolean flag = true;
        // Scaling happens only when both sides exceed the target and neither target is zero;
        // otherwise the same bitmap is returned untouched.
        if (!(width > outW && height > outH)
                || outW == 0 || outH == 0) {
            flag = false;
        }
        if (!flag) {
            return bitmap;
        }

        // The larger ratio keeps both sides at or above the target. Example: 1000x500 into 200x200
        // gives ratios 0.2 and 0.4, so 0.4 yields 400x200.
        float max = Math.max(outW / ((float) width), outH / ((float) height));
        Matrix matrix = new Matrix();
        matrix.postScale(max, max);

        Bitmap bitmapRet = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (recycleSource) {
            if (bitmap != bitmapRet) {
                bitmap.recycle();
            }
        }
        return bitmapRet;
    }

    public static Bitmap loadScaledFile(File f, int w, int h) {

        Bitmap tryBitmapCall = null;
        try {

            if ((f == null) || (!f.exists())) {
                return null;
            }

            // A null decode makes scaleDown throw, and the catch turns that into a null result;
            // the decoded bitmap is recycled if scaleDown made a new one.
            Bitmap call = decodeSampledFile(f, w, h);
            tryBitmapCall = scaleDown(call, w, h, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tryBitmapCall;
    }

    public static Bitmap flipHorizontal(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Scaling x by -1 mirrors left to right; createBitmap shifts the mirrored result back into
        // positive coordinates.
        matrix.postScale(-1.0f, 1.0f);
        Bitmap retval = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The input is recycled whenever a new bitmap was made, so the caller must use only the
        // returned one.
        if (retval != bitmap) {
            bitmap.recycle();
        }
        return retval;
    }

    public static int calculateSampleSize(int orig, int reqw) {
        int sampleSize = 1;

        // Sizes above twice the request get a searched divisor, sizes between reqw and 2*reqw get
        // 2, and the rest get 1.
        if (orig > reqw * 2) {

            // smallest divisor that brings the size down to the requested one
            int lowRatio = 0;
            do {
                lowRatio++;
            } while (orig / lowRatio > reqw);

            // the divisor whose result is closest to the requested size
            int lowRatio2 = 1;
            // The <= sends ties to the larger divisor. Example: orig 1000 and reqw 300 give
            // lowRatio 4 (1000/4 = 250 ≤ 300); the distances for 1 to 4 are 700, 200, 33 and 50,
            // so the result is 3.
            for (; sampleSize <= lowRatio; sampleSize++) {
                if (Math.abs(orig / sampleSize - reqw) <= Math.abs(orig / lowRatio2 - reqw)) {
                    lowRatio2 = sampleSize;
                }
            }
            sampleSize = lowRatio2;
        } else if (orig > reqw) {
            sampleSize = 2;
        }
        return sampleSize;
    }

    public static int getScreenWidth() {
        return BaseApplication.context.getResources().getDisplayMetrics().widthPixels;
    }

    public static final int getGridColumnWidth() {
        // Fits three columns after 9dp margins on both sides, capped at 150 pixels. Example: 1080
        // px wide at density 3 gives (1080 - 54) / 3 = 342, so 150.
        return Math.min((getScreenWidth() - dpToPx(9) * 2) / 3, 150);
    }

    /**
     * Decodes the bytes, crops them to a square of at most 1224 pixels and rotates by the given degrees.
     */
    public static Bitmap decodeSquareRotated(byte[] bytes, int degrees) {
        // Sampling brings the shorter side near 1224 but can leave it above that, so outSide caps
        // the output square.
        Bitmap source = decodeSampledBytes(bytes, 1224);
        int side = Math.min(source.getWidth(), source.getHeight());
        int outSide = Math.min(side, 1224);
        Bitmap result = Bitmap.createBitmap(outSide, outSide, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.save();
        canvas.rotate(degrees);
        // A turn below 180 after % 360 takes the top-left square of the source, and any other turn
        // takes the bottom-right square; negative angles also take the top-left.
        Rect src = degrees % 360 < 180 ? new Rect(0, 0, side, side)
                : new Rect(source.getWidth() - side, source.getHeight() - side, source.getWidth(), source.getHeight());
        Rect bounds = new Rect(0, 0, result.getWidth(), result.getHeight());
        Matrix matrix = new Matrix();
        // Mapping the output bounds by the inverse rotation cancels the canvas rotation about the
        // origin, so for quarter turns the square lands on the output. Example: at 90 degrees,
        // 100x100 bounds map to (0,-100)-(100,0), which the rotated canvas draws back onto
        // (0,0)-(100,100).
        matrix.postRotate(-degrees);
        RectF dst = new RectF(bounds);
        matrix.mapRect(dst);
        canvas.drawBitmap(source, src, dst, null);
        source.recycle();
        canvas.restore();
        return result;
    }

    public static Bitmap shrinkIfLarger(Bitmap bitmap, int targetWidth, int targetHeight, boolean recycleSource) {
        if (bitmap == null) {
            return bitmap;
        }
        // Only the shorter sides are compared, so a bitmap shrinks only when its short side
        // exceeds the target's short side; it then comes out exactly targetWidth by targetHeight.
        if (Math.min(bitmap.getWidth(), bitmap.getHeight()) > Math.min(targetWidth, targetHeight)) {
            if (recycleSource) {
                // Flag 2 recycles the input, while scaleBitmap keeps it.
                bitmap = scaleAndCrop(bitmap, targetWidth, targetHeight, 2);
            } else {
                bitmap = scaleBitmap(bitmap, targetWidth, targetHeight);
            }
        }
        return bitmap;
    }

}
