package app.base.callbacks;

import android.content.Context;
import android.util.Log;

import app.common.util.TagList;

/**
 * The process's crash handler: logs an uncaught exception with the tags added so far, then hands
 * it to the handler that was installed before.
 */
public class AppCallbacks implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;

    public AppCallbacks(Context context) {
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void onTagAdded(String tag) {
        Log.i("AppCallbacks", "tag: " + tag);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("AppCallbacks", "uncaught exception, tags: " + TagList.tags, throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
