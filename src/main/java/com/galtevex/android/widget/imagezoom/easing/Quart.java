/*
 * Quartic ease-out: start - change*(d^4 - 1) with d = t/duration - 1, so halfway gives 0.9375 of
 * change.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Quart implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        double d = time / duration - 1.0;
        return -change * (d * d * d * d - 1.0) + start;
    }
}
