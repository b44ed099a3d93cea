/*
 * Runs a form for creating, viewing and editing a stored database connection account, with
 * attached pictures and an optional linked file path. bindViews wires the inputs, the type
 * spinner, the save button and the picture list. In mode 2 it locks the form and loads the stored
 * row on a worker thread, then fills the fields on the UI thread. A save checks the name, shows a
 * progress dialog, and then either inserts or updates on a background thread or first runs
 * SaveAccountTask to resolve picture paths through the current vault. Worker results come back to
 * the UI thread as dialogs that clear the form, release the editor, leave the screen or re-enable
 * saving.
 */
package app.account.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AccountDao;
import app.account.model.AccountData;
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

/**
 * bindViews must run before any method that reads the input fields, the spinner or pictureAdapter,
 * since all of them stay null until it has found the views and built the adapter.
 */
public class DatabaseAccountEditor {
    public MainActivity activity;
    /**
     * Only 1 and 2 are acted on. Mode 1 inserts a new account. Mode 2 opens an existing one
     * read-only, and the save button then toggles between unlocking the form and saving.
     */
    public int mode;
    /**
     * Passed to the picture adapter and used as the parent key when the account is added to or
     * renamed in AccountDataProvider.
     */
    public int groupId;
    public DetailAccountFragment fragment;

    public TextInputLayout dbNameLayout;
    public TextInputEditText dbNameInput;
    public TextInputEditText serverInput;
    public TextInputEditText portInput;
    public TextInputEditText usernameInput;
    public TextInputEditText passwordInput;
    public TextInputEditText sidInput;
    public TextInputEditText aliasInput;
    public TextInputEditText optionsInput;

    public Spinner dbTypeSpinner;
    public RecyclerView pictureList;
    /**
     * Created in bindViews and set to null by release. The order of its picture list is the index
     * order that SaveAccountTask uses for its paths array, so the two must stay aligned between
     * doInBackground and onPostExecute.
     */
    public AddPictureAdapter pictureAdapter;

    public RoundButton saveButton;
    /**
     * Created by saveAccount and dismissed and nulled by resetSaveState, clearForm and release.
     * updateAccount and performUpdate call isShowing on it directly, so they rely on saveAccount
     * having created it first.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Seeded from the spinner's current item in bindViews and replaced on each selection; insert
     * and update pass it on unchanged.
     */
    public String dbType = null;
    /**
     * The value -1 marks an account that has not been stored yet; setDbPath and deleteTempFile
     * branch on it. Otherwise it is the row loaded in mode 2.
     */
    public long accountId;
    /**
     * Written by loadAccountThread on a worker thread and read by loadAccountInfo after it is
     * posted to the UI thread.
     */
    public AccountData account = null;

    /**
     * Receives the resolved dbPath, possibly null, from loadAccountInfo. It is called there
     * whenever the stored path is non-empty, so it must be set before a mode 2 load.
     */
    public ResultCallback pathListener;
    /**
     * Path of the linked file, or null when there is none. Every insert and update reads it at
     * write time. clearForm, release and a successful edit reset it to null.
     */
    public String dbPath = null;
    /**
     * Told the outgoing dbPath just before clearForm or release sets it to null, so the listener
     * sees the last value once.
     */
    public PathCallback callback;

    // status flag to notify an pending save for user.
    public boolean pendingSave = false;
    // status flag to identify if saving thread in executing.
    public boolean saving = false;
    /**
     * Holds the system UI flags that the dialog buttons last applied to the decor view.
     */
    public int uiVisibility;
    /**
     * Set true by pause and false by resume. While it is true, SaveAccountTask skips every picture
     * and onPostExecute drops the save after resetting the button.
     */
    public boolean active;

    public interface PathCallback {
        void onPathChanged(String path);
    }

    /**
     * Only stores its collaborators and touches no views; bindViews has to follow before the form
     * is usable.
     */
    public DatabaseAccountEditor(MainActivity activity, int mode, int groupId, long accountId, RoundButton saveButton,
                              DetailAccountFragment fragment) {
        this.activity = activity;
        this.mode = mode;
        this.groupId = groupId;
        this.accountId = accountId;
        this.saveButton = saveButton;
        this.fragment = fragment;
    }

