/*
 * Builds a styled dialog step by step. The constructor creates the Dialog with its layout at once,
 * and most setters edit views in that layout and return the builder for chaining. Clicks on
 * buttons and on list items both run the caller's listener and then dismiss the dialog. Title,
 * message, buttons and list are each switched visible when their setter runs.
 */
package com.galtevex.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.accounts.MixedItemAdapter;

import com.galtevex.android.R;

public class NxDialogBuilder {

    public Context context;
    public Dialog dialog;

    public NxDialogBuilder(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.NxDialog);
        dialog.setContentView(R.layout.alert_dialog);
        View view = dialog.findViewById(R.id.layout_listview_parent_container);
        // setItems shows this container again when items are supplied.
        view.setVisibility(View.GONE); // Disable default list.
    }

    /**
     * Shared by the positive and negative setters, which pass which as 1 and 2, not the negative
     * DialogInterface button constants. With a null listener the click still dismisses the dialog.
     */
    public final void setButton(int resid, final DialogInterface.OnClickListener listener, int button_id, final int which) {
        Button button = dialog.findViewById(button_id);
        button.setText(resid);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        });
        button.setVisibility(View.VISIBLE);
    }

    public Dialog getDialog() {
        return this.dialog;
    }

    /**
     * Dismisses once and drops the reference, so a second call does nothing and getDialog returns
     * null afterwards.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Only the background changes here; the button's text, listener and visibility are left as
     * they are.
     */
    public NxDialogBuilder setButtonBackground(int button_id, int resid) {
        Button button = dialog.findViewById(button_id);
        button.setBackgroundResource(resid);
        return this;
    }

    public NxDialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public NxDialogBuilder setCanceledOnTouchOutside(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * An item click reports the row position as which and then dismisses the dialog. Items are
     * added before the adapter is attached, and the container hidden in the constructor is shown.
     */
    public NxDialogBuilder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
        // The dialog view has a list view
        MixedItemAdapter adapter = new MixedItemAdapter(context);
        adapter.setShowCheckbox(true);
        final ListView listView = dialog.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onClick(dialog, position);
                }
                dialog.dismiss();
            }
        });

        adapter.addMenuItems(items);
        listView.setAdapter(adapter);

        dialog.findViewById(R.id.layout_listview_parent_container).setVisibility(View.VISIBLE);
        return this;
    }

    public NxDialogBuilder setMessage(int resid) {
        // getText keeps any styling in the string resource before delegating to the CharSequence
        // version.
        return setMessage(context.getText(resid));
    }

    public NxDialogBuilder setMessage(CharSequence text) {
        TextView textView = dialog.findViewById(R.id.message);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
        return this;
    }

    public NxDialogBuilder setNegativeButton(int resid, DialogInterface.OnClickListener listener) {
        setButton(resid, listener, R.id.button2, 2);
        return this;
    }

    public NxDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    public NxDialogBuilder setPositiveButton(int resid, DialogInterface.OnClickListener listener) {
        setButton(resid, listener, R.id.button1, 1);
        return this;
    }

    public NxDialogBuilder setTitle(int resid) {
        TextView textView = dialog.findViewById(R.id.alertTitle);
        textView.setText(resid);
        textView.setVisibility(View.VISIBLE);
        return this;
    }

    public NxDialogBuilder setTitle(String title) {
        TextView textView = dialog.findViewById(R.id.alertTitle);
        textView.setText(title);
        textView.setVisibility(View.VISIBLE);
        return this;
    }

}
