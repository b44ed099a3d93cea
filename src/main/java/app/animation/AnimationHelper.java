package app.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {

	/**
	 * Fades in the given view.  Sets the an alpha animation running for the given view.  The
	 * animation will run for 180ms starting with an alpha of 0 to alpha 1 at the end.  The
	 * animation will be reversed repeatCount times.
	 * 
	 * @param textView the view to fade in
	 * @param reverseRepeatCount the number of times to reverse and rerun the animation
	 */
	public static void fadeIn(View textView, int reverseRepeatCount) {
		// The 20 ms start offset plus 180 ms duration means one pass ends 200 ms after the call.
		// With REVERSE, every odd-numbered repeat runs from alpha 1 back to 0, so an odd count
		// ends faded out. For example, a count of 1 fades in, then out.
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(180);
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(reverseRepeatCount);
		textView.startAnimation(anim);
	}
	
	/**
	 * Sets an animation in place on the given view that will bring the view in from the left of 
	 * the page to its current orientation.
	 * 
	 * @param textView the view to bring in from the left
	 */
	public static void slideInFromLeft(View textView) {
		// The -1 fraction is relative to the view's own width, so the view starts one full width
		// to its left and ends at its laid-out position.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0);

		anim.setDuration(300);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		textView.startAnimation(anim);
	}

	/**
	 * Sets an animation in place on the given view that will bring the view in from the right of 
	 * the page to its current orientation.
	 * 
	 * @param textView the view to bring in from the right
	 */
	public static void slideInFromRight(View textView) {
		// Same as slideInFromLeft, but it starts one own width to the right (+1).
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1f,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0);

		anim.setDuration(300);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		textView.startAnimation(anim);
	}
}
