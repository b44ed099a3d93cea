/*
 * Cubic ease-out: with d = t/duration - 1 it returns start + change*(d^3 + 1), so halfway gives
 * 0.875 of change.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Cubic implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        double d = time / duration - 1.0;
        return change * (d * d * d + 1.0) + start;
    }
}
