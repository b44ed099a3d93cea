package com.galtevex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import app.image.CacheManager;
import app.permission.PermissionRequester;
import app.res.styleable.AppPrefs;
import app.vault.SecureVault;

import com.galtevex.android.activity.LandingActivity;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.UnlockFragment;
import com.galtevex.android.service.DataService;
import com.galtevex.android.widget.PinpadView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Runs the app in Robolectric from its launcher entry. Statics that outlive one test's application
 * are reset first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @Before
    public void resetProcess() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CacheManager.cache = null;
        AppPrefs.instance = new AppPrefs();
        UnlockFragment.attemptCount = 0;
        PermissionRequester.requestCount = 0;
        resetProcessLifecycle();
        resetLocalBroadcasts();
    }

    /** LocalBroadcastManager is one per JVM: receivers of earlier tests' screens must not get this test's broadcasts. */
    static void resetLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * ProcessLifecycleOwner and App Startup are one per JVM: the owner's count of started activities
     * starts again at none, and the startup provider initializes it for this test's application.
     */
    static void resetProcessLifecycle() {
        try {
            Field initializer = AppInitializer.class.getDeclaredField("sInstance");
            initializer.setAccessible(true);
            initializer.set(null, null);
            Object owner = ProcessLifecycleOwner.get();
            for (String counter : new String[] {"startedCounter", "resumedCounter"}) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField(counter);
                field.setAccessible(true);
                field.setInt(owner, 0);
            }
            for (String sent : new String[] {"pauseSent", "stopSent"}) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField(sent);
                field.setAccessible(true);
                field.setBoolean(owner, true);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
    }

    /** The activity the manifest's MAIN/LAUNCHER entry resolves to, started as a launcher starts it. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.galtevex.android.androidx-startup");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setComponent(new ComponentName(info.packageName, info.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Starts the activity that from asked for last, as the system would; from is destroyed when it
     * finished itself.
     */
    public static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> expected) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getName() + " to start, got " + next);
        }
        if (from.get().isFinishing()) {
            from.pause().stop().destroy();
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Taps the six digits on the visible pinpad and waits until it has handled them. */
    public static void enterPasscode(Activity activity, String passcode) throws Exception {
        enterPasscode(activity.getWindow().getDecorView(), passcode);
    }

    /** The same on the pinpad inside root, e.g. a dialog's. */
    public static void enterPasscode(View root, String passcode) throws Exception {
        PinpadView pinpad = root.findViewById(R.id.pinpad);
        for (char digit : passcode.toCharArray()) {
            View key = pinpad.findViewById(PinpadView.getButtonChars().keyAt(PinpadView.getButtonChars().indexOfValue(digit)));
            key.performClick();
        }
        waitUntil(() -> !pinpad.busy && pinpad.getText().isEmpty());
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** From the launcher: the passcode (twice on a first run) opens the main screen. */
    static MainActivity openMain(String passcode) throws Exception {
        boolean firstRun = CacheManager.getCache().isEmpty();
        ActivityController<? extends Activity> landing = launch();
        enterPasscode(landing.get(), passcode);
        if (firstRun) {
            enterPasscode(landing.get(), passcode);
        }
        return follow(landing, MainActivity.class).get();
    }

    /** A new manager scans the vaults on disk, as after a restart, and opens the one passcode opens. */
    public static SecureVault reopen(String passcode) {
        CacheManager.cache = null;
        return CacheManager.getCache().openVault(passcode, true);
    }

    /** The screen the main activity's navigation host shows. */
    public static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** First run from the launcher: the passcode entered twice creates the vault; the main screen follows. */
    public static ActivityController<MainActivity> createVaultAndOpenMain(String passcode) throws Exception {
        ActivityController<? extends Activity> landing = launch();
        enterPasscode(landing.get(), passcode);
        enterPasscode(landing.get(), passcode);
        return follow(landing, MainActivity.class);
    }

    /**
     * Home from the main screen once a screen the app opened itself (e.g. the Dropbox sign-in) no
     * longer counts as coming back, the service that leaving starts run as the system runs it, then
     * back to the app: the lock screen that comes up.
     */
    public static ActivityController<LandingActivity> leaveAndComeBack(ActivityController<MainActivity> main) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        main.pause().stop();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DataService.class.getName(), started.getComponent().getClassName());
        DataService service = Robolectric.buildService(DataService.class, started).create().startCommand(0, 1).get();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.restart().resume();
        ShadowLooper.idleMainLooper();
        return follow(main, LandingActivity.class);
    }

    /** The user's answer, the same for each permission, to the system's prompt that the activity showed last. */
    public static void answerPermissionPrompt(Activity activity, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    /** True for a pixel of the black part of the blue scenes the camera and editor tests picture. */
    public static boolean dark(int pixel) {
        return Color.blue(pixel) < 64;
    }
}
