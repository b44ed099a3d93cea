/*
 * A callback interface with a single no-argument cancel method.
 */
package app.util2;

public interface CancelListener {
  void cancel();
}
