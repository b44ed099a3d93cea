/*
 * Drives a form that creates (mode 1) or views and edits (mode 2) a passport record: name, number,
 * validity date, front and back pictures, plus a separate stored path kept in imagePath. bindViews
 * wires the inputs, and in mode 2 it loads the record on a worker thread and fills the form on the
 * UI thread, writing corrected picture paths back to the store. Saving starts in onSaveClick. With
 * pictures, SaveTask first resolves each picture to a vault file and then picks the front and back
 * paths; without pictures, the fields are written directly. PassportDao writes run on plain
 * threads, and their outcome returns through runOnUiThread dialogs.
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
import android.os.Process;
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

import app.common.util.MediaFileManager;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.safebox.storage.FileSecureImage;
import app.accounts.AddPictureAdapter;
import app.gallery.account.AccountDataProvider;
import app.image.CacheManager;
import app.account.PassportDao;
import app.account.model.PassportInfo;
import app.account.model.PictureItem;
import app.ui.decoration.DividerDecoration;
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

/**
 * Holds every view and state field itself. The constructor must run before bindViews, and
 * bindViews before any method that touches the inputs or the adapter. It is the StringCallback
 * that the date picker reports to.
 */
public class PassportEditPresenter implements StringCallback
{

	/**
	 * 1 makes a save insert a new record. 2 makes it update the record at accountId and starts the
	 * form read-only. Other values save nothing.
	 */
	public int mode;
	/**
	 * Passed to the picture adapter and used as the group key in AccountDataProvider when a record
	 * is added or renamed.
	 */
	public int storeId;
	/**
	 * -1 marks a record not yet stored, which changes onImagePathChanged and deleteTempImage.
	 */
	public long accountId;

