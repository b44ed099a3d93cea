/*
 * Holds process-wide statics. onCreate publishes the application object and its context, and
 * runOnMainThread runs work on the main thread, either at once or through the shared Handler.
 */
package app.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.base.callbacks.AppCallbacks;
import app.dialog.ZoomImageDialog;

public abstract class BaseApplication extends Application {
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class, so
     * posts reach the main thread only if that load happens there.
     */
    public static final Handler mainHandler = new Handler();
    public static Activity currentActivity = null;
    public static AppCallbacks callbacks;
    public static BaseApplication application;
    public static Context context;

    public static ZoomImageDialog getCameraManager() {
        return ZoomImageDialog.getInstance();
    }

    public static final void runOnMainThread(Runnable runnable) {
        Thread currentThread = Thread.currentThread();
        Looper mainLooper = Looper.getMainLooper();
        // On the main thread the runnable runs synchronously before this method returns; on any
        // other thread it is queued and runs later.
        if (currentThread == mainLooper.getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        application = this;
    }
}
