package com.velvovex.common.image.glcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galtevex.android.widget.imagezoom.easing.Cubic;
import com.galtevex.android.widget.imagezoom.easing.Easing;

/**
 * Shows one bitmap through two matrices: the base matrix fits the bitmap into the view, the
 * second one holds the zoom and pan on top of it.
 */
public class ZoomImageView extends ImageView {

    public final Matrix baseMatrix = new Matrix();
    public final Matrix suppMatrix = new Matrix();
    public final Matrix displayMatrix = new Matrix();
    public final float[] matrixValues = new float[9];
    public BitmapDrawable bitmapDisplayed;
    public Runnable onLayoutRunnable;
    public final Easing easing = new Cubic();

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        bitmapDisplayed = new BitmapDrawable(getResources(), (Bitmap) null);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A bitmap set before the view had a size is shown now.
        Runnable r = onLayoutRunnable;
        if (r != null) {
            onLayoutRunnable = null;
            r.run();
        }
        if (bitmapDisplayed.getBitmap() != null) {
            fitBaseMatrix(bitmapDisplayed.getBitmap());
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * Shows the bitmap (null clears the view); resetSupp drops the zoom and pan.
     */
    public void setBitmap(final Bitmap bitmap, final boolean resetSupp) {
        if (getWidth() <= 0) {
            onLayoutRunnable = new Runnable() {
                public void run() {
                    setBitmap(bitmap, resetSupp);
                }
            };
            return;
        }
        bitmapDisplayed = new BitmapDrawable(getResources(), bitmap);
        if (bitmap != null) {
            fitBaseMatrix(bitmap);
            setImageDrawable(bitmapDisplayed);
        } else {
            baseMatrix.reset();
            setImageDrawable(null);
        }
        if (resetSupp) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
    }

    public void release() {
        setBitmap(null, true);
    }

    /**
     * Scales the bitmap to fit the view (at most 2x) and centres it.
     */
    public void fitBaseMatrix(Bitmap bitmap) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float scale = Math.min(Math.min(viewWidth / w, 2f), Math.min(viewHeight / h, 2f));
        baseMatrix.reset();
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    public Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Centres the image on the given axes where it is smaller than the view, else pulls its edges
     * back to the view's edges.
     */
    public void onScaleBounds(boolean horizontal, boolean vertical) {
        Bitmap bitmap = bitmapDisplayed.getBitmap();
        if (bitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0, deltaY = 0;
        if (vertical) {
            int viewHeight = getHeight();
            if (rect.height() < viewHeight) {
                deltaY = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (rect.width() < viewWidth) {
                deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        onTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    public void onTranslate(float deltaX, float deltaY) {
        suppMatrix.postTranslate(deltaX, deltaY);
    }

    public void panBy(int deltaX, int deltaY) {
        onTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Zooms to the given scale about (centerX, centerY) at once.
     */
    public void onScale(float scale, float centerX, float centerY) {
        float deltaScale = scale / getScale();
        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        onScaleBounds(true, true);
    }

    /**
     * Zooms to the given scale about (centerX, centerY) over durationMs, in 10 ms steps.
     */
    public void zoomTo(final float scale, final float centerX, final float centerY, final int durationMs) {
        final float oldScale = getScale();
        final long startTime = System.currentTimeMillis();
        post(new Runnable() {
            public void run() {
                long elapsed = Math.min(durationMs, System.currentTimeMillis() - startTime);
                onScale((float) easing.ease(elapsed, oldScale, scale - oldScale, durationMs), centerX, centerY);
                if (elapsed < durationMs) {
                    postDelayed(this, 10);
                }
            }
        });
    }
}
