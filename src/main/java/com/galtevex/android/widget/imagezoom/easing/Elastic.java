/*
 * Elastic ease-out: a sine wave whose amplitude decays by powers of two is added to the end value,
 * so the result swings around start + change and settles there.
 */
package com.galtevex.android.widget.imagezoom.easing;

public class Elastic implements Easing {
    @Override
    public double ease(double time, double start, double change, double duration) {
        // ease passes start + change as amplitude and duration as period, so the period fallback
        // below only applies when duration is not positive.
        return this.easeOutElastic(time, start, change, duration, start + change, duration);
    }

    public double easeOutElastic(double time, double start, double change, double duration, double amplitude, double period) {
        // Both endpoints are returned exactly, without the wave term.
        if (time == 0.0D) {
            return start;
        }
        double progress = time / duration;
        if (progress == 1.0D) {
            return change + start;
        }

        // Fall back to the default period and amplitude when none usable is given.
        double p;
        double a;
        if (!(period > 0.0D)) {
            period = duration * 0.3D;
        }

        if (!(amplitude > 0.0D) || amplitude < Math.abs(change)) {
            a = change;
            p = period / 4.0D;
        } else {
            a = amplitude;
            p = period / (2.0D * Math.PI) * Math.asin(change / a);
        }
        return a * Math.pow(2.0D, -10.0D * progress) * Math.sin((duration * progress - p) * (2.0D * Math.PI) / period) + change + start;
    }
}
