package app.vault;

/**
 * Provide events of SecureBox operations
 */

public interface VaultListener {
  /**
   * Handle path changed event in SecureBox
   */
  public void onVaultChanged(String oldPath, String newPath);
}
