/*
 * Exposes one name string; SecureVaultManager answers with its root path.
 */
package app.safebox.storage;

public interface Named {
  public String getName();
}
