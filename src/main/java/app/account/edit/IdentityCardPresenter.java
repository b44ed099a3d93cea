/*
 * Drives a form for creating or editing an identity-card record: a name, a number, a validity
 * date, up to two card photos and one extra stored path. bindViews wires the widgets and the
 * picture list; in mode 2 it locks the form and loads the record on a background thread, and
 * populateFields fills it on the UI thread. submit validates the name and shows a progress dialog.
 * If pictures are listed, SaveAccountTask first moves them into the current secure vault. The
 * insert (mode 1) or update (mode 2) then runs on a plain thread and reports back through dialogs
 * posted to the UI thread.
 */
package app.account.edit;

import android.annotation.SuppressLint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.accounts.AddPictureAdapter;
import app.gallery.account.AccountDataProvider;
import app.common.util.MediaFileManager;
import app.account.IdentityAccountDb;
import app.account.model.AccountRecord3;
import app.account.model.PictureItem;
import app.ui.decoration.DividerDecoration;
import app.image.CacheManager;
import app.util.VaultUtils;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.safebox.storage.FileSecureImage;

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

/**
 * Implements StringCallback so the date picker can hand the chosen validity text back through
 * onValueReady. All view fields are null until bindViews runs, so any method that touches a widget
 * must be called after it.
 */
public class IdentityCardPresenter implements StringCallback {

    /**
     * These view fields are filled by bindViews; nothing in the constructor sets them.
     */
    public TextInputLayout nameLayout;
    public TextInputEditText nameInput;
    public RecyclerView pictureList;

    public TextInputLayout numberLayout;
    public TextInputEditText numberInput;
    public TextInputEditText validityInput;

    public RoundButton actionButton;
    /**
     * Holds the system UI flags last applied by a dialog button. Each button sets it again before
     * using it, so the stored value only reflects the last dialog closed.
     */
    public int savedUiVisibility;
    public ProgressDialog progressDialog = null;
    /**
     * Set when a path arrives through onPathSelected while accountId is -1, which is before any
     * record exists. A successful insert clears it.
     */
    public boolean pendingSave;
    public MainActivity activity;
    public AddPictureAdapter pictureAdapter;
    public AccountRecord3 account = null;
    /**
     * The save path keys off this value: 1 inserts a new record and 2 updates the record with
     * accountId. With 2, the action button also toggles between view and edit.
     */
    public int mode;
    public int storeType;
    /**
     * SaveAccountTask reads suspended to stop work and to skip saving. loading is true from the
     * task's onPreExecute until onPostExecute finishes.
     */
    public boolean suspended, loading;
    /**
     * -1 stands for a record not yet saved. onPathSelected and discardPendingPicture branch on
     * that value.
     */
    public long accountId;
    public DetailAccountFragment fragment;

    /**
     * The single extra path set by onPathSelected or loaded from the record's audio path. It is
     * passed as the last argument to insertAccount and updateAccount, and written directly by
     * uploadNewPicture.
     */
    public String imagePath = null;
    public PathCallback pathCallback;
    public ResultCallback imageListener;
    /**
     * Only stores its arguments. No view exists yet, so bindViews must follow before the form is
     * usable.
     */
    public IdentityCardPresenter(MainActivity activity, int currentMode, int storeType, long accountId, RoundButton actionButton, DetailAccountFragment fragment) {
        this.pendingSave = false;
        this.loading = false;
        this.progressDialog = null;
        this.account = null;
        this.imagePath = null;
        this.activity = activity;
        this.mode = currentMode;
        this.storeType = storeType;
        this.accountId = accountId;
        this.actionButton = actionButton;
        this.fragment = fragment;
    }

    public void suspend() {
        this.suspended = true;
    }

    public void resume() {
        this.suspended = false;
    }

    /**
     * Greys the button as well as disabling it, so its look matches its state. enableSubmit is the
     * white counterpart.
     */
    public final void disableSubmit() {
        this.actionButton.setEnabled(false);
        this.actionButton.setTextColor(this.activity.getResources().getColor(R.color.grey));
    }

    public final void enableSubmit() {
        this.actionButton.setEnabled(true);
        this.actionButton.setTextColor(this.activity.getResources().getColor(R.color.white));
    }

    public void setImageListener(ResultCallback listener){
        this.imageListener = listener;
    }

