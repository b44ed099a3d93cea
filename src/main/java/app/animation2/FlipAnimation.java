/*
 * Animates a view's rotation about its vertical axis while moving it along the camera's depth
 * axis, both interpolated linearly between the constructor's start and end values. initialize
 * creates the Camera that applyTransformation uses on every frame, so the animation must be
 * initialized before it is applied. Each frame's 3D rotation is written into the transformation
 * matrix, then shifted so the view turns about the given pivot.
 */
package app.animation2;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private final float depthFrom;
    private final float depthTo;

    private Camera camera;
    private final float pivotX;
    private final float pivotY;
    private final float rotateFrom;
    private final float rotateTo;

    public FlipAnimation(float rotateFrom, float rotateTo, float depthFrom, float depthTo, float pivotX, float pivotY) {
        this.rotateFrom = rotateFrom;
        this.rotateTo = rotateTo;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depthFrom = depthFrom;
        this.depthTo = depthTo;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation) {
        // This is linear interpolation: rotating from 0 to 180 with interpolatedTime 0.5 gives 90
        // degrees, and depth is derived the same way.
        float rotate = rotateFrom + (rotateTo - rotateFrom) * interpolatedTime;
        float depth = depthFrom + (depthTo - depthFrom) * interpolatedTime;

        float pivotX = this.pivotX;
        float pivotY = this.pivotY;
        Camera camera = this.camera;
        Matrix matrix = transformation.getMatrix();
        // save and restore bracket the per-frame translate and rotate so they never accumulate
        // across frames.
        camera.save();
        camera.translate(0.0f, 0.0f, depth);
        camera.rotateY(rotate);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the rotation and back afterwards makes the view
        // turn about (pivotX, pivotY) rather than its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // A fresh Camera is created on every initialize; applyTransformation relies on it being
        // set.
        this.camera = new Camera();
    }
}
