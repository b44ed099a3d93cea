/*
 * Quintic ease-out: start + change*(d^5 + 1) with d = t/duration - 1, so halfway gives 0.96875 of
 * change.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Quint implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        double d = time / duration - 1.0;
        return change * (d * d * d * d * d + 1.0) + start;
    }
}
