/*
 * Exponential ease-out; at time == duration the formula would fall short of the end by
 * change*2^-10, so that case returns start + change exactly.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Expo implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        if (time == duration) {
            return start + change;
        }
        return change * (-Math.pow(2.0, time * -10.0 / duration) + 1.0) + start;
    }
}
