/*
 * Curve contract: maps elapsed time, start, change and duration to the current value.
 */
package com.galtevex.android.widget.imagezoom.easing;

public interface Easing {
    double ease(double time, double start, double change, double duration);
}
