/*
 * Runs a form that creates or edits one social security account record, with name fields, a
 * number, front and back pictures and one audio path. bindViews wires the views; in mode 2 it
 * locks the form and loads the stored row on a worker thread, and populateFields then fills the
 * form on the UI thread. Saving goes through saveAccount. When pictures are present, ImageSaveTask
 * first resolves them to vault file paths, then hands off to insertInBackground (mode 1) or
 * saveEdits (mode 2). Database writes run on plain threads, and their result dialogs are posted
 * back to the UI thread. currentPath, the adapter and the progress dialog are shared state across
 * all these steps.
 */
package app.account.edit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.util.MediaFileManager;
import app.vault.SecureVault;
import app.safebox.storage.FileSecureImage;
import app.accounts.AddPictureAdapter;
import app.gallery.account.AccountDataProvider;
import app.image.CacheManager;
import app.account.AccountDao3;
import app.account.model.PictureItem;
import app.account.model.SecurityAccount;
import app.ui.decoration.DividerDecoration;
import app.util.VaultUtils;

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
 * Form logic for creating or editing a social security account entry.
 * Mode 1 creates a new entry; mode 2 loads an existing entry by its row id and shows it
 * read-only until the action button switches the form to editing.
 */
public class SocialSecurityEditor {
    /**
     * Host activity; every dialog, toast, resource lookup and runOnUiThread call goes through it.
     */
    public MainActivity activity = null;
    public DetailAccountFragment fragment = null;
    /**
     * Created by saveAccount and dismissed by whichever success or failure path runs.
     * hideProgressAndEnable, clearForm and releaseAccount also set it back to null.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Receives the resolved audio path in populateFields; it must be set before a row with a
     * non-empty audio path is shown.
     */
    public ResultCallback listener = null;
    /**
     * -1 means no stored row is known. updatePath and cleanupTempPhoto both branch on that value.
     */
    public long rowId = -1;
    /**
     * Audio path for the account. It is written with every insert and update, and it is passed to
     * callback when the form is cleared or released.
     */
    public String currentPath = null;
    /**
     * Set by updatePath when there is no row to write to, and cleared once insertAccount succeeds.
     */
    public boolean pendingSave = false;
    public TextInputEditText nameField;
    public TextInputLayout nameLayout;
    public TextInputEditText personalNameField;
    public TextInputLayout personalNameLayout;
    public TextInputEditText numberField;
    public RoundButton actionButton;
    public RecyclerView pictureList;
    public AddPictureAdapter adapter;
    /**
     * 1 creates a new record and 2 edits an existing one; onPostExecute and saveAccount do nothing
     * for any other value.
     */
    public int mode;
    public SecurityAccount accountData = null;
    /**
     * True only while ImageSaveTask runs its background step; onPostExecute clears it.
     */
    public boolean busy = false;
    /**
     * Read by ImageSaveTask on its worker thread; once true, the remaining pictures are skipped
     * and the save is cancelled.
     */
    public boolean paused = false;
    public int categoryId;
    /**
     * System UI flags reapplied to the window each time one of the result dialogs is closed.
     */
    public int uiVisibility;
    public PathListener callback;

    /**
     * Only stores its arguments. bindViews must run before any method that touches the view fields
     * or the adapter.
     */
    public SocialSecurityEditor(final MainActivity activity, int mode,
                          int categoryId,
                          long rowId, RoundButton actionButton, DetailAccountFragment fragment) {
        this.activity = activity;
        this.mode = mode;
        this.categoryId = categoryId;
        this.rowId = rowId;
        this.actionButton = actionButton;
        this.fragment = fragment;
    }

