/*
 * Loads and shows an app-open full-screen ad, driven by the activity and process lifecycle
 * callbacks registered in the constructor. Creating an activity records it as current and starts a
 * load, resuming one tries to show the held ad, and dismissing or failing to show clears the ad
 * and starts the next load. The fields appOpenAd, loadCallback, loadTime and the static adShowing
 * are shared between these callbacks and the ad callbacks. loadCallback acts as the in-flight
 * guard, and a held ad counts only for four hours after loading. CameraActivity is skipped for
 * both loading and showing.
 */
package com.galtevex.android.advertisement;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.util.VaultUtils;

import com.galtevex.android.ThisApplication;
import com.galtevex.camera.CameraActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Static, so the value is shared by every instance; it is set in onAdShowedFullScreenContent
     * and cleared on dismissal, failed show and any activity destroy.
     */
    public static boolean adShowing = false;
    public final String tag = "AppOpenManager";
    public AppOpenAd appOpenAd = null;
    public AppOpenAd.AppOpenAdLoadCallback loadCallback;
    public final ThisApplication application;
    public Activity currentActivity;
    /**
     * Epoch milliseconds of the last successful load; 0 before any load, which does not matter
     * because isAdAvailable also needs appOpenAd to be non-null.
     */
    public long loadTime = 0;

    public AppOpenManager(ThisApplication application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Returns when a fresh ad is held or loadCallback is set. loadCallback is cleared when a load
     * finishes, on dismissal or failed show, and in onActivityDestroyed, so it blocks repeat loads.
     */
    public void loadAd() {
        if (isAdAvailable())
            return;
        if (loadCallback != null)
            return;

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {

                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                        loadCallback = null;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        loadCallback = null;
                    }
                };
        // The ad unit id comes from the remote config key "open_ad"; when getAppComponent returns
        // null the fixed id below is used.
        FirebaseRemoteConfig rcm = application.getAppComponent();
        String openAd;
        if (rcm != null) {
            openAd = rcm.getString("open_ad");
        } else {
            openAd = "ca-app-pub-0000000000000000/0000000000";
        }
        AdRequest request = createAdRequest();
        // The callback passed here is the one stored in loadCallback, so its completion is what
        // clears the guard and lets loadAd run again.
        AppOpenAd.load(
                application,
                openAd,
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback);
    }

    public final AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    public boolean isAdAvailable() {
        // Example: an ad loaded at time t is available at t plus 3h59m but not at t plus 4h,
        // because the check is strictly less than.
        return appOpenAd != null && wasLoadTimeLessThan(4);
    }

    public void showAdIfAvailable() {
        // While an ad is on screen, or none is fresh, this only requests a load, which returns at
        // once if one is already pending.
        if (adShowing || !isAdAvailable()) {
            loadAd();
        } else {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            loadCallback = null;
                            adShowing = false;
                            loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            appOpenAd = null;
                            loadCallback = null;
                            adShowing = false;
                            loadAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            adShowing = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            VaultUtils.markPermissionRequest(currentActivity);
            // currentActivity is the one last passed to onActivityCreated or onActivityStarted,
            // and it becomes null after any onActivityDestroyed.
            appOpenAd.show(currentActivity);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        application.addActivity(activity);
        String message = "onActivityCreated:" + activity.getLocalClassName();
        currentActivity = activity;
        // currentActivity is still updated for CameraActivity, so onActivityResumed later sees it
        // and skips showing too.
        if (activity instanceof CameraActivity) return;
        loadAd();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        String message = "onActivityDestroyed:" + activity.getLocalClassName();
        application.removeActivity(activity);
        // Destroying any activity drops the held ad and the guard; a load already in progress can
        // still set appOpenAd later through its callback.
        appOpenAd = null;
        loadCallback = null;
        adShowing = false;
        currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String message = "onActivityPaused:" + activity.getLocalClassName();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String message = "onActivityResumed:" + activity.getLocalClassName();
        // This checks currentActivity, not the resumed activity; onActivityStarted runs before
        // resume, so normally they are the same.
        if (currentActivity instanceof CameraActivity) return;
        showAdIfAvailable();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        String message = "onActivityStarted:" + activity.getLocalClassName();
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        String message = "onActivityStopped:" + activity.getLocalClassName();
    }

    public final boolean wasLoadTimeLessThan(long numHours) {
        // Example: numHours 4 gives a limit of 3,600,000 times 4, which is 14,400,000 ms.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }
}
