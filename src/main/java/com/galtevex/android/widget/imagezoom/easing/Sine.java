/*
 * Sine ease-out: change times the sine of scaled progress, added to start, so time 0 gives start.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Sine implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        return change * Math.sin(time / duration * 1.5707963267948966) + start;
    }
}