    /**
     * Runs on the worker thread started by loadAccountAsync. populateFields is posted to the UI
     * thread only when the activity exists and the row was found.
     */
    private void loadAccount() {
        accountData = AccountDao3.getAccount(activity, rowId);
        if (activity != null && accountData != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateFields();
                }
            });
        }
    }

    /**
     * Saves {@link #currentPath} for this account.
     */
    private void downloadPhoto() {
        // Called on a worker thread from populateFields, so the stored audio path follows the
        // resolved one, or becomes null when the file was missing.
        AccountDao3.updateAudioPath(activity, String.valueOf(rowId), currentPath);
    }

    /**
     * store the picture paths of this account
     * @param front_path the front picture absolute path string, include file name
     * @param back_path the back picture absolute path string, include file name
     */
    private void uploadPhotos(String front_path, String back_path) {
        // Called on a worker thread from populateFields; either path may be null when its file was
        // not found.
        AccountDao3.updatePhotoPaths(activity, String.valueOf(rowId), front_path, back_path);
    }

    /**
     * create new info with name that input by user
     * @param name account name
     */
    private void insertAccount(String name, String personalName, String number, String frontPath, String backPath) {
        // Runs on a worker thread started by insertInBackground; an id of -1 is treated as
        // failure. currentPath is stored as the audio path of the new row.
        long insertedId = AccountDao3.insertAccount(activity, name, personalName, number, frontPath, backPath, currentPath);
        if (insertedId != -1) {
            // The audio path was written together with the new row, so nothing is left pending.
            pendingSave = false;
            // Registers the new id under its category so the entry is listed by name.
            AccountDataProvider.getInstance(activity).addChild(categoryId, name, insertedId);
            // Dialogs must be built on the UI thread, since this method runs on a worker thread.
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           new NxDialogBuilder(activity)
                                               .setTitle(activity.getResources().getString(R.string.sava_success_tip))
                                               .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       // Returns the window to hidden-navigation mode after
                                                       // the dialog. SYSTEM_UI_FLAG_IMMERSIVE exists only
                                                       // from KitKat, so older releases get the hide flag
                                                       // alone.
                                                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       } else {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       }
                                                       activity.getWindow().getDecorView()
                                                               .setSystemUiVisibility(uiVisibility);
                                                       // Resets the same editor for another entry instead
                                                       // of leaving the screen.
                                                       clearForm();
                                                       dialog.dismiss();
                                                   }
                                               })
                                               .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                                               .setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       } else {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       }
                                                       activity.getWindow().getDecorView()
                                                               .setSystemUiVisibility(uiVisibility);
                                                       // Drops the adapter and reports currentPath before
                                                       // the fragment is popped with result "100".
                                                       releaseAccount();
                                                       dialog.dismiss();
                                                       fragment.popBackWithResult(
                                                           fragment.getView(), String.valueOf(100));
                                                       return;
                                                   }
                                               })
                                               .setCancelable(true).setCanceledOnTouchOutside(false)
                                               .getDialog().show();
                                       }
                                   });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Insert failed. The progress dialog stays up until OK, and then
                    // hideProgressAndEnable re-enables the button so the user can retry with the
                    // form unchanged.
                    new NxDialogBuilder(activity)
                            .setMessage(activity.getResources().getString(R.string.save_failed_tip))
                                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       } else {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       }
                                                       activity.getWindow().getDecorView()
                                                               .setSystemUiVisibility(uiVisibility);
                                                       hideProgressAndEnable();
                                                       dialog.dismiss();
                                                       return;
                                                   }
                                               })
                               .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                               .setCancelable(true).setCanceledOnTouchOutside(false)
                               .getDialog().show();
                }
            });
        }
    }

    /**
     * Used by updatePath once a row exists, so a new audio path is written straight to that row.
     */
    private void syncPhoto() {
        AccountDao3.updateAudioPath(activity, String.valueOf(rowId), currentPath);
    }

    /**
     * update account
     * @param rowId account id
     */
    private void updateAccount(long rowId, String name, String personalName, String number, String frontPath, String backPath) {
        // Runs on a worker thread started by saveEdits; the rowId parameter, not the field, picks
        // the row to update, and -1 means failure.
        long updateRet = AccountDao3.updateAccount(activity, String.valueOf(rowId), name,
            personalName, number, frontPath, backPath, currentPath);
        if (updateRet != -1) {
            // Keeps the name shown for this entry in its category in step with the new name.
            AccountDataProvider.getInstance(activity).renameChild(categoryId, name, rowId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // progressDialog is created by saveAccount and may already have been cleared by
                    // hideProgressAndEnable.
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    new NxDialogBuilder(activity)
                            .setMessage(activity.getResources().getString(R.string.edit_success_tip))
                                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       } else {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       }
                                                       activity.getWindow().getDecorView()
                                                               .setSystemUiVisibility(uiVisibility);
                                                       // After a successful edit the audio path is
                                                       // forgotten and the form returns to read-only mode
                                                       // with the edit label.
                                                       currentPath = null;
                                                       lockFields();
                                                       dialog.dismiss();
                                                       return;
                                                   }
                                               })
                               .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                               .setCancelable(true).setCanceledOnTouchOutside(false)
                               .getDialog().show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Update failed. The form stays editable and hideProgressAndEnable re-enables
                    // the button on OK so the user can retry.
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    new NxDialogBuilder(activity)
                    .setMessage(activity.getResources().getString(R.string.save_failed_tip))
                                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       } else {
                                                           uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                                       }
                                                       activity.getWindow().getDecorView()
                                                               .setSystemUiVisibility(uiVisibility);
                                                       hideProgressAndEnable();
                                                       dialog.dismiss();
                                                       return;
                                                   }
                                               })
                               .setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
                               .setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
                }
            });
        }
    }

    /**
     * Resolves the selected pictures to file paths in the background, then saves the account.
     */
    public static class ImageSaveTask extends AsyncTask<Void, Object, Object> {
        /**
         * savedPaths is indexed like the adapter's picture list and is allocated only once, on the
         * first run with pictures. The editor is held weakly, so the task does not keep it alive
         * after the screen goes away.
         */
        public String[] savedPaths;
        public boolean hadError;
        public WeakReference<SocialSecurityEditor> ownerRef;
        public SecureVault vault = null;

        /**
         * The task must be created and executed on the UI thread, because onPreExecute and
         * onPostExecute touch the editor's views.
         */
        public ImageSaveTask(SocialSecurityEditor editor) {
            ownerRef = new WeakReference<SocialSecurityEditor>(editor);
        }

        @Override
        public Object doInBackground(Void... params) {
            // If the editor has already been collected, the task does nothing; onPostExecute
            // returns early for the same reason.
            SocialSecurityEditor host = ownerRef.get();
            Exception exception = null;
            if (host == null) {
                return null;
            }
            int progress = 0;
            // 19 is the lowest thread priority that Android defines, so the file work yields to
            // the UI.
            android.os.Process.setThreadPriority(19);
            // Without a current vault the task returns null with savedPaths possibly unset, and
            // onPostExecute then cancels the save.
            if (vault == null) {
                try {
                    vault = CacheManager.getInstance().getCache().getCurrentVault();
                } catch (SecureSpaceException e) {
                    return null;
                }
                if (vault == null) return null;
            }
            // The adapter list is read from the worker thread; it holds the pictures in the order
            // onPostExecute will read them.
            List<PictureItem> pictures = host.adapter.getPictures();
            int picturesNum = pictures.size();
            // saveAccount starts the task only when there is at least one picture, so the array is
            // normally allocated here.
            if (picturesNum > 0 && savedPaths == null) {
                savedPaths = new String[picturesNum];
            }
            // The loop runs from the last picture to the first but writes each result at the same
            // index i, so savedPaths[i] always pairs with pictures.get(i).
            for (int i = picturesNum - 1; i >= 0; i--) {
                PictureItem userPicture = pictures.get(i);
                if (!host.paused && !hadError) {
                    String rootPath = userPicture.getPath();
                    // A picture not yet stored is looked up by its path in the vault. If it is
                    // found, its vault file path is recorded and the item is marked stored, so a
                    // later run takes the else branch and reuses the path.
                    if (!userPicture.isStored()) {
                        try {
                            FileSecureImage secureImage = (FileSecureImage) vault.getImageByName(rootPath);
                            if (secureImage == null) {
                                // When the image is missing, savedPaths[i] stays null, so the save
                                // goes ahead without a path for that picture.
                                host.activity.runOnUiThread(() -> Toast.makeText(host.activity,
                                        "This image is not exist.", Toast.LENGTH_SHORT).show());
                            } else {
                                savedPaths[i] = secureImage.getFile().getAbsolutePath();
                                userPicture.setStored(true);
                            }
                        } catch (SecureSpaceException e) {
                            // A vault error sets hadError, which stops the remaining pictures;
                            // that exception is the value the task returns. A RuntimeException is
                            // only logged, and the loop goes on to the deletion check below.
                            hadError = true;
                            exception = e;
                            exception.getMessage();
                            continue;
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                            ex.getMessage();
                        }
                        // The original file is deleted only when the lookup found it.
                        // The media scanner is told about the path only when deleteFileByPath
                        // returns 0.
                        if (savedPaths[i] != null && MediaFileManager.deleteFileByPath(rootPath) == 0) {
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            File f = new File(rootPath);
                            Uri contentUri = Uri.fromFile(f);
                            mediaScanIntent.setData(contentUri);
                            host.activity.sendBroadcast(mediaScanIntent);
                        }
                        // Progress is published, but onProgressUpdate ignores it.
                        progress++;
                        publishProgress(progress);
                        publishProgress(userPicture);
                    } else {
                        // Stored items, such as those added by populateFields or
                        // handleCameraResult, already hold a usable path.
                        savedPaths[i] = rootPath;
                    }
                } else {
                    // Once paused or in error, each remaining picture posts a call that restores
                    // the progress dialog and the button.
                    host.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            host.hideProgressAndEnable();
                        }
                    });
                }
            }
            // Null on success; a vault error makes onPostExecute cancel the save.
            return exception;
        }

        @Override
        public void onPostExecute(Object exception) {
            SocialSecurityEditor host = ownerRef.get();
            if (host == null) {
                return;
            }
            // A pause, a vault error or a missing vault during the background work cancels the
            // save; only the progress dialog and the button are restored.
            if (host.paused || exception != null || savedPaths == null) {
                host.hideProgressAndEnable();
                return;
            }
            // The text fields are read here on the UI thread, after the background work is done.
            String name = host.nameField.getText().toString();
            String personalName = host.personalNameField.getText().toString();
            String number = host.numberField.getText().toString();
            List<PictureItem> pictures = host.adapter.getPictures();
            int strListSize = pictures.size();
            String frontPath = null;
            String backPath = null;
            // Type 1 fills the front path and any other type fills the back path, and a later item
            // of the same type overwrites an earlier one. For example, types [2, 1] give backPath
            // = savedPaths[0] and frontPath = savedPaths[1].
            if (strListSize != 0) {
                for (int i = 0; i < strListSize; i++) {
                    if (pictures.get(i).getType() == 1) {
                        frontPath = savedPaths[i];
                    } else {
                        backPath = savedPaths[i];
                    }
                }
            }
            if (host.mode == 1) {
                host.insertInBackground(name, personalName, number, frontPath, backPath);
            } else if (host.mode == 2) {
                host.saveEdits(host.rowId, name, personalName, number, frontPath,
                    backPath);
            }
            // Cleared as soon as the write is handed to its thread, not when the write finishes.
            host.busy = false;
        }

        @Override
        public void onProgressUpdate(Object... values) {
        }

        /**
         * Runs on the UI thread before doInBackground; it also resets hadError so the same
         * instance could start clean.
         */
        @Override
        public void onPreExecute() {
            SocialSecurityEditor host = ownerRef.get();
            if (host == null) {
                return;
            }
            host.busy = true;
            hadError = false;
        }
    }
    /**
     * Must be given the inflated form view. In mode 2 the form is locked and loading starts here,
     * so populateFields can fill the views bound above.
     */
    public void bindViews(View view) {
        nameLayout = view.findViewById(R.id.textinputlayout_social_security_name);
        nameField = view.findViewById(R.id.input_social_security_name);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String charSequence = "charSequence=" + s + " i=" + start + " i1=" + before + " i2=" + count;
                // An empty name shows the error and disables the button, so a save cannot start
                // from the button until a name is typed; validateName checks again at save time.
                if (s == null || s.length() < 1) {
                    nameLayout.setError(activity
                            .getResources().getString(R.string.member_null_tip));
                    nameLayout.setErrorEnabled(true);
                    disableActionButton();
                } else {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                    enableActionButtonView();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fullscreen mode is reapplied after every edit of each of the three fields.
                VaultUtils.setFullscreen(activity);
            }
        });
        personalNameLayout = view.findViewById(R.id.textinputlayout_socila_security_personal_name);
        personalNameField = view.findViewById(R.id.input_socila_security_personal_name);
        personalNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                VaultUtils.setFullscreen(activity);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        numberField = view.findViewById(R.id.input_socila_security_number);
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                VaultUtils.setFullscreen(activity);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 2 the button label carries the state. lockFields sets the edit label and
                // unlockFields sets the save label, so a click with the edit label only unlocks
                // the form and makes pictures editable, and every other click saves.
                if (mode == 2 && actionButton.getText().toString()
                        .equalsIgnoreCase(activity.getString(R.string.edit_label))) {
                    unlockFields();
                    adapter.setEditable(true);
                    return;
                }
                saveAccount();
            }
        });
        pictureList = view.findViewById(R.id.picture_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity) {
            /** {@inheritDoc} */
            @Override
            public void onMeasure(RecyclerView.Recycler recycler,
                               RecyclerView.State state, int widthSpec, int heightSpec) {
                // With more than one item, the height is the first item's measured height plus 50,
                // multiplied by the count; for example, items 200 high with 3 items give (200 +
                // 50) * 3 = 750. The width is taken from the spec. The 50 is the same value given
                // to DividerDecoration below.
                int count = adapter.getItemCount();
                try {
                    if (count > 1) {
                        if (state.getItemCount() <= 0) {
                            super.setMeasuredDimension(widthSpec, heightSpec);
                            return;
                        }
                        View itemView = recycler.getViewForPosition(0);
                        measureChild(itemView, widthSpec, heightSpec);
                        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), (itemView.getMeasuredHeight() + 50) * count);
                    } else super.onMeasure(recycler, state, widthSpec, heightSpec + 50);
                } catch (IndexOutOfBoundsException expected) {
                    expected.printStackTrace();
                }
            }

        };
        pictureList.setHasFixedSize(false);
        pictureList.setLayoutManager(linearLayoutManager);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        pictureList.addItemDecoration(new DividerDecoration(50, activity, 1,
            R.drawable.divider_mileage));
        // The adapter starts empty and is filled by populateFields or handleCameraResult.
        adapter = new AddPictureAdapter(activity, new ArrayList<PictureItem>(), mode, categoryId);
        pictureList.setAdapter(adapter);
        if (mode == 2) {
            lockFields();
            loadAccountAsync();
        }
    }


    /**
     * Keeps the database read off the UI thread; loadAccount posts the result back.
     */
    public void loadAccountAsync() {
        new Thread(() -> {
            loadAccount();
        }).start();
    }

    /**
     * Runs on the UI thread. When getSecuredPath returns a non-empty result, that path replaces
     * the stored one and is written back. When it returns nothing and the file does not exist, the
     * path becomes null and that null is written back. For example, a stored audio file that is
     * missing and has no secured path reaches the listener as null and is saved as null.
     */
    public final void populateFields() {
        if (accountData != null) {
            currentPath = accountData.getAudioPath();
            if (!TextUtils.isEmpty(currentPath)) {
                int fromSecureStorage = 0;
                String tmpPath = VaultUtils.getSecuredPath(activity, currentPath);
                if (!TextUtils.isEmpty(tmpPath)) {
                    currentPath = tmpPath;
                    fromSecureStorage = 1;
                }
                if (!new File(currentPath).exists() || fromSecureStorage == 1) {
                    if (fromSecureStorage == 0) currentPath = null;
                    new Thread(() -> {
                        downloadPhoto();
                    }).start();
                }
                // listener is called only when a stored audio path exists, even if it resolved to
                // null.
                listener.onResult(currentPath);
            }
            nameField.setText(accountData.getName());
            personalNameField.setText(accountData.getPersonalName());
            numberField.setText(accountData.getSecurityNumber());
            // The front picture is resolved the same way as the audio path. uploadNeeded is set
            // when a secured path replaced the stored one or when the file is missing, so the
            // stored paths are corrected below.
            String frontPath = accountData.getPositivePhotoPath();
            boolean uploadNeeded = false;
            if (!TextUtils.isEmpty(frontPath)) {
                String tmpFrontPath = VaultUtils.getSecuredPath(activity, frontPath);
                if (TextUtils.isEmpty(tmpFrontPath)) {

                } else {
                    frontPath = tmpFrontPath;
                    uploadNeeded = true;
                }
                File frontFile = new File(frontPath);
                if (TextUtils.isEmpty(frontPath) || !frontFile.exists()
                    || !frontFile.isFile()) {
                    frontPath = null;
                    uploadNeeded = true;
                } else {
                    // The adapter gets the resolved path that the existence check used. Type 1
                    // marks the front picture and type 2 the back, matching
                    // the test in onPostExecute.
                    adapter.addPicture(new PictureItem(frontPath, 1, true));
                }
                // Refreshes the list only when it holds at least one picture.
                if (adapter.getPictures().size() > 0) adapter.notifyDataSetChanged();
            }
            // The back picture follows the same resolution and is added with type 2.
            String backPath = accountData.getBackPhotoPath();
            if (!TextUtils.isEmpty(backPath)) {
                String tmpBackPath = VaultUtils.getSecuredPath(activity, backPath);
                if (!TextUtils.isEmpty(tmpBackPath)) {
                    backPath = tmpBackPath;
                    uploadNeeded = true;
                }
                File backFile = new File(backPath);
                if (TextUtils.isEmpty(backPath) || !backFile.exists() || !backFile.isFile()) {
                    backPath = null;
                    uploadNeeded = true;
                } else {
                    adapter.addPicture(new PictureItem(backPath, 2, true));
                }
                if (adapter.getPictures().size() > 0) adapter.notifyDataSetChanged();
            }
            // One background write stores both resolved paths, including null for any picture that
            // was not found.
            if (uploadNeeded) {
                final String f = frontPath;
                final String b = backPath;
                new Thread(() -> {
                    uploadPhotos(f, b);
                }).start();
            }
        } else {
            // No row was found, so the fragment is popped with "failed".
            Toast.makeText(activity, "Data isn't exist!", Toast.LENGTH_SHORT).show();
            fragment.popBackWithResult(fragment.getView(), "failed");
        }
    }

    /**
     * Keeps the insert and its result dialogs off the UI thread; insertAccount posts the dialogs
     * back.
     */
    public final void insertInBackground(String name, String personalName, String number,
        String frontPath, String backPath) {
        new Thread(() -> {
            insertAccount(name, personalName, number, frontPath, backPath);
        }).start();
    }
    /**
     * Request 103 with RESULT_OK adds the captured picture from the "camerabundle" extras. It is
     * marked stored, so ImageSaveTask uses its path as is. data must carry that bundle, and
     * request 102 adds nothing.
     */
    public void handleCameraResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            // nothing to add for this request
        } else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            String path = data.getBundleExtra("camerabundle")
                .getString("camera_result");
            int type = data.getBundleExtra("camerabundle")
                .getInt("picture_type");
            adapter.addPicture(new PictureItem(path, type, true));
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * ImageSaveTask reads this flag to stop between pictures and to cancel the save in
     * onPostExecute.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
    /**
     * The text color follows the enabled state: grey while disabled and white while enabled.
     */
    public final void disableActionButton() {
        actionButton.setEnabled(false);
        actionButton.setTextColor(activity.getResources().getColor(R.color.grey));
    }

    public final void enableActionButtonView() {
        actionButton.setEnabled(true);
        actionButton.setTextColor(activity.getResources().getColor(R.color.white));
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void setCallback(PathListener callback) {
        this.callback = callback;
    }
    /**
     * Empty paths and paths equal to the current one (ignoring case) are ignored. With a known row
     * the path is written at once; otherwise it is kept in currentPath for the next insert and
     * pendingSave is set.
     */
    public void updatePath(String tmp) {
        if (TextUtils.isEmpty(tmp)) return;
        if (tmp.equalsIgnoreCase(currentPath)) return;
        currentPath = tmp;
        if (rowId != -1) {
            new Thread(() -> {
                syncPhoto();
            }).start();
        } else pendingSave = true;
    }

    /**
     * Works whether or not a progress dialog exists; in both cases the button is enabled again.
     */
    public final void hideProgressAndEnable() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        enableActionButtonView();
    }

    /**
     * Setting the name to null fires its watcher, which shows the empty-name error and disables
     * the button; the error is then cleared below, and the button stays disabled until a name is
     * typed. callback gets currentPath before it is reset.
     */
    public final void clearForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        nameField.setText(null);
        nameField.setFocusable(true);
        nameField.setFocusableInTouchMode(true);
        nameField.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        nameLayout.setError(null);
        personalNameField.setText(null);
        personalNameLayout.setError(null);
        numberField.setText(null);
        disableActionButton();
        adapter.clearPictures();
        adapter.notifyDataSetChanged();
        if (callback != null) callback.onPathChanged(currentPath);
        currentPath = null;
    }

    /**
     * Leaves adapter null, so no method that uses the adapter without checking for null should run
     * afterwards; lockFields checks for null.
     */
    public final void releaseAccount() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        adapter.clearPicturesQuietly();
        adapter = null;
        if (callback != null) callback.onPathChanged(currentPath);
        currentPath = null;
    }

    /**
     * save account information when we clicked action button {@link #actionButton}
     */
    public void saveAccount() {
        if (!validateName()) {
            Toast.makeText(activity, "Save information failed", Toast.LENGTH_LONG).show();

            enableActionButtonView();
            return;
        }
        disableActionButton();
        progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");

        progressDialog.show();
        // Pictures go through ImageSaveTask so they are resolved to vault paths first. Without
        // pictures, both picture paths are saved as null.
        if (adapter.getPictures().size() > 0) {
            ImageSaveTask saveTask = new ImageSaveTask(this);
            saveTask.execute();
        } else {
            String name = nameField.getText().toString();
            String personalName = personalNameField.getText().toString();
            String number = numberField.getText().toString();
            if (mode == 1) {
                insertInBackground(name, personalName, number, null, null);
            } else if (mode == 2) {
                saveEdits(rowId, name, personalName, number, null, null);
            }
        }

    }

    /**
     * Reads the stored row by the field this.rowId. If all five values equal the stored ones (with
     * null and empty treated alike), nothing is written: a success toast is shown and the form is
     * locked. For example, changing only the number starts the update thread. The stored row must
     * exist.
     */
    public final void saveEdits(final long rowId, final String name,
        final String personalName, final String number, final String frontPath, final String backPath) {
        SecurityAccount data = AccountDao3.getAccount(activity, this.rowId);
        if (VaultUtils.equalsOrBothEmpty(name, data.getName()) &&
            VaultUtils.equalsOrBothEmpty(personalName, data.getPersonalName()) &&
            VaultUtils.equalsOrBothEmpty(number, data.getSecurityNumber()) &&
            VaultUtils.equalsOrBothEmpty(frontPath, data.getPositivePhotoPath()) &&
            VaultUtils.equalsOrBothEmpty(backPath, data.getBackPhotoPath())) {
            // The dialog is dismissed but the field keeps the dialog reference.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            Toast.makeText(activity, activity.getResources().getString(R.string.edit_success_tip),
                Toast.LENGTH_SHORT).show();

            lockFields();
            return;
        }
        new Thread(() -> {
            updateAccount(rowId, name, personalName, number, frontPath, backPath);
        }).start();
    }

    /**
     * Only an empty name fails. The error is set on the field itself, while the text watcher sets
     * its error on the surrounding layout.
     */
    public boolean validateName() {
        boolean valid = true;

        String name = nameField.getText().toString();
        if (TextUtils.isEmpty(name)) {
            nameField.setError(activity.getResources().getString(R.string.member_null_tip));
            valid = false;
        } else {
            nameField.setError(null);
        }

        return valid;
    }
    /**
     * Only a form without a stored row deletes the file at currentPath; with a row, the file
     * belongs to that record.
     */
    public void cleanupTempPhoto() {
        if (rowId != -1) return;
        if (currentPath != null) MediaFileManager.deleteFileByPath(currentPath);
    }
    /**
     * Leaves the button enabled with the edit label, so the next click unlocks the form instead of
     * saving. The label of the record button in the fragment's view is changed to match.
     */
    public void lockFields() {
        nameField.setEnabled(false);
        personalNameField.setEnabled(false);
        numberField.setEnabled(false);
        enableActionButtonView();
        actionButton.setText(activity.getResources().getString(R.string.edit_label));
        AudioRecordButton recordButton = fragment.getView().findViewById(R.id.em_tv_btn);
        recordButton.setRoundButton(activity.getResources().getString(R.string.edit_label));
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.setEditable(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does not touch the adapter; the button's click handler sets it editable right after calling
     * this.
     */
    public void unlockFields() {
        nameField.setEnabled(true);
        personalNameField.setEnabled(true);
        numberField.setEnabled(true);
        actionButton.setText(activity.getResources().getString(R.string.sava_info));
        AudioRecordButton recordButton = fragment.getView().findViewById(R.id.em_tv_btn);
        recordButton.setRoundButton(activity.getResources().getString(R.string.sava_info));
    }

    /**
     * Receives the current path when the form is cleared or released.
     */
    public interface PathListener {
        /**
         * Called by clearForm and releaseAccount with the path they are about to reset, which may
         * be null.
         */
        void onPathChanged(String path);
    }
}
