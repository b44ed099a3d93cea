/*
 * Implements the rationale step of PermissionRequester.request by showing the labels of the
 * permissions that need explaining and handing the user's choice back through the RequestExecutor.
 */
package app.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.util.VaultUtils;

import com.galtevex.android.R;

import java.util.List;

public final class PermissionRationaleHandler implements PermissionRequester.Rationale {

    @Override
    public void showRationale(final Context context, List<String> permissions, final PermissionRequester.RequestExecutor request) {
        // Only the permissions passed in are listed, and request limits these to the ones the
        // system wants explained.
        List<String> permissionNames = PermissionRequester.transformText(context, permissions);
        String message = context.getString(R.string.message_permission_rationale, TextUtils.join("\n", permissionNames ));
        VaultUtils.markPermissionRequest(context);

        // Not cancelable, so the user must press a button, and each button resolves the request
        // through execute or cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_dialog);
        builder.setMessage(message);
        // Resume launches the system dialog for every requested permission, not only the listed
        // ones.
        builder.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                request.execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel unregisters the launcher and reports all requested permissions as denied.
                request.cancel();
            }
        });
        builder.setCancelable(false).create();
        builder.show();
    }
}
