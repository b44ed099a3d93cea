/*
 * Robolectric tests that drive the main screen's profile tab the way a user would: opening the
 * tab, tapping or switching list rows, typing passcodes and answering dialogs, then checking the
 * shown destination, stored preferences and which vault unlocks. The helpers build on one another:
 * openProfile opens the tab, row scrolls a labelled row into view so it has a laid-out view, and
 * tap, flip and switchOn act on that view. Each action is followed by idling the main looper so
 * posted navigation and dialog work is done before the next assertion. Tests that relaunch the app
 * first set CacheManager.cache to null, so the relaunch has to unlock again from stored data.
 */
package com.galtevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.image.CacheManager;
import app.model.row.LabelledItem;
import app.res.styleable.AppPrefs;
import app.ui.lock.PasscodeFragment;
import app.util.VaultUtils;

import com.galtevex.android.activity.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.subethamail.smtp.server.SMTPServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/** The profile tab and the settings screens it opens. */
public class ProfileTest extends AppTest {

    /** The main screen opened with passcode, then its profile tab. */
    static MainActivity openProfile(String passcode) throws Exception {
        MainActivity main = openMain(passcode);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.profile_Screen);
        // Lets the navigation to the profile destination finish before callers look up its list.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The destination the main screen shows. */
    static int at(MainActivity main) {
        return main.navController.getCurrentDestination().getId();
    }

