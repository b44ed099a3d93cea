/*
 * Tests the Dropbox backup screen against a local server that stands in for the Dropbox API:
 * signing in, uploading the vault, restoring it, unlinking, and failing when the server is
 * unreachable. Before each test the server starts, its URL goes into a system property, and the
 * static client, token and sign-in result are cleared, so no test inherits another's sign-in.
 * Tests build state through the vault and account helpers, then open the screen through
 * openBackupScreen or link. They wait on the screen's text, status or progress dialog before they
 * check the files on disk, the server's stored files and tokens, and the gallery and accounts
 * tabs.
 */
package com.galtevex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountBackup;
import app.account.AccountStore;
import app.dropbox.DbxClientHolder;
import app.dropbox.server.LocalDropboxServer;
import app.res.styleable.AppPrefs;
import app.util.VaultUtils;
import app.vault.SecureVault;

import com.dropbox.core.android.AuthActivity;
import com.galtevex.android.activity.LandingActivity;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.AccountManageFragment;
import com.galtevex.android.fragment.GalleryFragment;
import com.galtevex.android.fragment.ProfileFragment;
import com.galtevex.android.widget.CommonDialog;
import com.galtevex.network_backup.DropBox_BackFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Dropbox backup and restore from the profile tab, against the replacement server on 127.0.0.1. */
public class DropboxTest extends AppTest {

    /**
     * Matches paths inside the cache folders, which a backup leaves out. For example,
     * /.secured/.thumbnail/a matches, while /.secured/.config does not.
     */
    static final String CACHE_FOLDERS = ".*/\\.(preview|thumbnail|tmppreview|tmpvoice)/.*";

    LocalDropboxServer server;

    @Before
    public void startServer() throws Exception {
        server = new LocalDropboxServer("user@example.com", "Test User");
        // start() returns the server's base URL. It is stored under the holder's property key so
        // the app's client connects to 127.0.0.1.
        System.setProperty(DbxClientHolder.BASE_URL, server.start());
        DbxClientHolder.client = null;
        DbxClientHolder.token = null;
        AuthActivity.result = null;
        // Reset because the restore test lowers it to 2; the field is static, so the change would
        // otherwise outlast that test.
        LocalDropboxServer.pageSize = 100;
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(DbxClientHolder.BASE_URL);
    }

    /** Profile tab, then its network-backup row; waits until the reachability check is done. */
    static DropBox_BackFragment openBackupScreen(MainActivity main) throws Exception {
        main.findViewById(R.id.profile_Screen).performClick();
        ShadowLooper.idleMainLooper();
        ProfileTest.tap(main, R.string.network_backup);
        // Both conditions are needed: the screen must be the backup fragment, and its
        // reachability-check dialog must be gone.
        waitUntil(() -> screen(main) instanceof DropBox_BackFragment && ((DropBox_BackFragment) screen(main)).progressDialog == null);
        return (DropBox_BackFragment) screen(main);
    }

    static String text(DropBox_BackFragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    static void waitForText(DropBox_BackFragment screen, int stringId) throws Exception {
        waitUntil(() -> text(screen, R.id.update_filename).equals(screen.getString(stringId)));
    }

    /** The login button, the sign-in stand-in in place of Dropbox's page, then back to the screen. */
    DropBox_BackFragment link(ActivityController<MainActivity> controller) throws Exception {
        DropBox_BackFragment screen = openBackupScreen(controller.get());
        screen.getView().findViewById(R.id.login).performClick();
        // The login button starts AuthActivity. Reading it here also removes it from the queue of
        // started activities.
        assertEquals(AuthActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        server.signIn();
        // The pause and resume stand for the return from the sign-in page. The wait below then
        // requires the linked status text.
        controller.pause().resume();
        waitForText(screen, R.string.network_tips);
        return screen;
    }

    /** One-colour photos through the vault's import; the gallery lists the vault before it imports. */
    static void addPhotos(int... colors) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SecureVault vault = VaultUtils.requireVault();
        vault.getCount();
        for (int color : colors) {
            // Each photo is a 40×30 JPEG filled with one colour, and the file is named after that
            // colour's value.
            File photo = GalleryTest.jpeg(String.valueOf(color), 40, 30, color);
            vault.importImage(context, Uri.fromFile(photo), photo.getPath(), false);
        }
    }

    /** Two photos, and three records through the account DAOs. */
    static void fillVault() throws Exception {
        addPhotos(Color.RED, Color.BLUE);
        Context context = RuntimeEnvironment.getApplication();
        AccountStore.insertAccount(context, "example.com", "alice", "secret1");
        AccountBackup.insertAccount(context, "router", "note", "secret2");
        AccountBackup.insertAccount(context, "safe", "", "secret3");
    }

    static List<File> filesUnder(File dir) throws Exception {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            List<File> files = new ArrayList<>();
            // Files.walk also yields directories, so only regular files are kept. The
            // try-with-resources closes the walk's stream.
            paths.map(Path::toFile).filter(File::isFile).forEach(files::add);
            return files;
        }
    }

