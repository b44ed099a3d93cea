package app.vault;

/**
 * Passed to VaultManager.createVault; it has no events of its own.
 */
public interface VaultCallback {
}
