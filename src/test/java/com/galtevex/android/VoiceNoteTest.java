/*
 * Exercises voice notes on record forms end to end. record() holds the AudioRecordButton, writes
 * test bytes into the recording's file and releases the button. The tests then save the form and
 * check three things: the stored audio path holds an encrypted copy that createRoot(..., false)
 * turns back into the same bytes, a stored note is decrypted into the vault and handed to the
 * MediaPlayer, and short or replaced recordings are deleted.
 */
package com.galtevex.android;

import static com.galtevex.android.AccountsTest.accounts;
import static com.galtevex.android.AccountsTest.childRow;
import static com.galtevex.android.AccountsTest.row;
import static com.galtevex.android.AccountsTest.settle;
import static com.galtevex.android.AccountsTest.tapGroup;
import static com.galtevex.android.AccountsTest.text;
import static com.galtevex.android.EditorsTest.add;
import static com.galtevex.android.EditorsTest.dialog;
import static com.galtevex.android.EditorsTest.fill;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.account.CreditCardDao;
import app.account.IdentityAccountDb;
import app.account.PassportDao;
import app.audio.AudioRecorder;
import app.image.CacheManager;
import app.util.VaultUtils;

import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.AccountManageFragment;
import com.galtevex.android.fragment.accountsfragment.DetailAccountFragment;
import com.galtevex.audio.AudioRecordButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Voice notes on account records: recorded, stored encrypted in the vault, played back. */
public class VoiceNoteTest extends AppTest {

    @Before
    public void resetVoice() {
        // Clearing the static AudioRecorder.instance keeps one test's recorder from carrying into
        // the next.
        AccountsTest.resetAccounts();
        AudioRecorder.instance = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every data source reports 3000 ms, which is why a stored note shows as "3.0''".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    static DetailAccountFragment detail(MainActivity main) {
        return (DetailAccountFragment) screen(main);
    }

    /**
     * Holds the record button for about the given seconds; the recording's file (which Robolectric's
     * MediaRecorder does not write) gets the content. Returns the recording's path.
     */
    static String record(View form, byte[] content, float seconds) throws Exception {
        AudioRecordButton button = form.findViewById(R.id.em_tv_btn);
        long down = SystemClock.uptimeMillis();
        // The later ACTION_UP reuses this down time, so the two events form one gesture.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling the main looper for a second lets the press start recording, so the recorder has
        // a file path before the content is written to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String plain = button.audioRecorder.getFilePath();
        Files.write(new File(plain).toPath(), content);
        // With seconds at 0 the condition holds at once, so the release follows straight after the
        // one idled second.
        waitUntil(() -> button.recordedSeconds >= seconds);
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the work posted by the release, such as the too-short hint or the replace prompt,
        // before the caller checks for it.
        ShadowLooper.idleMainLooper();
        return plain;
    }

    @Test
    public void aNoteRecordedOnANewRecordIsSavedEncrypted() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        View form = add(main, 1);
        byte[] note = "a voice note".getBytes(StandardCharsets.UTF_8);
        String plain = record(form, note, 1.2f);
        // The voice bar turning VISIBLE is the sign the recording was kept.
        waitUntil(() -> form.findViewById(R.id.voice_laylout).getVisibility() == View.VISIBLE);

        fill(form, R.id.input_creditcard_name, "Visa");
        form.findViewById(R.id.btn_save_info).performClick();
        dialog(R.string.sava_success_tip).findViewById(R.id.button2).performClick();
        settle();
        // The first listed card is read again by id, so its audio path comes from storage and not
        // from the form.
        String stored = CreditCardDao.getCard(main, CreditCardDao.listCards(main)[0].getId()).getAudioPath();
        assertNotEquals(plain, stored);
        assertFalse(new String(Files.readAllBytes(new File(stored).toPath()), StandardCharsets.ISO_8859_1).contains("voice note"));
        // Saving removes the plain recording once its encrypted copy is stored.
        assertFalse(new File(plain).exists());
        assertArrayEquals(note, Files.readAllBytes(new File(VaultUtils.requireVault().createRoot(main, stored, false)).toPath()));
    }

