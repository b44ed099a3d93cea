/*
 * Adds three image buttons when built, top to bottom: the none icon with mode 0, the horizontal
 * icon with -1 and the circular icon with -2. A tap on any of them hides the whole column and then
 * reports that button's mode.
 */
package com.velvovex.common.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.res.ids.CameraResources;

/**
 * A small column of the three tilt-shift modes: 0 off, -1 circle, -2 band. A tap reports the
 * mode and closes the column.
 */
public class TiltShiftModeView extends LinearLayout {

	public interface ModeListener {
		void onModeSelected(int mode);
	}

	public ModeListener listener;

	public TiltShiftModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		addMode(0, CameraResources.tiltShiftNoneIcon);
		addMode(-1, CameraResources.tiltShiftHorizontalIcon);
		addMode(-2, CameraResources.tiltShiftCircularIcon);
	}

	public void addMode(final int mode, int icon) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(icon);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding comes before the callback, so a listener that shows the column again
				// leaves it visible. With no listener, a tap still hides the column.
				setVisibility(View.GONE);
				if (listener != null) {
					listener.onModeSelected(mode);
				}
			}
		});
		addView(button);
	}

	public void setModeSelectedListener(ModeListener listener) {
		this.listener = listener;
	}
}
