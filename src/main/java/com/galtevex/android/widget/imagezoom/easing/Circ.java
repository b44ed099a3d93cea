/*
 * Circular ease-out: change times sqrt(1 - (t/d - 1)^2) plus start, so halfway gives about 0.866
 * of change.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Circ implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        double shifted = time / duration - 1.0;
        return change * Math.sqrt(1.0 - shifted * shifted) + start;
    }
}
