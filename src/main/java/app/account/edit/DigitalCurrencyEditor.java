/*
 * Drives the form for adding (mode 1) or editing (mode 2) one digital currency account, with nine
 * text fields, an audio path and up to two pictures. bindViews wires the inputs, the save/edit
 * button and the picture list; in edit mode it locks the form and loads the record on a worker
 * thread, and loadAccountData then fills the fields on the UI thread. A save checks the name and
 * opens a progress dialog. With pictures, it first runs SaveTask to turn them into stored file
 * paths; without, it goes straight to the create or update path. Database writes run on plain
 * threads, and their result dialogs are posted back with runOnUiThread. The shared state is
 * filePath, progressDialog, pictureAdapter and the stopped flag, so bindViews must run before any
 * method that touches a view.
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

import app.account.AccountDao2;
import app.account.model.AccountEntity;
import app.account.model.PictureItem;
import app.accounts.AddPictureAdapter;
import app.gallery.account.AccountDataProvider;
import app.ui.decoration.DividerDecoration;
import app.image.CacheManager;
import app.vault.SecureVault;
import app.vault.VaultManager;
import app.safebox.storage.FileSecureImage;
import app.util.VaultUtils;
import app.common.util.MediaFileManager;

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
 * Form controller for adding or editing a digital currency account.
 */

public class DigitalCurrencyEditor {
	public MainActivity activity;
	public TextInputLayout nameInputLayout;//名称布局

	public TextInputEditText digitalCurrencyNameInput;//数字货币名称输入框
	public TextInputEditText storageLocationInput;//保管地
	public TextInputEditText loginNameInput;//登录名
	public TextInputEditText loginPasswordInput;//登录密码
	public TextInputEditText accountAddressInput;//账号地址
	public TextInputEditText privateKeysInput;//私钥\助记词
	public TextInputEditText tradePasswordInput;//交易密码
	public TextInputEditText keyDerivationInput;//密钥派生路径
	public TextInputEditText backupInput;//备份
	public RoundButton actionButton;//保存按钮
	public RecyclerView pictureList;//图片列表

	public int mode;//模式：1新增，2编辑
	public int coinType;//数字货币种类
	public long accountId;//账号信息id

	public ProgressDialog progressDialog = null;
	public AccountEntity accountInfo = null;//账号信息

	/**
	 * Set by markStopped and cleared by markResumed; SaveTask reads it both while walking the
	 * pictures and in onPostExecute, and when it is true no create or update is started.
	 */
	public boolean stopped;
	/**
	 * Audio file path for the account. It is loaded from the record, replaced through
	 * updateFilePath, and passed as the last argument of both the insert and the update calls.
	 */
	public String filePath = null;
	/**
	 * Called directly from loadAccountData whenever the record has an audio path, so it has to be
	 * set before a record with audio is loaded.
	 */
	public ResultCallback pathListener;
	/**
	 * Receives the current filePath from resetForm and cleanupAndClose, just before filePath is
	 * set back to null.
	 */
	public PathCallback callback;
	/**
	 * True when an audio path arrived while accountId was -1, so no row existed to update; a
	 * successful insert resets it to false.
	 */
	public boolean pendingSync = false;
	public AddPictureAdapter pictureAdapter;
	/**
	 * Set to true in SaveTask.onPreExecute; set back to false only after onPostExecute has started
	 * a create or update.
	 */
	public boolean savingInProgress = false;

	public int uiVisibilityFlags;

	public DetailAccountFragment fragment;

	/**
	 * Only stores its arguments. The views are looked up later in bindViews, so no method that
	 * touches an input or the picture list may run before that.
	 */
	public DigitalCurrencyEditor(MainActivity context, int mode, int coinType, long accountId,
			RoundButton btnSave, DetailAccountFragment fragment) {
		this.activity = context;
		this.mode = mode;
		this.coinType = coinType;
		this.accountId = accountId;
		this.actionButton = btnSave;
		this.fragment = fragment;
	}

