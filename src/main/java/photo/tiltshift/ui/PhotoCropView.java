package photo.tiltshift.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvovex.common.image.glcrop.HighlightView;
import com.velvovex.common.image.glcrop.ZoomImageView;

import java.util.ArrayList;

public class PhotoCropView extends ZoomImageView {

    public ArrayList<HighlightView> highlightViews = new ArrayList<HighlightView>();
    public HighlightView activeView = null;
    public int                          dragMode;
    public float                        lastX, lastY;
    public boolean                      touchable = true;

    public PhotoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onTranslate(float deltaX, float deltaY) {

        super.onTranslate(deltaX, deltaY);

        // Move the highlight views together with the image
        for (int i = 0; i < highlightViews.size(); i++) {
            HighlightView hv = highlightViews.get(i);
            hv.matrix.postTranslate(deltaX, deltaY);
            hv.invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < highlightViews.size(); i++) {
            highlightViews.get(i).draw(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (bitmapDisplayed.getBitmap() != null) {
            for (HighlightView view : highlightViews) {
                // After layout the highlight matrices are recopied so the crop rectangles follow
                // the repositioned image.
                view.matrix.set(this.getImageMatrix());
                view.invalidate();
                if (view.focused) {
                    zoomToView(view);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Untouchable views still consume events, whereas a busy editor returns false and leaves
        // the event unhandled.
        if (!touchable) {
            return true;
        }
        // Requires the hosting context to be a TiltShiftActivity; any other host fails with
        // ClassCastException.
        TiltShiftActivity editorContext = (TiltShiftActivity) getContext();
        if (editorContext.busy) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (editorContext.selectMode) {
                    updateHighlightFocus(event);
                } else {
                    for (int i = 0; i < highlightViews.size(); i++) {
                        HighlightView hv = highlightViews.get(i);

                        // Start dragging the first view hit by the touch
                        int edge = hv.getHit(event.getX(), event.getY());
                        // A hit code other than 1 counts as a hit; break leaves only the loop, so
                        // only the first hit view is dragged.
                        if (edge != 1) {
                            dragMode = edge;
                            activeView = hv;

                            lastX = event.getX();
                            lastY = event.getY();

                            // Hit code 32 starts a move; any other hit code resizes.
                            activeView.setMode((dragMode == 32) ? HighlightView.ModifyMode.Move
                                    : HighlightView.ModifyMode.Grow);
                            break;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (editorContext.selectMode) {
                    for (int i = 0; i < highlightViews.size(); i++) {
                        HighlightView view = highlightViews.get(i);
                        // Lifting on a selected view makes it the editor selection, disables the
                        // rest, zooms to it and ends select mode; the early return skips the bound
                        // correction below.
                        if (view.isSelected()) {
                            editorContext.cropHighlight = view;

                            // Disable the other highlight views
                            for (int j = 0; j < highlightViews.size(); j++) {
                                if (j != i) {
                                    highlightViews.get(j).setDisabled(true);
                                }
                            }
                            zoomToView(view);
                            ((TiltShiftActivity) getContext()).selectMode = false;
                            return true;
                        }
                    }
                } else {
                    if (activeView != null) {
                        zoomToView(activeView);
                        activeView.setMode(HighlightView.ModifyMode.None);
                    }
                }
                // Cleared on every up so a move without a new down drags nothing.
                activeView = null;
                break;

            case MotionEvent.ACTION_MOVE:
                if (editorContext.selectMode) {
                    updateHighlightFocus(event);
                } else {
                    if (activeView != null) {
                        activeView.handleMotion(dragMode,
                                event.getX() - lastX,
                                event.getY() - lastY);

                        // Deltas are taken from the previous event, not from the down position, so
                        // the anchor is advanced on each move.
                        lastX = event.getX();
                        lastY = event.getY();

                        keepInBounds(activeView);
                    }
                }
                break;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                onScaleBounds(true, true);
                break;
            case MotionEvent.ACTION_MOVE:
                // During a move, bounds are corrected only at scale 1.
                if (getScale() == 1F) {
                    onScaleBounds(true, true);
                }
                break;
        }
        return true;
    }

    @Override
    public void onScale(float scale, float centerX, float centerY) {
        super.onScale(scale, centerX, centerY);

        // Keep the highlight views in sync with the image matrix
        for (HighlightView hv : highlightViews) {
            hv.matrix.set(this.getImageMatrix());
            hv.invalidate();
        }
    }

    public void setHighlightView(HighlightView myHighlightView) {
        // Only one highlight view is kept; any previous one is replaced.
        if (highlightViews.size() > 0) highlightViews.clear();
        highlightViews.add(myHighlightView);
        invalidate();
    }

    public final void zoomToView(final HighlightView view) {

        float cropWidth = view.drawRect.width();
        float cropHeight = view.drawRect.height();

        float incrementScale = 0.6f;

        // Scale so that the cropping rectangle takes 60% of the view size
        float scaleRatio = Math.min(
                getWidth() / cropWidth * incrementScale,
                getHeight() / cropHeight * incrementScale);

        float tempScale = scaleRatio * getScale();

        // Never zoom below the original scale
        tempScale = Math.max(1F, tempScale);

        double smoothZoomIn = 0.1;
        // Relative change against the target: 1.5 to 1.8 gives 0.3/1.8 = 0.17, above 0.1, so it
        // zooms.
        boolean isOverZooming = Math.abs(tempScale - getScale()) / tempScale > smoothZoomIn;

        // Only zoom when the new scale differs noticeably from the current one
        if (isOverZooming) {

            // Map the center of the cropping rectangle into view coordinates
            float[] center = {view.cropRect.centerX(), view.cropRect.centerY()};
            this.getImageMatrix().mapPoints(center);

            // Zoom to the specific cropping rectangle
            zoomTo(tempScale, center[0], center[1], 300);    // at X,Y
        }
        // Runs even when no zoom happens.
        keepInBounds(view);
    }

    public final void keepInBounds(HighlightView view) {

        Rect rc = view.drawRect;

        // Compute the left adjustment
        int rightAdjustment = Math.max(0, 0 - rc.left);

        // Compute the right adjustment
        int leftAdjustment = Math.min(0, this.getWidth() - rc.right);

        // Compute the top adjustment
        int bottomAdjustment = Math.max(0, 0 - rc.top);

        // Compute the bottom adjustment
        int topAdjustment = Math.min(0, this.getHeight() - rc.bottom);
        // The left or top correction wins; the right or bottom one is used only when the first is
        // zero. Edges are compared with the view's own bounds.
        if (rightAdjustment == 0) rightAdjustment = leftAdjustment;
        if (bottomAdjustment == 0) bottomAdjustment = topAdjustment;

        // Translate the image by the calculated offsets
        if (rightAdjustment != 0 || bottomAdjustment != 0) {
            panBy(rightAdjustment, bottomAdjustment);
        }
    }

    public final void updateHighlightFocus(MotionEvent event) {
        // Deselect all highlight views
        for (int i = 0; i < highlightViews.size(); i++) {
            HighlightView view = highlightViews.get(i);
            view.setSelected(false);
            view.invalidate();
        }

        // Select the first highlight view under the touch point
        for (int i = 0; i < highlightViews.size(); i++) {
            HighlightView view = highlightViews.get(i);
            int edge = view.getHit(event.getX(), event.getY());
            if (edge != 1) {
                if (!view.isSelected()) {
                    view.setSelected(true);
                    view.invalidate();
                }
                break;
            }
        }
        invalidate();
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }
}
