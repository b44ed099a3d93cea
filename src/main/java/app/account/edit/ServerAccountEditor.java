/*
 * Drives an account form with five text fields, an optional audio file path and up to two photos,
 * either adding a new account (mode 1) or showing and editing an existing one (mode 2). bindViews
 * must run first because it fills every view field and, in mode 2, loads the account on a worker
 * thread and posts applyAccountInfo back to the UI thread. Saving validates the name, shows a
 * progress dialog, and then stores straight away or first runs SaveImagesTask to pull unsaved
 * pictures out of the secure vault. Store writes run on plain threads, and their outcome comes
 * back as dialogs posted with runOnUiThread. The members shared across these steps are
 * progressDialog, pictureAdapter, filePath and savedUiVisibility.
 */
package app.account.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountStore2;
import app.account.model.AccountInfo;
import app.account.model.PictureItem;
import app.accounts.AddPictureAdapter;
import app.common.util.MediaFileManager;
import app.ui.decoration.DividerDecoration;
import app.gallery.account.AccountDataProvider;
import app.image.CacheManager;
import app.safebox.storage.FileSecureImage;
import app.util.VaultUtils;
import app.vault.SecureVault;
import app.vault.VaultManager;

import com.galtevex.android.R;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.fragment.accountsfragment.DetailAccountFragment;
import com.galtevex.android.widget.NxDialogBuilder;
import com.galtevex.android.widget.RoundButton;
import com.galtevex.audio.AudioRecordButton;
import com.galtevex.media.storage.SecureSpaceException;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ServerAccountEditor
{
    /**
     * Told the current filePath by resetForm and release just before they clear it, so the owner
     * can deal with the audio file.
     */
    public interface FilePathListener
    {
        void onPathChanged(String path);
    }

    public MainActivity activity;
    public TextInputLayout serverNameLayout;
    public TextInputEditText serverNameInput;
    public TextInputLayout serverUrlLayout;
    public TextInputEditText serverUrlInput;
    public TextInputEditText usernameInput;
    public TextInputEditText passwordInput;
    public TextInputEditText backupInput;
    public RoundButton actionButton;

    /**
     * 1 adds a new account and 2 edits accountId; in mode 2 the form opens read-only and the
     * action button acts as an edit toggle.
     */
    public int mode;
    public int accountType;
    /**
     * An id of -1 means no stored row yet; updateFilePath and cleanupFile both test for it.
     */
    public long accountId;
    /**
     * Set true by SaveImagesTask before it starts and false once onPostExecute has handed the save
     * on.
     */
    public boolean saving = false;
    /**
     * Read by SaveImagesTask, both while extracting and before storing, to stop work while the
     * screen is paused.
     */
    public boolean paused;
    /**
     * Created by saveAccount; finishSaving, resetForm and release dismiss it and set it back to
     * null.
     */
    public ProgressDialog progressDialog = null;

    public RecyclerView pictureList;
    public AddPictureAdapter pictureAdapter;

    /**
     * Filled by loadAccount on a worker thread and read by applyAccountInfo on the UI thread.
     */
    public AccountInfo accountInfo = null;
    public FilePathListener listener;
    /**
     * Must be set before applyAccountInfo runs for an account that has an audio path, because it
     * is called without a null check.
     */
    public ResultCallback pathHandler;
    /**
     * Audio path: applyAccountInfo reads it from the account, updateFilePath changes it, and
     * insert and update pass it to the store. It is cleared after reset, release or a successful
     * edit.
     */
    public String filePath = null;

    /**
     * Marks a path that arrived before the account had a row; a successful insert stores filePath
     * and clears the flag.
     */
    public boolean pendingUpdate = false;

    /**
     * System UI flags that each result dialog applies to the decor view when its button is
     * pressed.
     */
    public int savedUiVisibility;

    public DetailAccountFragment fragment;

    /**
     * Only stores the arguments; none of the view fields exist until bindViews is called.
     */
    public ServerAccountEditor(MainActivity activity, int mode, int accountType, long account_id, RoundButton actionButtonRole, DetailAccountFragment detailAccountFragment) {
        this.activity = activity;
        this.mode = mode;
        this.accountType = accountType;
        this.accountId = account_id;
        this.actionButton = actionButtonRole;
        this.fragment = detailAccountFragment;
    }

    /**
     * Runs on the thread started by loadAccountAsync. When the store returns null, nothing is
     * posted and the form keeps its empty fields.
     */
    private void loadAccount()
    {
        accountInfo = AccountStore2.getAccount(activity, accountId);

        if ((activity != null) && (accountInfo != null)) {
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    ServerAccountEditor.this.applyAccountInfo();

                }
            });
        }
    }



    /**
     * Writes the current filePath as the account's audio path; applyAccountInfo calls it on a
     * worker thread after it has resolved or cleared the path.
     */
    private void loadPicturePath()
    {
        AccountStore2.updateAudioPath(activity, String.valueOf(accountId), filePath);
    }

    /**
     * Stores both photo paths together, including a null one when applyAccountInfo found that file
     * missing.
     */
    private void saveImagePaths(final String imagePath1, final String imagePath2) {

        AccountStore2.updatePhotoPaths(activity, String.valueOf(this.accountId), imagePath1, imagePath2);
    }

    /**
     * Runs on a worker thread and inserts the account with the current filePath. On success it
     * registers the new id with AccountDataProvider and offers "add next" (resetForm) or "finish"
     * (release, then pop back with result "100"). On failure it shows an error whose OK button
     * calls finishSaving so the user can try again.
     */
    private void addAccount(final String name, final String email, final String username, final String password,  final String note, final String imagePath1, final String imagePath2)
    {
        long newAccountId = AccountStore2.insertAccount(activity, name, email, username, password, note, imagePath1, imagePath2, filePath);

        // The store returns -1 when the insert fails.
        if (newAccountId != -1L) {
            pendingUpdate = false;
            AccountDataProvider.getInstance(activity).addChild(accountType, name, newAccountId);

            // Dialogs are built inside runOnUiThread because this method runs off the UI thread.
            activity.runOnUiThread(new Runnable()
            {
                public void run() {
                    new NxDialogBuilder(getActivity(ServerAccountEditor.this))
                            .setMessage(getActivity(ServerAccountEditor.this).getResources().getString(R.string.sava_success_tip))
                            .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older
                                    // versions get the hide-navigation flag alone.
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        savedUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
                                    } else {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    getActivity(ServerAccountEditor.this).getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);


                                    // The progress dialog is still showing on the success path,
                                    // and resetForm dismisses it while clearing the fields for the
                                    // next entry.
                                    resetForm();
                                    dialog.dismiss();
                                }

                            }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        savedUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
                                    } else {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    getActivity(ServerAccountEditor.this).getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);

                                    // release drops pictureAdapter, so the editor must not be used
                                    // after this except to leave the screen.
                                    release();
                                    dialog.dismiss();
                                    fragment.popBackWithResult(fragment.getView(), String.valueOf(100));

                                }
                            }).setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog().show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable()
            {
                public void run() {
                    new NxDialogBuilder(getActivity(ServerAccountEditor.this)).setTitle(getActivity(ServerAccountEditor.this).getResources().getString(R.string.save_failed_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }
                            getActivity(ServerAccountEditor.this).getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);

                            // The entered values stay in the fields; only the progress dialog is
                            // removed and the save button enabled again.
                            finishSaving();
                            dialog.dismiss();
                        }

                    }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setCancelable(true).setCanceledOnTouchOutside(false)
                            .getDialog()
                            .show();
                }
            });
        }
    }

    /**
     * Same store write as loadPicturePath; updateFilePath's worker thread calls it.
     */
    private void savePicturePath() {

        AccountStore2.updateAudioPath(activity, String.valueOf(accountId), filePath);
    }

    /**
     * Runs on the worker thread from editAccountIfChanged and updates the row, with -1 meaning
     * failure. On success it renames the provider's child entry, and the dialog's OK clears
     * filePath and returns the form to read-only. On failure the OK button calls finishSaving so
     * editing can go on.
     */
    private void editAccount(final long account_id, final String name, final String email, final String username, final String password, final String note, final String imagePath1, final String imagePath2)
    {
        long rsl = AccountStore2.updateAccount(activity, String.valueOf(account_id), name, email, username, password, note, imagePath1, imagePath2, filePath);

        if (rsl != -1L) {
            AccountDataProvider.getInstance(activity).renameChild(accountType, name, account_id);
            activity.runOnUiThread(new Runnable(){
                public void run() {
                    // Relies on saveAccount having created progressDialog before this edit was
                    // started.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    new NxDialogBuilder(getActivity(ServerAccountEditor.this)).setTitle(getActivity(ServerAccountEditor.this).getResources().getString(R.string.edit_success_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }
                            getActivity(ServerAccountEditor.this).getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);

                            filePath = null;

                            // Switches the action button back to the edit label, which is what the
                            // click handler checks to re-enter editing.
                            disableEditing();
                            dialog.dismiss();
                        }
                    }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();

                }
            });
        }
        else {
            activity.runOnUiThread(new Runnable()  {
                public void run()  {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new NxDialogBuilder(getActivity(ServerAccountEditor.this)).setTitle(getActivity(ServerAccountEditor.this).getResources().getString(R.string.save_failed_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if (Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }
                            getActivity(ServerAccountEditor.this).getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);


                            finishSaving();
                            dialog.dismiss();
                        }
                    }).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
                }
            });
        }
    }

    /**
     * Static accessors like this one let the static SaveImagesTask reach the editor's fields and
     * methods through its weak reference.
     */
    public static MainActivity getActivity(ServerAccountEditor accountEditor2) {
        return accountEditor2.activity;
    }

    public static TextInputLayout getServerNameLayout(ServerAccountEditor accountEditor2) {
        return accountEditor2.serverNameLayout;
    }

    public static TextInputEditText getServerUrlInput(ServerAccountEditor accountEditor2) {
        return accountEditor2.serverUrlInput;
    }

    public static TextInputEditText getUsernameInput(ServerAccountEditor accountEditor2) {
        return accountEditor2.usernameInput;
    }

    public static TextInputEditText getPasswordInput(ServerAccountEditor accountEditor2) {
        return accountEditor2.passwordInput;
    }

    public static TextInputEditText getBackupInput(ServerAccountEditor accountEditor2) {
        return accountEditor2.backupInput;
    }

    /**
     * Forwards to addAccountAsync, so the insert runs on a new thread.
     */
    public static void startAddAccount(ServerAccountEditor accountEditor2, String str, String str2, String str3, String str4, String str5, String str6, String str7) {
        accountEditor2.addAccountAsync(str, str2, str3, str4, str5, str6, str7);
    }

    public static long getAccountId(ServerAccountEditor accountEditor2) {
        return accountEditor2.accountId;
    }

    /**
     * Forwards to editAccountIfChanged on the calling thread; SaveImagesTask calls it from
     * onPostExecute on the UI thread.
     */
    public static void startEditAccount(ServerAccountEditor accountEditor2, long j, String str, String str2, String str3, String str4, String str5, String str6, String str7) {
        accountEditor2.editAccountIfChanged(j, str, str2, str3, str4, str5, str6, str7);
    }

    public static ProgressDialog getProgressDialog(ServerAccountEditor accountEditor2) {
        return accountEditor2.progressDialog;
    }

    public static int getSavedUiVisibility(ServerAccountEditor accountEditor2) {
        return accountEditor2.savedUiVisibility;
    }

    /**
     * Like the other setters here, returns the value it assigned.
     */
    public static int setSavedUiVisibility(ServerAccountEditor accountEditor2, int i) {
        accountEditor2.savedUiVisibility = i;
        return i;
    }

    public static String setFilePath(ServerAccountEditor accountEditor2, String str) {
        accountEditor2.filePath = str;
        return str;
    }

    public static void callDisableSaveButton(ServerAccountEditor accountEditor2) {
        accountEditor2.disableSaveButton();
    }

    public static void callRelease(ServerAccountEditor accountEditor2) {
        accountEditor2.release();
    }

    public static DetailAccountFragment getFragment(ServerAccountEditor accountEditor2) {
        return accountEditor2.fragment;
    }

    public static void callResetForm(ServerAccountEditor accountEditor2) {
        accountEditor2.resetForm();
    }

    public static void callApplyAccountInfo(ServerAccountEditor accountEditor2) {
        accountEditor2.applyAccountInfo();
    }

    public static void callEnableSaveButton(ServerAccountEditor accountEditor2) {
        accountEditor2.enableSaveButton();
    }

    public static int getMode(ServerAccountEditor accountEditor2) {
        return accountEditor2.mode;
    }

    public static RoundButton getActionButton(ServerAccountEditor accountEditor2) {
        return accountEditor2.actionButton;
    }

    public static boolean setSaving(ServerAccountEditor accountEditor2, boolean z) {
        accountEditor2.saving = z;
        return z;
    }

    public static boolean isPaused(ServerAccountEditor accountEditor2) {
        return accountEditor2.paused;
    }

    public static void callFinishSaving(ServerAccountEditor accountEditor2) {
        accountEditor2.finishSaving();
    }

    public static TextInputEditText getServerNameInput(ServerAccountEditor accountEditor2) {
        return accountEditor2.serverNameInput;
    }

    /**
     * The save button is kept enabled because in read-only mode it is the edit toggle. Its label
     * must be R.string.edit_label so the click handler recognizes it. fragment must have a view,
     * since the audio button is looked up in it.
     */
    public void disableEditing() {
        serverNameInput.setEnabled(false);
        serverUrlInput.setEnabled(false);
        usernameInput.setEnabled(false);
        passwordInput.setEnabled(false);
        backupInput.setEnabled(false);
        enableSaveButton();
        actionButton.setText(activity.getResources().getString(R.string.edit_label));

        AudioRecordButton audioRecordButton = fragment.getView().findViewById(R.id.em_tv_btn);
        audioRecordButton.setRoundButton(activity.getResources().getString(R.string.edit_label));

        // The adapter is null after release, and it is changed only when it holds pictures.
        if ((pictureAdapter != null) && (pictureAdapter.getItemCount() > 0)) {
            pictureAdapter.setEditable(false);
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Relabels the action button so the next click saves; the caller at the click handler makes
     * the pictures editable separately.
     */
    public void enableEditing() {
        serverNameInput.setEnabled(true);
        serverUrlInput.setEnabled(true);
        usernameInput.setEnabled(true);
        passwordInput.setEnabled(true);
        backupInput.setEnabled(true);
        actionButton.setText(activity.getResources().getString(R.string.sava_info));

        AudioRecordButton audioRecordButton = fragment.getView().findViewById(R.id.em_tv_btn);
        audioRecordButton.setRoundButton(activity.getResources().getString(R.string.sava_info));
    }

    public void bindViews(View view)
    {
        serverNameLayout = view.findViewById(R.id.textinputlayout_server_name);
        serverNameInput = view.findViewById(R.id.input_server_name);
        // Empty text shows the error on the layout and disables saving. Any text clears the error
        // and enables saving. setText calls from applyAccountInfo and resetForm also pass through
        // here.
        serverNameInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                String str = "charSequence=" + charSequence + " i=" + i + " i1=" + i2 + " i2=" + i3;
                if (charSequence == null || charSequence.length() < 1) {
                    serverNameLayout.setError(activity.getResources().getString(R.string.member_null_tip));
                    serverNameLayout.setErrorEnabled(true);
                    disableSaveButton();
                    return;
                }
                serverNameLayout.setError(null);
                serverNameLayout.setErrorEnabled(false);
                enableSaveButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each field's watcher calls setFullscreen after every change, so typing cannot
                // leave the screen out of fullscreen.
                VaultUtils.setFullscreen(activity);
            }

        });
        serverUrlLayout = view.findViewById(R.id.textinputlayout_server_url);
        serverUrlInput = view.findViewById(R.id.input_server_url);
        serverUrlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                VaultUtils.setFullscreen(activity);
            }
        });

        usernameInput = view.findViewById(R.id.input_server_username);
        passwordInput = view.findViewById(R.id.input_server_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                VaultUtils.setFullscreen(activity);
            }
        });
        backupInput = view.findViewById(R.id.input_server_backup);
        backupInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                VaultUtils.setFullscreen(activity);
            }
        });

        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                VaultUtils.setFullscreen(activity);
            }
        });

        actionButton = view.findViewById(R.id.btn_save_info);
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                // The button text holds the edit state. In mode 2 a case-insensitive match with
                // the edit label switches to editing, and any other label saves. In mode 1 a click
                // always saves.
                if ((mode == 2) && (actionButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))))   {
                    enableEditing();
                    // enableEditing leaves the adapter alone, so pictures become editable only
                    // here.
                    pictureAdapter.setEditable(true);
                } else {
                    saveAccount();
                }
            }
        });
        pictureList = view.findViewById(R.id.picture_list);
        // Sizes the list so that every picture row fits without inner scrolling.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity) {
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                // With more than one picture the height is the picture count times (first row
                // height + 50), the same 50 passed to DividerDecoration. Example: 3 pictures with
                // a 200 px row give 3 × 250 = 750 px. With one or none, the default measure runs
                // with 50 added to the height spec's size.
                int numViews = pictureAdapter.getItemCount();
                try
                {
                    if (numViews > 1) {
                        // When the layout state has no items yet, it takes the given specs as they
                        // are instead of measuring a child.
                        if (state.getItemCount() <= 0) {
                            super.setMeasuredDimension(widthSpec, heightSpec);
                            return;
                        }
                        View view = recycler.getViewForPosition(0);
                        super.measureChild(view, widthSpec, heightSpec);
                        // Every row is taken to be as tall as the first one measured.
                        int width = view.getMeasuredHeight();
                        int height = 50;
                        int totalHeight = numViews * (width + height);
                        super.setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), totalHeight);
                    }
                    else {
                        super.onMeasure(recycler, state, widthSpec, heightSpec + 50);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        // The list height follows the number of pictures, so it is not fixed.
        pictureList.setHasFixedSize(false);
        pictureList.setLayoutManager(linearLayoutManager);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        pictureList.addItemDecoration(new DividerDecoration(50, activity, 1, R.drawable.divider_mileage));

        // Starts empty; applyAccountInfo or handleActivityResult add pictures later.
        pictureAdapter = new AddPictureAdapter(activity, new ArrayList(), mode, accountType);
        pictureList.setAdapter(pictureAdapter);

        // Edit mode shows stored data read-only first and fills it in once the background load
        // posts back.
        if (mode == 2) {
            disableEditing();
            loadAccountAsync();
        }
    }


    /**
     * Each call starts a new plain thread and keeps no handle to it.
     */
    public void loadAccountAsync() {
        new Thread(this::loadAccount).start();
    }

    /**
     * Must run on the UI thread. It resolves the audio path and both photo paths, fills the fields
     * and the adapter, and writes back to the store only paths it replaced or cleared. A null
     * accountInfo shows a toast and pops the fragment with "failed".
     */
    public final void applyAccountInfo()
    {
        String imagePath2;

        if (accountInfo != null) {
            filePath = accountInfo.getAudioPath();

            // Example: a secured path is found, so it replaces filePath and is written back. When
            // none is found and the file exists, nothing is written. When none is found and the
            // file is missing, filePath becomes null and that null is written.
            if (!TextUtils.isEmpty(filePath)) {
                String file = VaultUtils.getSecuredPath(activity, filePath);
                boolean status = false;

                if (!TextUtils.isEmpty(file)) {
                    status = true;
                    filePath = file;
                }

                File file1 = new File(filePath);
                if ((!file1.exists()) || (status)) {
                    if (!status) {
                        filePath = null;
                    }
                    new Thread(new Runnable()
                    {
                        public void run() {
                            ServerAccountEditor.this.loadPicturePath();
                        }
                    }).start();
                }

                // Called even when the path was just cleared, so the handler may receive null.
                pathHandler.onResult(filePath);
            }

            // Setting the name fires its watcher, which sets the error and the save button from
            // whether the name is empty.
            serverNameInput.setText(accountInfo.getServerName());
            serverUrlInput.setText(accountInfo.getServerUrl());
            usernameInput.setText(accountInfo.getServerUsername());
            passwordInput.setText(accountInfo.getServerPassword());
            backupInput.setText(accountInfo.getServerBackup());

            // Collects whether either photo path was replaced or cleared, so both can be saved in
            // one write.
            boolean updateDB = false;
            String str = accountInfo.getPositivePhotoPath();

            if (!TextUtils.isEmpty(str)) {
                String securityPath = VaultUtils.getSecuredPath(activity, str);
                boolean result = TextUtils.isEmpty(securityPath);

                if (!result) {
                    str = securityPath;
                }

                File file1 = new File(str);

                // Image 1 needs a store update when its file is missing or a secured path was
                // found. The adapter receives the resolved path.
                if (!(!TextUtils.isEmpty(str) && file1.exists() && file1.isFile())) {
                    updateDB = true;
                    str = null;
                } else {
                    // Example: a stored path that resolves to a secured path that exists gives
                    // result false, so updateDB becomes true and the secured path is added. A
                    // stored path that exists with no secured path leaves updateDB false.
                    updateDB = !result;
                    pictureAdapter.addPicture(new PictureItem(str, 1, true));
                }

                // Redraws only when the adapter actually holds a picture.
                if (pictureAdapter.getPictures().size() > 0) {
                    pictureAdapter.notifyDataSetChanged();
                }

            }

            // The back photo follows the front photo's rules, except that any secured path sets
            // updateDB even before the file check.
            String str2 = accountInfo.getBackPhotoPath();
            if (!TextUtils.isEmpty(str2)) {
                String dectyString = VaultUtils.getSecuredPath(activity, str2);
                if (!TextUtils.isEmpty(dectyString)) {
                    updateDB = true;
                    str2 = dectyString;
                }

                File file2 = new File(str2);

                if ((!TextUtils.isEmpty(str2)) && (file2.exists()) && (file2.isFile())) {

                    pictureAdapter.addPicture(new PictureItem(str2, 2, true));
                }
                else {
                    updateDB = true;
                    str2 = null;
                }

                if (pictureAdapter.getPictures().size() > 0)
                    pictureAdapter.notifyDataSetChanged();
            }
            // Copied into a local so the background Runnable sees the resolved value, the same way
            // imagePath1 is copied just below.
            imagePath2 = str2;

            if (updateDB) {

                String imagePath1 = str;

                // Both paths are written together, so an unchanged photo is written again with its
                // current value.
                new Thread(new Runnable()
                {
                    public void run() {
                        ServerAccountEditor.this.saveImagePaths(imagePath1, imagePath2);
                    } }).start();
            }

        }
        else
        {
            // Reached when applyAccountInfo is called with no loaded account; the caller gets
            // "failed" as the result.
            Toast.makeText(activity, "Data isn't exist!", Toast.LENGTH_SHORT).show();

            fragment.popBackWithResult(fragment.getView(), "failed");
        }
    }

    /**
     * Starts a new thread for each call; addAccount posts its own UI work.
     */
    public final void addAccountAsync(final String name, final String email, final String username, final String password, final String note, final String imagePath1, final String imagePath2)
    {
        new Thread(new Runnable()
        {
            public void run() {
                ServerAccountEditor.this.addAccount(name, email, username, password, note, imagePath1, imagePath2);
            }
        }).start();
    }

    /**
     * A result with code 102 is accepted and ignored. Code 103 needs data carrying a
     * "camerabundle" bundle with "camera_result" and "picture_type". That path and type become a
     * new adapter entry, and the list is redrawn.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 102))
        {

        }
        else if ((resultCode == Activity.RESULT_OK) && (requestCode == 103))
        {
            Bundle bundle = data.getBundleExtra("camerabundle");
            String imagePath = bundle.getString("camera_result");
            int picture_type = data.getBundleExtra("camerabundle").getInt("picture_type");

            pictureAdapter.addPicture(new PictureItem(imagePath, picture_type, true));

            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * pause and resume only flip the flag that SaveImagesTask checks.
     */
    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
    }

    /**
     * The grey text shows the disabled state; enableSaveButton sets it back to white.
     */
    public final void disableSaveButton()
    {
        actionButton.setEnabled(false);

        actionButton.setTextColor(activity.getResources().getColor(R.color.grey));
    }

    public final void enableSaveButton()
    {
        actionButton.setEnabled(true);

        actionButton.setTextColor(activity.getResources().getColor(R.color.white));
    }

    /**
     * Needed before an account with an audio path is applied.
     */
    public void setPathHandler(ResultCallback callback)
    {
        pathHandler = callback;
    }

    public void setListener(FilePathListener filePathListener)
    {
        listener = filePathListener;
    }

    /**
     * Empty input, or the same path ignoring case (for example "/x/A" against "/x/a"), changes
     * nothing. Without a row (accountId -1) it only sets pendingUpdate, and addAccount later
     * inserts filePath with the account. Otherwise the new path is written on a worker thread.
     */
    public void updateFilePath(String fpath)
    {
        if (TextUtils.isEmpty(fpath)) {
            return;
        }

        if (fpath.equalsIgnoreCase(filePath)) {
            return;
        }

        filePath = fpath;

        // An unsaved account has no row to update yet.
        if (accountId == -1L) {
            pendingUpdate = true;

            return;
        }

        new Thread(new Runnable()
        {
            public void run() {
                ServerAccountEditor.this.savePicturePath();
            }
        }).start();
    }


    /**
     * Used on failure and pause paths to end the in-progress state while keeping what was entered.
     */
    public final void finishSaving()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();

            progressDialog = null;
        }

        enableSaveButton();
    }

    /**
     * Prepares the form for another new account. The name field is refocused with the keyboard
     * requested, errors are cleared, and saving stays disabled until a name is typed. The listener
     * gets the old filePath before it is cleared.
     */
    public final void resetForm()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();

            progressDialog = null;
        }

        // Clearing the name triggers its watcher's error, which setError(null) below removes
        // again.
        serverNameInput.setText(null);

        serverNameInput.setFocusable(true);
        serverNameInput.setFocusableInTouchMode(true);
        serverNameInput.requestFocus();
        activity.getWindow().setSoftInputMode(5);

        serverNameLayout.setError(null);
        serverUrlInput.setText(null);
        serverUrlLayout.setError(null);
        usernameInput.setText(null);
        passwordInput.setText(null);
        backupInput.setText(null);
        disableSaveButton();


        // Unlike release, this keeps the adapter and redraws it empty.
        pictureAdapter.clearPictures();
        pictureAdapter.notifyDataSetChanged();


        if (listener != null) {
            listener.onPathChanged(filePath);
        }

        filePath = null;
    }

    /**
     * Final teardown. After it, pictureAdapter is null, and any call that touches it, such as
     * saveAccount or applyAccountInfo, would fail.
     */
    public final void release()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();

            progressDialog = null;
        }

        pictureAdapter.clearPicturesQuietly();
        pictureAdapter = null;

        if (listener != null) {
            listener.onPathChanged(filePath);
        }

        filePath = null;
    }

    /**
     * A blank name stops the save. Otherwise the button is disabled and a progress dialog shown.
     * With pictures, SaveImagesTask extracts them first and reads the fields when it finishes.
     * Without pictures, the fields are read now and both photo paths are passed as null.
     */
    public void saveAccount() {

        if (!validateServerName()) {
            Toast.makeText(activity, "Save information failed", Toast.LENGTH_LONG).show();

            // The button stays usable so the user can correct the name and try again.
            enableSaveButton();
            return;
        }

        disableSaveButton();

        progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();

        if (pictureAdapter.getPictures().size() > 0) {
            new SaveImagesTask(this).execute(new Void[0]);
        }
        else {
            final String name = serverNameInput.getText().toString();
            final String email = serverUrlInput.getText().toString();
            final String username = usernameInput.getText().toString();
            final String password = passwordInput.getText().toString();
            final String note = backupInput.getText().toString();


            if (mode == 1) {
                // save
                addAccountAsync(name, email, username, password, note, null, null);
            } else if (mode == 2) {
                // update
                editAccountIfChanged(accountId, name, email, username, password, note, null, null);
            }
        }
    }

    /**
     * Runs on the caller's thread and reads the account again from the store by the accountId
     * field; the account must exist. When all seven values match, with empty and null counting as
     * equal, it only dismisses the progress dialog, shows success and returns to read-only. Any
     * difference starts editAccount on a new thread.
     */
    public final void editAccountIfChanged(final long account_id, final String name, final String email, final String username, final String password, final String note, final String imagePath1, final String imagePath2)
    {
        AccountInfo info = AccountStore2.getAccount(activity, accountId);

        boolean isNoChange = VaultUtils.equalsOrBothEmpty(name, info.getServerName()) &&
                VaultUtils.equalsOrBothEmpty(email, info.getServerUrl()) &&
                VaultUtils.equalsOrBothEmpty(username, info.getServerUsername()) &&
                VaultUtils.equalsOrBothEmpty(password, info.getServerPassword()) &&
                VaultUtils.equalsOrBothEmpty(note, info.getServerBackup()) &&
                VaultUtils.equalsOrBothEmpty(imagePath1, info.getPositivePhotoPath()) &&
                VaultUtils.equalsOrBothEmpty(imagePath2, info.getBackPhotoPath());


        if (isNoChange) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast.makeText(activity, activity.getResources().getString(R.string.edit_success_tip), Toast.LENGTH_SHORT).show();
            disableEditing();

        } else {
            new Thread(new Runnable() {
                public void run() {
                    ServerAccountEditor.this.editAccount(account_id, name, email, username, password, note, imagePath1, imagePath2);
                }
            }).start();
        }
    }

    /**
     * Unlike the name watcher, this puts the error on the input itself rather than on its layout.
     */
    public boolean validateServerName() {
        boolean isValid = true;
        String name = serverNameInput.getText().toString();

        if (TextUtils.isEmpty(name)) {
            serverNameInput.setError(activity.getResources().getString(R.string.member_null_tip));
            isValid = false;
        } else {
            serverNameInput.setError(null);
        }
        return isValid;

    }


    /**
     * A saved account (id not -1) keeps its file. For an unsaved one the file recorded in filePath
     * is deleted.
     */
    public void cleanupFile() {
        if (accountId != -1L)
            return;
        if (filePath != null)
            MediaFileManager.deleteFileByPath(filePath);
    }

    // Extracts the chosen pictures from the secure vault before the account is saved.
    public static class SaveImagesTask extends AsyncTask<Void, Object, Object>
    {
        /**
         * Held weakly so the task does not keep a discarded editor alive; each callback returns
         * early when it is gone.
         */
        public WeakReference<ServerAccountEditor> ownerRef;

        /**
         * Matches the adapter's picture list index by index; entries for skipped pictures stay
         * null.
         */
        public String[] savedPaths;

        /**
         * Once true, every picture left in the loop is skipped.
         */
        public boolean aborted;
        /**
         * Fetched on the first run and reused afterwards.
         */
        public SecureVault secureStore = null;

        public SaveImagesTask(ServerAccountEditor accountEditor2)
        {
            ownerRef = new WeakReference(accountEditor2);
        }

        @Override
        public void onPreExecute()
        {
            ServerAccountEditor accountEditor2 = (ServerAccountEditor)ownerRef.get();

            if (accountEditor2 == null) {
                return;
            }

            ServerAccountEditor.setSaving(accountEditor2, true);
            aborted = false;
        }

        @Override
        public Object doInBackground(Void... params)
        {
            ServerAccountEditor accountEditor2 = (ServerAccountEditor)ownerRef.get();
            if (accountEditor2 == null) {
                return null;
            }

            // Lowers this worker thread's priority so extraction yields to the UI.
            Process.setThreadPriority(19);

            if (secureStore == null) {
                VaultManager localVaultManager;

                try {
                    CacheManager.getInstance();
                    localVaultManager = CacheManager.getCache();
                } catch (SecureSpaceException localIOException2) {
                    return null;
                }

                secureStore = localVaultManager.getCurrentVault();
                if (secureStore == null) {
                    return null;
                }
            }

            List<PictureItem> pictures = accountEditor2.pictureAdapter.getPictures();
            int size;
            // Allocated only on the first run and sized to the current picture count.
            if (((size = pictures.size()) > 0) && (savedPaths == null)) {
                savedPaths = new String[size];
            }

            Exception exception = null;

            // Walks from the last picture to the first; position counts the pictures extracted so
            // far.
            int i = size - 1;
            int position = 0;


            for (; i >= 0; i--) {
                final PictureItem item = pictures.get(i);

                // While paused or aborted, each remaining picture is skipped and a finishSaving
                // call is posted for it.
                if ((ServerAccountEditor.isPaused(accountEditor2)) || (aborted)) {
                    ServerAccountEditor.getActivity(accountEditor2).runOnUiThread(new Runnable()
                    {
                        public void run() {
                            ServerAccountEditor.callFinishSaving(accountEditor2);
                        }
                    });
                }
                else {

                    String fpath = item.getPath();

                    if (item.isStored()) {
                        savedPaths[i] = fpath;
                    } else {
                        try {
                            FileSecureImage secureImage = (FileSecureImage) secureStore.getImageByName(fpath);
                            // A picture missing from the vault gets a toast and keeps a null path.
                            if (secureImage == null) {
                                ServerAccountEditor.getActivity(accountEditor2).runOnUiThread(new Runnable()
                                {
                                    public void run() {
                                        Toast.makeText(ServerAccountEditor.getActivity(accountEditor2), "This image is not exist.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                continue;
                            }
                            else {
                                savedPaths[i] = secureImage.getFile().getAbsolutePath();
                                item.setStored(true);
                            }
                        } catch (SecureSpaceException localIOException1) {
                            exception = localIOException1;

                            exception.getMessage();

                            // A vault error stops all later pictures through the aborted check.
                            // The exception is returned, and onPostExecute then stores nothing.
                            aborted = true;
                            continue;
                        } catch (RuntimeException localRuntimeException) {
                            localRuntimeException.printStackTrace();
                            localRuntimeException.getMessage();
                            exception = localRuntimeException;
                            aborted = true;
                            continue;
                        }

                        // The original is deleted only after the vault copy's path is recorded.
                        // When the delete reports 0, a media-scanner broadcast for that path is
                        // sent.
                        int ret = MediaFileManager.deleteFileByPath(fpath);
                        if (ret == 0) {
                            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(fpath)));
                            ServerAccountEditor.getActivity(accountEditor2).sendBroadcast(intent);
                        }

                        // Progress is published as a running count and then as the picture, but
                        // onProgressUpdate does nothing with either.
                        publishProgress(new Object[] { Integer.valueOf(++position) });
                        publishProgress(item);
                    }

                }

            }

            // Returns the last caught exception, or null when every lookup succeeded or was
            // skipped.
            return exception;
        }

        @Override
        public void onProgressUpdate(Object... values) {}

        @Override
        public void onPostExecute(Object result)
        {
            ServerAccountEditor accountEditor2 = (ServerAccountEditor)ownerRef.get();

            if (accountEditor2 == null) {
                return;
            }

            // A paused editor, a failed extraction or an unavailable vault stores nothing; the
            // save button is only re-enabled.
            if (ServerAccountEditor.isPaused(accountEditor2) || (result != null) || (savedPaths == null)) {
                ServerAccountEditor.callFinishSaving(accountEditor2);

                return;
            }

            // The fields are read now, after extraction, so edits made while the task ran are
            // included.
            String s1 = ServerAccountEditor.getServerNameInput(accountEditor2).getText().toString();
            String s2 = ServerAccountEditor.getServerUrlInput(accountEditor2).getText().toString();
            String s3 = ServerAccountEditor.getUsernameInput(accountEditor2).getText().toString();
            String s4 = ServerAccountEditor.getPasswordInput(accountEditor2).getText().toString();
            String s5 = ServerAccountEditor.getBackupInput(accountEditor2).getText().toString();

            List<PictureItem> pictures = accountEditor2.pictureAdapter.getPictures();
            int i = 0;
            String imagePath1 = null;
            String imagePath2 = null;

            int size;
            if ((size = pictures.size()) != 0) {
                for (i = 0; i < size; i++) {
                    if (pictures.get(i).getType() == 1) {
                        imagePath1 = savedPaths[i];
                    } else {
                        imagePath2 = savedPaths[i];
                    }
                }

            }

            int mode = ServerAccountEditor.getMode(accountEditor2);
            long l;
            if (mode == 1) {
                ServerAccountEditor.startAddAccount(accountEditor2, s1, s2, s3, s4, s5, imagePath1, imagePath2);
            } else if (mode == 2) {
                l = ServerAccountEditor.getAccountId(accountEditor2);

                ServerAccountEditor.startEditAccount(accountEditor2, l, s1, s2, s3, s4, s5, imagePath1, imagePath2);
            }

            // Cleared right after dispatch, while the add or edit may still be running on its own
            // thread.
            ServerAccountEditor.setSaving(accountEditor2, false);
        }
    }
}
