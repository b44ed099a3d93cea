/*
 * Walks the app's start through Robolectric. Each test prepares the shared CacheManager cache,
 * either by creating a vault or by nulling the static cache so the next launch reads the vault
 * afresh. It then launches the landing screen and types passcodes. Finally it checks the prompts,
 * whether VaultUtils.requireVault() gives an open vault, the files kept in the vault and the
 * activity started next. Static state such as CacheManager.cache and UnlockFragment.attemptCount
 * lives across the steps of a test, so their order matters.
 */
package com.galtevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.image.CacheManager;
import app.res.styleable.AppPrefs;
import app.util.VaultUtils;
import app.vault.SecureVault;

import com.galtevex.android.activity.LandingActivity;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.AccountManageFragment;
import com.galtevex.android.fragment.UnlockFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The program's start: first run, unlock, erase after ten wrong passcodes, re-lock, a rebuilt main screen. */
public class StartTest extends AppTest {

    /**
     * Throws if the current layout has no R.id.prompt view, or if that view is not a TextView.
     */
    static String prompt(Activity activity) {
        return ((TextView) activity.findViewById(R.id.prompt)).getText().toString();
    }

    /** A vault made before this start, as by an earlier run; the app then starts afresh. */
    static SecureVault existingVault(String passcode) {
        // With true, opening on an empty cache creates the vault under this passcode.
        SecureVault vault = CacheManager.getCache().openVault(passcode, true);
        // Dropping the static cache forgets the open vault, so the next CacheManager.getCache()
        // sees only what is on disk. The launch then meets a locked vault, which is why
        // requireVault() is still null after a wrong passcode below.
        CacheManager.cache = null;
        return vault;
    }

    @Test
    public void firstRunSetsThePasscodeAndOpensTheMainScreen() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();

        assertFalse(CacheManager.getCache().isEmpty());
        assertNotNull(VaultUtils.requireVault());
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        assertEquals(3, tabs.getMenu().size());
        assertEquals(R.id.accounts_Screen, tabs.getSelectedItemId());
        // Reopening with the same passcode proves that the one typed twice during setup is what
        // now opens the vault.
        assertNotNull(reopen("123456"));
    }

    @Test
    public void aConfirmationThatDiffersStartsTheSetupAgain() throws Exception {
        Activity landing = launch().get();
        // The first entry only moves the prompt on to confirmation. A different second entry sends
        // the setup back to its start with an error subtitle, leaves the cache empty and starts no
        // activity.
        enterPasscode(landing, "111111");
        assertEquals(landing.getString(R.string.enter_confirm_password), prompt(landing));
        enterPasscode(landing, "222222");

        assertEquals(landing.getString(R.string.enter_new_passcode), prompt(landing));
        assertEquals(landing.getString(R.string.enter_confirm_pwd_error),
                ((TextView) landing.findViewById(R.id.prompt_subtitle)).getText().toString());
        assertTrue(CacheManager.getCache().isEmpty());
        assertNull(shadowOf(landing).getNextStartedActivity());
    }

    @Test
    public void theRightPasscodeUnlocksAndAWrongOneIsRefused() throws Exception {
        existingVault("123456");
        ActivityController<? extends Activity> controller = launch();
        Activity landing = controller.get();
        assertEquals(landing.getString(R.string.enter_passcode), prompt(landing));

        // A wrong passcode changes the prompt and keeps the vault closed, and the same landing
        // screen still takes the next try.
        enterPasscode(landing, "999999");
        assertEquals(landing.getString(R.string.wrong_passcode), prompt(landing));
        assertNull(VaultUtils.requireVault());

        enterPasscode(landing, "123456");
        follow(controller, MainActivity.class);
        assertNotNull(VaultUtils.requireVault());
    }

    @Test
    public void tenWrongPasscodesEraseTheDataWhenTheSettingIsOn() throws Exception {
        SecureVault vault = existingVault("123456");
        // A file is encrypted into the vault before launch, so erasure shows as its stored copy
        // disappearing.
        File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.amr");
        Files.write(note.toPath(), new byte[] {1, 2, 3});
        File stored = new File(vault.createRoot(RuntimeEnvironment.getApplication(), note.getPath(), true));
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setEraseDataEnabled(true);

        Activity landing = launch().get();
        // Nine wrong tries leave the stored file. Only the tenth, when attemptCount reaches 10,
        // erases it, so the limit is exactly ten.
        for (int i = 1; i <= 9; i++) {
            enterPasscode(landing, "999999");
        }
        assertTrue(stored.exists());
        enterPasscode(landing, "999999");

        assertEquals(10, UnlockFragment.attemptCount);
        assertFalse(stored.exists());
        assertEquals(landing.getString(R.string.wrong_password_erased_hint),
                ((TextView) landing.findViewById(R.id.prompt_subtitle)).getText().toString());
    }

    @Test
    public void comingBackFromTheBackgroundAsksForThePasscodeAgainAndBackThereLeavesTheApp() throws Exception {
        ActivityController<LandingActivity> lock = leaveAndComeBack(createVaultAndOpenMain("123456"));

        // After leaving and returning, the process is RESUMED again, yet no vault is open: coming
        // back re-locked the app behind a fresh LandingActivity.
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        assertNull(VaultUtils.requireVault());
        lock.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(lock.get()).isTaskMovedToBack());
        assertFalse(lock.get().isFinishing());
    }

    @Test
    public void aMainScreenRebuiltWithNoVaultOpenShowsTheLockScreenFirstThenTheStoredRecords() throws Exception {
        ActivityController<MainActivity> controller = createVaultAndOpenMain("123456");
        // This record in group 14 is what the last assertion looks for, proving that the rebuilt
        // screen reads stored data once unlocked.
        AccountsTest.store(AccountsTest.DAOS[14], "web");
        Bundle state = new Bundle();
        // The full teardown with a saved bundle mirrors what Android does to an activity before it
        // kills the backgrounded process.
        controller.pause().stop().saveInstanceState(state).destroy();
        // The process ends in the background, and the system rebuilds the main screen from Recents.
        CacheManager.cache = null;
        AccountsTest.resetAccounts();

        // Created from the saved bundle with no vault open, MainActivity must finish itself in
        // onCreate and start LandingActivity instead of showing records.
        ActivityController<MainActivity> rebuilt = Robolectric.buildActivity(MainActivity.class).create(state);
        assertTrue(rebuilt.get().isFinishing());
        // Finished in onCreate, it goes straight to onDestroy, as on a phone.
        rebuilt.destroy();
        Intent next = shadowOf(rebuilt.get()).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        // The lock screen is built from the exact intent the rebuilt screen started, so whatever
        // that intent carries reaches LandingActivity as on a device.
        ActivityController<LandingActivity> lock = Robolectric.buildActivity(LandingActivity.class, next).setup();
        enterPasscode(lock.get(), "123456");
        AccountManageFragment list = AccountsTest.accounts(follow(lock, MainActivity.class).get());
        // The count "1" is the single record stored before the process ended.
        assertEquals("1", AccountsTest.text(AccountsTest.row(list, AccountsTest.groupRow(list, 14)), R.id.accountcount));
    }
}