    /**
     * Greys the button as well as disabling it, so its look follows its state;
     * enableSaveButtonView reverses both.
     */
    public final void disableSaveButtonView() {
        saveButton.setEnabled(false);
        saveButton.setTextColor(activity.getResources().getColor(R.color.grey));
    }

    public final void enableSaveButtonView() {
        saveButton.setEnabled(true);
        saveButton.setTextColor(activity.getResources().getColor(R.color.white));
    }

    public void setPathListener(ResultCallback pathListener) {
        this.pathListener = pathListener;
    }

    public void setPathCallback(PathCallback callback) {
        this.callback = callback;
    }

    /**
     * Ignores empty paths and paths equal to the current one when case is ignored, so "/A/x" after
     * "/a/x" is dropped. For an unsaved account (-1) it only sets pendingSave, and performInsert
     * later sends dbPath with the insert. For a stored account it writes the path on a new thread
     * right away.
     */
    public void setDbPath(String dbPath) {
        if (TextUtils.isEmpty(dbPath)) {
            return;
        }

        if (dbPath.equalsIgnoreCase(this.dbPath)) {
            return;
        }

        this.dbPath = dbPath;

        if (accountId == -1) {
            pendingSave = true;
        } else {
            new Thread(() -> updateDbPath()).start();
        }
    }

