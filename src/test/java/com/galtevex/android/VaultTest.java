/*
 * Checks the vault below the screens, with no UI involved. A first passcode creates the vault, and
 * only the current passcode reopens it. A stored file is encrypted on disk and restores byte for
 * byte. Photos are removed by index, and a half-made vault folder beside the real one does not
 * stop opening. reopen() gives the vault for a passcode, or null when the passcode is wrong.
 */
package com.galtevex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import app.image.CacheManager;
import app.util.VaultUtils;
import app.vault.SecureVault;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The vault rules the lock screens rest on, through CacheManager, SecureVaultManager and SafeBoxStore. */
public class VaultTest extends AppTest {

    @Test
    public void firstPasscodeCreatesTheVaultThatOnlyItOpens() {
        assertTrue(CacheManager.getCache().isEmpty());
        assertNotNull(CacheManager.getCache().openVault("123456", true));
        assertFalse(CacheManager.getCache().isEmpty());

        // A wrong passcode returns null and leaves getCurrentVault() empty, while the right one
        // sets both.
        assertNull(reopen("654321"));
        assertNull(CacheManager.getCache().getCurrentVault());
        assertNotNull(reopen("123456"));
        assertNotNull(CacheManager.getCache().getCurrentVault());
    }

    @Test
    public void afterAChangeOnlyTheNewPasscodeOpens() {
        SecureVault vault = CacheManager.getCache().openVault("123456", true);
        // renameImage(null, newPasscode) changes the passcode, and here returns true.
        assertTrue(vault.renameImage(null, "777777"));

        assertNull(reopen("123456"));
        assertNotNull(reopen("777777"));
    }

    @Test
    public void aFileComesBackByteForByteAndIsNotStoredInPlain() throws Exception {
        SecureVault vault = CacheManager.getCache().openVault("123456", true);
        byte[] plain = "a voice note, stored in the vault".getBytes(StandardCharsets.UTF_8);
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.amr");
        Files.write(source.toPath(), plain);

        String stored = vault.createRoot(RuntimeEnvironment.getApplication(), source.getPath(), true);
        byte[] onDisk = Files.readAllBytes(new File(stored).toPath());
        // ISO-8859-1 maps each byte to one char, so this search finds the plain bytes anywhere in
        // the raw file.
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("voice note"));

        // createRoot with false reverses the storing and returns the path of a plain copy.
        String restored = reopen("123456").createRoot(RuntimeEnvironment.getApplication(), stored, false);
        assertArrayEquals(plain, Files.readAllBytes(new File(restored).toPath()));
    }

    @Test
    public void removingTheNewestPhotoAndThenTheNextNewestKeepsTheOldest() throws Exception {
        CacheManager.getCache().openVault("123456", true);
        DropboxTest.addPhotos(Color.RED, Color.GREEN, Color.BLUE);
        SecureVault vault = VaultUtils.requireVault();
        vault.clearAll();
        int oldest = vault.get(2).getBitmap(100).getPixel(20, 15);

        // Both removals use the indices from before either took effect. After clearAll, one photo
        // is left, and it matches the one read at index 2, the oldest of red, green and blue.
        vault.remove(0);
        vault.remove(1);
        vault.clearAll();
        assertEquals(1, vault.getCount());
        assertEquals(oldest, vault.get(0).getBitmap(100).getPixel(20, 15));
    }

    @Test
    public void aVaultFolderWithAnEmptyConfigDoesNotStopTheVaultsOpening() throws Exception {
        SecureVault vault = CacheManager.getCache().openVault("123456", true);
        // The stray folder sits beside the vault's own folder (the parent of getPathKey()) and
        // holds only an empty .config, as a vault creation cut short would leave.
        File interrupted = new File(new File(vault.getPathKey()).getParentFile(), "interrupted");
        assertTrue(interrupted.mkdirs());
        assertTrue(new File(interrupted, ".config").createNewFile());

        assertNotNull(reopen("123456"));
    }
}