    static File secured(MainActivity main) {
        return new File(main.getExternalFilesDir(null), ".secured");
    }

    /** Puts the vault's files on the server, as a backup made earlier would have. */
    void seedServerWith(File secured) throws Exception {
        for (File file : filesUnder(secured)) {
            if (file.getPath().matches(CACHE_FOLDERS)) continue;
            // Server keys are relative to the parent of .secured. For example, a parent of
            // /x/files and a file /x/files/.secured/.config give the key /.secured/.config.
            server.store(file.getPath().substring(secured.getParent().length()), Files.readAllBytes(file.toPath()));
        }
    }

    /** The vault made under passcode with the photos and records of fillVault, backed up on the server. */
    void backupOnTheServer(String passcode) throws Exception {
        ActivityController<MainActivity> old = createVaultAndOpenMain(passcode);
        fillVault();
        File secured = secured(old.get());
        seedServerWith(secured);
        // Gone, as with another phone: the app starts again with no vault.
        old.pause().stop().destroy();
        try (Stream<Path> paths = Files.walk(secured.toPath())) {
            // Reverse order visits children before their folders, so each folder is already empty
            // when it is deleted.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        resetProcess();
    }

    /** The photos' colours in the gallery tab, decrypted as the gallery shows them. */
    static List<Integer> galleryColors(MainActivity main) throws Exception {
        main.findViewById(R.id.gallery_Screen).performClick();
        ShadowLooper.idleMainLooper();
        GalleryFragment gallery = (GalleryFragment) screen(main);
        int count = ((RecyclerView) gallery.getView().findViewById(R.id.recycler_pictureview)).getAdapter().getItemCount();
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Reads the centre pixel of the 40×30 photo, masked so that JPEG rounding does not
            // affect the comparison.
            colors.add(color(VaultUtils.requireVault().get(i).getBitmap(100).getPixel(20, 15)));
        }
        // Sorted, so the result does not depend on the gallery's order.
        colors.sort(null);
        return colors;
    }

    /** The record names per group of the accounts tab. */
    static Map<Integer, List<String>> accountNames(MainActivity main) {
        main.findViewById(R.id.accounts_Screen).performClick();
        ShadowLooper.idleMainLooper();
        AccountManageFragment accounts = AccountsTest.accounts(main);
        Map<Integer, List<String>> names = new TreeMap<>();
        for (int g = 0; g < accounts.contentAdapter.getGroupCount(); g++) {
            for (int c = 0; c < accounts.contentAdapter.getChildCount(g); c++) {
                // The TreeMap orders groups by index, and a group gets an entry only if it has at
                // least one record.
                names.computeIfAbsent(g, k -> new ArrayList<>()).add(accounts.contentAdapter.dataManager.getChild(g, c).getName());
            }
        }
        return names;
    }

    /** A colour without the low bits that JPEG changes. */
    static int color(int color) {
        // The OR sets the low four bits of each channel. Red 0xFFFF0000 becomes 0xFFFF0F0F, and a
        // decoded 0xFFFE0102 becomes the same value.
        return color | 0x0f0f0f;
    }

    @Test
    public void linkShowsTheAccount() throws Exception {
        DropBox_BackFragment screen = link(createVaultAndOpenMain("123456"));

        assertEquals("user@example.com", text(screen, R.id.email_text));
        assertEquals("Test User", text(screen, R.id.name_text));
        assertEquals("BASIC", text(screen, R.id.type_text));
        assertTrue(screen.getView().findViewById(R.id.file_upload).isEnabled());
        assertTrue(screen.getView().findViewById(R.id.file_download).isEnabled());
        assertEquals(View.GONE, screen.getView().findViewById(R.id.login).getVisibility());
    }

    @Test
    public void backupSendsTheVaultAsStored() throws Exception {
        ActivityController<MainActivity> controller = createVaultAndOpenMain("123456");
        fillVault();
        DropBox_BackFragment screen = link(controller);

        screen.getView().findViewById(R.id.file_upload).performClick();
        // Confirms the upload in the dialog that the upload button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitForText(screen, R.string.upload_complete);

        File secured = secured(controller.get());
        int sent = 0;
        for (File file : filesUnder(secured)) {
            // Lower-cased, because server.files is looked up under lower-case paths.
            String path = file.getPath().substring(secured.getParent().length()).toLowerCase(Locale.ROOT);
            if (path.matches(CACHE_FOLDERS)) {
                assertFalse(path, server.files.containsKey(path));
            } else {
                assertArrayEquals(path, Files.readAllBytes(file.toPath()), server.files.get(path).data);
                sent++;
            }
        }
        // .config, the account database and the two photos
        assertEquals(4, sent);
        // The server holds exactly the uploaded files and nothing more.
        assertEquals(sent, server.files.size());
    }