    /**
     * Used after a failed or abandoned save: it drops the progress dialog and enables the button
     * so the user can retry.
     */
    public final void resetSaveState() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        enableSaveButtonView();
    }

    /**
     * Prepares the form for the next entry after a successful insert ("add next"). It empties
     * every field, puts focus and a visible keyboard on the name field, clears pictures, and
     * disables save until a name is typed again.
     */
    public final void clearForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        dbNameInput.setText(null);
        dbNameInput.setFocusable(true);
        dbNameInput.setFocusableInTouchMode(true);
        dbNameInput.requestFocus();
        dbNameLayout.setError(null);

        serverInput.setText(null);
        portInput.setText(null);
        usernameInput.setText(null);
        passwordInput.setText(null);
        sidInput.setText(null);
        aliasInput.setText(null);
        optionsInput.setText(null);
        // The button stays disabled until the name watcher sees at least one character.
        disableSaveButtonView();

        // The pictures are cleared first and then a single notify redraws the empty list.
        pictureAdapter.clearPicturesQuietly();
        pictureAdapter.notifyDataSetChanged();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        if (callback != null) {
            callback.onPathChanged(dbPath);
        }
        dbPath = null;
    }

    /**
     * Final teardown after "finish add". Because pictureAdapter becomes null here, nothing that
     * uses it, such as clearForm or saveAccount, may run afterwards.
     */
    public final void release() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        pictureAdapter.clearPicturesQuietly();
        pictureAdapter = null;

        if (callback != null) {
            callback.onPathChanged(dbPath);
        }
        dbPath = null;
    }

    /**
     * Finds each view, attaches watchers and listeners, and then builds the picture list. The
     * layout manager refers to pictureAdapter, which is only assigned further down; this works
     * because measuring happens after the adapter is set. In mode 2, disableEditing and the load
     * run last, because both need the adapter.
     */
    public void bindViews(View view) {
        dbNameLayout = view.findViewById(R.id.textinputlayout_db_name);
        dbNameInput = view.findViewById(R.id.input_db_name);
        dbNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String toastString = "charSequence=" + charSequence + " i=" + start + " i1=" + before + " i2=" + count;

                if (charSequence != null && charSequence.length() >= 1) {
                    dbNameLayout.setError(null);
                    dbNameLayout.setErrorEnabled(false);

                    enableSaveButtonView();
                } else {
                    dbNameLayout.setError(activity.getResources().getString(R.string.member_null_tip));
                    dbNameLayout.setErrorEnabled(true);

                    disableSaveButtonView();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null && editable.length() > 0)
                    enableSaveButtonView();
                VaultUtils.setFullscreen(activity);
            }
        });
        serverInput = view.findViewById(R.id.input_db_server);
        serverInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        portInput = view.findViewById(R.id.input_db_port);
        portInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        usernameInput = view.findViewById(R.id.input_db_username);
        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        passwordInput = view.findViewById(R.id.input_db_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        dbTypeSpinner = view.findViewById(R.id.spinner_db_type);
        // Seeds dbType from the current selection, so a save made without touching the spinner
        // still carries a type.
        dbType = dbTypeSpinner.getAdapter().getItem(dbTypeSpinner.getSelectedItemPosition()).toString();
        dbTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                dbType = adapterView.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        sidInput = view.findViewById(R.id.input_db_sid);
        sidInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        aliasInput = view.findViewById(R.id.input_db_alias);
        aliasInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        optionsInput = view.findViewById(R.id.input_db_connection_options);
        optionsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });

        // In mode 2 the button label picks the action. If it reads edit_label (case ignored), the
        // click unlocks the fields and pictures; otherwise it saves. disableEditing sets
        // edit_label and enableEditing sets sava_info, which makes the button a toggle.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == 2) {
                    if (saveButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))) {
                        enableEditing();
                        DatabaseAccountEditor.this.pictureAdapter.setEditable(true);
                    } else {
                        saveAccount();
                    }
                } else {
                    saveAccount();
                }
            }
        });

        pictureList = view.findViewById(R.id.picture_list);
        // With more than one picture, the list is sized to hold all rows: (first row's measured
        // height + 50) × itemCount. For example, a 200 px row and 3 items give 750 px. The 50 is
        // the same value passed to DividerDecoration.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity) {
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
                                  int heightSpec) {
                int itemCount = pictureAdapter.getItemCount();

                try {
                    if (itemCount > 1) {
                        // The adapter can report items before the recycler state has any. In that
                        // case the incoming specs are used as the dimensions.
                        if (state.getItemCount() <= 0) {
                            setMeasuredDimension(widthSpec, heightSpec);
                            return;
                        }

                        View view = recycler.getViewForPosition(0);
                        measureChild(view, widthSpec, heightSpec);

                        int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                        int measuredHeight = (view.getMeasuredHeight() + 50) * itemCount;
                        setMeasuredDimension(measuredWidth, measuredHeight);
                    } else {
                        // For zero or one item the default measuring runs, with 50 added to the
                        // raw height spec value.
                        super.onMeasure(recycler, state, widthSpec, heightSpec + 50);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        // The list's size changes with the number of pictures, so it is not declared fixed.
        pictureList.setHasFixedSize(false);
        pictureList.setLayoutManager(layoutManager);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        // create divider for recyclerview
        pictureList.addItemDecoration(new DividerDecoration(50, activity,
                1, R.drawable.divider_mileage));

        // Starts empty. loadAccountInfo fills it from the stored row and onActivityResult adds
        // camera results.
        pictureAdapter = new AddPictureAdapter(activity, new ArrayList<>(), mode, groupId);
        pictureList.setAdapter(pictureAdapter);

        // An existing account opens read-only, and its data arrives asynchronously.
        if (mode == 2) {
            disableEditing();
            loadAccountAsync();
        }
    }

    /**
     * Locks every text field but keeps the button enabled with edit_label, so it acts as the
     * unlock toggle. It also relabels the record button in the fragment's view, so
     * fragment.getView() must not be null. Pictures become read-only only when the adapter holds
     * at least one.
     */
    public void disableEditing() {
        dbNameInput.setEnabled(false);
        serverInput.setEnabled(false);
        portInput.setEnabled(false);
        usernameInput.setEnabled(false);
        passwordInput.setEnabled(false);
        sidInput.setEnabled(false);
        aliasInput.setEnabled(false);
        optionsInput.setEnabled(false);
        enableSaveButtonView();
        saveButton.setText(activity.getResources().getString(R.string.edit_label));

        AudioRecordButton recordButton = fragment.getView().findViewById(R.id.em_tv_btn);
        recordButton.setRoundButton(activity.getResources().getString(R.string.edit_label));
        if (pictureAdapter != null && pictureAdapter.getItemCount() > 0) {
            pictureAdapter.setEditable(false);
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlocks the fields and relabels both buttons to sava_info. Picture editing is switched on
     * separately by the click handler.
     */
    public void enableEditing() {
        dbNameInput.setEnabled(true);
        serverInput.setEnabled(true);
        portInput.setEnabled(true);
        usernameInput.setEnabled(true);
        passwordInput.setEnabled(true);
        sidInput.setEnabled(true);
        aliasInput.setEnabled(true);
        optionsInput.setEnabled(true);
        saveButton.setText(activity.getResources().getString(R.string.sava_info));

        AudioRecordButton recordButton = fragment.getView().findViewById(R.id.em_tv_btn);
        recordButton.setRoundButton(activity.getResources().getString(R.string.sava_info));
    }

    public void loadAccountAsync() {
        // The lookup runs off the UI thread; the fields are filled later when loadAccountInfo is
        // posted.
        new Thread(() -> loadAccountThread()).start();
    }

    /**
     * Posts loadAccountInfo only when a row was found and the activity is present; with no row,
     * this path ends here.
     */
    private void loadAccountThread() {
        account = AccountDao.findAccountById(activity, accountId);
        if (activity != null && account != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadAccountInfo();
                }
            });
        }
    }

    /**
     * Resolves the linked path first. A non-empty result from VaultUtils.getSecuredPath replaces
     * the stored path and is written back. A plain path whose file is missing becomes null and is
     * written back as null. Then the fields, the spinner and the two pictures are filled, and the
     * picture paths are written back if any changed.
     */
    public final void loadAccountInfo() {
        if (account != null) {
            dbPath = account.getAudioFilepath();
            if (!TextUtils.isEmpty(dbPath)) {
                String securedPath = VaultUtils.getSecuredPath(activity, dbPath);
                boolean isSecuredPath = false;
                if (!TextUtils.isEmpty(securedPath)) {
                    dbPath = securedPath;
                    isSecuredPath = true;
                }

                File file = new File(dbPath);
                // Example: stored "/a/x" with secured "/v/x" gives dbPath "/v/x", written back
                // even if the file is absent. Stored "/a/x" with no secured path and no file gives
                // dbPath null, and null is written back. An existing plain file triggers no write.
                if (!file.exists() || isSecuredPath) {
                    if (!isSecuredPath) {
                        dbPath = null;
                    }

                    new Thread(() -> updateAudioPathInDb()).start();
                }
                // Called with the final dbPath, including null when the file was missing.
                pathListener.onResult(dbPath);
            }

            dbNameInput.setText(account.getName());
            serverInput.setText(account.getDbServer());
            portInput.setText(account.getDbPort());
            usernameInput.setText(account.getDbUsername());
            passwordInput.setText(account.getDbPassword());
            sidInput.setText(account.getDbSid());
            aliasInput.setText(account.getDbAlias());
            optionsInput.setText(account.getDbConnectionOptions());
            String dbTypeValue = account.getDbType();
            SpinnerAdapter adapter = dbTypeSpinner.getAdapter();
            int count = adapter.getCount();
            // Matches by exact string equality and selects the first matching entry. If nothing
            // matches, the spinner keeps its current selection and dbType keeps its current value.
            for (int i = 0; i < count; i++) {
                if (dbTypeValue.equals(adapter.getItem(i).toString())) {
                    dbTypeSpinner.setSelection(i, true);
                    break;
                }
            }

            // whether the stored picture paths have to be written back
            boolean needSavePicture = false;
            // Type 1 picture. If a secured path exists it replaces the stored one and marks the
            // row for write-back. A path that is not an existing regular file is dropped to null
            // and also forces the write-back.
            String audioHistory = account.getPositivePhotoFilepath();
            if (!TextUtils.isEmpty(audioHistory)) {
                boolean isSecuredPath = false;
                String securedPath = VaultUtils.getSecuredPath(activity, audioHistory);
                if (!TextUtils.isEmpty(securedPath)) {
                    audioHistory = securedPath;
                    isSecuredPath = true;
                }
                needSavePicture = isSecuredPath;

                File file = new File(audioHistory);
                if (!TextUtils.isEmpty(audioHistory) && file.exists() && file.isFile()) {
                    pictureAdapter.addPicture(new PictureItem(audioHistory, 1, true));
                } else {
                    audioHistory = null;
                    needSavePicture = true;
                }

                if (pictureAdapter.getPictures().size() > 0) {
                    pictureAdapter.notifyDataSetChanged();
                }
            }

            // Type 2 picture, resolved the same way. A secured path or a missing file only ever
            // sets needSavePicture to true, so it cannot undo a write-back that the type 1 check
            // already asked for.
            String photoHistory = account.getBackPhotoFilepath();
            if (!TextUtils.isEmpty(photoHistory)) {
                String securedPath = VaultUtils.getSecuredPath(activity, photoHistory);
                if (!TextUtils.isEmpty(securedPath)) {
                    photoHistory = securedPath;
                    needSavePicture = true;
                }

                File file = new File(photoHistory);
                if (!TextUtils.isEmpty(photoHistory) && file.exists() && file.isFile()) {
                    pictureAdapter.addPicture(new PictureItem(photoHistory, 2, true));
                } else {
                    photoHistory = null;
                    needSavePicture = true;
                }

                if (pictureAdapter.getPictures().size() > 0) {
                    pictureAdapter.notifyDataSetChanged();
                }
            }

            // Example: the type 1 path resolves to an existing secured file and the type 2 file is
            // missing. Then (securedPath, null) is written for the two picture columns.
            if (needSavePicture) {
                String audioPath = audioHistory;
                String photoPath = photoHistory;
                new Thread(() -> performPictureSave(audioPath, photoPath)).start();
            }
        } else {
            // Reached when loadAccountInfo runs with no account. The user is told and the fragment
            // pops back with "failed".
            Toast.makeText(activity, "Data isn't exist!", Toast.LENGTH_SHORT).show();
            fragment.popBackWithResult(fragment.getView(), "failed");
        }
    }

    /**
     * Stores the dbPath that loadAccountInfo resolved; runs on its own thread.
     */
    private void updateAudioPathInDb() {
        AccountDao.updateAudioPath(activity, String.valueOf(accountId), dbPath);
    }

    /**
     * Writes both picture paths in one call. A null argument stores that column as null.
     */
    private void performPictureSave(String audioPath, String photoPath) {
        AccountDao.updatePhotoPaths(activity, String.valueOf(accountId),
                audioPath, photoPath);
    }

    /**
     * Runs the insert off the UI thread. dbPath is not passed in; performInsert reads the field
     * when it runs.
     */
    public final void startSaveThread(String dbName, String dbType, String server, String port, String username,
                                      String password, String sid, String alias, String options,
                                      String audioPath, String photoPath) {
        new Thread(() -> performInsert(dbName, dbType, server, port, username,
                password, sid, alias, options,
                audioPath, photoPath)).start();
    }

    /**
     * A result of -1 means the insert failed. On success it clears pendingSave, registers the new
     * id under groupId, and offers two choices: add_next clears the form for another entry, and
     * finish_add releases the editor and pops back with "100". On failure an OK dialog calls
     * resetSaveState so the user can retry.
     */
    private void performInsert(String dbName, String dbType, String server, String port, String username,
                               String password, String sid, String alias, String options,
                               String audioPath, String photoPath) {
        long aid = AccountDao.insertAccount(activity, dbName, dbType, server,
                port, username, password, sid, alias, options,
                audioPath, photoPath, dbPath);
        if (aid != -1) {
            pendingSave = false;
            AccountDataProvider.getInstance(activity).addChild(groupId, dbName, aid);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new NxDialogBuilder(activity)
                            .setMessage((activity.getResources().getString(R.string.sava_success_tip)))
                            .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // KitKat and later get immersive mode with the navigation bar
                                    // hidden; older releases only hide the navigation bar. The
                                    // same choice repeats in every dialog button below.
                                    int SDK_INT = Build.VERSION.SDK_INT;
                                    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);

                                    clearForm();

                                    dialogInterface.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    int SDK_INT = Build.VERSION.SDK_INT;
                                    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);

                                    release();

                                    dialogInterface.dismiss();
                                    fragment.popBackWithResult(fragment.getView(), String.valueOf(100));
                                }
                            })
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog()
                            .show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new NxDialogBuilder(activity)
                            .setTitle(activity.getResources().getString(R.string.save_failed_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    int SDK_INT = Build.VERSION.SDK_INT;
                                    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);

                                    resetSaveState();

                                    dialogInterface.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog()
                            .show();
                }
            });
        }
    }

    /**
     * Request 102 is ignored. For 103 with RESULT_OK, the path and picture type are read from the
     * "camerabundle" extras and added as a new list row.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 102:
                break;

            case 103:
                if (resultCode == Activity.RESULT_OK) {
                    String photoPath = data.getBundleExtra("camerabundle").getString("camera_result");
                    int imageType = data.getBundleExtra("camerabundle").getInt("picture_type");
                    pictureAdapter.addPicture(new PictureItem(photoPath, imageType, true));
                    pictureAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Sets active to true; SaveAccountTask reads this flag to stop processing pictures.
     */
    public void pause() {
        active = true;
    }

    /**
     * Sets active back to false, so later saves process pictures normally.
     */
    public void resume() {
        active = false;
    }

    /**
     * A missing name shows a toast and keeps save enabled. Otherwise the button is disabled and
     * the progress dialog is shown. Any picture sends the save through SaveAccountTask, which
     * resolves vault paths first. With no pictures, mode 1 inserts and mode 2 updates, both with
     * null picture paths.
     */
    public void saveAccount() {
        if (!validateInput()) {
            Toast.makeText(activity, "Save information failed", Toast.LENGTH_LONG).show();

            enableSaveButtonView();
            return;
        }

        disableSaveButtonView();
        progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();

        // if need store images to private space, execute save task, or else save provider database.
        if (pictureAdapter.getPictures().size() > 0) {
            new SaveAccountTask(this).execute();
        } else {
            // The fields are read here on the UI thread, because the worker threads must not touch
            // views.
            String dbName = dbNameInput.getText().toString();
            String server = serverInput.getText().toString();
            String port = portInput.getText().toString();
            String username = usernameInput.getText().toString();
            String password = passwordInput.getText().toString();
            String sid = sidInput.getText().toString();
            String alias = aliasInput.getText().toString();
            String options = optionsInput.getText().toString();

            if (mode == 1) {
                startSaveThread(dbName, dbType, server, port, username, password, sid,
                        alias, options, null, null);
            } else if (mode == 2) {
                updateAccount(accountId, dbName, dbType, server, port, username, password, sid,
                        alias, options, null, null);
            }
        }
    }

    /**
     * Holds the editor through a WeakReference, and each callback returns early if the editor has
     * been collected. Its paths array is filled on the background thread and read by onPostExecute
     * on the UI thread.
     */
    public static class SaveAccountTask extends AsyncTask<Void, Object, Object> {
        public WeakReference<DatabaseAccountEditor> activityRef;
        /**
         * Set after a vault error, or reset by onPreExecute. It stops further pictures from being
         * processed and makes onPostExecute report failure.
         */
        public boolean hasError;
        /**
         * One slot per adapter picture at the same index. A slot stays null when its picture is
         * not found in the vault or hits a runtime error.
         */
        public String[] paths;

        /**
         * Looked up only once, on the first run; a lookup failure ends doInBackground with null
         * paths.
         */
        public SecureVault secureStore = null;

        public SaveAccountTask(DatabaseAccountEditor activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPreExecute() {
            DatabaseAccountEditor account = (DatabaseAccountEditor) activityRef.get();
            if (account == null) {
                return;
            }
            account.saving = true;
            hasError = false;
        }

        @Override
        public Object doInBackground(Void... voids) {
            DatabaseAccountEditor account = (DatabaseAccountEditor) activityRef.get();
            if (account == null) {
                return null;
            }

            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

            Exception saveError = null;
            if (secureStore == null) {
                try {
                    // getInstance is called before the static getCache, so the cache exists before
                    // the vault manager is read.
                    CacheManager.getInstance();
                    VaultManager secureSpace = CacheManager.getCache();
                    secureStore = secureSpace.getCurrentVault();
                } catch (SecureSpaceException e) {
                    // Returning here leaves paths null, and onPostExecute treats that as a failed
                    // save.
                    return null;
                }
            }

            if (secureStore == null) {
                return null;
            }

            List<PictureItem> values = account.pictureAdapter.getPictures();
            int length = values.size();
            // Sized to the picture count only when still null. With no pictures it stays null,
            // which onPostExecute reports as a failure.
            if (length > 0 && paths == null) {
                paths = new String[length];
            }
            int count = 0;
            for (int i = length - 1; i >= 0; i--) {
                PictureItem pictureItem = values.get(i);
                if (!account.active && !hasError) {
                    String pictureName = pictureItem.getPath();
                    boolean storeEncrypted = pictureItem.isStored();
                    if (storeEncrypted) {
                        paths[i] = pictureName;
                        continue;
                    }
                    try {
                        FileSecureImage secureImage = (FileSecureImage) secureStore.getImageByName(pictureName);
                        if (secureImage == null) {
                            // The slot stays null and the loop moves on; the source file is left
                            // in place.
                            account.activity.runOnUiThread(() -> Toast.makeText(account.activity, "This image is not exist.", Toast.LENGTH_SHORT).show());
                            continue;
                        } else {
                            File file = secureImage.getFile();
                            String absolutePath = file.getAbsolutePath();
                            paths[i] = absolutePath;
                            pictureItem.setStored(true);
                        }
                    } catch (SecureSpaceException e) {
                        saveError = e;
                        e.getMessage();
                        // After a vault error the rest of the loop no longer processes items. The
                        // exception is returned and onPostExecute then abandons the save.
                        hasError = true;
                        continue;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        e.getMessage();
                        continue;
                    }

                    // The source file is deleted only after the vault lookup found the image.
                    // The media scanner is told about the path only when the
                    // delete returns 0, so galleries drop the entry.
                    int result = MediaFileManager.deleteFileByPath(pictureName);
                    if (result == 0) {
                        Intent deleteIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(new File(pictureName)));
                        account.activity.sendBroadcast(deleteIntent);
                    }
                    publishProgress(++count);
                    publishProgress(pictureItem);

                } else {
                    account.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            account.resetSaveState();
                        }
                    });
                }
            }
            return saveError;
        }

        @Override
        public void onProgressUpdate(Object... values) {
        }

        @Override
        public void onPostExecute(final Object o) {
            final DatabaseAccountEditor account = (DatabaseAccountEditor) activityRef.get();
            if (account == null) {
                return;
            }

            if (hasError || paths == null) {
                Toast.makeText(account.activity, "Save information failed", Toast.LENGTH_LONG).show();
                account.resetSaveState();
                account.saving = false;
                return;
            }

            if (account.active) {
                account.resetSaveState();
                return;
            } else {
                String dbName = account.dbNameInput.getText().toString();
                String server = account.serverInput.getText().toString();
                String port = account.portInput.getText().toString();
                String username = account.usernameInput.getText().toString();
                String password = account.passwordInput.getText().toString();
                String sid = account.sidInput.getText().toString();
                String alias = account.aliasInput.getText().toString();
                String options = account.optionsInput.getText().toString();

                final List<PictureItem> imageList = account.pictureAdapter.getPictures();
                int length = imageList.size();
                String audioPath = null;
                String photoPath = null;
                // Type 1 fills audioPath and any other type fills photoPath, so a later picture of
                // the same type replaces an earlier one. Example: types [2, 1] with paths [p0, p1]
                // give photoPath p0 and audioPath p1.
                if (length != 0) {
                    for (int i = 0; i < length; i++) {
                        int imageType = imageList.get(i).getType();
                        if (imageType == 1) {
                            audioPath = paths[i];
                        } else {
                            photoPath = paths[i];
                        }
                    }
                }

                if (account.mode == 1) {
                    account.startSaveThread(dbName, account.dbType, server, port, username, password, sid,
                            alias, options, audioPath, photoPath);
                } else if (account.mode == 2) {
                    account.updateAccount(account.accountId, dbName, account.dbType, server,
                            port, username, password, sid, alias, options, audioPath, photoPath);
                }
            }

            account.saving = false;
        }

    }

    /**
     * Only the name is required. The error goes on the EditText itself, while the text watcher
     * uses the enclosing layout's error.
     */
    public boolean validateInput() {
        boolean valid = true;

        String dbName = dbNameInput.getText().toString();
        if (TextUtils.isEmpty(dbName)) {
            dbNameInput.setError(activity.getResources().getString(R.string.member_null_tip));
            valid = false;
        } else {
            dbNameInput.setError(null);
        }

        return valid;
    }

    /**
     * Re-reads the row using the accountId field and compares every field and both picture paths
     * with equalsOrBothEmpty, so null and "" count as equal. Any difference starts an update
     * thread. No difference dismisses the progress dialog, shows the success toast and returns to
     * read-only. dbPath is not compared; setDbPath writes it on its own.
     */
    public final void updateAccount(long accountId, String dbName, String dbType, String server, String port,
                                    String username, String password, String sid, String alias,
                                    String options, String audioPath, String photoPath) {
        // Runs on the calling thread, which is the UI thread when reached from saveAccount or
        // onPostExecute.
        AccountData account = AccountDao.findAccountById(activity, this.accountId);
        if (!VaultUtils.equalsOrBothEmpty(dbName, account.getName())
                || !VaultUtils.equalsOrBothEmpty(dbType, account.getDbType())
                || !VaultUtils.equalsOrBothEmpty(server, account.getDbServer())
                || !VaultUtils.equalsOrBothEmpty(port, account.getDbPort())
                || !VaultUtils.equalsOrBothEmpty(username, account.getDbUsername())
                || !VaultUtils.equalsOrBothEmpty(password, account.getDbPassword())
                || !VaultUtils.equalsOrBothEmpty(sid, account.getDbSid())
                || !VaultUtils.equalsOrBothEmpty(alias, account.getDbAlias())
                || !VaultUtils.equalsOrBothEmpty(options, account.getDbConnectionOptions())
                || !VaultUtils.equalsOrBothEmpty(audioPath, account.getPositivePhotoFilepath())
                || !VaultUtils.equalsOrBothEmpty(photoPath, account.getBackPhotoFilepath())
                ) {
            Runnable updater = () -> updateAccountAsync(accountId, dbName, dbType, server, port,
                    username, password, sid, alias, options, audioPath, photoPath);
            new Thread(updater).start();
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(activity,
                    activity.getResources().getString(R.string.edit_success_tip),
                    Toast.LENGTH_SHORT)
                    .show();

            disableEditing();
        }
    }

    /**
     * Calls performUpdate on the calling thread; updateAccount is the one that starts a new thread
     * for it.
     */
    public void updateAccountAsync(long accountId, String dbName, String dbType, String server, String port,
                                   String username, String password, String sid, String alias,
                                   String options, String audioPath, String photoPath) {
        performUpdate(accountId, dbName, dbType, server, port, username,
                password, sid, alias, options, audioPath, photoPath);
    }

    /**
     * A result of -1 means failure. On success it renames the child under groupId and shows a
     * dialog whose OK clears dbPath and locks the form again. On failure OK calls resetSaveState
     * so the user can retry. dbPath is read from the field at write time.
     */
    private void performUpdate(long accountId, String dbName, String dbType, String server, String port,
                               String username, String password, String sid, String alias,
                               String options, String audioPath, String photoPath) {
        long value = AccountDao.updateAccount(activity, String.valueOf(accountId), dbName, dbType, server, port,
                username, password, sid, alias, options, audioPath, photoPath, dbPath);
        if (value != -1) {
            AccountDataProvider.getInstance(activity).renameChild(groupId, dbName, accountId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new NxDialogBuilder(activity)
                            .setTitle(activity.getResources().getString(R.string.edit_success_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    int SDK_INT = Build.VERSION.SDK_INT;
                                    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);

                                    // After a successful edit the path counts as saved, so a later
                                    // clearForm or release reports null to the callback.
                                    DatabaseAccountEditor.this.dbPath = null;
                                    disableEditing();

                                    dialogInterface.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog()
                            .show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new NxDialogBuilder(activity)
                            .setTitle(activity.getResources().getString(R.string.save_failed_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    int SDK_INT = Build.VERSION.SDK_INT;
                                    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);

                                    resetSaveState();

                                    dialogInterface.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog()
                            .show();
                }
            });
        }
    }

    /**
     * Started by setDbPath for stored accounts and writes the current dbPath field.
     */
    private void updateDbPath() {
        AccountDao.updateAudioPath(activity, String.valueOf(accountId), dbPath);
    }

    /**
     * Only unsaved accounts (-1) are affected; it deletes the file at dbPath if one is set. Files
     * linked to stored accounts are kept.
     */
    public void deleteTempFile() {
        if (accountId != -1) {
            return;
        }

        if (dbPath != null) {
            MediaFileManager.deleteFileByPath(dbPath);
        }
    }
}
