/*
 * Bounce-out easing: progress time/duration picks one of four parabolic segments, each re-centred
 * by subtracting its own offset from time inside the expression, and the chosen factor scales
 * change from start.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Bounce implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        time /= duration;
        double d = time < 0.36363636363636365 ? 7.5625 * time * time : (time < 0.7272727272727273 ? 7.5625 * (time -= 0.5454545454545454) * time + 0.75 : (time < 0.9090909090909091 ? 7.5625 * (time -= 0.8181818181818182) * time + 0.9375 : 7.5625 * (time -= 0.9545454545454546) * time + 0.984375));
        return change * d + start;
    }
}