	/**
	 * 读取账号实体
	 */
	private void fetchAccount() {
		accountInfo = AccountDao2.getAccount(activity,accountId);
		if(activity!=null&&accountInfo!=null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadAccountData();
				}
			});
		}
	}
	/**
	 * Writes the current filePath into the record with id accountId; called on a worker thread
	 * from loadAccountData.
	 */
	private void storeAccountFile(){
		AccountDao2.updateAudioFilepath(activity,String.valueOf(accountId), filePath);
	}
	/**
	 * Writes the front and back photo paths together, so a null argument also stores null for that
	 * side.
	 */
	private void storePictures(String avatarPath, String backupPath) {
		AccountDao2.updatePhotoFilepaths(activity,String.valueOf(accountId),avatarPath, backupPath);
	}
	/**
	 * Runs on the thread started by startCreateAccount. An insert result of -1 is taken as
	 * failure. On success, the new id is added as a child under coinType in the account data
	 * provider before the result dialog is shown.
	 */
	private void createAccountInBackground(final String digitalCurrencyName, final String storageLocation,
			final String loginName, final String loginPassword,
			final String accountAddress,final String privateKeys,
			final String tradePassword,final String keyDerivation,
			final String backup,final String picPath1,final String picPath2) {
		long resultId;
		resultId = AccountDao2.insertAccount(activity,digitalCurrencyName,storageLocation,loginName,
				loginPassword,accountAddress,privateKeys,tradePassword,keyDerivation,backup,picPath1,picPath2,filePath);
		if (resultId != -1) {
			pendingSync = false;
			AccountDataProvider.getInstance(activity).addChild(coinType, digitalCurrencyName, resultId);
			// The progress dialog stays open until the user picks a button. "Add next" clears the
			// form for another entry; "finish" tears the editor down and leaves through
			// popBackWithResult.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new NxDialogBuilder(activity).setMessage(activity.getResources().getString(R.string.sava_success_tip)).setPositiveButton(R.string.add_next, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The immersive flag is used only from API level 19 up; older releases
							// get the hide-navigation flag alone.
							if (Build.VERSION.SDK_INT >= 19) {
								uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
							} else {
								uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;//隐藏导航栏
							}
							activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
							// Clears the form for another entry while the dialog is still showing.
							resetForm();
							dialog.dismiss();
						}
					}).setButtonBackground(
							R.id.button1, R.drawable.button_large_red_bg)
							.setNegativeButton(R.string.finish_add, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (Build.VERSION.SDK_INT >= 19) {
										uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
									} else {
										uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;//隐藏导航栏
									}
									activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
									cleanupAndClose();
									dialog.dismiss();
									// Leaves the screen only after cleanupAndClose has closed the
									// progress dialog and released the picture list.
									fragment.popBackWithResult(fragment.getView(), String.valueOf(100));
								}
							}).setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
				}
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.save_failed_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Build.VERSION.SDK_INT >= 19) {
								uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
							} else {
								uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;//隐藏导航栏
							}
							activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
							// dismissProgress also re-enables the save button, so the user can try
							// again with the same input.
							dismissProgress();
							dialog.dismiss();
						}
					}).setButtonBackground(
							R.id.button1, R.drawable.button_large_red_bg)
							.setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
				}
			});
		}
	}
	private void saveAccountFile(){
		AccountDao2.updateAudioFilepath(activity, String.valueOf(accountId), filePath);
	}
	/**
	 * Reached through editAccount on a worker thread. An update result of -1 is taken as failure.
	 * On success, the entry is renamed in the data provider under coinType. This method calls
	 * isShowing on progressDialog, so it relies on onSaveClicked having created that dialog.
	 */
	private void updateAccountInBackground(final long id, final String digitalCurrencyName, final String storageLocation,
			final String loginName, final String loginPassword,
			final String accountAddress,final String privateKeys,
			final String tradePassword,final String keyDerivation,
			final String backup,final String picPath1,final String picPath2) {
		long resultId;

		resultId = AccountDao2.updateAccount(activity,String.valueOf(id),digitalCurrencyName,storageLocation,loginName,
				loginPassword,accountAddress,privateKeys,tradePassword,keyDerivation,backup,picPath1,picPath2,filePath);

		if (resultId != -1) {
			AccountDataProvider.getInstance(activity).renameChild(coinType, digitalCurrencyName, id);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.edit_success_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Build.VERSION.SDK_INT >= 19) {
								uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
							} else {
								uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;//隐藏导航栏
							}
							activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
							// The audio path is dropped once the edit is saved, and the form goes
							// back to read-only.
							filePath = null;
							setReadOnlyMode();
							dialog.dismiss();
						}
					}).setButtonBackground(
							R.id.button1, R.drawable.button_large_red_bg)
							.setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
				}
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					new NxDialogBuilder(activity).setTitle(activity.getResources().getString(R.string.save_failed_tip)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Build.VERSION.SDK_INT >= 19) {
								uiVisibilityFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
							} else {
								uiVisibilityFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;//隐藏导航栏
							}
							activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
							dismissProgress();
							dialog.dismiss();
						}
					}).setButtonBackground(
							R.id.button1, R.drawable.button_large_red_bg)
					.setCancelable(true).setCanceledOnTouchOutside(false).getDialog().show();
				}
			});
		}
	}
	/**
	 * Acts only while accountId is -1, meaning no record exists; it then deletes the audio file at
	 * filePath if one is set.
	 */
	public void deleteTempFile() {
		if(accountId!=-1){
			return;
		}
		if(filePath != null){
			MediaFileManager.deleteFileByPath(filePath);
		}
	}

	/**
	 * Disables all nine inputs but enables the action button and labels it with the edit text. The
	 * click listener checks that label to decide whether a press unlocks the form or saves it.
	 * Needs the fragment's view, and changes the picture adapter only when it holds at least one
	 * item.
	 */
	public void setReadOnlyMode() {
		digitalCurrencyNameInput.setEnabled(false);
		storageLocationInput.setEnabled(false);
		loginNameInput.setEnabled(false);
		loginPasswordInput.setEnabled(false);
		accountAddressInput.setEnabled(false);
		privateKeysInput.setEnabled(false);
		tradePasswordInput.setEnabled(false);
		keyDerivationInput.setEnabled(false);
		backupInput.setEnabled(false);
		setSaveButtonEnabled();
		actionButton.setText(activity.getResources().getString(R.string.edit_label));
		AudioRecordButton recordButton = fragment.getView().findViewById(R.id.em_tv_btn);
		recordButton.setRoundButton(activity.getResources().getString(R.string.edit_label));
		if(pictureAdapter!=null&&pictureAdapter.getItemCount()>0){
			pictureAdapter.setEditable(false);
			pictureAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Does not touch the picture adapter; the click listener switches it to editable itself, right
	 * after calling this.
	 */
	public void setEditableMode() {
		digitalCurrencyNameInput.setEnabled(true);
		storageLocationInput.setEnabled(true);
		loginNameInput.setEnabled(true);
		loginPasswordInput.setEnabled(true);
		accountAddressInput.setEnabled(true);
		privateKeysInput.setEnabled(true);
		tradePasswordInput.setEnabled(true);
		keyDerivationInput.setEnabled(true);
		backupInput.setEnabled(true);
		actionButton.setText(activity.getResources().getString(R.string.sava_info));
		AudioRecordButton recordButton = fragment.getView().findViewById(R.id.em_tv_btn);
		recordButton.setRoundButton(activity.getResources().getString(R.string.sava_info));
	}
	/**
	 * 绑定视图
	 * @param contentView
	 */
	public void bindViews(View contentView) {
		nameInputLayout = contentView.findViewById(R.id.textinputlayout_digital_currency_name);
		digitalCurrencyNameInput = contentView.findViewById(R.id.input_digital_currency_name);
		digitalCurrencyNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				String strValue="charSequence=" + charSequence + " i=" + i + " i1=" + i1 + " i2=" + i2;
				// An empty name shows the error and disables saving. A non-empty name re-enables
				// the button only while no progress dialog is showing, so a save in progress
				// cannot be started twice.
				if (charSequence == null || charSequence.length() < 1) {
					nameInputLayout.setError(activity.getResources().getString(R.string.member_null_tip));
					nameInputLayout.setErrorEnabled(true);
					setSaveButtonDisabled();
				} else {
					nameInputLayout.setError(null);
					nameInputLayout.setErrorEnabled(false);
					if (progressDialog == null || !progressDialog.isShowing()) {
						setSaveButtonEnabled();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Repeats the enable check after each edit, then puts the window back into
				// fullscreen, since typing can bring the system bars back.
				if (s != null && s.length() > 0 && (progressDialog == null || !progressDialog.isShowing())) {
					setSaveButtonEnabled();
				}
				VaultUtils.setFullscreen(activity);
			}
		});
		// This field's watcher, and the watchers of the seven fields after it, only restore
		// fullscreen after each edit.
		storageLocationInput = contentView.findViewById(R.id.input_storage_location);
		storageLocationInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				VaultUtils.setFullscreen(activity);
			}
		});
		loginNameInput = contentView.findViewById(R.id.input_currency_login_name);
		loginNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				VaultUtils.setFullscreen(activity);
			}
		});
		loginPasswordInput = contentView.findViewById(R.id.input_currency_login_password);
		loginPasswordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				VaultUtils.setFullscreen(activity);
			}
		});
		accountAddressInput = contentView.findViewById(R.id.input_currency_account_address);
		accountAddressInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				VaultUtils.setFullscreen(activity);
			}
		});
		privateKeysInput = contentView.findViewById(R.id.input_private_keys);
		privateKeysInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				VaultUtils.setFullscreen(activity);
			}
		});
		tradePasswordInput = contentView.findViewById(R.id.input_currency_trade_password);
		tradePasswordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				VaultUtils.setFullscreen(activity);
			}
		});
		keyDerivationInput = contentView.findViewById(R.id.input_key_derivation);
		keyDerivationInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				VaultUtils.setFullscreen(activity);
			}
		});
		backupInput = contentView.findViewById(R.id.input_currency_backup);
		backupInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				VaultUtils.setFullscreen(activity);
			}
		});

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The button text serves as the mode switch. In edit mode, a button showing the
				// edit label (compared ignoring case) unlocks the form; any other press saves it.
				if(mode == 2&&actionButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.edit_label))){
					setEditableMode();
					pictureAdapter.setEditable(true);
				}else{
					onSaveClicked();
				}
			}
		});
		pictureList = contentView.findViewById(R.id.picture_list);
		// With more than one picture, the list is made as tall as the first item plus 50, times
		// the number of items. For example, with 2 items each 200 px tall, the height is
		// (200+50)×2 = 500 px. With zero or one item, the default measurement is used.
		LinearLayoutManager manager = new LinearLayoutManager(activity) {
			@Override
			public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
				int itemCount = pictureAdapter.getItemCount();
				try{
					if (itemCount>1){
						if (state.getItemCount()<=0){
							super.setMeasuredDimension(widthSpec, heightSpec);
							return;
						}
						View view = recycler.getViewForPosition(0);
						measureChild(view,widthSpec,heightSpec);
						int measuredWidth = View.MeasureSpec.getSize(widthSpec);
						int measuredHeight = view.getMeasuredHeight();
						super.setMeasuredDimension(measuredWidth, (measuredHeight+50) * itemCount);
					}else{
						super.onMeasure(recycler, state, widthSpec, heightSpec+50);
					}
				} catch (IndexOutOfBoundsException e){
					e.printStackTrace();
				}
			}
		};
		pictureList.setHasFixedSize(false);
		pictureList.setLayoutManager(manager);
		pictureList.setItemAnimator(new DefaultItemAnimator());
		pictureList.addItemDecoration(new DividerDecoration(50,activity,1,R.drawable.divider_mileage));
		// Starts empty; it receives the mode and coin type, and its pictures are filled later by
		// loadAccountData or onActivityResult.
		pictureAdapter = new AddPictureAdapter(activity, new ArrayList<PictureItem>(), mode,coinType);
		pictureList.setAdapter(pictureAdapter);
		// The form is locked before the load starts, so fields filled later from the record cannot
		// be edited until the user presses edit.
		if(mode==2){
			setReadOnlyMode();
			startFetchAccount();
		}
	}
	public void startFetchAccount() {
		new Thread(() -> fetchAccount()).start();
	}

	/**
	 * 加载账号信息数据
	 */
	public final void loadAccountData(){
		if(accountInfo != null){
			boolean isLocalStore = false;
			boolean isLocalAudio = false;
			String filepath1 = null;
			String filepath2 = null;
			filePath = accountInfo.getAudioFilepath();
			// When getSecuredPath returns a non-empty path, that path replaces the stored one and
			// is always written back. When it does not and the file is missing, the path becomes
			// null and that null is written back. For example, a stored "a" that resolves to "b"
			// gives filePath "b"; an unresolved "a" with no file gives null.
			if(!TextUtils.isEmpty(filePath)){
				String securedPath = VaultUtils.getSecuredPath(activity, filePath);
				if(!TextUtils.isEmpty(securedPath)){
					filePath = securedPath;
					isLocalAudio = true;
				}
				File exists = new File(filePath);
				if(!exists.exists()||isLocalAudio ){
					if(!isLocalAudio){
						filePath = null;
					}
					new Thread(() -> storeAccountFile()).start();
				}

				// The listener gets the resolved path, which can be null when the file was
				// missing.
				pathListener.onResult(filePath);

			}
			digitalCurrencyNameInput.setText(accountInfo.getDigitalCurrencyName());
			storageLocationInput.setText(accountInfo.getStorageLocation());
			loginNameInput.setText(accountInfo.getCurrencyLoginName());
			loginPasswordInput.setText(accountInfo.getCurrencyLoginPassword());
			accountAddressInput.setText(accountInfo.getCurrencyAccountAddress());
			privateKeysInput.setText(accountInfo.getPrivateKeys());
			tradePasswordInput.setText(accountInfo.getCurrencyTradePassword());
			keyDerivationInput.setText(accountInfo.getKeyDerivation());
			backupInput.setText(accountInfo.getCurrencyBackup());
			// The front photo is added as picture type 1. A resolved secured path, or a missing
			// file, marks the paths for writing back; a missing file also clears the path to null.
			filepath1 = accountInfo.getPositivePhotoFilepath();
			if (!TextUtils.isEmpty(filepath1)) {
				String securedPath = VaultUtils.getSecuredPath(activity, filepath1);
				boolean result = TextUtils.isEmpty(securedPath);
				if(!result){
					filepath1 = securedPath;
				}
				isLocalStore = !result;
				File file = new File(filepath1);
				if(!TextUtils.isEmpty(filepath1) && file.exists() && file.isFile()){
					pictureAdapter.addPicture(new PictureItem(filepath1,1,true));
				} else {
					filepath1 = null;
					isLocalStore = true;
				}
				if(pictureAdapter.getPictures().size() > 0){
					pictureAdapter.notifyDataSetChanged();
				}
			}
			// The back photo is added as picture type 2. Unlike the front branch, this one only
			// ever sets isLocalStore to true, so a write-back flagged by the front photo is kept.
			filepath2 = accountInfo.getBackPhotoFilepath();
			if (!TextUtils.isEmpty(filepath2)) {
				String securedPath = VaultUtils.getSecuredPath(activity, filepath2);
				if(!TextUtils.isEmpty(securedPath)){
					filepath2 = securedPath;
					isLocalStore = true;
				}
				File file = new File(filepath2);
				if(!TextUtils.isEmpty(filepath2) && file.exists() && file.isFile()){
					pictureAdapter.addPicture(new PictureItem(filepath2,2,true));
				} else {
					filepath2 = null;
					isLocalStore = true;
				}
				if(pictureAdapter.getPictures().size() > 0){
					pictureAdapter.notifyDataSetChanged();
				}
			}
			// Both paths are written back together, on a worker thread, so the record matches what
			// the list now shows.
			if(isLocalStore){
				final String avatPath = filepath1;
				final String backPath = filepath2;
				new Thread(() -> storePictures(avatPath,backPath)).start();
			}
		}else{
			Toast.makeText(activity,"Data isn't exist!", Toast.LENGTH_SHORT).show();
			fragment.popBackWithResult(fragment.getView(), "failed");
		}
	}

	/**
	 * Runs the insert off the UI thread; the result dialogs come back through runOnUiThread.
	 */
	public final void startCreateAccount(String digitalCurrencyName, String storageLocation, String loginName, String loginPassword
			, String accountAddress, String privateKeys, String tradePassword, String keyDerivation, String backup,String photoPath1,String photoPath2) {
		new Thread(() -> {
			createAccountInBackground(digitalCurrencyName, storageLocation, loginName, loginPassword,
					accountAddress, privateKeys, tradePassword, keyDerivation, backup, photoPath1,photoPath2);
		}).start();
	}

	/**
	 * Adds the picture returned by the camera screen to the list.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
			String from1 = data.getBundleExtra("camerabundle").getString("camera_result");
			int position= data.getBundleExtra("camerabundle").getInt("picture_type");
			pictureAdapter.addPicture(new PictureItem(from1, position, true));
			pictureAdapter.notifyDataSetChanged();
		}
	}

	public void markStopped() {
		stopped = true;
	}

	public void markResumed() {
		stopped = false;
	}
	/**
	 * The grey text marks the button as inactive; setSaveButtonEnabled restores white.
	 */
	public final void setSaveButtonDisabled() {
		actionButton.setEnabled(false);
		actionButton.setTextColor( activity.getResources().getColor(R.color.grey));
	}
	public final void setSaveButtonEnabled() {
		actionButton.setEnabled(true);
		actionButton.setTextColor( activity.getResources().getColor(R.color.white));
	}

	public void setPathListener(ResultCallback pathListener) {
		this.pathListener = pathListener;
	}
	public void setCallback(PathCallback pathCallback) {
		callback = pathCallback;
	}

	/**
	 * Ignores an empty path, or one equal to the current path ignoring case. For an account
	 * without an id, it only sets pendingSync, because the later insert already carries filePath;
	 * otherwise the new path is written on a worker thread.
	 */
	public void updateFilePath(String path) {
		if(TextUtils.isEmpty(path)) return;
		if(path.equalsIgnoreCase(filePath)) return;
		filePath = path;
		if (accountId == -1) {
			pendingSync = true;
		} else {
			new Thread(() -> saveAccountFile()).start();
		}
	}
	/**
	 * Re-enables the save button even when no dialog was open.
	 */
	public final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		setSaveButtonEnabled();
	}
	/**
	 * Used after "add next". Clearing the name makes its watcher show the empty-name error, so the
	 * error is cleared again afterwards; the save button stays disabled until a name is typed.
	 */
	public final void resetForm() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		digitalCurrencyNameInput.setText(null);
		digitalCurrencyNameInput.setFocusable(true);
		digitalCurrencyNameInput.setFocusableInTouchMode(true);
		digitalCurrencyNameInput.requestFocus();
		nameInputLayout.setError(null);
		loginNameInput.setText(null);
		storageLocationInput.setText(null);
		loginPasswordInput.setText(null);
		accountAddressInput.setText(null);
		privateKeysInput.setText(null);
		tradePasswordInput.setText(null);
		keyDerivationInput.setText(null);
		backupInput.setText(null);
		setSaveButtonDisabled();
		pictureAdapter.clearPictures();
		pictureAdapter.notifyDataSetChanged();
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// The callback gets the old audio path before the field is reset.
		if(callback != null)callback.onPathChanged(filePath);
		filePath = null;
	}
	/**
	 * Sets pictureAdapter to null, so after this call the editor must not be used again. This also
	 * applies to setReadOnlyMode and the save path.
	 */
	public final void cleanupAndClose() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		pictureAdapter.clearPicturesQuietly();
		pictureAdapter = null;
		if(callback != null) callback.onPathChanged(filePath);
		filePath = null;
	}
	/**
	 * A valid name disables the button and opens the progress dialog. With pictures, SaveTask
	 * starts the create or update from onPostExecute; without pictures, the fields are read here
	 * and passed on according to the mode, with both photo paths null.
	 */
	public void onSaveClicked() {
		//创建账号提交
		if (isNameValid()) {
			setSaveButtonDisabled();

			progressDialog = new ProgressDialog(activity,
					R.style.AppTheme_Dark_Dialog);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Creating Account...");
			progressDialog.show();
			if(pictureAdapter.getPictures().size()>0){
				new SaveTask(this).execute();
			}else{
				String digitalCurrencyName = digitalCurrencyNameInput.getText().toString();// 数字货币名称
				String storageLocation = storageLocationInput.getText().toString(); // 保管地
				String loginName = loginNameInput.getText().toString();// 登录名
				String loginPassword = loginPasswordInput.getText().toString(); // 登录密码
				String accountAddress = accountAddressInput.getText().toString(); //账号地址
				String pk = privateKeysInput.getText().toString(); //私钥/助记词
				String tradePassword = tradePasswordInput.getText().toString(); //交易密码
				String keyPath = keyDerivationInput.getText().toString(); //密钥派生路径
				String backup = backupInput.getText().toString(); //备注

				if(mode==1){
					startCreateAccount(digitalCurrencyName, storageLocation, loginName, loginPassword
							, accountAddress, pk, tradePassword, keyPath, backup,null,null);
				}else if(mode==2){
					updateAccount(accountId,digitalCurrencyName, storageLocation, loginName, loginPassword
							, accountAddress, pk, tradePassword, keyPath, backup,null,null);
				}
			}
		} else {
			Toast.makeText(activity, "Save information failed", Toast.LENGTH_LONG).show();
			setSaveButtonEnabled();
		}
	}
	/**
	 * Runs on the UI thread and reads the current record there. It compares all eleven values with
	 * equalsOrBothEmpty. If all match, nothing is written, and the dialog is closed with a success
	 * toast. For example, a record with a front photo saved with no pictures compares null to that
	 * path, so the update runs and stores null. filePath is not compared, because audio changes
	 * for an existing account are already written by updateFilePath.
	 */
	public final void updateAccount(long id, String digitalCurrencyName, String storageLocation, String loginName, String loginPassword
			, String accountAddress, String privateKeys, String tradePassword, String keyDerivation, String backup,String photoPath1,String photoPath2) {
		AccountEntity currentAccount =
				AccountDao2.getAccount(activity, accountId);
		boolean b1 = VaultUtils.equalsOrBothEmpty(digitalCurrencyName,currentAccount.getDigitalCurrencyName());
		boolean b2 = VaultUtils.equalsOrBothEmpty(storageLocation,currentAccount.getStorageLocation());
		boolean b3 = VaultUtils.equalsOrBothEmpty(loginName,currentAccount.getCurrencyLoginName());
		boolean b4 = VaultUtils.equalsOrBothEmpty(loginPassword,currentAccount.getCurrencyLoginPassword());
		boolean b5 = VaultUtils.equalsOrBothEmpty(accountAddress,currentAccount.getCurrencyAccountAddress());
		boolean b6 = VaultUtils.equalsOrBothEmpty(privateKeys,currentAccount.getPrivateKeys());
		boolean b7 = VaultUtils.equalsOrBothEmpty(tradePassword,currentAccount.getCurrencyTradePassword());
		boolean b8 = VaultUtils.equalsOrBothEmpty(keyDerivation,currentAccount.getKeyDerivation());
		boolean b9 = VaultUtils.equalsOrBothEmpty(backup,currentAccount.getCurrencyBackup());
		boolean b10 =VaultUtils.equalsOrBothEmpty(photoPath1,currentAccount.getPositivePhotoFilepath());
		boolean b11 =VaultUtils.equalsOrBothEmpty(photoPath2,currentAccount.getBackPhotoFilepath());
		if (b1 && b2 && b3 && b4 && b5 && b6 && b7 &&b8 && b9 && b10 && b11) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(activity,activity.getResources().getString(R.string.edit_success_tip), Toast.LENGTH_SHORT).show();
			setReadOnlyMode();
		} else {
			// Otherwise the write runs on a new thread through editAccount.
			Runnable task = () -> editAccount(id, digitalCurrencyName, storageLocation, loginName, loginPassword
					, accountAddress, privateKeys, tradePassword, keyDerivation, backup,photoPath1,photoPath2);
			new Thread(task).start();
		}
	}
	/**
	 * Puts the error on the edit text itself, not on nameInputLayout, which the watcher uses.
	 */
	public boolean isNameValid() {
		boolean result = true;
		if (TextUtils.isEmpty(digitalCurrencyNameInput.getText().toString())) {
			digitalCurrencyNameInput.setError(activity.getResources().getString(R.string.member_null_tip));
			result = false;
		} else{
			digitalCurrencyNameInput.setError(null);
		}
		return result;
	}
	/**
	 * Called on the worker thread from updateAccount; it passes its arguments straight to
	 * updateAccountInBackground.
	 */
	public void editAccount(long id, String digitalCurrencyName, String storageLocation, String loginName, String loginPassword
			, String accountAddress, String privateKeys, String tradePassword, String keyDerivation, String backup,String photoPath1,String photoPath2){
		updateAccountInBackground(id, digitalCurrencyName, storageLocation, loginName, loginPassword
				, accountAddress, privateKeys, tradePassword, keyDerivation, backup,photoPath1,photoPath2);
	}

	//------------------------------------
	//处理图片为文件
	public static class SaveTask extends AsyncTask<Void, Object, Object> {
		public WeakReference<DigitalCurrencyEditor> ownerRef;
		public String[] savedPaths;
		public boolean failed;
		public SecureVault secureSpace = null;

		public SaveTask(DigitalCurrencyEditor editor) {
			ownerRef = new WeakReference<>(editor);
		}

		@Override
		public void onPreExecute() {
			DigitalCurrencyEditor editor = ownerRef.get();
			if (editor == null) return;
			editor.savingInProgress = true;
			failed = false;
		}

		/**
		 * Gets the current vault from the cache; a SecureSpaceException or a null vault sets
		 * failed and returns before any picture is handled. The loop walks the pictures from last
		 * to first. Each picture not yet stored is looked up in the vault by its path, and a match
		 * stores the vault file's absolute path in its slot. A missing image shows a toast and
		 * leaves its slot null. Pictures already stored keep their own path.
		 */
		@Override
		public Object doInBackground(Void... params) {
			DigitalCurrencyEditor editor = ownerRef.get();
			if (editor == null) return null;

			int progress = 0;
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			if(secureSpace == null){
				VaultManager vaultManager;
				try {
					CacheManager.getInstance();
					vaultManager = CacheManager.getCache();
				} catch (SecureSpaceException e) {
					failed = true;
					return null;
				}
				secureSpace = vaultManager.getCurrentVault();
				if(secureSpace==null) {
					failed = true;
					return null;
				}
			}
			List<PictureItem> items = editor.pictureAdapter.getPictures();
			int itemCount = items.size();
			if (itemCount > 0 && savedPaths == null) {
				savedPaths = new String[itemCount];
			}
			SecureSpaceException exception =null;
			for (int i = itemCount - 1; i >= 0; i--) {
				PictureItem item = items.get(i);
				// Once the editor is stopped or an earlier item failed, each remaining item only
				// posts dismissProgress and is skipped, so its slot stays null.
				if (editor.stopped || failed) {
					editor.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							editor.dismissProgress();
						}
					});
					continue;
				}
				String path = item.getPath();
				if(!item.isStored()){
					File file = null;
					try {
						FileSecureImage fsi = (FileSecureImage) secureSpace.getImageByName(path);
						if(fsi==null){
							editor.activity.runOnUiThread(() -> Toast.makeText(editor.activity, "This image is not exist.", Toast.LENGTH_SHORT).show());
						} else {
							file = fsi.getFile();
							savedPaths[i] = file.getAbsolutePath();
							item.setStored(true);
						}
					} catch (SecureSpaceException e) {
						exception = e;
						e.getMessage();
						failed = true;
						continue;
					}catch(RuntimeException e){
						e.printStackTrace();
						e.getMessage();
					}
					// The source at the item's path is removed only when the lookup found the
					// stored file. The media scanner broadcast is sent only when
					// deleteFileByPath returns 0.
					if (file != null && MediaFileManager.deleteFileByPath(path) == 0) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						intent.setData(Uri.fromFile(new File(path)));
						editor.activity.sendBroadcast(intent);
					}
					publishProgress(++progress);
					publishProgress(item);

				}else{
					savedPaths[i] = path;
				}
			}
			// Returns the last vault exception, or null; onPostExecute checks the failed flag
			// instead of this value.
			return exception;
		}

		@Override
		public void onProgressUpdate(Object... values) {

		}

		/**
		 * Runs on the UI thread. Slots are mapped by picture type: type 1 goes to path1, and any
		 * other type to path2. For example, items [type 2, type 1] with slots ["/v/b", "/v/a"]
		 * give path1 "/v/a" and path2 "/v/b". If two items share a type, the later one wins.
		 */
		@Override
		public void onPostExecute(Object o) {
			DigitalCurrencyEditor editor = ownerRef.get();
			if (editor == null) return;
			// A stopped editor or a failed task gets no write at all. Only the progress dialog is
			// closed and the save button re-enabled.
			if (editor.stopped || failed) {
				editor.dismissProgress();
				if (failed) {
					Toast.makeText(editor.activity, "Save information failed", Toast.LENGTH_LONG).show();
				}
			} else {
				String digitalCurrencyName = editor.digitalCurrencyNameInput.getText().toString();// 数字货币名称
				String storageLocation = editor.storageLocationInput.getText().toString(); // 保管地
				String loginName = editor.loginNameInput.getText().toString();// 登录名
				String loginPassword = editor.loginPasswordInput.getText().toString(); // 登录密码
				String accountAddress = editor.accountAddressInput.getText().toString(); //账号地址
				String pk = editor.privateKeysInput.getText().toString(); //私钥/助记词
				String tradePassword = editor.tradePasswordInput.getText().toString(); //交易密码
				String keyPath = editor.keyDerivationInput.getText().toString(); //密钥派生路径
				String backup = editor.backupInput.getText().toString(); //备注

				List<PictureItem> items = editor.pictureAdapter.getPictures();
				String path2 = null;
				String path1 = null;
				if (items.size() != 0) {
					for (int i = 0; i < items.size(); i++) {
						PictureItem item = items.get(i);
						if (item.getType() == 1) {
							path1 = savedPaths[i];
						} else {
							path2 = savedPaths[i];
						}
					}
				}
				if(editor.mode==1){
					editor.startCreateAccount(digitalCurrencyName, storageLocation, loginName, loginPassword
							, accountAddress, pk, tradePassword, keyPath, backup,path1,path2);
				}else if(editor.mode==2){
					editor.updateAccount(editor.accountId,digitalCurrencyName, storageLocation, loginName, loginPassword
							, accountAddress, pk, tradePassword, keyPath, backup,path1,path2);
				}
				editor.savingInProgress = false;
			}
		}
	}
	/**
	 * Implemented by the owner of the editor, which gets the audio path in effect when the form is
	 * reset or closed.
	 */
	public interface PathCallback {
		public abstract void onPathChanged(String path);
	}

}
