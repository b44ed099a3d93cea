/*
 * A SurfaceView that passes surface creation to an optional listener and, on each size change,
 * sets its own height from the width and the preview ratio in the shared CameraState.
 * setSharedData must run before the first surfaceChanged.
 */
package app.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.camera.CameraState;
import app.common.util.LogUtils;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
	
	public CameraSurfaceView(Context context, AttributeSet attrs){
		super(context, attrs);
		getHolder().addCallback(this);
	}
	public CameraState sharedData;
	public HolderCallback holderListener;
	
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // With no listener set, the event is dropped.
        if(this.holderListener != null) {
            this.holderListener.onHolderCreated(holder);
        }
	}

	@Override
	public void surfaceDestroyed (SurfaceHolder holder){
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    float[] ratio = sharedData.previewScale;
	    // For example, previewScale {4, 3} with width 1080 gives height 1440.
	    int finalHeight = (int) (width * ratio[0] / ratio[1]);
	    LogUtils.logError("Camera", "CamSurfaceView width: " + width + " height: " + finalHeight);
	    this.getLayoutParams().width = width;
	    this.getLayoutParams().height = finalHeight;
	    // The new layout params take effect on the next layout pass.
	    this.requestLayout();
	}

    public void setHolderListener(HolderCallback holderCallback) {
        this.holderListener = holderCallback;
    }

    /**
     * We use this for retrieve the preview ratio.
     * @param sharingData
     */
    public void setSharedData(CameraState sharingData) {
	this.sharedData = sharingData;

    }
    public interface HolderCallback {
	void onHolderCreated(SurfaceHolder holder);
    }
}
