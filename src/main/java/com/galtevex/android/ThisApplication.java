/*
 * Holds process-wide application state: a static instance, a newest-first list of activities kept
 * by addActivity and removeActivity, and a static configuration-changed flag. onCreate registers
 * the object for process lifecycle events and sets up Mobile Ads with test device IDs. Only in the
 * main process, the one named after the package, does it set the image cache context and the crash
 * handler. onTerminate clears the list and the cache state. When the app returns to the foreground
 * with no vault required and the newest tracked activity a MainActivity, appInResumeState starts
 * LandingActivity.
 */
package com.galtevex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.util.VaultUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import app.base.BaseApplication;

import app.image.CacheManager;
import app.image.InitializeService;

import app.base.callbacks.AppCallbacks;

import com.galtevex.android.activity.LandingActivity;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.advertisement.AppOpenManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.velvovex.common.util.CommonSetting;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ThisApplication extends BaseApplication implements LifecycleObserver {

    /**
     * Set in onCreate, so getInstance returns null before that.
     */
    public static ThisApplication instance2;
    public static boolean configurationChanged = false;
    /**
     * Index 0 is the most recently added activity because addActivity inserts at the front. The
     * list is null until the first addActivity call and again after onTerminate.
     */
    public List<Activity> activityStack;
    public boolean initialized = false;

    public FirebaseRemoteConfig appComponent;

    public static synchronized void refreshWidget(Context context, int vaultNumber) {
        VaultUtils.setLauncherIcon(context, vaultNumber);
    }

    public static synchronized ThisApplication getInstance() {
        return ThisApplication.instance2;
    }

    /**
     * Finishes every tracked activity, then ends the process with System.exit(0) in finally. The
     * exit happens even when the list is null or a finish call throws, since that exception is
     * caught and printed first.
     */
    public void finishAllActivities() {
        try {

            for (Activity activity : this.activityStack) {
                if (activity != null) activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this object for process-wide lifecycle events, which reach appInResumeState
        // and appInPauseState through ThisApplication_LifecycleAdapter.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        instance2 = this;
        // Starts Mobile Ads initialization, but the completion callback is empty, so nothing here
        // waits on its status.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus populationStatus) {

            }
        });
        // Four IDs, two literal and two from string resources, are applied below so ad requests
        // from those devices are served as test ads.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add(getString(R.string.test_device));
        testDeviceIds.add(getString(R.string.test_device1));
        testDeviceIds.add("95352E30F4F67C5FE06CFAE25E4C695A");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDeviceIds)
                        .build();
        MobileAds.setRequestConfiguration(configuration);

        AppOpenManager appOpenManager = new AppOpenManager(this);

        InitializeService.start(this);
        // Can be null when the running-process list is unavailable or has no entry for this pid,
        // and then the main-process setup below is skipped.
        String procName = getProcessNameByPid(this, Process.myPid());

        // Only the process whose name equals the package name sets the cache context and the crash
        // handler. The app's other processes skip this block.
        if (procName != null && procName.equals(getPackageName())) {
            CacheManager.getInstance().setContext(getApplicationContext());

            String cpuInfo = readCpuInfo();

            CommonSetting.cmType = CommonSetting.CmType.PICMAERA_ANDROID;

            // init callbacks
            if (null == callbacks) {
                // Created only when BaseApplication.callbacks is still null, so an existing
                // callbacks object is kept, not replaced. The same object becomes the default
                // handler for uncaught exceptions on every thread.
                BaseApplication.callbacks = new AppCallbacks(this);
                Thread.setDefaultUncaughtExceptionHandler(
                        callbacks);
            }

        }

    }

    /**
     * Reads /proc/cpuinfo line by line and joins the lines with no separator, since readLine
     * strips line endings. On an IOException the error is printed and whatever was read so far,
     * possibly an empty string, is returned.
     */
    public static String readCpuInfo() {
        String result = new String();

        BufferedReader br = null;
        try {
            FileInputStream fis = new FileInputStream("/proc/cpuinfo");
            br = new BufferedReader(new InputStreamReader(fis));
            String text = null;
            while (null != (text = br.readLine())) {
                result += text;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // br stays null if opening the file failed, so only a reader that was opened gets
            // closed. A failure while closing is ignored.
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clears and drops the activity list, so a later addActivity starts a fresh one.
        if (this.activityStack != null) {
            this.activityStack.clear();
            this.activityStack = null;
        }
        String procName = getProcessNameByPid(this, Process.myPid());

        // Same main-process test as in onCreate, so cache release runs only where the cache
        // context was set.
        if (procName != null && procName.equals(getPackageName())) {
            CacheManager.getInstance().setContext(null);
            CacheManager.getInstance().release();
            app.imagecache.CacheManager.releaseCaches();
        }
    }

    /**
     * find a associate activity
     *
     * @param activity an instance of Activity.
     * @return an instance of Activity or null.
     */
    public synchronized Activity findActivity(Activity activity) {
        // A null argument returns the newest tracked activity at index 0. Otherwise the loop does
        // not break, so if an activity was added twice, the equal entry nearest the end (the
        // oldest) is returned. The result is null when the list is null, empty or has no match.
        Activity result = null;
        if ((null != this.activityStack) && (this.activityStack.size() > 0)) {
            if (null == activity) {
                result = this.activityStack.get(0);
            } else {
                for (Activity a : this.activityStack) {
                    if (a.equals(activity)) {
                        result = a;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the field as it is. Nothing in this class assigns it, so it stays null unless it is
     * set from outside.
     */
    public FirebaseRemoteConfig getAppComponent() {
        if (appComponent != null)
            return appComponent;

        return null;
    }

    /**
     * Scans the running processes for the given pid and returns the first matching processName. It
     * returns null if the list is null or no entry matches.
     */
    public final String getProcessNameByPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
        if (null == runningAppProcessInfos) {
            return null;
        }

        String procName = null;
        for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcessInfos) {
            if (procInfo.pid == pid) {
                procName = procInfo.processName;
                break;
            }
        }

        return procName;
    }

    public synchronized void removeActivity(Activity activity) {
        if ((null != this.activityStack) && (!this.activityStack.isEmpty())) {
            for (Activity a : this.activityStack) {
                if (a.equals(activity)) {
                    // Removes only the first equal entry and breaks at once, because going on with
                    // the for-each after remove would make its iterator throw
                    // ConcurrentModificationException.
                    this.activityStack.remove(a);
                    break;
                }
            }
        }
    }

    public synchronized void addActivity(Activity activity) {
        if (null == this.activityStack) {
            this.activityStack = new ArrayList<Activity>();
        }

        // Inserting at the front makes findActivity(null) return the most recently added activity.
        // Duplicates are not checked.
        this.activityStack.add(0, activity);
    }

    public boolean isConfigurationChanged() {
        return ThisApplication.configurationChanged;
    }

    public void setConfigurationChanged(boolean isChanged) {
        ThisApplication.configurationChanged = isChanged;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change sets the static flag to true. Nothing here resets it, so it
        // stays true until setConfigurationChanged(false) is called.
        ThisApplication.this.setConfigurationChanged(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void appInResumeState() {
        // The redirect below runs only when VaultUtils.requireVault() returns null.
        if (VaultUtils.requireVault() != null)
            return;
        // Looks only at the newest tracked activity, so an older MainActivity lower in the list
        // does not trigger the redirect.
        Activity activity = ThisApplication.this.findActivity(null);
        if ((activity != null) && (activity instanceof MainActivity)) {
            Intent intent = new Intent(this, LandingActivity.class);
            // NEW_TASK is needed because the activity is started from the Application context
            // rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Registered for ON_PAUSE, but the body is empty.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void appInPauseState() {
    }
}
