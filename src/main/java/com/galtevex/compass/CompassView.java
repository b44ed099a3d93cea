/*
 * Draws its drawable rotated about the view centre by the angle given to setRotationDegrees, in
 * place of ImageView's own drawing; each new angle invalidates the view.
 */
package com.galtevex.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompassView extends ImageView {

	private float rotationAngle = 0;
	private Drawable dialDrawable = null;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRotationDegrees(float degrees) {
		rotationAngle = degrees;
		invalidate();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable and its bounds are fixed at the first draw that finds one, so later image
		// or size changes are not picked up.
		if (dialDrawable == null) {
			dialDrawable = getDrawable();
			if (dialDrawable == null) {
				return;
			}
			dialDrawable.setBounds(0, 0, getWidth(), getHeight());
		}
		canvas.save();
		canvas.rotate(rotationAngle, getWidth()/2, getHeight()/2);
		dialDrawable.draw(canvas);
		canvas.restore();
	}
}
