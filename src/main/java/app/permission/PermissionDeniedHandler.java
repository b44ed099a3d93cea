/*
 * Shows a dialog that cannot be cancelled and lists the refused permissions by their system
 * labels. Its settings button opens this app's details page in the system settings, and its cancel
 * button notifies the optional callback. The permission request is marked through VaultUtils when
 * the dialog is built and again when the user heads to settings.
 */
package app.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import app.util.VaultUtils;

import com.galtevex.android.R;

import java.util.List;

public final class PermissionDeniedHandler {

     public final Context context;

     public DeniedCallback listener;

     public PermissionDeniedHandler(Context context, DeniedCallback listener) {
          this.context = context;
          this.listener = listener;
     }


     /**
      * Expects a context that can show dialogs and start activities, such as an activity; the
      * labels come from PermissionRequester.transformText, one per line.
      */
     public void showPermanentlyDenied(List<String> permissions) {
          List<String> permissionNames = PermissionRequester.transformText(context, permissions);
          String message = context.getString(R.string.message_permission_always_failed,
                  TextUtils.join("\n", permissionNames));
          VaultUtils.markPermissionRequest(context);
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle(R.string.title_dialog);
          builder.setMessage(message);
          builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                    VaultUtils.markPermissionRequest(context);
                    // The app's page in the system settings, where the permissions can be granted.
                    context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.getPackageName(), null)));
               }
          });
          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                    // A null callback skips only the notification.
                    if (listener != null) {
                         listener.onDenied();
                    }
               }
          });
          builder.setCancelable(false).create();
          builder.show();
     }

     /**
      * Called only when the cancel button is pressed, not when the settings page is opened.
      */
     public static interface DeniedCallback {
          public void onDenied();
     }
}
