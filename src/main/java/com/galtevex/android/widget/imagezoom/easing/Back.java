/*
 * Back-out easing: the value moves from start toward start + change, overshooting past the end
 * before it settles there at time == duration.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Back implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        // Passing an overshoot of 0 selects the 1.70158 default below.
        return this.easeOutBack(time, start, change, duration, 0.0);
    }

    public double easeOutBack(double time, double start, double change, double duration, double overshoot) {
        if (overshoot == 0.0) {
            overshoot = 1.70158;
        }
        double shifted = time / duration - 1.0;
        double c = change * (shifted * shifted * ((overshoot + 1.0) * shifted + overshoot) + 1.0) + start;
        return c;
    }
}
