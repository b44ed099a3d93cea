/*
 * Adapts a plain Context to PermissionHelper, so the rationale check uses that context's
 * PackageManager and activities start straight from that context.
 */
package app.permission2;

import android.content.Context;
import android.content.Intent;

public class ContextActivityStarter extends PermissionHelper {

    public Context context;

    public ContextActivityStarter(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void startActivity(Intent intent) {
        context.startActivity(intent);
    }

}