    @Test
    public void aStoredNoteIsDecryptedAndPlayedWhenTheRecordOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File recording = new File(context.getCacheDir(), "note.amr");
        byte[] note = "a voice note".getBytes(StandardCharsets.UTF_8);
        Files.write(recording.toPath(), note);
        // The note is encrypted and the passport inserted before the app runs. Nulling the cache
        // afterwards makes openMain unlock the vault as a fresh start would.
        String stored = CacheManager.getCache().openVault("123456", true).createRoot(context, recording.getPath(), true);
        PassportDao.insertPassport(context, "Passport", "P1", "2030-1-1", null, null, stored);
        CacheManager.cache = null;
        MainActivity main = openMain("123456");

        AccountManageFragment list = accounts(main);
        tapGroup(list, 8);
        // Group 8 is opened so its first child, the inserted passport, can be tapped.
        row(list, childRow(list, 8, 0)).findViewById(R.id.container).performClick();
        settle();
        View form = detail(main).getView();
        waitUntil(() -> form.findViewById(R.id.voice_laylout).getVisibility() == View.VISIBLE);
        assertEquals("3.0''", text(form, R.id.iea_tv_voicetime1));
        MediaPlayer player = detail(main).audioMedia.audioPlayer.player;
        // Opening the record decrypts the note into the vault's base path under the stored file's
        // own name, and that plain copy is what the player is given.
        File decrypted = new File(VaultUtils.requireVault().getBasePath(), new File(stored).getName());
        assertEquals(DataSource.toDataSource(decrypted.getPath()), shadowOf(player).getDataSource());
        assertArrayEquals(note, Files.readAllBytes(decrypted.toPath()));

        form.findViewById(R.id.iv_voiceLine).performClick();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aRecordingTooShortIsDiscardedWithItsHint() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        View form = add(main, 10);
        // Three bytes and no hold: the recording is refused as too short and its file is deleted.
        // The hint then closes within two seconds while the voice bar stays INVISIBLE.
        String plain = record(form, new byte[] {1, 2, 3}, 0f);

        Dialog hint = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.time_too_short), text(hint.findViewById(android.R.id.content), R.id.dm_tv_txt2));
        assertFalse(new File(plain).exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(hint.isShowing());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.voice_laylout).getVisibility());
    }

    @Test
    public void aNewRecordingReplacesTheOldAfterItsConfirmation() throws Exception {
        MainActivity main = createVaultAndOpenMain("123456").get();
        View form = add(main, 5);
        String first = record(form, "first note".getBytes(StandardCharsets.UTF_8), 1.2f);
        waitUntil(() -> form.findViewById(R.id.voice_laylout).getVisibility() == View.VISIBLE);
        byte[] second = "second note".getBytes(StandardCharsets.UTF_8);
        String next = record(form, second, 1.2f);
        // A second recording over a kept one asks first. Confirming with button1 deletes the first
        // file and loads the new one into the player, which may take several looper turns, hence
        // waitUntil.
        dialog(R.string.record_change_tip).findViewById(R.id.button1).performClick();
        assertFalse(new File(first).exists());
        MediaPlayer player = detail(main).audioMedia.audioPlayer.player;
        waitUntil(() -> DataSource.toDataSource(next).equals(shadowOf(player).getDataSource()));

        fill(form, R.id.input_identitycard_name, "Identity");
        form.findViewById(R.id.btn_save_info).performClick();
        dialog(R.string.sava_success_tip).findViewById(R.id.button2).performClick();
        settle();
        String stored = IdentityAccountDb.getAccount(main, IdentityAccountDb.getAllAccounts(main)[0].getId()).getAudioPath();
        // One file in the stored note's folder shows the replaced recording left no encrypted copy
        // behind.
        assertEquals(1, new File(stored).getParentFile().list().length);
        assertArrayEquals(second, Files.readAllBytes(new File(VaultUtils.requireVault().createRoot(main, stored, false)).toPath()));
    }
}