    /** Each file's hash by path; the downloaded config candidate .tmp_config is left aside. */
    static Map<String, Integer> snapshot(File dir) throws Exception {
        Map<String, Integer> files = new TreeMap<>();
        for (File file : filesUnder(dir)) {
            if (!file.getName().equals(".tmp_config")) {
                files.put(file.getPath(), Arrays.hashCode(Files.readAllBytes(file.toPath())));
            }
        }
        return files;
    }

    @Test
    public void aWrongPasscodeAtRestoreShowsPasswordErrorAndChangesNothing() throws Exception {
        backupOnTheServer("123456");
        ActivityController<MainActivity> controller = createVaultAndOpenMain("654321");
        addPhotos(Color.GREEN);
        AccountStore.insertAccount(controller.get(), "own.example", "bob", "secret4");
        Map<String, Integer> before = snapshot(secured(controller.get()));
        DropBox_BackFragment screen = link(controller);

        screen.getView().findViewById(R.id.file_download).performClick();
        // Waits for the IDLE status rather than a text, because this run ends with an error
        // dialog.
        waitUntil(() -> screen.status == DropBox_BackFragment.UIStatus.IDLE);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.password_error), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Every vault file has the same hash as before, so a failed restore left the vault
        // unchanged.
        assertEquals(before, snapshot(secured(controller.get())));
    }

    @Test
    public void unlinkForgetsTheToken() throws Exception {
        ActivityController<MainActivity> controller = createVaultAndOpenMain("123456");
        DropBox_BackFragment screen = link(controller);

        screen.getView().findViewById(R.id.resetlogin).performClick();
        // Waits until the unlink finishes, then resumes the screen so it shows the signed-out
        // state.
        waitUntil(() -> screen.progressDialog == null);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        assertNull(AppPrefs.getInstance(controller.get()).getToken());
        // The server no longer holds any token, so the unlink reached the server as well as the
        // local prefs.
        assertTrue(server.tokens.isEmpty());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, screen.getView().findViewById(R.id.email_text).getVisibility());
        assertEquals(View.GONE, screen.getView().findViewById(R.id.resetlogin).getVisibility());
        assertFalse(screen.getView().findViewById(R.id.file_upload).isEnabled());
        assertFalse(screen.getView().findViewById(R.id.file_download).isEnabled());
    }

    @Test
    public void anUnreachableServerShowsNetworkFailed() throws Exception {
        ActivityController<MainActivity> controller = createVaultAndOpenMain("123456");
        // Stopped before the screen opens, so its reachability check fails.
        server.stop();

        openBackupScreen(controller.get());

        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.network_connected_failed), dialog.messageView.getText().toString());
        // Acknowledging the failure takes the user back to the profile screen.
        dialog.positiveButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen(controller.get()) instanceof ProfileFragment);
    }

    @Test
    public void restoreMergesWhatTheFreshVaultHeldAndReKeysIt() throws Exception {
        backupOnTheServer("123456");
        // With a page size of 2, the four backed-up files come back over more than one listing
        // page.
        LocalDropboxServer.pageSize = 2;
        ActivityController<MainActivity> controller = createVaultAndOpenMain("123456");
        addPhotos(Color.GREEN);
        AccountStore.insertAccount(controller.get(), "own.example", "bob", "secret4");
        DropBox_BackFragment screen = link(controller);

        screen.getView().findViewById(R.id.file_download).performClick();
        waitForText(screen, R.string.down_load_finish_tip);
        screen.getView().findViewById(R.id.navigation_bar_button_back).performClick();
        ShadowLooper.idleMainLooper();

        // The backup's red and blue photos join the fresh vault's green one. As signed ints, blue
        // (-16776961) < green (-16711936) < red (-65536), which gives this order.
        assertEquals(List.of(color(Color.BLUE), color(Color.GREEN), color(Color.RED)), galleryColors(controller.get()));
        // The records from both vaults are merged, and they stay in their groups.
        assertEquals(Map.of(0, List.of("example.com", "own.example"), 6, List.of("router", "safe")), accountNames(controller.get()));
    }

    @Test
    public void aPhotoRestoredIntoItsOwnVaultShowsInTheGalleryAfterTheNextUnlock() throws Exception {
        ActivityController<MainActivity> controller = createVaultAndOpenMain("123456");
        addPhotos(Color.RED, Color.BLUE);
        seedServerWith(secured(controller.get()));
        // One of the two photos is removed after seeding, so the restore has to bring it back.
        VaultUtils.requireVault().remove(0);
        DropBox_BackFragment screen = link(controller);
        screen.getView().findViewById(R.id.file_download).performClick();
        waitForText(screen, R.string.down_load_finish_tip);

        // The photo appears only after the app is left, locked and unlocked again with the
        // passcode.
        ActivityController<LandingActivity> lock = leaveAndComeBack(controller);
        enterPasscode(lock.get(), "123456");
        assertEquals(List.of(color(Color.BLUE), color(Color.RED)), galleryColors(follow(lock, MainActivity.class).get()));
    }
}
