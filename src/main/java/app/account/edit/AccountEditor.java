/*
 * Drives one form that creates (mode 1) or views and edits (mode 2) an email account record with a
 * name, address, password, front and back pictures and one extra file path. bindViews wires the
 * inputs, the save button and the picture list. In mode 2 it locks the form and loads the record
 * on a worker thread, and populateFields then fills the views on the UI thread. save validates the
 * input and shows a progress dialog. When pictures are attached it first runs ImageLoadTask to
 * resolve their vault paths, then inserts or updates through EmailAccountDb on a worker thread and
 * reports the outcome in a dialog. Fields such as picturePath, paused and progressDialog are
 * shared between the UI thread and these worker threads.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.EmailAccountDb;
import app.account.model.AccountRecord2;
import app.account.model.PictureItem;
import app.accounts.AddPictureAdapter;
import app.gallery.account.AccountDataProvider;
import app.common.util.MediaFileManager;
import app.ui.decoration.DividerDecoration;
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

public class AccountEditor {
	/**
	 * 1 means a new record is being added and 2 means an existing one is shown read-only until the
	 * Edit tap; save and ImageLoadTask branch on exactly these two values.
	 */
	public int mode;
	public int groupId;
	/**
	 * -1 marks an account not yet stored; onPicturePathChanged and cleanupTempFile test for it.
	 */
	public long accountId;
	public ProgressDialog progressDialog = null;
	public RecyclerView pictureList;
	public AddPictureAdapter pictureAdapter;
	public TextInputEditText nameInput;
	public TextInputLayout nameLayout;
	public TextInputEditText addressInput;
	public TextInputLayout addressLayout;
	public TextInputEditText passwordInput;
	public RoundButton saveButton;
	public MainActivity activity;
	public DetailAccountFragment fragment;
	public AccountRecord2 accountRecord = null;
	/**
	 * Path written to the record's audio path column; set by onPicturePathChanged or
	 * populateFields, and cleared after a successful edit, a form reset or destroyEditor.
	 */
	public String picturePath = null;
	public PathCallback pathCallback;
	public ResultCallback pictureSelector;
	/**
	 * Set when a path arrives before the account has an id; insertAccount clears it after a
	 * successful insert.
	 */
	public boolean pendingFetch = false;
	/**
	 * True only between ImageLoadTask.onPreExecute and onPostExecute.
	 */
	public boolean saving = false;
	/**
	 * Toggled by onPause/onResume and checked by ImageLoadTask before each picture, so leaving the
	 * screen stops the save.
	 */
	public boolean paused;
	public int uiVisibility;
	public AccountEditor(MainActivity activity, int mode, int groupId, long accountId, RoundButton save, DetailAccountFragment df) {
		this.activity = activity;
		this.mode = mode;
		this.groupId = groupId;
		this.accountId = accountId;
		this.saveButton = save;
		this.fragment = df;
	}
	/**
	 * Runs on the thread from startLoad so the database read stays off the UI thread;
	 * populateFields touches views, so it is posted back. A null record posts nothing.
	 */
	private void loadAccountRecord() {
		accountRecord = EmailAccountDb.getAccount(activity, accountId);
		if (activity != null && accountRecord != null) {
			activity
					.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							populateFields();
						}
					});
		}
	}
	/**
	 * Called on a worker thread; stores the current picturePath, which populateFields may have
	 * replaced with a vault path or set to null.
	 */
	private void downloadPicture() {
		EmailAccountDb.updateAudioPath(activity, String.valueOf(accountId), picturePath);
	}
	/**
	 * Writes both picture paths at once, so a null argument clears that column.
	 */
	private void updatePictures(String front, String back) {
		EmailAccountDb.updatePhotoPaths(activity, String.valueOf(accountId), front, back);
	}
	private void refreshPicture() {
		EmailAccountDb.updateAudioPath(activity, String.valueOf(accountId), picturePath);
	}
	/**
	 * Each call starts its own thread; save disables the button first so one tap leads to one
	 * insert.
	 */
	public final void addAccountInBackground(String name, String address, String password, String front, String back) {
		new Thread(() -> insertAccount(name, address, password, front, back)).start();
	}
	/**
	 * Runs on the worker thread started by editAccount. A return of -1 from updateAccount counts
	 * as failure; any other value renames the entry under groupId and shows the success dialog. It
	 * expects progressDialog to have been created by save.
	 */
	private void updateAccountInBackground(final long accountId,final String mail_name,final String mail_address,final String mail_password,String front,String back) {
		String account_id = String.valueOf(accountId);
		long id = EmailAccountDb.updateAccount(activity,account_id,mail_name,mail_address,mail_password,front,back,picturePath);
		if (id != -1) {
			AccountDataProvider.getInstance(activity).renameChild(groupId, mail_name, accountId);

			activity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							new NxDialogBuilder(activity).
									setTitle(activity.
											getResources().
											getString(R.string.edit_success_tip))
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int arg1) {
											// From API 19 the immersive flag is added so the bars
											// stay hidden after the dialog closes; older versions
											// only hide navigation.
											if (Build.VERSION.SDK_INT >= 19) {
												uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											} else {
												uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											}
											activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
											// The path is now saved with the record, so it is
											// dropped before the form returns to read-only.
											picturePath = null;
											disableEditing();
											dialog.dismiss();
										}
									})
									.setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
									.setCancelable(true)
									.setCanceledOnTouchOutside(false)
									.getDialog().show();
						}
					});

		} else {

			activity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							new NxDialogBuilder(activity).
									setTitle(activity.
											getResources().
											getString(R.string.save_failed_tip))
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int arg1) {
											if (Build.VERSION.SDK_INT >= 19) {
												uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											} else {
												uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											}
											activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
											// Re-enables the save button so the user can retry
											// after a failed update.
											dismissProgress();
											dialog.dismiss();
										}
									})
									.setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
									.setCancelable(true)
									.setCanceledOnTouchOutside(false)
									.getDialog().show();
						}
					});

		}
	}

	/**
	 * Runs on a worker thread. The current picturePath is stored with the new row, which is how a
	 * path deferred by onPicturePathChanged (accountId -1) gets saved. On success the progress
	 * dialog stays open until one of the two dialog buttons closes it.
	 */
	private void insertAccount(final String name,final String address,final String password,final String front,final String back) {

		long id = EmailAccountDb.insertAccount(activity,name,address,
				password,front,back,picturePath);


		if (id != -1) {
			this.pendingFetch = false;
			// The new row id from the insert becomes the child id under groupId.
			AccountDataProvider.getInstance(activity).addChild(groupId, name, id);
			activity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {

							new NxDialogBuilder(activity).
									setMessage(activity.
											getResources().
											getString(R.string.sava_success_tip))
									.setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int arg1) {
											if (Build.VERSION.SDK_INT >= 19) {
												uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											} else {
												uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											}
											activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
											// Resets the form for another entry; clearFormFields
											// also closes the progress dialog.
											clearFormFields();
											dialog.dismiss();
										}
									})
									.setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
									.setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int arg1) {

											if (Build.VERSION.SDK_INT >= 19) {
												uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											} else {
												uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											}
											activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);

											// Releases the adapter and hands picturePath to the
											// callback before the fragment pops with result "100".
											destroyEditor();
											dialog.dismiss();

											fragment.popBackWithResult(fragment.getView(), "" + 100);

										}
									})
									.setCancelable(true)
									.setCanceledOnTouchOutside(false)
									.getDialog().show();
						}
					});

		} else {
			activity.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {

							new NxDialogBuilder(activity).
									setTitle(activity.
											getResources().
											getString(R.string.save_failed_tip))
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int arg1) {
											if (Build.VERSION.SDK_INT >= 19) {
												uiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											} else {
												uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
											}
											activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
											dismissProgress();
											dialog.dismiss();
										}
									})
									.setButtonBackground(R.id.button1, R.drawable.button_large_red_bg)
									.setCancelable(true)
									.setCanceledOnTouchOutside(false)
									.getDialog().show();
						}
					});

		}
	}
	/**
	 * Unlocks the text fields and sets both the save button and the record button to the save
	 * label. The save click handler compares this text to decide between unlocking and saving.
	 */
	public void enableEditing() {
		nameInput.setEnabled(true);
		addressInput.setEnabled(true);
		passwordInput.setEnabled(true);
		saveButton.setText(activity.getResources().getString(R.string.sava_info));
		AudioRecordButton rb = fragment.getView().findViewById(R.id.em_tv_btn);
		rb.setRoundButton(activity.getResources().getString(R.string.sava_info));
	}
	/**
	 * Must run before any other method that touches views or pictureAdapter, because it looks up
	 * every view and creates the adapter. In mode 2 it locks the form and starts loading the
	 * record.
	 */
	public void bindViews(View view) {
		nameLayout =   view.findViewById(R.id.textinputlayout_email_name);
		nameInput = view.findViewById(R.id.input_email_name);
		nameInput
				.addTextChangedListener(
						new TextWatcher() {
							public void afterTextChanged(Editable paramAnonymousEditable) {
								VaultUtils.setFullscreen(activity);
							}
							public void beforeTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3) {
							}
							public void onTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3) {
								String tmp = "charSequence=" + paramAnonymousCharSequence + " i=" + paramAnonymousInt1 + " i1=" + paramAnonymousInt2 + " i2=" + paramAnonymousInt3;
								// A non-empty name clears the error and enables save, and an empty
								// one shows an error and disables it. The password watcher toggles
								// the same button, so the field edited last decides: typing a name
								// and then clearing the password leaves save disabled.
								if ((paramAnonymousCharSequence != null) && (paramAnonymousCharSequence.length() >= 1)) {
									nameLayout.setError(null);
									nameLayout.setErrorEnabled(false);

									enableSaveButton();
									return;
								}
								nameLayout.setError(activity.getResources().getString(R.string.member_null_tip));

								nameLayout.setErrorEnabled(true);

								disableSaveButton();
							}
						});


		addressLayout = view.findViewById(R.id.textinputlayout_email_address);
		addressInput =   view.findViewById(R.id.input_email_address);
		addressInput
				.addTextChangedListener(
						new TextWatcher() {
							public void afterTextChanged(Editable s) {
								VaultUtils.setFullscreen(activity);
							}
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								// Address errors show while typing but never change the save
								// button; validateInput checks the address again when saving.
								if((s!=null)&&!Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
									addressLayout.setError(activity.getResources().getString(R.string.email_address_error_tip));
									addressLayout.setErrorEnabled(true);
								}else {
									addressLayout.setError(null);
									addressLayout.setErrorEnabled(false);
								}
							}
						});


		passwordInput =  view.findViewById(R.id.input_email_password);
		passwordInput
				.addTextChangedListener(
						new TextWatcher() {
							public void afterTextChanged(Editable paramAnonymousEditable) {
								VaultUtils.setFullscreen(activity);
							}
							public void beforeTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3) {
							}
							public void onTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3) {
								if ((paramAnonymousCharSequence != null) && (paramAnonymousCharSequence.length() > 0)) {
									enableSaveButton();
									return;
								}
								disableSaveButton();
							}
						});
		saveButton.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View paramAnonymousView) {
						// In mode 2 the button doubles as Edit: when its text matches the edit
						// label (case-insensitive), a tap unlocks the fields and pictures instead
						// of saving.
						if ((AccountEditor.this.mode == 2) && (AccountEditor.this.saveButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label)))) {
							enableEditing();
							pictureAdapter.setEditable(true);
							return;
						}
						save();
					}
				});

		pictureList =   view.findViewById(R.id.picture_list);
		// With more than one picture, the height is the first child's measured height plus 50 for
		// each item. For a 200 px child and 3 items that gives (200+50)*3 = 750. With zero or one
		// picture it defers to the default measure with 50 added to heightSpec. An index error
		// from getViewForPosition is only logged.
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity) {
			@Override
			public void onMeasure(RecyclerView.Recycler recycler,
								  RecyclerView.State state,
								  int widthSpec, int heightSpec) {
				int cnt = pictureAdapter.getItemCount();
				try {
					if (cnt > 1) {
						if (state.getItemCount() <= 0) {
							setMeasuredDimension(widthSpec, heightSpec);
						} else {
							int size = View.MeasureSpec.getSize(widthSpec);
							View shadow = recycler.getViewForPosition(0);
							measureChild(shadow, widthSpec, heightSpec);
							int height = shadow.getMeasuredHeight();
							setMeasuredDimension(size, (height + 50) * cnt);
						}
					} else
						super.onMeasure(recycler, state, widthSpec,
								heightSpec + 50);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		};
		pictureList.setHasFixedSize(false);
		pictureList.setLayoutManager(layoutManager);
		pictureList.setItemAnimator(new DefaultItemAnimator());
		DividerDecoration groupLineDecor = new DividerDecoration(50,
				activity, 1,
				R.drawable.divider_mileage);
		pictureList.addItemDecoration(groupLineDecor);

		// The list starts empty; pictures come from populateFields or onActivityResult.
		List<PictureItem> pictureItems=new ArrayList();

		pictureAdapter = new AddPictureAdapter(activity, pictureItems,mode,groupId);
		pictureList.setAdapter(pictureAdapter);
		if (mode == 2) {
			disableEditing();
			startLoad();
		}
	}

	/**
	 * Loads off the UI thread; populateFields follows on the UI thread.
	 */
	public void startLoad() {
		new Thread(() -> loadAccountRecord()).start();
	}

	/**
	 * Runs on the UI thread. For each stored path, a non-empty vault path from getSecuredPath
	 * replaces the stored one and marks it for rewrite. A plain path whose file is missing becomes
	 * null and is also rewritten. pictureSelector is called without a null check, so
	 * setPictureSelector must come first when the record has a path.
	 */
	public final void populateFields() {
		if (accountRecord != null) {


			picturePath = accountRecord.getAudioFilePath();
			if (! TextUtils.isEmpty(picturePath)){
				String secureFileName = VaultUtils.getSecuredPath(activity, picturePath);
				boolean fullVersion = false;
				if (! TextUtils.isEmpty(secureFileName)) {
					fullVersion = true;
					picturePath = secureFileName;
				}
				File file = new File(picturePath);
				// Example: stored path "p" with no secured path. If the file exists, nothing is
				// written and the selector gets "p". If it is missing, picturePath becomes null,
				// null is written back and the selector gets null.
				if (! file.exists() || fullVersion) {
					if (! fullVersion) {
						picturePath = null;
					}
					new Thread(() -> downloadPicture()).start();
				}
				pictureSelector.onResult(picturePath);
			}
			nameInput.setText(accountRecord.getName());
			addressInput.setText(accountRecord.getEmailAddress());
			passwordInput.setText(accountRecord.getEmailPassword());
			String front = accountRecord.getPositivePhotoFilePath();
			boolean update = false;

			if (!TextUtils.isEmpty(front)) {
				String secureFileName = VaultUtils.getSecuredPath(activity, front);
				if (!TextUtils.isEmpty(secureFileName)) {
					front = secureFileName;
					update = true;
				}
				File file = new File(front);
				if (TextUtils.isEmpty(front) || ! (file.exists() && file.isFile())) {
					front = null;
					update = true;
				} else {
					// Type 1 marks the front picture and type 2 the back one; onPostExecute pairs
					// paths using these types.
					pictureAdapter.addPicture(
							new PictureItem(front,1,true));
				}
				if (pictureAdapter.getPictures().size() > 0) {
					pictureAdapter.notifyDataSetChanged();
				}
			}
			String back = accountRecord.getBackPhotoFilePath();
			if (! TextUtils.isEmpty(back)) {
				String secureFileName = VaultUtils.getSecuredPath(activity, back);
				if (! TextUtils.isEmpty(secureFileName)) {
					back = secureFileName;
					update = true;
				}
				File file = new File(back);
				if (TextUtils.isEmpty(back) || ! (file.exists() && file.isFile())) {
					back = null;
					update = true;
				} else {
					pictureAdapter.addPicture(
							new PictureItem(back,2,true));
				}
				if (pictureAdapter.getPictures().size() > 0) {
					pictureAdapter.notifyDataSetChanged();
				}
			}
			// One write stores both resolved paths, so a replaced or cleared front or back path is
			// saved even if the other is unchanged.
			if (update) {
				final String tempfront = front;
				final String tempback = back;
				new Thread(() -> updatePictures(tempfront, tempback)).start();
			}
		} else {
			// loadAccountRecord only posts this method for a non-null record, so this branch runs
			// only when it is called some other way.
			Toast.makeText(activity, "Data isn't exist!", Toast.LENGTH_SHORT).show();
			fragment.popBackWithResult(fragment.getView(), "failed");
		}
	}
	/**
	 * Request 103 with RESULT_OK expects a "camerabundle" extra holding the image path and its
	 * picture type. The new picture is added unstored, so a later save runs ImageLoadTask for it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 103){
			if ( resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getBundleExtra("camerabundle");

				String  imagePath = bundle.getString("camera_result");
				int type = bundle.getInt("picture_type");
				pictureAdapter.addPicture(
						new PictureItem(imagePath,type,true));
				pictureAdapter.notifyDataSetChanged();
			}
		}

	}
	/**
	 * Resolves each attached picture to an on-disk path before save writes the record. It holds
	 * the editor weakly and stops quietly if the editor has been collected.
	 */
	public static class ImageLoadTask extends AsyncTask<Void, Object, Object> {
		public WeakReference<AccountEditor> activityRef;
		public String[] paths;
		public boolean failed;
		public SecureVault secureStorage = null;

		public ImageLoadTask(AccountEditor activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public Object doInBackground(Void... paramVarArgs) {
			AccountEditor activity = activityRef.get();
			Exception error = null;
			if (activity == null) {
				return null;
			}
			// Lowest thread priority, so the vault lookups yield to the UI.
			android.os.Process.setThreadPriority(19);
			// A failure to get the cache or the current vault sets failed, and onPostExecute then
			// only closes the dialog.
			if (secureStorage == null) {
				VaultManager localVaultManager;
				try {
					CacheManager.getInstance();
					localVaultManager = CacheManager.getCache();
				} catch (SecureSpaceException localSecureSpaceException) {
					failed = true;
					return null;
				}
				secureStorage = localVaultManager.getCurrentVault();
				if (secureStorage == null) {
					failed = true;
					return null;
				}
			}
			List<PictureItem> pictures = activity.pictureAdapter.getPictures();
			int size = pictures.size();
			// paths is allocated once, indexed like the adapter list, so onPostExecute can pair
			// paths[i] with picture i.
			if (size > 0 && paths == null) {
				paths = new String[size];
			}
			int progress = 0;
			// Walks from last to first. Pictures already stored keep their path; others are looked
			// up by name in the vault. A hit stores the vault file's absolute path and marks the
			// picture stored; a miss shows a toast and leaves paths[i] null.
			for (int i = size - 1; i >= 0; i--) {
				PictureItem picture1 = pictures.get(i);
				if ((!activity.paused) && (!failed)) {
					String picturename = picture1.getPath();
					if (picture1.isStored()) {
						paths[i] = picturename;
					} else {
						try {
							FileSecureImage image = (FileSecureImage) secureStorage.getImageByName(picturename);
							if (image == null){
								activity.activity.runOnUiThread(() -> Toast.makeText(activity.activity, "This image is not exist.",
										Toast.LENGTH_SHORT).show());

							}else {
								paths[i] = image.getFile().getAbsolutePath();
								picture1.setStored(true);
							}
						} catch (SecureSpaceException localSecureSpaceException) {
							error = localSecureSpaceException;
							error.getMessage();
							failed = true;
							continue;
						} catch (RuntimeException localRuntimeException) {
							localRuntimeException.printStackTrace();
							localRuntimeException.getMessage();
						}
						// The source file is deleted only when the lookup stored it; a return of 0
						// triggers a media scan broadcast so the gallery drops the removed path.
						if (paths[i] != null && MediaFileManager.deleteFileByPath(picturename) == 0) {
							Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
									Uri.fromFile(new File(picturename)));
							activity.activity.sendBroadcast(intent);
						}
						// Progress is published but onProgressUpdate does nothing with it.
						progress++;
						publishProgress(new Object[]{progress});
						publishProgress(picture1);
					}
				} else {
					// Posted once for every picture left after a pause or failure; dismissProgress
					// does nothing after the first call except re-enable the button.
					activity.activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.dismissProgress();
						}
					});
				}
			}
			// onPostExecute ignores this value and relies on failed and paused instead.
			return error;

		}
		@Override
		public void onPostExecute(Object paramObject) {
			AccountEditor localAccountEditor = activityRef.get();
			if (localAccountEditor == null) {
				return;
			}
			// Pausing while pictures load, or a failed vault access, cancels the save. Only the
			// dialog is closed and the save button re-enabled.
			if (localAccountEditor.paused || failed) {
				localAccountEditor.dismissProgress();
				return;
			}
			String name = localAccountEditor.nameInput.getText().toString();
			String address = localAccountEditor.addressInput.getText().toString();

			String password = localAccountEditor.passwordInput.getText().toString();
			List<PictureItem> picture = localAccountEditor.pictureAdapter.getPictures();
			String front = null;
			String back = null;
			// Type 1 fills front and any other type fills back; with two pictures of one type the
			// later one wins. Example: types [2,1] with paths [a,b] give front b and back a.
			if (picture.size() != 0) {
				int len =picture.size();
				for (  int i =0;i<len;i++){
					PictureItem item1 = picture.get(i);
					if (item1.getType()==1){
						front = paths[i];
					}else {
						back = paths[i];
					}
				}
			}
			if (localAccountEditor.mode == 1) {
				localAccountEditor.addAccountInBackground(name, address, password, front, back);
			} else if (localAccountEditor.mode == 2) {
				localAccountEditor.editAccount(localAccountEditor.accountId, name, address, password, front, back);
			}
			// Cleared as soon as the write is handed off, even though the database work is still
			// running on another thread.
			localAccountEditor.saving = false;
		}
		@Override
		public void onPreExecute() {
			AccountEditor localAccountEditor = activityRef.get();
			if (localAccountEditor == null) {
				return;
			}
			// failed is reset so a reused task does not carry over an earlier failure.
			localAccountEditor.saving = true;
			failed = false;
		}
		@Override
		public void onProgressUpdate(Object... paramVarArgs) {
		}
	}
	/**
	 * Only ImageLoadTask reads this flag.
	 */
	public void onPause() { paused = true; }

	public void onResume() {
		paused = false;
	}
   /**
    * The enabled state and the text colour change together so the button looks inactive.
    */
   public final void disableSaveButton() {
		saveButton.setEnabled(false);
		saveButton.setTextColor(activity.getResources().getColor(R.color.grey));
	}
   public final void enableSaveButton() {
		saveButton.setEnabled(true);
		saveButton.setTextColor(activity.getResources().getColor(R.color.white));
	}
	public void setPictureSelector(ResultCallback callback) {
		pictureSelector = callback;
	}
	public void setPathCallback(PathCallback paramPathCallback) {
		pathCallback = paramPathCallback;
	}
	/**
	 * Ignores empty paths and paths equal to the current one (case-insensitive). For an unsaved
	 * account (-1) it only records the path and sets pendingFetch, and insertAccount stores it
	 * later. Otherwise it writes at once on a worker thread.
	 */
	public void onPicturePathChanged(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		if ( path.equalsIgnoreCase(
				picturePath)) {
			return;
		}
		picturePath = path;
		if (accountId == -1) {
			pendingFetch = true;
			return;
		}
		new Thread(() -> refreshPicture()).start();
	}
	/**
	 * Safe to call repeatedly: the dialog is closed and nulled once, and the save button is always
	 * re-enabled.
	 */
	public final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		enableSaveButton();
	}
	/**
	 * Used by the add-next choice. The callback receives picturePath before it is cleared, and
	 * save stays disabled until a name or password is typed again.
	 */
	public final void clearFormFields() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		nameInput.setText(null);

		nameInput.setFocusable(true);
		nameInput.setFocusableInTouchMode(true);
		nameInput.requestFocus();
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		nameLayout.setError(null);
		addressInput.setText(null);

		addressLayout.setError(null);
		passwordInput.setText(null);
		disableSaveButton();
		pictureAdapter.clearPictures();
        pictureAdapter.notifyDataSetChanged();

        if (pathCallback != null)
			pathCallback.onPicked(picturePath);

        picturePath = null;
	}

	/**
	 * pictureAdapter is null afterward, so only disableEditing, which checks for null, can safely
	 * run on this editor later.
	 */
	public final void destroyEditor() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		pictureAdapter.clearPicturesQuietly();
		pictureAdapter = null;

		if (pathCallback != null)
			pathCallback.onPicked(picturePath);

		picturePath = null;
	}
	/**
	 * Invalid input shows a toast and keeps save enabled. Valid input disables the button and
	 * shows the dialog. With pictures, the write waits for ImageLoadTask; without pictures, it
	 * starts right away with null front and back paths.
	 */
	public void save() {
		if (! validateInput()) {
			Toast.makeText(activity, "Save information failed", Toast.LENGTH_LONG).show();
			enableSaveButton();
			return;
		}
		disableSaveButton();
		progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Creating Account...");
		progressDialog.show();
		List<PictureItem> picture = pictureAdapter.getPictures();
		if (picture.size() > 0) {
			new ImageLoadTask(this).execute();
		} else {
			String mail_name = nameInput.getText().toString();
			String mail_address = addressInput.getText().toString();
			String mail_password = passwordInput.getText().toString();
			if (mode ==1){
				addAccountInBackground(mail_name, mail_address, mail_password, null, null);
			}else if (mode ==2){
				editAccount(accountId,mail_name, mail_address, mail_password, null, null);
			}

		}
	}

	/**
	 * Reads the stored record on the calling thread and assumes it exists. If every field,
	 * including both picture paths, matches or is empty on both sides, it skips the write, shows
	 * the success toast and locks the form. picturePath is not compared here because
	 * onPicturePathChanged saves it separately.
	 */
	public final void editAccount(final long accountId,final String mail_name, final String mail_address, final String mail_password, String front,String back) {

		AccountRecord2 record = EmailAccountDb.getAccount(activity, this.accountId);
		if (VaultUtils.equalsOrBothEmpty(mail_name, record.getName()) &&
				VaultUtils.equalsOrBothEmpty(mail_address, record.getEmailAddress()) &&
				VaultUtils.equalsOrBothEmpty(mail_password, record.getEmailPassword())&&
				VaultUtils.equalsOrBothEmpty(front, record.getPositivePhotoFilePath())&&
				VaultUtils.equalsOrBothEmpty(back, record.getBackPhotoFilePath())) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(activity, activity.getResources().getString(R.string.edit_success_tip), Toast.LENGTH_SHORT).show();
			disableEditing();
			return;
		}
		new Thread(() -> updateAccountInBackground(accountId, mail_name, mail_address, mail_password,front,back)).start();
	}
	/**
	 * Both checks run even when the first fails, so both errors can show at once. The password is
	 * not checked. Errors are set on the text fields, separately from the layout errors set while
	 * typing.
	 */
	public boolean validateInput() {

		boolean name = true;
		boolean address = true;
		String name1 = nameInput.getText().toString();
		String address1 = addressInput.getText().toString();

		if (TextUtils.isEmpty(name1)) {
			nameInput.setError(activity.getResources().getString(R.string.member_null_tip));
			name = false;
		}else {
			nameInput.setError(null);
		}
		if (TextUtils.isEmpty(address1)|| !Patterns.EMAIL_ADDRESS.matcher(address1).matches()) {
			addressInput.setError(activity.getResources().getString(R.string.email_address_error_tip));
			address = false;
		}else {
			addressInput.setError(null);
		}
		return name && address;
	}
	/**
	 * Deletes the file at picturePath only for an account that was never stored; a stored account
	 * keeps the file because its record refers to it.
	 */
	public void cleanupTempFile() {
		if (accountId != -1) {
			return;
		}
		if (picturePath != null) {
			MediaFileManager.deleteFileByPath(picturePath);
		}
	}
	/**
	 * Locks the fields but enables the save button, which now acts as the Edit toggle through the
	 * label it is given here. Picture edit state changes only if the adapter exists and has items.
	 */
	public void disableEditing() {
		nameInput.setEnabled(false);
		addressInput.setEnabled(false);
		passwordInput.setEnabled(false);
		enableSaveButton();
		saveButton.setText(activity.getResources().getString(R.string.edit_label));
		AudioRecordButton rb = fragment.getView().findViewById(R.id.em_tv_btn);
		rb.setRoundButton(activity.getResources().getString(R.string.edit_label));
		if(pictureAdapter != null && pictureAdapter.getItemCount() > 0)
		{
			pictureAdapter.setEditable(false);
			pictureAdapter.notifyDataSetChanged();
		}

	}
	/**
	 * Receives picturePath when the form is cleared or the editor is torn down, before the field
	 * is reset.
	 */
	public interface PathCallback {
		void onPicked(String paramString);
	}
}
