/*
 * Posts and removes runnables on a Handler bound to the main looper. The holder class builds that
 * Handler when it is first used, and removeTask cancels pending posts of the same Runnable
 * instance.
 */
package app.ui.handler;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {

    public static class MainHandlerHolder {
        public static Handler mainHandler = new Handler(Looper.getMainLooper());

        public static Handler getHandler() {
            return mainHandler;
        }
    }

    public static void removeTask(Runnable runnable) {
        MainHandlerHolder.getHandler().removeCallbacks(runnable);
    }

    public static void postTaskDelayed(Runnable runnable, long delayMillis) {
        MainHandlerHolder.getHandler().postDelayed(runnable, delayMillis);
    }

}
