package app.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.util.VaultUtils;

import c.k.a.e_2;
import c.k.a.j;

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
      * Builds a non-cancelable dialog listing each permission on its own line.
      */
     public void showPermanentlyDenied(List<String> permissions) {
          List<String> permissionNames = e_2.a(context, permissions);
          String message = context.getString(R.string.message_permission_always_failed,
                  TextUtils.join("\n", permissionNames));
          VaultUtils.markPermissionRequest(context);
          // Obtained before the dialog is shown; both buttons act on this same object.
          final j request = c.k.a.b_2.c(context);
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle(R.string.title_dialog);
          builder.setMessage(message);
          builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                    // Marked again on the click, not only when the dialog is built.
                    VaultUtils.markPermissionRequest(context);
                    request.c();
               }
          });
          builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                    // The request is cancelled before the callback runs; a null callback skips
                    // only the notification.
                    request.cancel();
                    if (listener != null) {
                         listener.onDenied();
                    }
               }
          });
          builder.setCancelable(false).create();
          builder.show();
     }

     public static interface DeniedCallback {
          public void onDenied();
     }
}
