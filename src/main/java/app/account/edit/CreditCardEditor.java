/*
 * Drives a form for one card record, either a credit card through CreditCardDao when accountType
 * is 1 or a bank card through BankCardDao when it is 2. It binds three text fields, a picture list
 * and one action button, loads a stored record into the form when mode is 2, and writes the form
 * back on save. Database calls run on new threads or inside SaveTask, and their results return
 * through activity.runOnUiThread to dismiss the shared progressDialog and show a result dialog. A
 * save with pictures attached goes through SaveTask, which resolves each picture's path before
 * calling insertAccountAsync or updateAccountAsync; a save without pictures calls them directly.
 * bindViews must run before any method that reads the inputs or pictureAdapter.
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
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.util.MediaFileManager;
import app.account.BankCardDao;
import app.account.CreditCardDao;
import app.account.model.BankCardAccount;
import app.account.model.PictureItem;
import app.accounts.AddPictureAdapter;
import app.gallery.account.AccountDataProvider;
import app.ui.decoration.DividerDecoration;
import app.image.CacheManager;
import app.vault.SecureVault;
import app.safebox.storage.FileSecureImage;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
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

public class CreditCardEditor{
    /**
     * -1 means no stored record yet; deleteUnsavedImage and setImagePath branch on this value.
     */
    public long accountId = -1;
    public TextInputLayout nameLayout;
    public TextInputEditText nameInput;
    public TextInputLayout numberLayout;
    public TextInputEditText numberInput;

    public TextInputEditText passwordInput;
    public RecyclerView pictureList;
    public AddPictureAdapter pictureAdapter;
    /**
     * Selects the DAO used everywhere: 1 for CreditCardDao, 2 for BankCardDao; any other value
     * skips every read and write.
     */
    public int accountType;
    /**
     * Receives the resolved audio path in fillForm, so it must be set through setPathReceiver
     * before a record with a non-empty audio path is filled.
     */
    public ResultCallback pathReceiver;
    /**
     * Last system UI flags applied by a result-dialog button, kept so the decor view is set to the
     * same flags each time.
     */
    public int savedUiVisibility;
    public OnSaveListener saveListener;
    public RoundButton actionButton;
    public MainActivity activity;
    /**
     * Set by markCancelled and read by SaveTask both inside its per-picture loop and in
     * onPostExecute.
     */
    public boolean cancelled;
    /**
     * Created by save and shown until a result arrives; resetSaveState, resetForm, closeEditor and
     * the result handlers dismiss it.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Written by loadAccount on a worker thread and read by fillForm after it is posted to the UI
     * thread.
     */
    public BankCardAccount account = null;
    /**
     * Path written through updateAudio/updateAudioPath and passed as the last argument of every
     * insert and update call.
     */
    public String currentPath = null;
    /**
     * Set when an image path arrives before the account has been stored.
     */
    public boolean pathPending = false;
    /**
     * 1 makes save insert a new record; 2 makes bindViews load the record and makes save update
     * it. With any other value save starts neither call.
     */
    public int mode;
    /**
     * True from SaveTask.onPreExecute until the successful end of onPostExecute.
     */
    public boolean saving = false;
    public DetailAccountFragment detailFragment;

    /**
     * Only stores collaborators; no view is looked up until bindViews receives the fragment view.
     */
    public CreditCardEditor(MainActivity activity, int mode, int accountType, long accountId, RoundButton saveButton,DetailAccountFragment detailFragment) {
        this.activity = activity;
        this.mode = mode;
        this.accountType = accountType;
        this.accountId = accountId;
        this.actionButton = saveButton;
        this.detailFragment=detailFragment;
    }

    /**
     * Looks up the inputs, attaches watchers, wires the action button and builds the picture list.
     * When mode is 2 it then locks the fields and starts loading the record.
     */
    public void bindViews(View fragmentView) {
        nameLayout = fragmentView.findViewById(R.id.textinputlayout_creditcardname);
        nameInput = fragmentView.findViewById(R.id.input_creditcard_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String sql = "charSequence=" + charSequence + " i=" + i + " i1=" + i1 + " i2=" + i2;
                // An empty name shows the layout error and disables the button, so a click cannot
                // reach save while the name is blank; save still checks again with validateName.
                if (charSequence == null || charSequence.length() < 1) {
                    nameLayout.setError(activity.getResources().getString(R.string.member_null_tip));
                    nameLayout.setErrorEnabled(true);
                    disableActionButton();
                } else {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                    enableActionButton();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-applies fullscreen through VaultUtils, because the keyboard can
                // bring the system bars back.
                VaultUtils.setFullscreen(activity);
            }
        });

        numberLayout = fragmentView.findViewById(R.id.textinputlayout_creditcard_number);
        numberInput = fragmentView.findViewById(R.id.input_creditcard_number);
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });
        passwordInput = fragmentView.findViewById(R.id.input_creditcard_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                VaultUtils.setFullscreen(activity);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In mode 2 the button label doubles as state. While it shows the edit label set
                // by exitEditMode, a click unlocks the fields. Otherwise, once enterEditMode has
                // put up the save label, the click saves. The check compares against the localized
                // string, ignoring case.
                if (mode == 2 && actionButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))) {
                    enterEditMode();
                    pictureAdapter.setEditable(true);
                } else  {
                    save();
                }
            }
        });


        pictureList = fragmentView.findViewById(R.id.picture_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity){
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec)
            {
                // Sizes the list so all rows fit instead of scrolling, and does nothing until
                // pictureAdapter exists; closeEditor nulls it again.
                if ( null == pictureAdapter) return;
                int count = pictureAdapter.getItemCount();
                try {
                    // With more than one item the height is (first row height + 50) × count and
                    // the width is the size from widthSpec; for example, 2 rows of 200 px give 500
                    // px. With one item or none, the default measure runs with 50 added to
                    // heightSpec.
                    if(count > 1) {
                        // When the state reports no items, the incoming specs are passed straight
                        // to setMeasuredDimension.
                        if(state.getItemCount() <= 0) {
                            setMeasuredDimension(widthSpec, heightSpec);
                            return;
                        }
                        // Only position 0 is measured, so every row is taken to be as tall as the
                        // first.
                        View childV = recycler.getViewForPosition(0);
                        measureChild(childV,widthSpec,heightSpec);

                        int retW = View.MeasureSpec.getSize(widthSpec);
                        int gap = 50;
                        int retH = (childV.getMeasuredHeight() + gap) * count;
                        setMeasuredDimension(retW,retH);
                    } else {
                        int gap = 50;
                        super.onMeasure(recycler, state, widthSpec, heightSpec + gap);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        pictureList.setHasFixedSize(false);
        pictureList.setLayoutManager(linearLayoutManager);
        pictureList.setItemAnimator(new DefaultItemAnimator());
        // The divider spacing of 50 is the same 50 that onMeasure adds per row.
        pictureList.addItemDecoration(new DividerDecoration(50, activity, LinearLayoutManager.VERTICAL,R.drawable.divider_mileage));
        // Starts empty and is filled by fillForm from the stored record or by handleCameraResult
        // from the camera.
        pictureAdapter = new AddPictureAdapter(activity, new ArrayList<PictureItem>(), mode, accountType);
        pictureList.setAdapter(pictureAdapter);

        // Fields are locked before the load so the loaded values appear read-only until the edit
        // label is clicked.
        if (mode == 2) {
            exitEditMode();
            loadAccountAsync();
        }
    }

    /**
     * Keeps the DAO read off the UI thread; loadAccount posts fillForm back to it.
     */
    public void loadAccountAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadAccount();
            }
        }).start();
    }

    /**
     * With an accountType other than 1 or 2, account stays null, so fillForm shows the not-exist
     * toast and pops back with "failed".
     */
    private void loadAccount() {
        if (accountType == 1) {
            account = CreditCardDao.getCard(activity, accountId);
        } else if (accountType == 2) {
            account = BankCardDao.getById(activity, accountId);
        }
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillForm();
            }
        });
    }

    /**
     * Must run on the UI thread because it sets views and updates the adapter. Any path that is
     * stale or has moved into secured storage is corrected here, and the corrected values are
     * written back to the record on background threads.
     */
    public final void fillForm() {
        if (null != account) {
            nameInput.setText(account.getName());
            numberInput.setText(account.getCardNumber());
            passwordInput.setText(account.getPassword());
            boolean sync = false;
            // Audio path cases: if getSecuredPath returns a path, it replaces the stored one and
            // is written back; if it returns none and the original file is missing, the stored
            // path is cleared to null and written back; if the original exists and no secured path
            // is found, nothing is written.
            currentPath = account.getAudioPath();
            if (!TextUtils.isEmpty(currentPath)) {
                File original = new File(currentPath);
                String tmpPath = VaultUtils.getSecuredPath(activity, currentPath);
                boolean originExists = false;
                if (!TextUtils.isEmpty(tmpPath)) {
                    currentPath = tmpPath;
                    originExists = true;
                }
                if (!original.exists() || originExists == true) {
                    if (originExists == false)
                        currentPath = null;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloadPicture();
                        }
                    }).start();
                }
                // pathReceiver gets the corrected path, or null when the file was gone, and only
                // when the record had an audio path.
                pathReceiver.onResult(currentPath);
            }
            // The front photo becomes a type-1 item marked stored, so SaveTask keeps its path as
            // is. A secured substitute, or a missing file (which nulls the path), sets sync so the
            // record is rewritten.
            String photoPath_temp = account.getFrontPhotoPath();
            if (!TextUtils.isEmpty(photoPath_temp)) {
                String tmpPath = VaultUtils.getSecuredPath(activity, photoPath_temp);
                if (!TextUtils.isEmpty(tmpPath)) {
                    photoPath_temp = tmpPath;
                    sync = true;
                }
                File photo = new File(photoPath_temp);
                if (photo.exists() && photo.isFile()) {
                    PictureItem pictureItem = new PictureItem(photoPath_temp, 1, true);
                    pictureAdapter.addPicture(pictureItem);
                } else {
                    photoPath_temp = null;
                    sync = true;
                }
                if (pictureAdapter.getPictures().size() > 0) {
                    pictureAdapter.notifyDataSetChanged();
                }
            }
            // The back photo follows the same rules as the front photo but becomes a type-2 item.
            String audioPath_temp = account.getBackPhotoPath();
            if (!TextUtils.isEmpty(audioPath_temp)) {
                String tmpPath = VaultUtils.getSecuredPath(activity, audioPath_temp);
                if (!TextUtils.isEmpty(tmpPath)) {
                    audioPath_temp = tmpPath;
                    sync = true;
                }
                File audio = new File(new String(audioPath_temp));
                if (audio.exists() && audio.isFile()) {
                    PictureItem pictureItem = new PictureItem(audioPath_temp, 2, true);
                    pictureAdapter.addPicture(pictureItem);
                } else {
                    audioPath_temp = null;
                    sync = true;
                }
                if(pictureAdapter.getPictures().size() > 0){
                    pictureAdapter.notifyDataSetChanged();
                }
            }
            // Both photo paths are written in one DAO call; copying them into final locals lets
            // the anonymous Runnable capture them. A photo field that was empty is written back
            // unchanged.
            if (sync) {
                final String finalPhotoPath = photoPath_temp;
                final String finalAudioPath = audioPath_temp;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        syncPictures(finalPhotoPath, finalAudioPath);
                    }
                }).start();
            }

        } else {
            // A missing record ends the screen with the result string "failed".
            Toast.makeText(ThisApplication.getInstance(), "Data isn't exist!", Toast.LENGTH_SHORT).show();
            detailFragment.popBackWithResult(detailFragment.getView(),"failed");
        }
    }

    /**
     * Writes currentPath into the record's audio column; setImagePath calls it when the record
     * already exists.
     */
    private void refreshPicture() {
        if (accountType == 1) {
            CreditCardDao.updateAudio(activity, String.valueOf(accountId), currentPath);
        } else if (accountType == 2) {
            BankCardDao.updateAudioPath(activity, String.valueOf(accountId), currentPath);
        }
    }

    /**
     * Performs the same DAO write as refreshPicture; fillForm uses it to store the corrected audio
     * path.
     */
    private void downloadPicture() {
        if (accountType == 1) {
            CreditCardDao.updateAudio(activity, String.valueOf(accountId), currentPath);
        } else if (accountType == 2) {
            BankCardDao.updateAudioPath(activity, String.valueOf(accountId), currentPath);
        }
    }

    /**
     * Replaces both photo columns at once; a null argument is passed on to the DAO as is.
     */
    private void syncPictures(String finalPhotoPath, String finalAudioPath) {
        if (accountType == 1) {
            CreditCardDao.updatePhotos(activity, String.valueOf(accountId), finalPhotoPath, finalAudioPath);
        } else if (accountType == 2) {
            BankCardDao.updatePhotoPaths(activity, String.valueOf(accountId), finalPhotoPath, finalAudioPath);
        }
    }

    /**
     * Validates the form and stores the account. When pictures are attached,
     * the SaveTask resolves their paths first and stores the account in its
     * onPostExecute method.
     */
    public void save() {
        // A failed name check re-enables the button so the user can correct the name and retry.
        if (!validateName()) {
            Toast.makeText(ThisApplication.getInstance(), "Save information failed", Toast.LENGTH_LONG).show();
            enableActionButton();
            return;
        }
        // The button is disabled and the dialog shown before any background work starts; every
        // result path later dismisses the dialog.
        disableActionButton();
        progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Creating Account...");
        progressDialog.show();
        // With pictures attached, SaveTask resolves their paths first. Without them, null is
        // passed for both photo paths.
        if (pictureAdapter.getPictures().size() > 0) {
            new SaveTask(CreditCardEditor.this).execute();
        } else {
            String accountName = nameInput.getText().toString();
            String accountNumber = numberInput.getText().toString();
            String accountPassword = passwordInput.getText().toString();
            String path = null;
            String audioPath = null;
            if (mode == 1) {
                insertAccountAsync(accountName, accountNumber, accountPassword, path, audioPath);
            } else if (mode == 2) {
                updateAccountAsync(accountId, accountName, accountNumber, accountPassword, path, audioPath);
            }
        }
    }

    /**
     * Runs insertAccount on a new thread so the DAO write stays off the UI thread.
     */
    public final void insertAccountAsync(final String accountName, final String accountNumber, final String accountPassword, final String path, final String audioPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                insertAccount(accountName, accountNumber, accountPassword, path, audioPath);
            }
        }).start();
    }

    /**
     * The DAO returns the new row id, or -1 on failure. On success the new id and name are added
     * to AccountDataProvider and a dialog offers to add another record or finish. On failure a
     * dialog lets the user retry.
     */
    private void insertAccount(final String accountName, final String accountNumber, final String accountPassword, final String path, final String audioPath) {
        long recordId = -1;
        if (accountType == 1) {
            recordId = CreditCardDao.insertCard(activity, accountName, accountNumber, accountPassword, path, audioPath, currentPath);
        } else if (accountType == 2) {
            recordId = BankCardDao.insert(activity, accountName, accountNumber, accountPassword, path, audioPath, currentPath);
        }
        if (recordId != -1) {
            // currentPath went into the insert as its last argument, so no path is waiting any
            // more.
            pathPending = false;
            AccountDataProvider instance = AccountDataProvider.getInstance(activity);
            instance.addChild(accountType, accountName, recordId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new NxDialogBuilder(activity).setMessage(activity.getResources().getString(R.string.sava_success_tip)).setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older devices
                            // get only the hide-navigation flag.
                            if (Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }
                            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                            // Clears the form so another record can be entered on the same screen.
                            resetForm();
                            dialogInterface.dismiss();
                        }
                    }).setButtonBackground(R.id.button1,R.drawable.button_large_red_bg).setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }
                            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                            closeEditor();
                            dialogInterface.dismiss();
                            // Closing the editor first sends currentPath to saveListener; the
                            // fragment is then popped with the result string "100".
                            detailFragment.popBackWithResult(detailFragment.getView(),100+"");
                        }
                    }).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.save_failed_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }
                            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                            // Dismisses the progress dialog and re-enables the button so the save
                            // can be tried again.
                            resetSaveState();
                            dialogInterface.dismiss();
                        }
                    }).setButtonBackground(R.id.button1,R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
                }
            });
        }
    }

    /**
     * Runs updateAccount on a new thread with the given id.
     */
    public final void updateAccountAsync(final long accountId, final String accountName, final String accountNumber, final String accountPassword, final String path, final String audioPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateAccount(accountName, accountNumber, accountPassword, path, audioPath, accountId);
            }
        }).start();
    }

    /**
     * Reloads the stored record and compares name, number, password and both photo paths. If all
     * of them are equal or both empty, it skips the write, shows success and locks the fields.
     * stored is dereferenced directly, so the record must exist and accountType must be 1 or 2.
     */
    private void updateAccount(final String accountName, final String accountNumber, final String accountPassword, final String path, final String audioPath, final long accountId) {
        long state = -1;
        BankCardAccount stored = null;
        if (accountType == 1) {
            // The reload uses the field this.accountId while the write uses the parameter; the
            // callers shown pass the field's value, so both refer to the same record.
            stored = CreditCardDao.getCard(activity, this.accountId);
        } else if (accountType == 2) {
            stored = BankCardDao.getById(activity, this.accountId);
        }
        if (VaultUtils.equalsOrBothEmpty(accountName, stored.getName()) && VaultUtils.equalsOrBothEmpty(accountNumber, stored.getCardNumber()) && VaultUtils.equalsOrBothEmpty(accountPassword, stored.getPassword()) && VaultUtils.equalsOrBothEmpty(path, stored.getFrontPhotoPath()) && VaultUtils.equalsOrBothEmpty(audioPath, stored.getBackPhotoPath())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ThisApplication.getInstance(), ThisApplication.getInstance().getResources().getString(R.string.edit_success_tip), Toast.LENGTH_SHORT).show();
                    exitEditMode();
                }
            });
            return;
        }
        if (accountType == 1) {
            state = CreditCardDao.updateCard(activity, String.valueOf(accountId), accountName, accountNumber, accountPassword, path, audioPath, currentPath);
        } else if (accountType == 2) {
            state = BankCardDao.update(activity, String.valueOf(accountId), accountName, accountNumber, accountPassword, path, audioPath, currentPath);
        }
        // A successful update renames the entry in AccountDataProvider so lists show the new name.
        if (state != -1) {
            AccountDataProvider instance = AccountDataProvider.getInstance(activity);
            instance.renameChild(accountType, accountName, accountId);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.edit_success_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }
                            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                            // currentPath was stored by the update, so it is cleared before the
                            // fields are locked again.
                            currentPath = null;
                            exitEditMode();
                            dialogInterface.dismiss();
                        }
                    }).setButtonBackground(R.id.button1,R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.save_failed_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (Build.VERSION.SDK_INT >= 19) {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            } else {
                                savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            }
                            activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                            resetSaveState();
                            dialogInterface.dismiss();
                        }
                    }).setButtonBackground(R.id.button1,R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
                }
            });
        }
    }

    /**
     * Checks that the name has been entered by the user.
     * @return true if a name has been entered.
     */
    public boolean validateName() {
        boolean valid = true;
        String nickname = nameInput.getText().toString();
        // The error is set on the edit text itself, separately from the layout error that the text
        // watcher manages.
        if (TextUtils.isEmpty(nickname)) {
           nameInput.setError(activity.getResources().getString(R.string.member_null_tip));
            valid = false;
        } else {
            nameInput.setError(null);
        }
        return valid;
    }

    /**
     * Static with a weak reference, so the task does not keep the editor alive; each callback
     * returns early once the editor has been collected.
     */
    public static class SaveTask extends AsyncTask<Void, Object, Object> {
        /**
         * Cleared by the garbage collector when nothing else holds the editor; each callback reads
         * it once into a local before use.
         */
        public WeakReference<CreditCardEditor> editorRef;
        /**
         * Set after a SecureSpaceException so that later pictures are skipped.
         */
        public boolean hadError;
        public SecureVault secureStore = null;
        /**
         * Same length and order as the adapter's picture list; onPostExecute reads it back by the
         * same index.
         */
        public String[] savedPaths;

        public SaveTask(CreditCardEditor editor) {
            editorRef = new WeakReference<>(editor);
        }

        @Override
        public void onPreExecute() {
            CreditCardEditor editor = editorRef.get();
            if (editor == null) {
                return;
            }
            editor.saving = true;
            hadError = false;
        }

        @Override
        public Object doInBackground(Void... voids) {
            CreditCardEditor editor = editorRef.get();
            Exception error = null;
            if (editor == null) {
                return null;
            }
            // Runs at the lowest thread priority so vault lookups and file deletion do not compete
            // with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
            // If the vault cannot be obtained, the task returns null with savedPaths still null,
            // and onPostExecute reports the save as failed.
            if (null == secureStore) {
                try {
                    secureStore = CacheManager.getInstance().getCache().getCurrentVault();
                } catch (SecureSpaceException e) {
                    return null;
                }
                if(null == secureStore){
                    return null;
                }
            }
            int num_images_to_encrypt = 0;
            List<PictureItem> images = editor.pictureAdapter.getPictures();
            num_images_to_encrypt = images.size();
            if(num_images_to_encrypt > 0 && savedPaths == null) {
                savedPaths = new String[num_images_to_encrypt];
            }
            int cnt = 0;
            // Walks the list from the last item to the first; each pass writes only its own slot.
            for(int i = num_images_to_encrypt - 1; i >= 0; --i) {
                PictureItem pictureItem = images.get(i);
                // After cancellation or an earlier vault error, each remaining item posts
                // resetSaveState and leaves its slot null.
                if(editor.cancelled || hadError){
                    editor.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editor.resetSaveState();
                        }
                    });
                    continue;
                }
                String filePath = pictureItem.getPath();
                // Stored items keep their own path. Others are looked up in the current vault
                // by that path and replaced by the vault file's absolute path.
                if (pictureItem.isStored()) {
                    savedPaths[i] = filePath;
                } else {
                    try {
                        FileSecureImage file = (FileSecureImage) secureStore.getImageByName(filePath);
                        // A name not found in the vault shows a toast and leaves the slot null.
                        if (null == file) {
                            editor.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(editor.activity, "This image is not exist.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            savedPaths[i] = file.getFile().getAbsolutePath();
                            pictureItem.setStored(true);
                        }
                    } catch (SecureSpaceException e) {
                        error = e;
                        String msg = e.getMessage();
                        hadError = true;
                        continue;
                    } catch (RuntimeException rt) {
                        rt.printStackTrace();
                        String msg = rt.getMessage();
                    }
                    // Only when a vault path was found and deleteFileByPath returns 0 is a
                    // media-scan broadcast sent for the old file path, so the media index can drop
                    // it.
                    if (null != savedPaths[i] && 0 == MediaFileManager.deleteFileByPath(filePath)) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath)));
                        editor.activity.sendBroadcast(intent);
                    }
                    // Both progress calls reach an empty onProgressUpdate, so they have no visible
                    // effect.
                    ++cnt;
                    publishProgress(cnt);
                    publishProgress(pictureItem);
                }
            }
            // Null unless a SecureSpaceException occurred; if several occurred, the last one is
            // returned.
            return error;
        }
        @Override
        public void onProgressUpdate(Object... values) {}

        @Override
        public void onPostExecute(Object errmsg) {
            CreditCardEditor editor = editorRef.get();
            if (editor == null) {
                return;
            }
            if(editor.cancelled){
                editor.resetSaveState();
                return;
            }
            // Also catches the case where the vault was unavailable and no slots were ever
            // allocated.
            if (null != errmsg || null == savedPaths) {
                Toast.makeText(ThisApplication.getInstance(), "Save information failed", Toast.LENGTH_LONG).show();
                editor.resetSaveState();
                return;
            }
            String accountName = editor.nameInput.getText().toString();
            String accountNumber = editor.numberInput.getText().toString();
            String accountPassword = editor.passwordInput.getText().toString();
            String photoPath = null;
            String audioPath = null;
            List<PictureItem> pictureItems = editor.pictureAdapter.getPictures();
            int items = pictureItems.size();
            if (items != 0) {
                for (int i = 0; i < items; i++) {
                    if (pictureItems.get(i).getType() == 1) {
                        photoPath = savedPaths[i];
                    } else {
                        audioPath = savedPaths[i];
                    }
                }
            }
            if (editor.mode == 1) {
                editor.insertAccountAsync(accountName, accountNumber, accountPassword, photoPath, audioPath);
            } else if (editor.mode == 2) {
                editor.updateAccountAsync(editor.accountId, accountName, accountNumber, accountPassword, photoPath, audioPath);
            }
            // saving returns to false once the insert or update thread has started, not when it
            // finishes.
            editor.saving = false;
        }
    }

    /**
     * Unlocks the fields and sets the save label on both the action button and the em_tv_btn view,
     * so the label check in the click handler then routes clicks to save.
     */
    public void enterEditMode() {
        nameInput.setEnabled(true);
        numberInput.setEnabled(true);
        passwordInput.setEnabled(true);
        actionButton.setText(activity.getResources().getString(R.string.sava_info));
        View fragmentView = detailFragment.getView();
        ((AudioRecordButton)fragmentView.findViewById(R.id.em_tv_btn)).setRoundButton(activity.getResources().getString(R.string.sava_info));
    }

    /**
     * Stops a running SaveTask at its next picture check, or at its onPostExecute.
     */
    public void markCancelled() {
        this.cancelled = true;
    }

    public void clearCancelled() {
        this.cancelled = false;
    }

    /**
     * Grey text marks the button as disabled alongside setEnabled(false).
     */
    public final void disableActionButton() {
        actionButton.setEnabled(false);
        actionButton.setTextColor(activity.getResources().getColor(R.color.grey));
    }

    public final void enableActionButton() {
        actionButton.setEnabled(true);
        actionButton.setTextColor(activity.getResources().getColor(R.color.white));
    }

    /**
     * Must be called before fillForm handles a record that has an audio path.
     */
    public void setPathReceiver(ResultCallback pathReceiver) {
        this.pathReceiver = pathReceiver;
    }

    public void setSaveListener(OnSaveListener listener) {
        this.saveListener = listener;
    }

    /**
     * Deletes the picked image file while the account has not been stored yet.
     */
    public void deleteUnsavedImage() {
        // Only acts while accountId is -1; a stored record's path is left on disk.
        if(this.accountId != -1) {
            return;
        }
        if (this.currentPath != null) {
            MediaFileManager.deleteFileByPath(this.currentPath);
        }
    }

    /**
     * Ignores empty paths and paths equal to currentPath, ignoring case. Without a stored record
     * it only flags pathPending, and insertAccount later stores the path with the new record. With
     * a record, it writes the path at once on a new thread.
     */
    public void setImagePath(String imagePath) {
        if (TextUtils.isEmpty(imagePath) || imagePath.equalsIgnoreCase(currentPath)) {
            return;
        }
        currentPath = imagePath;
        if (accountId == -1) {
            pathPending = true;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    refreshPicture();
                }
            }).start();
        }
    }

    /**
     * Dismisses and drops the progress dialog, then re-enables the button; it is used after every
     * failed or cancelled save.
     */
    public final void resetSaveState() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        enableActionButton();
    }

    /**
     * Only request code 103 with RESULT_OK is handled; data must carry the "camerabundle" extra
     * holding the path and the picture type. The item is marked stored, so SaveTask keeps its path
     * unchanged.
     */
    public void handleCameraResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            String imagePath = data.getBundleExtra("camerabundle").getString("camera_result");
            int type = data.getBundleExtra("camerabundle").getInt("picture_type");
            PictureItem temp = new PictureItem(imagePath, type, true);
            pictureAdapter.addPicture(temp);
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Prepares the screen for a new entry after a successful insert. It focuses the name field and
     * forces the keyboard open, and the button stays disabled until a name is typed. saveListener
     * receives currentPath before it is cleared.
     */
    public final void resetForm() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        nameInput.setText(null);
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        nameInput.requestFocus();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        nameLayout.setError(null);
        numberInput.setText(null);
        numberLayout.setError(null);
        passwordInput.setText(null);
        disableActionButton();
        pictureAdapter.clearPictures();
        pictureAdapter.notifyDataSetChanged();
        if (null != saveListener) {
            saveListener.onSaved(currentPath);
        }
        currentPath = null;
    }

    /**
     * Locks the fields and shows the edit label on both buttons. It runs after loading and after
     * an update, and it turns off picture editing only when pictures exist.
     */
    public void exitEditMode() {
        nameInput.setEnabled(false);
        numberInput.setEnabled(false);
        passwordInput.setEnabled(false);
        enableActionButton();
        actionButton.setText(activity.getResources().getString(R.string.edit_label));
        View fragmentView = detailFragment.getView();
        ((AudioRecordButton)fragmentView.findViewById(R.id.em_tv_btn)).setRoundButton(activity.getResources().getString(R.string.edit_label));
        if(pictureAdapter != null && pictureAdapter.getItemCount() > 0){
            pictureAdapter.setEditable(false);
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * After this, pictureAdapter is null; the list's onMeasure then returns early, while save,
     * fillForm and resetForm would need a new bindViews first.
     */
    public final void closeEditor() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        pictureAdapter.clearPicturesQuietly();
        pictureAdapter = null;
        if (null != saveListener) {
            saveListener.onSaved(currentPath);
        }
        currentPath = null;
    }

    /**
     * Called from resetForm and closeEditor with currentPath just before that field is cleared;
     * the path may be null.
     */
    public interface OnSaveListener {
        public void onSaved(String currentPath);
    }
}
