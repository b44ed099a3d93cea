/*
 * Manages a set of SecureVault instances: creating, finding by password, removing and renaming
 * them, and tracking the current one.
 */
package app.vault;

public interface VaultManager {
  public SecureVault createVault(String password, VaultCallback callback);

  /**
   * Reference the current SecureBox
   * @return current SecureBox
   */
  public SecureVault getCurrentVault();

  public boolean isEmpty();

  public int getVaultCount();

  SecureVault openVault(String password, boolean newDir);

  public SecureVault findVault(String password, boolean newDir);

  public int removeVault(SecureVault box);

  public boolean renameVault(String srcName, String indName);

  public void closeAll();
}
