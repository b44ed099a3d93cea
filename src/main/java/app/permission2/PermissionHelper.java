package app.permission2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Subclasses supply the Context and the way to launch intents; the rationale check only uses the
 * Context.
 */
public abstract class PermissionHelper {

    public abstract Context getContext();

    public abstract void startActivity(Intent intent);

    /**
     * Asks the context's PackageManager, through reflection, whether the rationale for the
     * given permission should be shown. Always false below API 23 or when the call fails.
     *
     * @param permission The permission to check.
     * @return Whether the rationale UI should be shown.
     */
    public final boolean shouldShowRequestPermissionRationale(String permission) {

        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }

        PackageManager pm = getContext().getPackageManager();
        Class<?> pmc = pm.getClass();
        try {
            // Looked up by name at runtime, so if the method is absent the catch block returns
            // false.
            Method usagesMethod = pmc.getMethod("shouldShowRequestPermissionRationale", new Class[]{String.class});
            if (!usagesMethod.isAccessible()) usagesMethod.setAccessible(true);

            // A null result fails to unbox, and that exception also ends in false.
            return (Boolean) usagesMethod.invoke(pm, permission);

        } catch (Exception e) {
            return false;
        }
    }

}
