/*
 * An IntentService that, when started with the initialize action, hands that intent to
 * onInitialize on its worker thread; start builds and sends that intent, and onHandleIntent
 * ignores null intents and any other action.
 */
package app.image;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class InitializeService extends IntentService {

    private static final String ACTION_INITIALIZE  = "initApplication";

    public static void start(Context context) {
        Intent intent = new Intent(context, InitializeService.class);
        intent.setAction(ACTION_INITIALIZE );
        context.startService(intent);
    }

    public String buildTag = "YOUR_APP_ID";

    public InitializeService() {
        super("InitializeService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // The constant comes first in equals, so a missing action just fails the match; only the
        // action set by start reaches onInitialize.
        if (ACTION_INITIALIZE.equals(action)) {
            onInitialize();
        }
    }

    public final void onInitialize() {

    }
}
