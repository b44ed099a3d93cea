package com.velvovex.common.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.camera.Recorder;
import app.res.ids.CameraResources;
import app.res.ids.ResIds;

/**
 * The tap-to-focus ring: its child ResIds.focus_indicator shows focusing, focused or failed, or
 * nothing. The GL camera calls showStart/showSuccess/showFail/clear; the fallback camera drives
 * the same states through Recorder (stop = start, setRecording = success, setPaused = fail).
 */
public class FocusIndicatorRotateLayout extends FrameLayout implements Recorder {

	public FocusIndicatorRotateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showState(int drawable) {
		View indicator = findViewById(ResIds.focus_indicator);
		indicator.setBackgroundResource(drawable);
		indicator.setVisibility(View.VISIBLE);
	}

	public void showStart() {
		showState(CameraResources.focusingIcon);
	}

	public void showSuccess(boolean timeout) {
		showState(CameraResources.focusedIcon);
	}

	public void showFail(boolean timeout) {
		showState(CameraResources.focusFailedIcon);
	}

	@Override
	public void clear() {
		findViewById(ResIds.focus_indicator).setVisibility(View.INVISIBLE);
	}

	@Override
	public void stop() {
		showStart();
	}

	@Override
	public void setRecording(boolean recording) {
		showSuccess(recording);
	}

	@Override
	public void setPaused(boolean paused) {
		showFail(paused);
	}
}
