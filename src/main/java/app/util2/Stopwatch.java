/*
 * Measures the time since construction or the last restart() with SystemClock.uptimeMillis, which
 * does not advance during deep sleep.
 */
package app.util2;

import android.os.SystemClock;

public class Stopwatch {
  public long startTime;

  public Stopwatch() { restart(); }

  public int getElapsedMillis() {
    // The cast to int wraps once the interval passes Integer.MAX_VALUE milliseconds, about 24.8
    // days.
    return (int) (SystemClock.uptimeMillis() - startTime);
  }

  public void restart() { startTime = SystemClock.uptimeMillis(); }
}
