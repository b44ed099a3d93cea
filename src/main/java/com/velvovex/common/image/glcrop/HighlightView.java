/*
 * Keeps one crop rectangle over an image and turns touches into moves and resizes of it. cropRect
 * holds the area in image pixels and is what edits change. drawRect is derived from it through
 * matrix by computeLayout, so it must be refreshed after every edit or matrix change; moveBy,
 * growBy and invalidate do this. getHit turns a view-space point into a bit code, handleMotion
 * turns a view-space drag into image pixels for moveBy or growBy, and draw paints drawRect. setup
 * must run before drawing, hit testing or editing, since it creates matrix, imageRect and
 * drawRect.
 */
package com.velvovex.common.image.glcrop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop rectangle over an image: kept in image coordinates (cropRect), drawn in view
 * coordinates (drawRect, through matrix), moved or resized by touch.
 */
public class HighlightView {

    public enum ModifyMode {
        None, Move, Grow
    }

    // Hit codes returned by getHit
    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = 2;
    public static final int GROW_RIGHT_EDGE = 4;
    public static final int GROW_TOP_EDGE = 8;
    public static final int GROW_BOTTOM_EDGE = 16;
    public static final int MOVE = 32;

    public View view;
    public Rect drawRect;
    public RectF imageRect;
    public RectF cropRect;
    public Matrix matrix;
    public boolean maintainAspectRatio;
    public float initialAspectRatio;
    public boolean circle;
    public boolean focused;
    public boolean selected;
    public boolean disabled;
    public final Paint focusPaint = new Paint();
    public final Paint outlinePaint = new Paint();

    public HighlightView(View view) {
        this.view = view;
    }

    /**
     * The matrix and image rectangle are copied, but cropRect stays the caller's own object, so
     * moveBy and growBy change it in place. circle forces a fixed ratio, which is taken from the
     * starting width over height: 300 by 200 gives 1.5.
     */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
        this.matrix = new Matrix(m);
        this.cropRect = cropRect;
        this.imageRect = new RectF(imageRect);
        this.circle = circle;
        this.maintainAspectRatio = circle || maintainAspectRatio;
        this.initialAspectRatio = cropRect.width() / cropRect.height();
        this.drawRect = computeLayout();
        focusPaint.setARGB(125, 50, 50, 50);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(0xFFFF8A00);
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** The outline is drawn alike in every mode, so the mode changes nothing. */
    public void setMode(ModifyMode mode) {
    }

    /**
     * Dims the view outside the crop area (when focused) and outlines the crop area.
     */
    public void draw(Canvas canvas) {
        if (disabled) {
            return;
        }
        Path path = new Path();
        if (circle) {
            path.addCircle(drawRect.exactCenterX(), drawRect.exactCenterY(), drawRect.width() / 2f, Path.Direction.CW);
        } else {
            path.addRect(new RectF(drawRect), Path.Direction.CW);
        }
        if (focused) {
            Rect viewRect = new Rect();
            view.getDrawingRect(viewRect);
            // Saving and restoring limits the difference clip to the dimming, so the outline below
            // is drawn unclipped.
            canvas.save();
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawRect(viewRect, focusPaint);
            canvas.restore();
        }
        canvas.drawPath(path, outlinePaint);
    }

