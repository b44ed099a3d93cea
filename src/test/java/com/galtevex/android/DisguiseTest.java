/*
 * Tests the disguise settings on the profile screen and the two hidden ways back into the app:
 * taps on the compass screen, and dialling a number that starts with ## plus the passcode. Each
 * test first sets the state through the prefs() singleton or the settings switches, then acts
 * through Robolectric shadows, which stand in for the sensor manager, the looper, the ordered
 * outgoing-call broadcast and the telephony service. The static helpers launchCompass, heading and
 * tapCover are meant to be used in that order, and dial resets the shared field called on each
 * use.
 */
package com.galtevex.android;

import static com.galtevex.android.ProfileTest.flip;
import static com.galtevex.android.ProfileTest.openProfile;
import static com.galtevex.android.ProfileTest.switchOn;
import static com.galtevex.android.ProfileTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.image.CacheManager;
import app.res.styleable.AppPrefs;
import app.util.VaultUtils;

import com.android.internal.telephony.ITelephony;
import com.galtevex.android.activity.LandingActivity;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.compass.CompassActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Disguise: the compass launcher, its degree secret, and dial-to-open. */
public class DisguiseTest extends AppTest {

    static AppPrefs prefs() {
        return AppPrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void disguiseSwapsTheLauncherEntryForTheCompass() throws Exception {
        MainActivity main = openProfile("111111");
        tap(main, R.string.Disguise);
        flip(main, R.string.disguise_application);
        assertTrue(prefs().isDisguiseEnabled());
        // launch() starts the launcher entry, so with the disguise on it resolves to the compass,
        // and with the disguise off to the lock screen.
        assertTrue(launch().get() instanceof CompassActivity);

        flip(main, R.string.disguise_application);
        assertFalse(prefs().isDisguiseEnabled());
        assertTrue(launch().get() instanceof LandingActivity);
    }

    @Test
    public void theCompassDegreeIsCheckedAndSavedAndNeedsTheDisguise() throws Exception {
        MainActivity main = openProfile("111111");
        tap(main, R.string.Disguise);
        flip(main, R.string.compass_degree_item);
        // The degree secret is refused while the disguise is off: a hint toast appears, and
        // neither the preference nor the switch turns on.
        assertEquals(main.getString(R.string.compass_degree_open_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().isCompassDegreeEnabled() || switchOn(main, R.string.compass_degree_item));

        flip(main, R.string.disguise_application);
        flip(main, R.string.compass_degree_item);
        assertTrue(prefs().isCompassDegreeEnabled());
        View view = screen(main).getView();
        EditText degree = view.findViewById(R.id.degree_input);
        Button button = view.findViewById(R.id.btn_ok);
        assertEquals(View.VISIBLE, degree.getVisibility());
        // The field starts at 0. The first click switches the button into its save mode without
        // saving anything.
        assertEquals("0", degree.getText().toString());
        button.performClick();
        assertEquals(main.getString(R.string.save_degree), button.getText().toString());
        degree.setText("");
        button.performClick();
        // An empty field is rejected with a toast, and nothing is saved.
        assertEquals(main.getString(R.string.set_degree_null_hint), ShadowToast.getTextOfLatestToast());
        degree.setText("400");
        // Input above the range is clamped as it is typed: 400 becomes 359, with a toast that ends
        // in that limit.
        assertEquals("359", degree.getText().toString());
        assertEquals(main.getString(R.string.set_degree_error_hint) + 359, ShadowToast.getTextOfLatestToast());
        degree.setText("90");
        button.performClick();
        assertEquals(90, prefs().getCompassDegree());
        // Once 90 is saved, the button text changes to its change mode.
        assertEquals(main.getString(R.string.change_degree), button.getText().toString());

        flip(main, R.string.disguise_application);
        // The disguise cannot be turned off while the degree secret is on; the toast explains
        // this, and both the preference and the switch stay on.
        assertEquals(main.getString(R.string.compass_degree_close_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().isDisguiseEnabled() && switchOn(main, R.string.disguise_application));
    }

    /** Disguised by an earlier run: the launcher entry is the compass; its sensor reports to the test. */
    static ActivityController<? extends Activity> launchCompass() throws Exception {
        StartTest.existingVault("111111");
        ThisApplication.refreshWidget(RuntimeEnvironment.getApplication(), 3);
        prefs().setDisguiseEnabled(true);
        // The orientation sensor is added before launch(), so it exists when the compass screen
        // starts, and heading() can find it through getDefaultSensor.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        return launch();
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static void heading(float degrees) {
        // For TYPE_ORIENTATION, values[0] is the azimuth in degrees; the other two values are left
        // at 0.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getDefaultSensor(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {degrees, 0, 0}).build());
    }

    static void tapCover(Activity compass, int times) {
        for (int i = 0; i < times; i++) {
            compass.findViewById(R.id.img_cover).performClick();
        }
        // Runs whatever the taps posted to the main looper, so any activity start is recorded
        // before the caller checks it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fiveTapsOnTheCompassOpenTheLockScreen() throws Exception {
        ActivityController<? extends Activity> compass = launchCompass();
        heading(200f);
        // With no degree secret, five taps open the app whatever the heading; here it is 200.
        tapCover(compass.get(), 5);
        Activity landing = follow(compass, LandingActivity.class).get();
        assertEquals(landing.getString(R.string.enter_passcode), StartTest.prompt(landing));
    }

    @Test
    public void withTheDegreeSecretOnlyFiveTapsWithinFiveSecondsAtTheSavedHeadingOpen() throws Exception {
        prefs().setCompassDegreeEnabled(true);
        prefs().setCompassDegree(90);
        Activity compass = launchCompass().get();
        heading(90f);
        tapCover(compass, 3);
        // Five seconds pass after three taps, so the next two taps do not make five taps within
        // the window.
        shadowOf(compass.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tapCover(compass, 2);
        assertNull(shadowOf(compass).getNextStartedActivity());
        // Five quick taps at 10 degrees, away from the saved 90, also open nothing.
        heading(10f);
        tapCover(compass, 5);
        assertNull(shadowOf(compass).getNextStartedActivity());

        heading(90f);
        tapCover(compass, 5);
        assertEquals(LandingActivity.class.getName(), shadowOf(compass).getNextStartedActivity().getComponent().getClassName());
        // On success the compass starts the lock screen and finishes itself.
        assertTrue(compass.isFinishing());
    }

    /** The number that reached the phone app after the app's receiver; null if none did. */
    static String called;

    /** Dials number as the phone app does; returns the activity the app started, if any. */
    static Intent dial(String number) {
        Context app = RuntimeEnvironment.getApplication();
        // Cleared first, so a number from an earlier dial cannot satisfy a later assertion.
        called = null;
        BroadcastReceiver phone = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the result data left by the earlier receivers. A null value means the call
                // was cancelled before it reached this receiver.
                called = getResultData();
            }
        };
        app.registerReceiver(phone, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        // Ordered, with the number as initial result data, the way the system sends an outgoing
        // call. A receiver can rewrite the number or clear it to stop the call.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, null, null, Activity.RESULT_OK, number, null);
        ShadowLooper.idleMainLooper();
        // Unregistered again, so repeated dials do not pile up receivers that each overwrite
        // called.
        app.unregisterReceiver(phone);
        // getNextStartedActivity removes the intent it returns, and gives null if nothing was
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A phone's telephony service, which the receiver asks to end the call (Robolectric's has none). */
    @Implements(TelephonyManager.class)
    public static class Phone extends ShadowTelephonyManager {
        @Implementation
        protected static ITelephony getITelephony() {
            // ITelephony.Default is the generated stub whose methods return default values, so
            // asking it to end a call does nothing here.
            return new ITelephony.Default();
        }
    }

    @Test
    @Config(shadows = Phone.class)
    public void diallingHashHashAndThePasscodeOpensTheMainScreenWhileDisguised() throws Exception {
        StartTest.existingVault("123456");
        prefs().setDisguiseEnabled(true);
        // A wrong passcode after ## is not acted on: nothing starts, and the number reaches the
        // phone unchanged.
        assertNull(dial("##654321"));
        assertEquals("##654321", called);
        // The passcode without the ## prefix neither opens the app nor unlocks the vault.
        assertNull(dial("123456"));
        assertNull(VaultUtils.requireVault());

        Intent intent = dial("##123456");
        // The matching code clears the result data, so the call never reaches the phone, and the
        // vault is unlocked.
        assertNull(called);
        assertNotNull(VaultUtils.requireVault());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(R.id.accounts_Screen, ProfileTest.at(main));
        CacheManager.cache = null;
        prefs().setDisguiseEnabled(false);
        // With the disguise off, the same code opens nothing.
        assertNull(dial("##123456"));
    }

    @Test
    public void anOrdinaryCallWhoseResultDataAnEarlierReceiverClearedGoesOn() throws Exception {
        prefs().setDisguiseEnabled(true);
        // The initial result data is null, as if an earlier receiver had cleared the number. The
        // app must leave the call alone and start nothing.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"), null, null, null, Activity.RESULT_OK, null, null);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