    /** The laid-out row of the current screen's list whose label is label. */
    static View row(MainActivity main, int label) {
        ListView list = screen(main).getView().findViewById(R.id.list);
        // Runs posted work so the adapter's items are in place before they are counted.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows are matched by their label resource id. Items that are not LabelledItem are
            // skipped.
            if (item instanceof LabelledItem && ((LabelledItem) item).getLabelResId() == label) {
                // A ListView only has child views for visible positions, so selecting the position
                // scrolls it into range, and the short idle lets that layout pass run.
                list.setSelection(i);
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                // Children are indexed from the first visible position: item 12 with item 9 first
                // on screen is child 3.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // Null means no row has that label. Tests use this to assert that a row is absent, while
        // tap and flip would throw on it.
        return null;
    }

    /** Taps the row labelled label, as a finger does. */
    static void tap(MainActivity main, int label) {
        View row = row(main, label);
        ListView list = (ListView) row.getParent();
        // performItemClick calls the list's item-click listener with the row's adapter position,
        // which is the path a real tap takes.
        list.performItemClick(row, list.getPositionForView(row), 0);
        ShadowLooper.idleMainLooper();
    }

    /** Flips the switch of the row labelled label. */
    static void flip(MainActivity main, int label) {
        // Clicks the switch inside the row rather than the row, so the switch's own listener
        // decides what happens.
        row(main, label).findViewById(R.id.row_switch).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The passcode dialog asked for by a tapped row. */
    static PasscodeFragment passcodeDialog(MainActivity main) {
        return (PasscodeFragment) main.getSupportFragmentManager().findFragmentByTag("");
    }

    @Test
    public void passcodeOptionsOpenOnlyAfterThePasscodeIsConfirmed() throws Exception {
        MainActivity main = openProfile("111111");
        tap(main, R.string.passcode_options);
        PasscodeFragment dialog = passcodeDialog(main);
        enterPasscode(dialog.getView(), "999999");
        assertEquals(main.getString(R.string.wrong_passcode),
                ((TextView) dialog.getView().findViewById(R.id.prompt)).getText().toString());
        assertEquals(R.id.profile_Screen, at(main));

        enterPasscode(dialog.getView(), "111111");
        // The correct passcode dismisses the dialog, so the lookup now finds nothing.
        assertNull(passcodeDialog(main));
        assertEquals(R.id.passcode_option_Screen, at(main));
        // The passcode-options screen hides the bottom navigation. Help, by contrast, leaves it
        // visible after going back.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_navigation).getVisibility());
    }

    /** Profile → passcode options, confirmed with passcode. */
    static MainActivity openPasscodeOptions(String passcode) throws Exception {
        MainActivity main = openProfile(passcode);
        tap(main, R.string.passcode_options);
        // Passes the passcode the tab was opened with, so the dialog always accepts it.
        enterPasscode(passcodeDialog(main).getView(), passcode);
        return main;
    }

    @Test
    public void afterChangingThePasscodeOnlyTheNewOneUnlocks() throws Exception {
        MainActivity main = openPasscodeOptions("111111");
        tap(main, R.string.change_passcode);
        assertEquals(R.id.change_passcode_Screen, at(main));
        // The change screen asks for the new passcode twice, once to enter it and once to confirm
        // it.
        enterPasscode(main, "222222");
        enterPasscode(main, "222222");
        assertEquals(R.id.passcode_option_Screen, at(main));

        // With the cache cleared, the relaunched landing screen must check the passcode against
        // what was stored, so the old passcode is rejected.
        CacheManager.cache = null;
        Activity landing = launch().get();
        enterPasscode(landing, "111111");
        assertEquals(landing.getString(R.string.wrong_passcode), StartTest.prompt(landing));
        enterPasscode(landing, "222222");
        assertNotNull(VaultUtils.requireVault());
    }

    /**
     * Reads the checked state of a row's switch. Like row, it first scrolls that row into view.
     */
    static boolean switchOn(MainActivity main, int label) {
        return ((CompoundButton) row(main, label).findViewById(R.id.row_switch)).isChecked();
    }

    @Test
    public void theEraseSwitchIsStoredOnlyWhenItsDialogIsConfirmed() throws Exception {
        MainActivity main = openPasscodeOptions("111111");
        AppPrefs prefs = AppPrefs.getInstance(main);
        flip(main, R.string.erase_data);
        // button2 is the alert dialog's negative button. Declining must turn the switch back as
        // well as leave the preference unset.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertFalse(prefs.isEraseDataEnabled() || switchOn(main, R.string.erase_data));
        flip(main, R.string.erase_data);
        // Cancelling the dialog counts the same as declining it.
        ShadowDialog.getLatestDialog().cancel();
        assertFalse(prefs.isEraseDataEnabled() || switchOn(main, R.string.erase_data));

        flip(main, R.string.erase_data);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_erase_data_title),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Only the positive button, button1, stores the setting and leaves the switch on.
        dialog.findViewById(R.id.button1).performClick();
        assertTrue(prefs.isEraseDataEnabled() && switchOn(main, R.string.erase_data));

        // Switching it off asks nothing and clears the preference at once.
        flip(main, R.string.erase_data);
        assertFalse(prefs.isEraseDataEnabled());
    }

    @Test
    public void aDecoySpaceOpensWithItsOwnPasscode() throws Exception {
        MainActivity main = openProfile("111111");
        tap(main, R.string.Pseudo_space);
        enterPasscode(passcodeDialog(main).getView(), "111111");
        assertEquals(R.id.pseudo_space_Screen, at(main));
        tap(main, R.string.Pseudo_space_create);
        // Reusing the passcode of the space that is already open is refused with an error prompt.
        enterPasscode(main, "111111");
        enterPasscode(main, "111111");
        assertEquals(main.getString(R.string.create_pseudo_space_failt), StartTest.prompt(main));
        // A different passcode entered twice creates the second space and returns to the space
        // screen, which now has the row for an existing space.
        enterPasscode(main, "333333");
        enterPasscode(main, "333333");
        assertEquals(R.id.pseudo_space_Screen, at(main));
        assertNotNull(row(main, R.string.Pseudo_space_exist));

        CacheManager.cache = null;
        // Unlocking with the second passcode opens a vault of its own whose profile tab lacks the
        // space row, so that space cannot manage spaces.
        MainActivity decoy = openProfile("333333");
        assertFalse(VaultUtils.requireVault().isEmpty());
        assertNull(row(decoy, R.string.Pseudo_space));
        CacheManager.cache = null;
        assertNotNull(row(openProfile("111111"), R.string.Pseudo_space));
    }

    @Test
    public void deletingTheDecoySpaceLeavesOnlyTheTrueOne() throws Exception {
        // Sets up two vaults and the stored flag for the second space directly through the cache
        // and preferences, without going through the screens.
        CacheManager.getCache().openVault("111111", true);
        CacheManager.getCache().openVault("333333", false);
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setPseudoSpaceExists(true);
        CacheManager.cache = null;
        MainActivity main = openProfile("111111");
        tap(main, R.string.Pseudo_space);
        enterPasscode(passcodeDialog(main).getView(), "111111");
        tap(main, R.string.Pseudo_space_exist);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Deletion finishes off the main thread. The create row coming back marks the end of it.
        waitUntil(() -> row(main, R.string.Pseudo_space_create) != null);

        assertFalse(AppPrefs.getInstance(main).hasPseudoSpace());
        // After deletion the second passcode opens nothing, while the first still does.
        assertNull(reopen("333333"));
        assertNotNull(reopen("111111"));
    }

    @Test
    public void backOnTheFirstTabAsksBeforeLeavingWhenSwitchedOn() throws Exception {
        MainActivity main = openProfile("111111");
        tap(main, R.string.ui_tweaking);
        flip(main, R.string.confirm_on_back_pressed);
        assertTrue(AppPrefs.getInstance(main).isConfirmOnBackPressed());

        // The first back leaves the UI tweaking screen for the profile tab. The second goes to the
        // accounts tab.
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.profile_Screen, at(main));
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.accounts_Screen, at(main));
        // Back on the accounts tab shows the exit dialog instead of leaving, because the switch
        // was turned on above.
        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_exit), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The negative button keeps the activity. The positive button, on a second back, finishes
        // it.
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(main.isFinishing());
    }

    static String text(MainActivity main, int id) {
        return ((TextView) screen(main).getView().findViewById(id)).getText().toString();
    }

    /**
     * Presses the back button in the screen's own navigation bar, not the system back.
     */
    static void back(MainActivity main) {
        screen(main).getView().findViewById(R.id.navigation_bar_button_back).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void helpAndDonationOpenFromTheProfileTab() throws Exception {
        MainActivity main = openProfile("111111");
        tap(main, R.string.help);
        assertEquals(main.getString(R.string.help_content), text(main, R.id.helpcontent));
        back(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());

        tap(main, R.string.donation);
        assertEquals(R.id.donation_Screen, at(main));
        // The donation screen hides this layout by default.
        assertEquals(View.GONE, screen(main).getView().findViewById(R.id.btc_layout).getVisibility());
        back(main);
        // After a stored btc_open_status of 3 is written, the next opening of the screen shows the
        // layout, so the screen reads the preference each time it opens.
        AppPrefs.getInstance(main).prefs.edit().putLong("btc_open_status", 3).commit();
        tap(main, R.string.donation);
        assertEquals(View.VISIBLE, screen(main).getView().findViewById(R.id.btc_layout).getVisibility());
    }

    static void viewerFor(String uri) {
        // Robolectric's package manager resolves no intents on its own. This registers a made-up
        // activity for VIEW intents on exactly this URI, so starting one succeeds.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    static Intent rate(MainActivity main, int button) {
        tap(main, R.string.evaluate);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Returns the intent the activity started next, or null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rateOpensTheMarketElseTheStorePageElseSaysThereIsNone() throws Exception {
        MainActivity main = openProfile("111111");
        // With no handler for either URI, nothing is started and a toast says there is no market.
        assertNull(rate(main, R.id.button1));
        assertEquals("Your mobile phone no application market!", ShadowToast.getTextOfLatestToast());

        String page = "https://play.google.com/store/apps/details?id=" + main.getPackageName();
        viewerFor(page);
        // With only the web store page resolvable, that page is opened.
        assertEquals(page, rate(main, R.id.button1).getDataString());
        viewerFor("market://details?id=" + main.getPackageName());
        // Once the market URI also resolves, it is chosen over the web page.
        assertEquals("market://details?id=" + main.getPackageName(), rate(main, R.id.button1).getDataString());
        // The dialog's negative button starts nothing.
        assertNull(rate(main, R.id.button2));
    }

    @Test
    public void feedbackIsMailedToTheAddressSetInThePrefs() throws Exception {
        // The lists are copy-on-write because the SMTP handler adds to them on server threads
        // while the test thread reads them.
        List<byte[]> mails = new CopyOnWriteArrayList<>();
        List<String> recipients = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getPortAllocated.
        // Binding to loopback keeps the server local.
        SMTPServer server = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
                .messageHandler((context, from, to, data) -> { recipients.add(to); mails.add(data); }).build();
        server.start();
        try {
            MainActivity main = openProfile("111111");
            // Points the app's mail settings at the local server, with no authentication and no
            // SSL, and sets where feedback goes.
            AppPrefs.getInstance(main).prefs.edit().putString("smtp_host", "127.0.0.1")
                    .putString("smtp_port", String.valueOf(server.getPortAllocated()))
                    .putBoolean("smtp_auth", false).putBoolean("smtp_ssl", false)
                    .putString("smtp_from", "app@localhost").putString("feedback_address", "dev@localhost").commit();
            tap(main, R.string.feedback);
            // The channel link opens a VIEW intent for a fixed URL instead of sending mail.
            screen(main).getView().findViewById(R.id.textv_telegram).performClick();
            assertEquals("https://t.me/example_channel", shadowOf(main).getNextStartedActivity().getDataString());
            EditText edit = screen(main).getView().findViewById(R.id.feedback_edit);
            // Whitespace-only text counts as empty and is not sent.
            edit.setText("  ");
            screen(main).getView().findViewById(R.id.submit_button).performClick();
            assertEquals(main.getString(R.string.feedback_empty_tip), ShadowToast.getTextOfLatestToast());

            // The surrounding spaces are trimmed before sending, as the body check below shows.
            edit.setText(" The vault is great. ");
            screen(main).getView().findViewById(R.id.submit_button).performClick();
            assertEquals(main.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
            // After a successful submit, the app returns to the profile tab.
            ShadowLooper.idleMainLooper();
            assertEquals(R.id.profile_Screen, at(main));
            // Sending happens off the main thread, so the test waits until the server has received
            // a message.
            waitUntil(() -> !mails.isEmpty());
            // Parses the raw DATA the server received into a MIME message.
            MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mails.get(0)));
            // The envelope recipient and the TO header must both equal the address stored in the
            // preferences.
            assertEquals("dev@localhost", recipients.get(0));
            assertEquals("dev@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals(main.getString(R.string.email_feedback_subject), mail.getSubject());
            // The regex strips one trailing line break, CRLF or LF, added in transport.
            assertEquals("The vault is great.", mail.getContent().toString().replaceAll("\\r?\\n$", ""));
        } finally {
            // Stops the server even when an assertion fails, which frees its port and threads.
            server.stop();
        }
    }

    /** Its network-backup row is driven by DropboxTest.openBackupScreen. */
    @Test
    public void theProfileTabEndsWithTheVersion() throws Exception {
        MainActivity main = openProfile("111111");
        ListView list = screen(main).getView().findViewById(R.id.list);
        // Selecting the last position brings the final row into view so its text view exists.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals("Security v1.0", text(main, R.id.row_version_textview));
    }
}
