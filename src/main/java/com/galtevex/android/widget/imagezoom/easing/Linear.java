/*
 * Straight-line interpolation: time 2 of duration 4 with change 10 gives start + 5.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Linear implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        return change * time / duration + start;
    }
}
