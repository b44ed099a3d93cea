/*
 * Drawable backed by one bitmap: draw paints it at the canvas origin through a single Paint, alpha
 * and color filter updates go to that Paint, and every size query reports the bitmap's pixel
 * dimensions.
 */
package com.galtevex.android.widget.imagezoom.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class FastBitmapDrawable extends Drawable implements IBitmapDrawable {
    public Bitmap bitmap;
    public Paint paint;

    /**
     * Dithering and bitmap filtering are switched on so that scaled or low-depth drawing looks
     * smoother.
     */
    public FastBitmapDrawable(Bitmap b) {
        bitmap = b;
        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // getBounds() is not consulted, so any offset or scale must already be set on the canvas.
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the bitmap's pixels are.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return bitmap.getHeight();
    }

}