    public void setPathCallback(PathCallback callback) {
        this.pathCallback = callback;
    }

    /**
     * An empty path, or one equal to the current imagePath ignoring case, changes nothing. For an
     * unsaved record the path is only kept, and it is stored later as the insert's last argument.
     * For an existing record it is written at once on a new thread.
     */
    public void onPathSelected(String path) {
        if (TextUtils.isEmpty(path))
            return;
        if (path.equalsIgnoreCase(this.imagePath))
            return;
        this.imagePath = path;
        if (this.accountId == -1) {
            this.pendingSave = true;
            return;
        }
        new Thread(() -> uploadNewPicture()).start();
    }

    /**
     * Safe to call more than once, because the dialog is nulled after it is dismissed. It always
     * ends with the action button enabled again.
     */
    public final void dismissProgressAndEnable() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        this.enableSubmit();
    }

    @Override
    public void onValueReady(String getTime)
    {
        // Called by the date picker that bindViews opens; the picked value simply replaces the
        // field text.
        this.validityInput.setText(getTime);
    }

    /**
     * Prepares the form for another entry after a successful insert. Submit stays disabled until
     * the name watcher sees text. The path callback gets the current imagePath before it is
     * cleared, so the listener learns the last value.
     */
    public final void resetForm() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        this.nameInput.setText(null);
        this.nameInput.setFocusable(true);
        this.nameInput.setFocusableInTouchMode(true);
        this.nameInput.requestFocus();
        this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        this.nameLayout.setError(null);
        this.numberInput.setText(null);
        this.numberLayout.setError(null);

        this.validityInput.setText(null);
        disableSubmit();
        this.pictureAdapter.clearPictures();
        this.pictureAdapter.notifyDataSetChanged();
        if (this.pathCallback != null)
            this.pathCallback.onPathChanged(this.imagePath);
        this.imagePath = null;
    }

    /**
     * Used when the user finishes adding. It leaves pictureAdapter null, and enterViewMode is the
     * only method here that checks for that.
     */
    public final void releaseAndFinish() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        this.pictureAdapter.clearPicturesQuietly();
        this.pictureAdapter = null;
        if (this.pathCallback != null)
            this.pathCallback.onPathChanged(this.imagePath);
        this.imagePath = null;
    }

    /**
     * When validation fails, the button is re-enabled and no dialog is shown. Otherwise the button
     * stays disabled until a result dialog or dismissProgressAndEnable runs. With no pictures the
     * task is skipped and both photo paths go to the database as null.
     */
    public void submit() {
        if (!validateName()) {
            Toast.makeText(ThisApplication.getInstance(), "Save information failed", Toast.LENGTH_LONG).show();
            enableSubmit();
            return;
        }
        // disable
        this.disableSubmit();
        // progress dialog
        this.progressDialog = new ProgressDialog(this.activity, R.style.AppTheme_Dark_Dialog);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage("Creating Account...");
        this.progressDialog.show();

        // Pictures must be moved into the vault first, so their final paths are only known after
        // the task's background step; the save then continues from onPostExecute.
        if(this.pictureAdapter.getPictures().size() > 0) {
            new SaveAccountTask(this).execute();
        } else {
            String currName = this.nameInput.getText().toString();
            String currNumber = this.numberInput.getText().toString();
            String currValidity = this.validityInput.getText().toString();
            String path = null;
            String path2 = null;
            if(this.mode == 1) {
                this.insertAccountAsync(currName, currNumber, currValidity, path, path2);
            } else if(this.mode == 2) {
                this.saveAccountUpdate(this.accountId, currName, currNumber, currValidity, path, path2);
            }
        }

    }
    /**
     * Moves each unstored picture into the secure vault off the UI thread, then starts the insert
     * or update with the resulting paths. Only a weak reference to the presenter is held, so every
     * callback returns early once the presenter has been collected.
     */
    public static class SaveAccountTask extends AsyncTask<Void, Object, Object> {

        public WeakReference<IdentityCardPresenter> activityRef;

        /**
         * Fetched lazily from the cache's current vault. If it cannot be obtained, doInBackground
         * returns before paths is allocated, and onPostExecute then reports failure.
         */
        public SecureVault secureStorage = null;
        /**
         * Indexed in the same order as the adapter's picture list. A slot stays null when its
         * picture is skipped or not found in the vault.
         */
        public String paths[];
        /**
         * Set by a vault error on any picture. Once set, later pictures are skipped, and
         * onPostExecute shows the failure toast instead of saving.
         */
        public boolean failed;

        public SaveAccountTask(IdentityCardPresenter activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Object doInBackground(Void... args) {
            IdentityCardPresenter activity = this.activityRef.get();
            if (activity == null) {
                return null;
            }

            // Lowers this worker thread's priority so moving files competes less with the UI
            // thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            if (this.secureStorage == null) {
                VaultManager vaultManager;
                try {
                    CacheManager.getInstance();
                    vaultManager = CacheManager.getCache();
                } catch (SecureSpaceException e) {
                    return null;
                }
                this.secureStorage = vaultManager.getCurrentVault();
                if (this.secureStorage == null)
                    return null;
            }

            String path = null;
            List<PictureItem> pictures = activity.pictureAdapter.getPictures();

            int length = pictures.size();
            Exception exception = null;
            // Allocated only once per task and only when pictures exist. An empty list leaves
            // paths null, which onPostExecute treats as a failure.
            if (length > 0 && this.paths == null) {
                this.paths = new String[length];
            }

            int imageCount = 0;
            // Walks from the last picture to the first. Results go into paths[i], so the order
            // does not change which slot gets which path.
            for (int i = length - 1 ; i >= 0; i--) {
                PictureItem item = pictures.get(i);
                // Once the task is suspended or has failed, each remaining item posts another
                // dismiss to the UI thread and is skipped. Its slot stays null.
                if (activity.suspended || this.failed) {
                    activity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.dismissProgressAndEnable();
                        }
                    });
                    continue;
                }

                path = item.getPath();
                // Pictures already marked stored keep their path as is. This covers photos loaded
                // from the record and camera results, which are added with stored set to true.
                if (item.isStored()) {
                    paths[i] = path;
                } else {
                    try {
                        // Looks the vault image up by the picture's current path. A miss shows a
                        // toast and leaves the item unstored, so the deletion below is skipped for
                        // it.
                        FileSecureImage fileSecureImage = (FileSecureImage) this.secureStorage.getImageByName(path);
                        if (fileSecureImage == null) {
                            activity.activity.runOnUiThread(() -> Toast.makeText(ThisApplication.getInstance(), "This image is not exist.", Toast.LENGTH_SHORT).show());
                        } else {
                            paths[i] = fileSecureImage.getFile().getAbsolutePath();
                            item.setStored(true);
                        }
                    } catch (SecureSpaceException e) {
                        // Records the error and skips deletion and progress for this item. The
                        // returned exception is not read by onPostExecute, which relies on failed
                        // instead.
                        exception = e;
                        e.getMessage();
                        failed = true;
                        continue;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        e.getMessage();
                    }
                    // Once the secured path is recorded, the file at the original path is deleted.
                    // When deleteFileByPath returns 0, a media-scanner broadcast is sent for that
                    // path so it is rescanned.
                    if (item.isStored()) {
                        int result = MediaFileManager.deleteFileByPath(path);
                        if (result == 0) {
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
                            activity.activity.sendBroadcast(intent);
                        }
                    }
                    // Publishes a running count and the item itself. onProgressUpdate is empty, so
                    // neither changes the UI.
                    publishProgress(++imageCount);
                    publishProgress(item);
                }
            }
            return exception;
        }

        @Override
        public void onPostExecute(Object result) {
            IdentityCardPresenter activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            // A suspended presenter gets its button back but no save and no toast, even if every
            // picture was moved.
            if (activity.suspended) {
                activity.loading = false;
                activity.dismissProgressAndEnable();
                return;
            }

            // A failed vault step or an unallocated paths array ends here. The entered data is not
            // saved, and the button is re-enabled for a retry.
            if (this.failed || this.paths == null) {
                activity.loading = false;
                activity.dismissProgressAndEnable();
                Toast.makeText(ThisApplication.getInstance(), "Save information failed", Toast.LENGTH_LONG).show();
                return;
            }

            String currName = activity.nameInput.getText().toString();
            String currNumber = activity.numberInput.getText().toString();
            String currValidity = activity.validityInput.getText().toString();
            String path = null;
            String path2 = null;

            List<PictureItem> pictures = activity.pictureAdapter.getPictures();
            int length = pictures.size();
            if (length != 0) {
                // Sorts the secured paths by picture type: type 1 fills the first photo and any
                // other type fills the second. If two items share a type, the later index wins.
                // For example, with types [2, 1], path gets paths[1] and path2 gets paths[0].
                for (int  i = 0; i < length; i++) {
                    if (pictures.get(i).getType() == 1)
                        path = this.paths[i];
                    else
                        path2 = this.paths[i];
                }

            }
            // This uses the same mode dispatch as submit's no-picture branch, now with the secured
            // paths filled in.
            if(activity.mode == 1) {
                activity.insertAccountAsync(currName, currNumber, currValidity, path, path2);
            } else if(activity.mode == 2) {
                activity.saveAccountUpdate(activity.accountId, currName, currNumber, currValidity, path, path2);
            }
            // Cleared after the save has only been started; the insert or update itself is still
            // running on its own thread.
            activity.loading = false;
        }

        @Override
        public void onPreExecute() {
            IdentityCardPresenter activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            // Resets failed so a task never starts with a stale failure flag.
            activity.loading = true;
            this.failed = false;
        }

        @Override
        public void onProgressUpdate(Object... values) {
        }
    }

    /**
     * Reads the stored record by this.accountId and compares all five fields with the new values.
     * When nothing differs, it skips the database write and shows the success tip right away. It
     * assumes submit has created progressDialog, since progressDialog is used without a null
     * check.
     */
    public final void saveAccountUpdate(long accountId, final String name, String number, String validity, String path, String path2){

        AccountRecord3 _account = IdentityAccountDb.getAccount(this.activity, this.accountId);

        if (VaultUtils.equalsOrBothEmpty(name, _account.getName()) && VaultUtils.equalsOrBothEmpty(number, _account.getIdentityNumber())
                && VaultUtils.equalsOrBothEmpty(validity, _account.getTermOfValidity())
                && VaultUtils.equalsOrBothEmpty(path, _account.getPositivePhotoPath())
                && VaultUtils.equalsOrBothEmpty(path2, _account.getBackPhotoPath())){

            // Only dismissed here, not nulled. The button is re-enabled by enterViewMode on the
            // next line rather than by dismissProgressAndEnable.
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(ThisApplication.getInstance(),ThisApplication.getInstance().getResources().getString(R.string.edit_success_tip),Toast.LENGTH_SHORT).show();
            enterViewMode();
        } else {
            // The write runs on a plain thread. updateAccount posts its dialogs back to the UI
            // thread itself.
            new Thread(() -> updateAccount(accountId, name, number, validity, path, path2)).start();
        }
    }

    /**
     * Only the name is required; the number and validity may be empty. The error goes on the input
     * itself, while the name watcher puts its error on the layout.
     */
    public boolean validateName() {
        boolean valid = true;
        String email = this.nameInput.getText().toString();
        if (TextUtils.isEmpty(email)) {
            this.nameInput.setError(this.activity.getResources().getString(R.string.member_null_tip));
            valid = false;
        } else {
            this.nameInput.setError(null);
        }
        return valid;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindViews(View view) {
        // 姓名
        this.nameLayout = view.findViewById(R.id.textinputlayout_identitycardname);
        this.nameInput = view.findViewById(R.id.input_identitycard_name);
        // Keeps the submit button in step with the name: it is disabled with an error while empty
        // and enabled once text exists. Each edit also reapplies fullscreen through VaultUtils.
        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String message = "charSequence=" + charSequence + " i=" + i + " i1=" + i1 + " i2=" + i2;
                if (charSequence == null || charSequence.length() < 1) {
                    nameLayout.setError(activity.getResources().getString(R.string.member_null_tip));
                    nameLayout.setErrorEnabled(true);
                    disableSubmit();
                } else {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                    enableSubmit();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null && editable.length() > 0)
                    enableSubmit();
                VaultUtils.setFullscreen(activity);

            }
        });
        // 证件编号
        this.numberLayout = view.findViewById(R.id.textinputlayout_identitycard_number);
        this.numberInput = view.findViewById(R.id.input_identitycard_number);
        this.numberInput.addTextChangedListener(new TextWatcher() {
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

        // 有效期
        this.validityInput = view.findViewById(R.id.input_identity_term_of_validity);
        this.validityInput.addTextChangedListener(new TextWatcher() {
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

        // Date selector
        this.validityInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    VaultUtils.showDatePicker(activity, validityInput.getText().toString(), IdentityCardPresenter.this);
                    return true;
                }
                return false;
            }
        });
        // Focus reached without touch, for example by keyboard navigation, opens the same picker.
        this.validityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == true) {
                    VaultUtils.showDatePicker(activity, validityInput.getText().toString(), IdentityCardPresenter.this);
                }
            }
        });

        // In mode 2 the button label acts as the state. While it reads edit_label, a click unlocks
        // the form; once enableEditing has renamed it, a click submits. Mode 1 always submits.
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == 2 && actionButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))) {
                    enableEditing();
                    pictureAdapter.setEditable(true);
                } else {
                    submit();
                }
            }
        });

        this.pictureList = view.findViewById(R.id.picture_list);
        // With more than one picture the list sizes itself as the full width by (first child's
        // height + 50) times the item count. For example, a 200-pixel child and 3 items give 750.
        // With zero or one item it defers to the default measure, with heightSpec raised by 50.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity) {
            @Override
            public void onMeasure(final RecyclerView.Recycler recycler, final RecyclerView.State state, final int widthSpec, final int heightSpec) {
                int itemCount = pictureAdapter.getItemCount();
                try {
                    if (itemCount > 1) {
                        // Guards getViewForPosition(0) when the adapter reports items that the
                        // layout state does not yet have.
                        if (state.getItemCount() <= 0) {
                            setMeasuredDimension(widthSpec, heightSpec);
                            return;
                        }
                        final View view = recycler.getViewForPosition(0);
                        measureChild(view, widthSpec, heightSpec);
                        int measuredWidth = View.MeasureSpec.getSize(widthSpec);
                        int h = view.getMeasuredHeight() + 50;
                        setMeasuredDimension(measuredWidth, h * itemCount);
                    } else {
                        super.onMeasure(recycler, state, widthSpec, heightSpec + 50);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        };
        this.pictureList.setHasFixedSize(false);
        this.pictureList.setLayoutManager(layoutManager);
        this.pictureList.setItemAnimator(new DefaultItemAnimator());
        this.pictureList.addItemDecoration(
                new DividerDecoration(
                        50,
                        activity,
                        1,
                        R.drawable.divider_mileage));
        // The adapter starts empty and receives the mode and store type. It is only filled by
        // populateFields or by camera results.
        this.pictureAdapter = new AddPictureAdapter(this.activity, new ArrayList<PictureItem>(), this.mode, this.storeType);
        this.pictureList.setAdapter(this.pictureAdapter);

        // An existing record opens read-only. Its fields arrive later from the background load.
        if (this.mode == 2) {
            this.enterViewMode();
            this.loadAccountAsync();
        }
    }
    public void loadAccountAsync() {
        new Thread(() -> fetchAccount()).start();
    }

    /**
     * Runs on a background thread. The UI is only touched when a record was found; with none,
     * nothing is shown and the form stays empty.
     */
    private void fetchAccount() {
        this.account = IdentityAccountDb.getAccount(this.activity, this.accountId);
        if (this.activity != null && this.account != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateFields();
                }
            });
        }
    }

    private void uploadPicture(String audioPath) {
        IdentityAccountDb.updateAudioPath(this.activity, String.valueOf(this.accountId), audioPath);
    }

    private void uploadNewPicture() {
        // Reads this.imagePath when the thread runs, not when it was started.
        IdentityAccountDb.updateAudioPath(this.activity, String.valueOf(this.accountId), this.imagePath);
    }

    private void updateAccountPictures(String path1, String path2) {
        IdentityAccountDb.updatePhotoPaths(this.activity, String.valueOf(this.accountId), path1, path2);
    }

    /**
     * Resolves each stored path through VaultUtils.getSecuredPath and prefers the secured location
     * whenever one is returned. A path whose file is missing is dropped. Changed or dropped paths
     * are written back to the database on a new thread. imageListener must already be set if the
     * record has an audio path.
     */
    public final void populateFields() {
        boolean needToUpDate;

        if (this.account != null) {
            needToUpDate = false;
            String path = this.imagePath = this.account.getAudioPath();
            if (!TextUtils.isEmpty(this.imagePath)) {
                String temp = VaultUtils.getSecuredPath(this.activity, path);
                boolean securedFound = false;
                if (TextUtils.isEmpty(temp)) {
                } else {
                    this.imagePath = temp;
                    securedFound = true;
                }
                final File file = new File(this.imagePath);
                // Writes back when the file is gone, which stores null, or when a secured path was
                // found, which stores that path. An unchanged plain path that still exists is left
                // alone.
                if (!file.exists() || securedFound) {
                    if (!securedFound)
                        this.imagePath = null;
                    final String audioPath = this.imagePath;
                    new Thread(() -> uploadPicture(audioPath)).start();
                }

                // The listener receives the resolved path, or null when the file was missing.
                // imagePath is then cleared, so a later submit passes null as the last argument
                // unless a new path arrives.
                this.imageListener.onResult(this.imagePath);
                this.imagePath = null;
            }
            this.nameInput.setText(this.account.getName());
            this.numberInput.setText(this.account.getIdentityNumber());
            // Date
            this.validityInput.setText(this.account.getTermOfValidity());

            path = this.account.getPositivePhotoPath();

            if (!TextUtils.isEmpty(path)) {
                String temp = VaultUtils.getSecuredPath(this.activity, path);
                boolean securedFound = false;
                if (TextUtils.isEmpty(temp)) {
                } else {
                    path = temp;
                    securedFound = true;
                }
                // Starts the write-back flag from the front photo. A secured match alone is enough
                // to rewrite the record.
                needToUpDate = securedFound;
                File file1 = new File(path);
                // A missing or non-regular file is dropped from both the list and the record. For
                // example, a deleted front photo gets null saved in its place.
                if (TextUtils.isEmpty(path) || !file1.exists() || !file1.isFile()) {
                    path = null;
                    needToUpDate = true;
                } else {
                    // The adapter gets the resolved path, marked plain. Types 1 and 2 keep the
                    // first and second photos apart when saving.
                    this.pictureAdapter.addPicture(new PictureItem(path, 1, true));
                }

                if (this.pictureAdapter.getPictures().size() > 0)
                    this.pictureAdapter.notifyDataSetChanged();

            }

            String path2 = this.account.getBackPhotoPath();
            if (!TextUtils.isEmpty(path2)) {
                String temp = VaultUtils.getSecuredPath(this.activity, path2);
                boolean securedFound = false;
                if (TextUtils.isEmpty(temp)) {
                } else {
                    path2 = temp;
                    securedFound = true;
                }
                if (securedFound)
                    needToUpDate = true;
                File file1 = new File(path2);
                if (TextUtils.isEmpty(path2) || !file1.exists() || !file1.isFile()) {
                    path2 = null;
                    needToUpDate = true;
                } else {
                    this.pictureAdapter.addPicture(new PictureItem(path2, 2, true));
                }

                if (this.pictureAdapter.getPictures().size() > 0)
                    this.pictureAdapter.notifyDataSetChanged();
            }

            // Both photo paths are written together, so a change to either one also rewrites the
            // other with its resolved value.
            if (needToUpDate) {
                String finalPath = path;
                String finalPath1 = path2;

                new Thread(() -> updateAccountPictures(finalPath, finalPath1)).start();
            }

        } else {
            // Only reached when populateFields is called with no record; fetchAccount never calls
            // it in that case.
            Toast.makeText(ThisApplication.getInstance(), "Data isn't exist!", Toast.LENGTH_SHORT).show();
            fragment.popBackWithResult( fragment.getView(), "failed");
        }
    }

    public final void insertAccountAsync(String name, String number, String validity, String firstPicturePath, String secondPicturePath) {
        new Thread(() -> insertAccount(name, number, validity, firstPicturePath, secondPicturePath)).start();

    }

    /**
     * Runs on a background thread; the database returns -1 on failure. On success the new record
     * is also added to AccountDataProvider under storeType before the dialog is posted.
     */
    private void insertAccount(final String name, String number, String validity, String firstPicturePath, String secondPicturePath) {
        long accountId = IdentityAccountDb.insertAccount(this.activity, name, number, validity, firstPicturePath, secondPicturePath, this.imagePath);
        if (accountId != -1) {
            pendingSave = false;

            AccountDataProvider.getInstance(activity).addChild(this.storeType, name, accountId);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new NxDialogBuilder(activity)
                            .setMessage(activity.getResources().getString(R.string.sava_success_tip))
                            .setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older
                                    // devices just hide the navigation bar.
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                                    // "Add next" keeps the screen and clears the form. "Finish"
                                    // releases the adapter and returns "100" to the caller.
                                    resetForm();
                                    dialog.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1,R.drawable.button_large_red_bg)
                            .setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                                    releaseAndFinish();
                                    dialog.dismiss();
                                    fragment.popBackWithResult( fragment.getView(), "100");

                                }
                            })
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog().show();
                }
            });
        } else {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new NxDialogBuilder(activity)
                            .setTitle(activity.getResources().getString(R.string.save_failed_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                                    // After a failed insert, the form is kept as entered and the
                                    // button is re-enabled for a retry.
                                    dismissProgressAndEnable();
                                    dialog.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1,R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog().show();
                }
            });
        }

    }


    /**
     * Runs on a background thread and passes the current imagePath as the extra path. A result
     * other than -1 counts as success and renames the entry in AccountDataProvider.
     */
    private void updateAccount(long accountId, String name, String number, String validity, String firstPicturePath, String secondPicturePath) {
        long result = IdentityAccountDb.updateAccount(this.activity, String.valueOf(accountId), name, number, validity, firstPicturePath, secondPicturePath, this.imagePath);
        if (result != -1) {
            AccountDataProvider.getInstance(this.activity).renameChild(this.storeType, name, accountId);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    new NxDialogBuilder(activity)
                            .setTitle(activity.getResources().getString(R.string.edit_success_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                                    // Clearing the path after a successful update means a later
                                    // update without a new selection sends null as the extra path.
                                    imagePath = null;
                                    enterViewMode();
                                    dialog.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1,R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog().show();

                }
            });
        } else {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    new NxDialogBuilder(activity)
                            .setTitle(activity.getResources().getString(R.string.save_failed_tip))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= 19) {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    } else {
                                        savedUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                                    }
                                    activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                                    // As with the insert, a failed update keeps the edits and
                                    // re-enables the button.
                                    dismissProgressAndEnable();
                                    dialog.dismiss();
                                }
                            })
                            .setButtonBackground(R.id.button1,R.drawable.button_large_red_bg)
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(false)
                            .getDialog().show();
                }
            });
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {

        } else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            // Request 103 is a camera result. The bundle gives the file path and the picture type
            // (1 or 2), and the picture is listed as already stored, so SaveAccountTask keeps its
            // path unchanged.
            String ret = result.getBundleExtra("camerabundle").getString("camera_result");
            int type = result.getBundleExtra("camerabundle").getInt("picture_type");
            this.pictureAdapter.addPicture(new PictureItem(ret, type, true));
            this.pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors enterViewMode. The save label on the action button is what makes its next click
     * submit instead of unlocking. The label is also passed to the fragment's AudioRecordButton.
     */
    public void enableEditing() {
        this.nameInput.setEnabled(true);
        this.numberInput.setEnabled(true);
        this.validityInput.setEnabled(true);
        this.actionButton.setText(this.activity.getResources().getString(R.string.sava_info));
        ((AudioRecordButton)fragment.getView().findViewById(R.id.em_tv_btn)).setRoundButton(activity.getResources().getString(R.string.sava_info));
    }

    /**
     * Only an unsaved record's pending file is deleted. Once accountId is set, the file belongs to
     * the stored record and is kept.
     */
    public void discardPendingPicture() {
        if (this.accountId != -1)
            return;

        if (this.imagePath != null)
            MediaFileManager.deleteFileByPath(this.imagePath);
    }

    /**
     * Locks the inputs but enables the button, because in mode 2 it must stay clickable to switch
     * back to editing. The adapter is only touched when it exists and has items.
     */
    public void enterViewMode() {
        this.nameInput.setEnabled(false);
        this.numberInput.setEnabled(false);
        this.validityInput.setEnabled(false);
        this.enableSubmit();
        this.actionButton.setText(this.activity.getResources().getString(R.string.edit_label));
        ((AudioRecordButton)fragment.getView().findViewById(R.id.em_tv_btn)).setRoundButton(activity.getResources().getString(R.string.edit_label));
        if(pictureAdapter != null && pictureAdapter.getItemCount() > 0) {
            this.pictureAdapter.setEditable(false);
            this.pictureAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Receives the imagePath that resetForm and releaseAndFinish hold just before they clear it.
     */
    public interface PathCallback {
        void onPathChanged(String path);
    }

}