	/**
	 * Finds the views in the given layout and attaches listeners. It creates the picture adapter
	 * with an empty list, so mode and storeId must already be set. In mode 2 it locks the form and
	 * starts loading the record.
	 */
	@SuppressLint("ClickableViewAccessibility") public void bindViews(View layout)
	{
		nameLayout = layout.findViewById(R.id.textinputlayout_passportname);
		nameInput = layout.findViewById(R.id.input_passport_name);
		nameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String message = "charSequence=" + charSequence + " i=" + i + " i1=" + i1 + " i2=" + i2;
				// An empty name shows the error on the layout and disables saving. Any other text
				// clears the error and enables saving, so the button tracks the name field on
				// every keystroke.
				if (charSequence == null || charSequence.length() < 1) {
					nameLayout.setError(activity.getResources().getString(R.string.member_null_tip));
					nameLayout.setErrorEnabled(true);
					disableSaveButton();
				} else {
					nameLayout.setError(null);
					nameLayout.setErrorEnabled(false);
					enableSaveButton();
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable != null && editable.length() > 0)
					enableSaveButton();
				VaultUtils.setFullscreen(activity);
			}
		});
		numberLayout = layout.findViewById(R.id.textinputlayout_passport_number);
		numberInput = layout.findViewById(R.id.input_passport_number);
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
		validityInput = layout.findViewById(R.id.input_passport_term_of_validity);
		validityInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning true on ACTION_DOWN consumes the touch, so the date picker opens in
				// place of normal editing. The focus listener below covers focus that arrives
				// without a touch. The picked value comes back through onValueReady.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					VaultUtils.showDatePicker(activity, validityInput.getText().toString(), PassportEditPresenter.this);
					return true;
				}
				return false;
			}
		});
		validityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					VaultUtils.showDatePicker(activity, validityInput.getText().toString(), PassportEditPresenter.this);
				}
			}
		});
		saveButton = layout.findViewById(R.id.btn_save_info);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In mode 2 the same button toggles. While its label equals edit_label, which
				// disableInput sets, a click unlocks the inputs and the pictures. After
				// enableInput changes the label, the next click saves.
				if (mode == 2 && saveButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))) {

					enableInput();
					pictureAdapter.setEditable(true);
				} else
					onSaveClick();
			}
		});

		pictureList = layout.findViewById(R.id.picture_list);
		// When there is more than one picture, the list height is computed from the first child.
		// For example, a 300 px child and 2 items give (300 + 50) * 2 = 700 px, where 50 matches
		// the divider spacing below. With zero or one item, the default measurement runs with 50
		// added to the height spec. An IndexOutOfBoundsException is only printed.
		LinearLayoutManager managerPF = new LinearLayoutManager(activity) {
			// Measures the list tall enough to show every picture
			@Override public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
				int count = pictureAdapter.getItemCount();
				int height, width;
				try {
					if (count > 1) {
						if (state.getItemCount() <= 0) {
							setMeasuredDimension(widthSpec, heightSpec);
						} else {
							View view = recycler.getViewForPosition(0);
							measureChild(view, widthSpec, heightSpec);
							width = View.MeasureSpec.getSize(widthSpec);
							height = view.getMeasuredHeight();

							setMeasuredDimension(width, (height + 50) * count);
						}
					} else {
						super.onMeasure(recycler, state, widthSpec, heightSpec + 50);
					}
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}

		};
		pictureList.setHasFixedSize(false);
		pictureList.setLayoutManager(managerPF);
		pictureList.setItemAnimator(new DefaultItemAnimator());
		pictureList.addItemDecoration(new DividerDecoration(50, activity, 1, R.drawable.divider_mileage));

		// The adapter starts empty. populateForm, or a camera result, adds pictures to it later.
		pictureAdapter = new AddPictureAdapter(activity, new ArrayList<PictureItem>(), mode, storeId);
		pictureList.setAdapter(pictureAdapter);

		// Mode 2 starts read-only. disableInput also relabels the save button to edit_label, which
		// the click toggle depends on.
		if (mode == 2) {
			disableInput();

			loadAccountAsync();
		}
	}

	/**
	 * Runs the store read off the UI thread. The UI work is handed back inside loadAccountInfo.
	 */
	public void loadAccountAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadAccountInfo();
			}
		}).start();
	}

	/**
	 * Reads the record by accountId. Only a non-null result reaches populateForm, on the UI
	 * thread, so a missing record simply leaves the form empty.
	 */
	private void loadAccountInfo() {
		passportInfo = PassportDao.getPassport(activity, accountId);
		if(activity != null && passportInfo != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					populateForm();
				}
			});
	}

	/**
	 * Writes the current imagePath, which may be null, back as the record's audio path for
	 * accountId. It runs on a worker thread.
	 */
	private void downloadFirstImage() {
		PassportDao.updateAudioPath(activity, String.valueOf(accountId), imagePath);
	}

	public MainActivity activity;
	public TextInputLayout nameLayout;
	public TextInputEditText nameInput;
	public TextInputLayout numberLayout;
	public TextInputEditText numberInput;
	public TextInputEditText validityInput;
	public RecyclerView pictureList;
	public AddPictureAdapter pictureAdapter;
	public RoundButton saveButton;
	/**
	 * Created in onSaveClick. saveAccount and updateAccount call isShowing on it without a null
	 * check, so they rely on onSaveClick having set it.
	 */
	public ProgressDialog progressDialog = null;
	public PassportInfo passportInfo = null;
	public DetailAccountFragment fragment;
	/**
	 * Last system UI flags applied when a result dialog is dismissed.
	 */
	public int savedUiFlags;
	/**
	 * Holds the record's audio path. It is written into the record on insert and update, and is
	 * nulled after a successful edit, a reset or a destroy.
	 */
	public String imagePath = null;
	/**
	 * Set when imagePath changes before the record exists, and cleared once an insert succeeds.
	 */
	public boolean pendingRefresh = false;

	/**
	 * True from SaveTask.onPreExecute until it finishes or aborts in onPostExecute.
	 */
	public boolean uploading = false;
	/**
	 * Read by SaveTask. While it is set, remaining pictures are skipped and onPostExecute returns
	 * without saving.
	 */
	public boolean paused;
	/**
	 * Receives the resolved audio path in populateForm. It must be set before populateForm runs on
	 * a record with a non-empty audio path.
	 */
	public ResultCallback pathHolder;
	/**
	 * Told the last imagePath whenever resetForm or destroyAdapter clears the form.
	 */
	public PathListener listener;

	public PassportEditPresenter(MainActivity activity, int mode, int storeId, long accountId, RoundButton saveButton, DetailAccountFragment fragment) {
		this.activity = activity;
		this.mode = mode;
		this.storeId = storeId;
		this.accountId = accountId;
		this.saveButton = saveButton;
		this.fragment = fragment;
	}



	/**
	 * Fills the form from passportInfo. For each stored path, a non-empty result from
	 * VaultUtils.getSecuredPath replaces the stored path, and a file that does not exist is
	 * dropped. When either happens, the corrected values are written back to the record on a
	 * worker thread. A null passportInfo shows a toast and pops the fragment with "failed".
	 */
	public final void populateForm() {

		if (passportInfo != null) {
			imagePath = passportInfo.getAudioPath();
			if (!TextUtils.isEmpty(imagePath)) {

				// A secured path both replaces the stored one and forces a write-back, even when
				// the file exists.
				String temp = VaultUtils.getSecuredPath(activity, imagePath);
				boolean download = false;
				if (!TextUtils.isEmpty(temp)) {
					imagePath = temp;
					download = true;
				}

				final File file = new File(imagePath);
				// If the file is missing and there is no secured path, imagePath becomes null, so
				// the record's audio path is cleared. With a secured path, that path is written
				// instead.
				if (!file.exists() || download) {
					if (!download)
						imagePath = null;
					new Thread(new Runnable() {
						@Override
						public void run() {
							downloadFirstImage();
						}
					}).start();
				}
				pathHolder.onResult(imagePath);
			}

			nameInput.setText(passportInfo.getName());
			numberInput.setText(passportInfo.getPassportNumber());
			validityInput.setText(passportInfo.getTermOfValidity());
			String front, back;

			String temp;

			// This download flag is separate from the audio one above and covers both pictures. It
			// is set by a secured path or by a missing file for either side.
			String path = passportInfo.getPhotoPath();
			boolean download = false;
			if (!TextUtils.isEmpty(path)) {
				temp = VaultUtils.getSecuredPath(activity, path);
				if (!TextUtils.isEmpty(temp)) {
					path = temp;
					download = true;
				}
				final File file = new File(path);
				// A missing front file is dropped and stored as null. The adapter is given the
				// secured path when there is one.
				if (TextUtils.isEmpty(path) || !file.exists() || !file.isFile()) {
					path = null;
					download = true;

				} else {
					pictureAdapter.addPicture(new PictureItem(path, 1, true));
				}
				if (pictureAdapter.getPictures().size() > 0)
				{
					pictureAdapter.notifyDataSetChanged();
				}
			}
			// front stays null or empty when the record had no front path, or when its file was
			// missing.
			front = path;

			path = passportInfo.getBackPhotoPath();
			if (!TextUtils.isEmpty(path)) {

				temp = VaultUtils.getSecuredPath(activity, path);
				if (!TextUtils.isEmpty(temp)) {
					path = temp;
					download = true;
				}

				File file = new File(path);
				if (TextUtils.isEmpty(path) || !file.exists() || !file.isFile()) {
					path = null;
					download = true;
				} else {
					pictureAdapter.addPicture(new PictureItem(path, 2, true));
				}
				if (pictureAdapter.getPictures().size() > 0)
				{
					pictureAdapter.notifyDataSetChanged();
				}
			}
			back = path;

			// Writes the resolved front and back paths, with null for dropped files, back into the
			// record in one call.
			if (download) {

				final String front1 = front;
				final String back1 = back;
				new Thread(new Runnable() {
					@Override
					public void run() {
						fetchPictures(front1, back1);
					}
				}).start();
			}
		} else {
			// Only reachable by calling populateForm directly, because loadAccountInfo skips the
			// call when the record is null.
			Toast.makeText(ThisApplication.getInstance(), "Data isn't exist!", Toast.LENGTH_SHORT).show();
			fragment.popBackWithResult(fragment.getView(), "failed");
		}
	}

	/**
	 * Stores the front path in the second argument and the back path in the third.
	 */
	private void fetchPictures(String second, String third) {
		PassportDao.updatePhotoPaths(activity, String.valueOf(accountId), second, third);
	}

	/**
	 * Runs the insert on a new thread. The UI reaction is posted back from createAccount.
	 */
	public final void startCreateAccount(final String account, final String member, final String dueDate, final String second, final String third) {
		new Thread(new Runnable() {
			public void run() {
				createAccount(account, member, dueDate, second, third);
			}
		}).start();
	}

	/**
	 * Inserts the record together with the current imagePath. A result of -1 counts as failure. On
	 * success it registers the new id under storeId and offers "add next", which resets the form,
	 * or "finish", which tears down the adapter and pops the fragment with "100". The progress
	 * dialog is closed by resetForm or destroyAdapter, not here.
	 */
	private void createAccount(String account, String member, String dueDate, String cardImage, String codeImage) {
		long id = PassportDao.insertPassport(
				activity,
				account,
				member,
				dueDate,
				cardImage,
				codeImage,
				imagePath
		);

		if (id != -1) {
			pendingRefresh = false;
			AccountDataProvider.getInstance(activity).addChild(storeId, account, id);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new NxDialogBuilder(activity)
							.setMessage(activity.getResources().getString(R.string.sava_success_tip))
							.setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older
									// devices just hide the navigation bar.
									if (Build.VERSION.SDK_INT >= 19)
										savedUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									else
										savedUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									activity.getWindow().getDecorView().setSystemUiVisibility(savedUiFlags);
									resetForm();
									dialog.dismiss();
								}
							})
							.setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
							.setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener()
							{
								@Override public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= 19)
										savedUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									else
										savedUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									activity.getWindow().getDecorView().setSystemUiVisibility(savedUiFlags);
									destroyAdapter();
									dialog.dismiss();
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
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= 19)
										savedUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									else
										savedUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									activity.getWindow().getDecorView().setSystemUiVisibility((savedUiFlags));
									// hideProgress re-enables the save button, so the user can
									// retry after a failed insert.
									hideProgress();
									dialog.dismiss();
								}
							}).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
				}
			});
		}


	}

	/**
	 * Only request 103 with RESULT_OK does anything. It reads the picture type and file path from
	 * the "camerabundle" bundle extra and appends a new picture. A missing bundle would throw
	 * here.
	 */
	public void onActivityResultHandler(int requestCode, int resultCode, Intent data) {

		if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
			// nothing to handle for this request
		} else if (requestCode == 103 && resultCode == Activity.RESULT_OK)
		{
			int type = data.getBundleExtra("camerabundle").getInt("picture_type");
			String pictstackPath = data.getBundleExtra("camerabundle").getString("camera_result");

			pictureAdapter.addPicture(new PictureItem(pictstackPath, type, true));
			pictureAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks the presenter paused so that a running SaveTask stops and skips the save.
	 */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;

	}

	/**
	 * Disabled and recoloured grey together, so the button's look matches its state.
	 */
	public final void disableSaveButton() {
		saveButton.setEnabled(false);
		saveButton.setTextColor(activity.getResources().getColor(R.color.grey));
	}

	public final void enableSaveButton() {
		saveButton.setEnabled(true);
		saveButton.setTextColor(activity.getResources().getColor(R.color.white));
	}

	public void setPathHolder(ResultCallback pathHolder) {
		this.pathHolder = pathHolder;
	}

	public void setListener(PathListener listener) {
		this.listener = listener;
	}

	/**
	 * Ignores empty paths and paths equal to the current one, compared without case. Before the
	 * record exists, the new path is only kept and is written later by createAccount. Otherwise it
	 * is written to the record at once on a worker thread.
	 */
	public void onImagePathChanged(String path) {
		if (TextUtils.isEmpty(path))
			return;
		if (path.equalsIgnoreCase(imagePath))
			return;
		imagePath = path;
		if (accountId == -1) {
			pendingRefresh = true;
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadImageOnChange();
			}
		}).start();
	}

	private void downloadImageOnChange() {
		PassportDao.updateAudioPath(activity, String.valueOf(accountId), imagePath);
	}

	/**
	 * Writes all fields and imagePath to the record with the given id, on the calling worker
	 * thread. A result of -1 counts as failure. On success the child under storeId is renamed to
	 * the new name, and confirming the dialog returns the form to read-only mode.
	 */
	private void updateAccount(final long id, final String account, final String member, final String dueDate, final String cardImage, final String codeImage) {
		long result = PassportDao.updatePassport(activity, String.valueOf(id), account, member, dueDate, cardImage, codeImage, imagePath);
		if (result != -1) {
			AccountDataProvider.getInstance(activity).renameChild(storeId, account, id);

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
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= 19)
										savedUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									else
										savedUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									activity.getWindow().getDecorView().setSystemUiVisibility((savedUiFlags));

									// Cleared so a later edit does not write this audio path again
									// unless onImagePathChanged sets a new one.
									imagePath = null;
									disableInput();
									dialog.dismiss();
								}
							})
							.setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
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
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= 19)
										savedUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									else
										savedUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									activity.getWindow().getDecorView().setSystemUiVisibility((savedUiFlags));

									hideProgress();
									dialog.dismiss();
								}
							}).setButtonBackground(R.id.button1, R.drawable.button_large_red_bg).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
				}
			});
		}
	}

	/**
	 * Shared by every failure path. It closes and drops the progress dialog and re-enables saving.
	 */
	public final void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		enableSaveButton();
	}

	/**
	 * Called by the date picker opened from the validity field.
	 */
	@Override
	public void onValueReady(String value) {
		validityInput.setText(value);
	}

	/**
	 * Prepares the form for another new record. It empties the inputs and pictures, focuses the
	 * name field with the keyboard forced visible, and disables saving until a name is typed. The
	 * listener is told the old imagePath before it is cleared.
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
		validityInput.setText(null);
		disableSaveButton();

		pictureAdapter.clearPictures();
		pictureAdapter.notifyDataSetChanged();

		if (listener != null)
		{
			listener.onPathChanged(imagePath);
		}
		imagePath = null;
	}

	/**
	 * Used when leaving after a create. pictureAdapter becomes null here, so afterwards only
	 * disableInput, which checks for null, may touch the adapter.
	 */
	public final void destroyAdapter() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		pictureAdapter.clearPicturesQuietly();
		pictureAdapter = null;

		if (listener != null)
		{
			listener.onPathChanged(imagePath);
		}
		imagePath = null;
	}

	/**
	 * An invalid name leaves the button enabled and stops. Otherwise the button is disabled and a
	 * progress dialog is shown. With pictures, SaveTask resolves them before saving. Without
	 * pictures, mode 1 inserts or mode 2 updates with null picture paths.
	 */
	public void onSaveClick() {
		if (!isNameValid()) {
			Toast.makeText(ThisApplication.getInstance(), "Save information failed", Toast.LENGTH_LONG).show();
			enableSaveButton();
			return;
		}

		disableSaveButton();

		progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Creating Account...");
		progressDialog.show();
		if (pictureAdapter.getPictures().size() > 0) {
			new SaveTask(this).execute();
		} else {
			String account = nameInput.getText().toString();
			String member = numberInput.getText().toString();
			String dueDate = validityInput.getText().toString();
			if (mode == 1)
				startCreateAccount(account, member, dueDate, null, null);
			else if (mode == 2)
				saveAccount(accountId, account, member, dueDate, null, null);
		}
	}

	/**
	 * Resolves the adapter's pictures to vault file paths before a save. It holds the presenter
	 * only weakly, so a presenter that has been collected ends the task without effect. paths[i]
	 * lines up with picture i. cancelled and paths decide in onPostExecute whether a save happens.
	 */
	public static class SaveTask extends AsyncTask<Void, Object, Object> {
		public SecureVault secureSpace = null;
		public boolean cancelled;
		public String[] paths;
		public WeakReference<PassportEditPresenter> presenterRef;

		public SaveTask(PassportEditPresenter presenter) {
			presenterRef = new WeakReference<>(presenter);
		}

		@Override
		public Object doInBackground(Void... voids) {
			PassportEditPresenter presenter = presenterRef.get();
			Exception exception = null;
			if (presenter == null)
				return null;
			// Runs at the lowest thread priority so that vault lookups and deletes yield to the
			// UI.
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

			// If no cache or current vault can be found, it returns null with paths still null, so
			// onPostExecute only hides the progress and clears uploading.
			if (secureSpace == null) {
				VaultManager vaultManager;
				try {
					CacheManager.getInstance();
					vaultManager = CacheManager.getCache();
				} catch (SecureSpaceException e) {
					return null;
				}
				secureSpace = vaultManager.getCurrentVault();
				if (secureSpace == null) {
					return null;
				}
			}

			List<PictureItem> list = presenter.pictureAdapter.getPictures();

			int size = list.size();
			if (size > 0 && paths == null)
				paths = new String[size];

			// Walks from the last picture to the first. Indexes into paths stay aligned with the
			// list, so the order does not change the result.
			for (int i = size - 1, progress = 0; i >= 0; i--) {
				PictureItem pictureItem = list.get(i);
				// Once paused or cancelled, each remaining picture posts hideProgress and is
				// skipped.
				if (presenter.paused || cancelled) {

					presenter.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							presenter.hideProgress();
						}
					});
					continue;
				}

				String secureSpacePath = pictureItem.getPath();

				// Pictures already stored keep their own path and are not looked up or deleted.
				if (pictureItem.isStored()) {
					paths[i] = secureSpacePath;
					continue;
				}

				String saveFilePath;

				try {
					// The item's path is looked up by name in the vault. When no image matches, a
					// toast is shown and paths[i] stays null.
					FileSecureImage image = (FileSecureImage) secureSpace.getImageByName(secureSpacePath);
					if (image == null) {
						presenter.activity.runOnUiThread(() -> Toast.makeText(ThisApplication.getInstance(), "This image is not exist.", Toast.LENGTH_SHORT).show());
						continue;
					} else {
						saveFilePath = image.getFile().getAbsolutePath();
						paths[i] = saveFilePath;
						pictureItem.setStored(true);
					}
				} catch (SecureSpaceException e) {
					// A vault error records the exception and sets cancelled. The remaining
					// pictures are skipped and no save follows.
					exception = e;
					e.getMessage();
					cancelled = true;
					continue;
				} catch (RuntimeException re) {
					// A RuntimeException is only logged, and the picture is skipped without
					// deleting it.
					re.printStackTrace();
					re.getMessage();
					continue;
				}

				// Only after a successful vault lookup is the file at the item's path deleted.
				// When the delete returns 0, a media scan is broadcast for that path.
				int result = MediaFileManager.deleteFileByPath(secureSpacePath);

				if (result == 0) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(secureSpacePath)));
					presenter.activity.sendBroadcast(intent);
				}

				// onProgressUpdate is empty, so these two updates have no visible effect.
				publishProgress(++progress);

				publishProgress(pictureItem);
			}
			// Null unless a SecureSpaceException happened. onPostExecute ignores the value and
			// checks cancelled instead.
			return exception;
		}

		@Override
		public void onPostExecute(Object o) {
			PassportEditPresenter presenter = presenterRef.get();
			if (presenter == null)
				return;
			// A pause ends the task without saving and without clearing uploading.
			if (presenter.paused) {
				presenter.hideProgress();
				return;
			}
			if (cancelled || paths == null) {
				presenter.hideProgress();
				presenter.uploading = false;
				return;
			}

			String account = presenter.nameInput.getText().toString();
			String member = presenter.numberInput.getText().toString();
			String dueDate = presenter.validityInput.getText().toString();

			List<PictureItem> list = presenter.pictureAdapter.getPictures();
			String cardImage = null, codeImage = null;
			int size = list.size();
			// Type 1 fills cardImage and any other type fills codeImage; the last match of each
			// wins. For example, pictures [type 2, type 1] with paths [b, a] give cardImage a and
			// codeImage b.
			if (size != 0) {
				for (int i = 0; i < size; i++) {
					PictureItem pictureItem = list.get(i);
					int type = pictureItem.getType();
					if (type == 1)
						cardImage = paths[i];
					else
						codeImage = paths[i];
				}
			}

			if (presenter.mode == 1)
				presenter.startCreateAccount(account, member, dueDate, cardImage, codeImage);
			else if (presenter.mode == 2)
				presenter.saveAccount(presenter.accountId, account, member, dueDate, cardImage, codeImage);
			presenter.uploading = false;
		}

		@Override
		public void onPreExecute() {
			PassportEditPresenter presenter = presenterRef.get();
			if (presenter == null)
				return;
			// Resetting cancelled lets a reused task object run again.
			presenter.uploading = true;
			cancelled = false;
		}

		@Override
		public void onProgressUpdate(Object... values) {
		}
	}

	/**
	 * Reads the stored record by accountId, not by id, on the calling thread. If all five fields
	 * match, treating null and empty as equal, it skips the write, reports success and returns to
	 * read-only mode. Otherwise updateAccount runs on a new thread. A missing record would make
	 * tempData null here.
	 */
	public final void saveAccount(final long id, final String account, final String member, final String dueDate, final String cardImage, final String codeImage) {
		PassportInfo tempData = PassportDao.getPassport(activity, accountId);
		if (
				VaultUtils.equalsOrBothEmpty(account, tempData.getName())
						&& VaultUtils.equalsOrBothEmpty(member, tempData.getPassportNumber())
						&& VaultUtils.equalsOrBothEmpty(dueDate, tempData.getTermOfValidity())
						&& VaultUtils.equalsOrBothEmpty(cardImage, tempData.getPhotoPath())
						&& VaultUtils.equalsOrBothEmpty(codeImage, tempData.getBackPhotoPath())

				) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(ThisApplication.getInstance(),
					ThisApplication.getInstance().getResources().getString(R.string.edit_success_tip),
					Toast.LENGTH_SHORT).show();
			// disableInput also re-enables the save button that onSaveClick disabled.
			disableInput();
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				updateAccount(id, account, member, dueDate, cardImage, codeImage);
			}
		}).start();
	}

	/**
	 * Only the name is required. The error is shown on the input itself, while the text watcher
	 * above uses the layout.
	 */
	public boolean isNameValid() {
		boolean valid = true;

		if (TextUtils.isEmpty(nameInput.getText().toString())) {
			nameInput.setError(activity.getResources().getString(R.string.member_null_tip));
			valid = false;
		} else {
			nameInput.setError(null);
		}

		return valid;
	}

	/**
	 * Deletes imagePath only for a record that was never stored (accountId -1), so a stored
	 * record's file is left untouched.
	 */
	public void deleteTempImage() {
		if (accountId != -1)
			return;
		if (imagePath != null)
			MediaFileManager.deleteFileByPath(imagePath);
	}

	/**
	 * Puts the form into read-only mode. The save button stays enabled but is labelled edit_label,
	 * which the click handler treats as "unlock". The fragment's view must exist, because the
	 * record button is found in it.
	 */
	public void disableInput() {
		nameInput.setEnabled(false);
		numberInput.setEnabled(false);
		validityInput.setEnabled(false);
		enableSaveButton();
		saveButton.setText(activity.getResources().getString(R.string.edit_label));
		AudioRecordButton recordButton = fragment.getView().findViewById(R.id.em_tv_btn);
		recordButton.setRoundButton(activity.getResources().getString(R.string.edit_label));
		if (pictureAdapter != null && pictureAdapter.getItemCount() > 0) {
			pictureAdapter.setEditable(false);
			pictureAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Tells the listener the last imagePath when the form is reset or destroyed.
	 */
	public interface PathListener {
		void onPathChanged(String path);
	}

	/**
	 * Unlocks the text fields and relabels both buttons to sava_info. Picture editing is switched
	 * on separately by the save button's click handler.
	 */
	public void enableInput() {
		nameInput.setEnabled(true);
		numberInput.setEnabled(true);
		validityInput.setEnabled(true);
		saveButton.setText(activity.getResources().getString(R.string.sava_info));
		AudioRecordButton recordButton = fragment.getView().findViewById(R.id.em_tv_btn);
		recordButton.setRoundButton(activity.getResources().getString(R.string.sava_info));
	}
}