    /**
     * Which edges (within 20 px) or the inside (MOVE) the point hits; GROW_NONE for none.
     */
    public int getHit(float x, float y) {
        // The layout is recomputed from cropRect instead of being read from drawRect. A point
        // counts as on an edge within 20 view pixels of it, and within 20 pixels past the other
        // axis's span. With r.left 100 and x 110 the left bit is set, and a corner sets two bits.
        Rect r = computeLayout();
        final float hysteresis = 20f;
        int hit = GROW_NONE;
        boolean verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
        boolean horizCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);
        if ((Math.abs(r.left - x) < hysteresis) && verticalCheck) {
            hit |= GROW_LEFT_EDGE;
        }
        if ((Math.abs(r.right - x) < hysteresis) && verticalCheck) {
            hit |= GROW_RIGHT_EDGE;
        }
        if ((Math.abs(r.top - y) < hysteresis) && horizCheck) {
            hit |= GROW_TOP_EDGE;
        }
        if ((Math.abs(r.bottom - y) < hysteresis) && horizCheck) {
            hit |= GROW_BOTTOM_EDGE;
        }
        // MOVE replaces GROW_NONE only when no edge bit is set and the point lies inside, so the
        // band near an edge takes priority over moving.
        if (hit == GROW_NONE && r.contains((int) x, (int) y)) {
            hit = MOVE;
        }
        return hit;
    }

    /**
     * Moves or resizes the crop area by a drag of (dx, dy) view pixels on the given hit code.
     */
    public void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        if (edge == GROW_NONE) {
            return;
        }
        // These ratios turn view pixels into image pixels. A crop 200 pixels wide drawn 100 wide
        // gives xScale 2, so a 10-pixel drag becomes 20 image pixels.
        float xScale = cropRect.width() / r.width();
        float yScale = cropRect.height() / r.height();
        if (edge == MOVE) {
            moveBy(dx * xScale, dy * yScale);
            return;
        }
        // An axis whose edges were not hit gets no change. A left or top hit negates the delta, so
        // dragging that edge outward, which is a negative dx or dy, still grows the crop; growBy
        // widens both sides about the centre.
        if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
            dx = 0;
        }
        if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
            dy = 0;
        }
        growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * dx * xScale,
                (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * dy * yScale);
    }

    public void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        // Kept inside the image.
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
        // The first clamp only shifts right or down, and this one only left or up. With
        // imageRect.left 0 and cropRect.left -15, the first clamp adds 15.
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
        drawRect = computeLayout();
        view.invalidate();
    }

    public void growBy(float dx, float dy) {
        // With a fixed ratio, dx drives dy when it is nonzero, and dy drives dx otherwise. Ratio 2
        // with dx 10 gives dy 5.
        if (maintainAspectRatio) {
            if (dx != 0) {
                dy = dx / initialAspectRatio;
            } else if (dy != 0) {
                dx = dy * initialAspectRatio;
            }
        }
        RectF r = new RectF(cropRect);
        // Growth is capped so that twice the delta fits the image. A 100-wide crop in a 110-wide
        // image turns dx 10 into 5, and the other delta follows the ratio again.
        if (dx > 0f && r.width() + 2 * dx > imageRect.width()) {
            dx = (imageRect.width() - r.width()) / 2f;
            if (maintainAspectRatio) {
                dy = dx / initialAspectRatio;
            }
        }
        if (dy > 0f && r.height() + 2 * dy > imageRect.height()) {
            dy = (imageRect.height() - r.height()) / 2f;
            if (maintainAspectRatio) {
                dx = dy * initialAspectRatio;
            }
        }
        // Negative insets enlarge: inset(-10, -5) turns 100 by 50 into 120 by 60 about the same
        // centre.
        r.inset(-dx, -dy);
        // Never smaller than 25 px a side.
        float widthCap = 25f;
        if (r.width() < widthCap) {
            r.inset(-(widthCap - r.width()) / 2f, 0f);
        }
        // With a fixed ratio the minimum height follows the 25-pixel width; a ratio of 2 gives
        // 12.5.
        float heightCap = maintainAspectRatio ? (widthCap / initialAspectRatio) : widthCap;
        if (r.height() < heightCap) {
            r.inset(0f, -(heightCap - r.height()) / 2f);
        }
        // An overhanging rectangle is shifted back inside the image, not clipped, so its size is
        // kept.
        if (r.left < imageRect.left) {
            r.offset(imageRect.left - r.left, 0f);
        } else if (r.right > imageRect.right) {
            r.offset(-(r.right - imageRect.right), 0f);
        }
        if (r.top < imageRect.top) {
            r.offset(0f, imageRect.top - r.top);
        } else if (r.bottom > imageRect.bottom) {
            r.offset(0f, -(r.bottom - imageRect.bottom));
        }
        cropRect.set(r);
        drawRect = computeLayout();
        view.invalidate();
    }

    /**
     * The crop area in image pixels.
     */
    public Rect getCropRect() {
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    public Rect computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /**
     * Refreshes drawRect only and does not redraw the view; PhotoCropView calls it after changing
     * matrix.
     */
    public void invalidate() {
        drawRect = computeLayout();
    }
}
