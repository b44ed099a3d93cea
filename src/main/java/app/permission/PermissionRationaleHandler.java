package app.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.util.VaultUtils;

import c.k.a.e_2;
import c.k.a.g_2;
import c.k.a.i;

import com.galtevex.android.R;

import java.util.List;

public final class PermissionRationaleHandler implements g_2 {

    @Override
    public void a(final Context context, List<String> permissions, final i request) {
        List<String> permissionNames = e_2.a(context, permissions);
        String message = context.getString(R.string.message_permission_rationale, TextUtils.join("\n", permissionNames ));
        VaultUtils.markPermissionRequest(context);

        // Not cancelable, so the user must press a button, and each button resolves the request
        // through c or cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_dialog);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                request.c();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        });
        builder.setCancelable(false).create();
        builder.show();
    }
}
