/*
 * Shows a three-row options list that lets the user either create a pseudo space or delete the
 * existing one, depending on a stored preference flag. buildItems reads that flag and produces the
 * rows; onViewCreated, onResume, onResult and the handler all use it to refresh the adapter.
 * Choosing create navigates to the passcode screen, whose string reply arrives through this
 * screen's saved state and reaches onResult. Choosing delete asks for confirmation, then shows a
 * progress dialog while a background thread removes the space and posts message 1 or 0 to handler.
 * The paused flag and progressDialog are shared between the lifecycle callbacks and the handler.
 */
package com.galtevex.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.navigation.NavBackStackEntry;
import androidx.navigation.Navigation;

import app.res.styleable.AppPrefs;
import app.accounts.MixedItemAdapter;
import app.model.row.EmptyItem;
import app.model.row.HintItem;
import app.model.row.LabelledItem;
import app.image.CacheManager;
import app.vault.SecureVault;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.adapter.uikit.MenuItem;
import com.galtevex.android.widget.NxDialogBuilder;
import com.galtevex.media.storage.SecureSpaceException;

import java.util.ArrayList;
import java.util.List;

public class Pseudo_spaceFragment extends Fragment {

    /**
     * Kept on the fragment, so its rows survive the view being destroyed and recreated, for
     * example after returning from the passcode screen.
     */
    public MixedItemAdapter adapter;
    public MenuItem pseudoSpaceItem;
    public ListView listView;
    /**
     * Copy of the preference flag as of the last buildItems call; the click listener uses it to
     * ignore the create row once a pseudo space exists.
     */
    public boolean pseudoSpaceExists = false;
    /**
     * True between onPause and onResume. Handler messages that arrive meanwhile skip the UI work,
     * since onPause has already dismissed the dialog.
     */
    public boolean paused = false;
    public ProgressDialog progressDialog = null;
    public final int defaultState = 1;

