/*
 * Quadratic ease-out: -change*d*(d - 2) + start with d = t/duration, so halfway gives 0.75 of
 * change.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Quad implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        double d = time / duration;
        return -change * d * (d - 2.0) + start;
    }
}