    public void setupNavigationBar(View view) {
        TextView titleView = view.findViewById(R.id.navigation_bar_textview_title);
        titleView.setText(R.string.passcode_options);

        View backButton = view.findViewById(R.id.navigation_bar_button_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Navigation.findNavController(getView()).navigateUp();
            }
        });
    }

    /**
     * Both buttons dismiss the dialog and restore fullscreen through VaultUtils; only the positive
     * button starts the deletion, and cancelling by back or outside touch does neither.
     */
    public final void showDeleteDialog() {
        new NxDialogBuilder(getActivity())
                .setTitle(R.string.delete_pseudo_space_tile)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deletePseudoSpace();
                        VaultUtils.setFullscreen(getActivity());

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        VaultUtils.setFullscreen(getActivity());
                    }
                })
                .setButtonBackground(R.id.button1, R.drawable.button_large_green_bg)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .getDialog()
                .show();
    }

    /**
     * Null or empty results are ignored, and so is any value other than "success" in any letter
     * case; only "success" rebuilds the rows, so the menu row switches from create to delete.
     */
    private void onResult(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }
        if (result.equalsIgnoreCase("success")){
            if (this.adapter != null) {
                this.adapter.setItems(buildItems());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_options, container, false);

        view.setBackgroundResource(R.color.metadata_background);
        listView = view.findViewById(R.id.list);
        listView.setBackgroundResource(R.color.metadata_background);

        setupNavigationBar(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;

        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When no vault is open the screen leaves itself; otherwise the rows are rebuilt so the
        // menu row matches the current preference flag.
        if (!VaultUtils.isVaultOpen()) {
            Navigation.findNavController(getView()).popBackStack();
        }
        if (this.adapter != null){
            adapter.setItems(buildItems());
        }
        // Cleared last, so handler messages that arrive during the refresh above still skip their
        // UI work.
        this.paused = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created once per fragment instance, and filled only while empty, so a
        // recreated view reuses the existing rows.
        if (adapter == null) {
            adapter = new MixedItemAdapter(getActivity());
        }

        if (adapter.isEmpty()) {
            adapter.setItems(buildItems());
        }

        // The ListView is new with each inflated view, so it needs the adapter attached again; the
        // click listener below is replaced each time for the same reason.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label resource of the clicked row decides the action; rows with any other
                // label fall through the switch and do nothing.
                final LabelledItem item = (LabelledItem) parent.getItemAtPosition(position);

                switch (item.getLabelResId()) {
                    case R.string.Pseudo_space_create:
                        if (!pseudoSpaceExists) {
                            final Bundle args = new Bundle();
                            // These flags tell the passcode screen to set up a new space that is
                            // not the true space.
                            args.putBoolean("truespace", false);
                            args.putBoolean("createspace", true);
                            Navigation.findNavController(getView()).navigate(R.id.action_pseudo_space_Screen_to_change_passcode_Screen, args);
                        }
                        break;
                    case R.string.Pseudo_space_exist:
                        showDeleteDialog();
                        break;
                }
            }
        });

        // Refresh the list when the passcode screen reports its result
        NavBackStackEntry navBackStackEntry = Navigation.findNavController(view).getCurrentBackStackEntry();
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed and
        // is registered again with the next view; a value stored under "key" is passed to
        // onResult.
        navBackStackEntry.getSavedStateHandle().<String>getLiveData("key")
                .observe(getViewLifecycleOwner(), result -> onResult(result));
    }

    public final void deletePseudoSpace() {

        // The final argument makes the dialog indeterminate; it stays up until handler or onPause
        // dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.progress_title),
                getActivity().getResources().getString(R.string.progress_mgs), true);

        // The removal runs off the calling thread, and its outcome comes back only through handler
        // messages.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message 1 is sent only after removeVault returns normally. With no cache
                    // nothing is sent; on a SecureSpaceException message 0 is sent, which only
                    // dismisses the dialog. In both cases the preference and list stay as they were.
                    if (CacheManager.getInstance().getCache() != null) {
                        // Removes every space but the open one; this screen runs only in the true
                        // space, so the pseudo space is the one removed.
                        SecureVault trueSpace = CacheManager.getInstance().getCache().getCurrentVault();
                        CacheManager.getInstance().getCache().removeVault(trueSpace);
                        handler.sendEmptyMessage(1);
                    }
                } catch (SecureSpaceException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        });
        thread.start();
    }

    // Dismisses the progress dialog and refreshes the list after the pseudo space was deleted
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        // The preference is cleared before the pause and activity checks, so a successful deletion
        // is recorded even when the screen is paused or detached; message 0 leaves it unchanged.
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                AppPrefs.getInstance(ThisApplication
                                .getInstance())
                        .setPseudoSpaceExists(false);
            }
            Activity activity = getActivity();
            // When paused, onPause has already dismissed the dialog, and the rows are rebuilt
            // later by onResume from the updated preference.
            if (paused || activity == null || activity.isFinishing()) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (msg.what == 1) {
                // pseudoSpaceItem is set by buildItems, which onViewCreated runs before any row
                // can be clicked. Only then is the list rebuilt.
                if (pseudoSpaceItem != null) {
                    adapter.setItems(buildItems());
                }
            }
        }
    };

    /**
     * Always returns three rows: a spacer, one menu row and a hint. Example: with hasPseudoSpace
     * true, the middle row shows Pseudo_space_exist and clicking it opens the delete dialog; with
     * false it shows Pseudo_space_create.
     */
    public final List<Object> buildItems() {
        List<Object> items = new ArrayList<Object>();

        items.add(new EmptyItem());

        pseudoSpaceExists = AppPrefs.getInstance(ThisApplication.getInstance()).hasPseudoSpace();
        if (pseudoSpaceExists) {
            pseudoSpaceItem = new MenuItem(R.string.Pseudo_space_exist);
        } else {
            pseudoSpaceItem = new MenuItem(R.string.Pseudo_space_create);
        }
        items.add(pseudoSpaceItem);
        items.add(new HintItem(R.string.Pseudo_space_hint));
        return items;
    }
}
