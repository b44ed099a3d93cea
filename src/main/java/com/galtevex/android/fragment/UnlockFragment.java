/*
 * Unlock screen built on a base unlock fragment: it verifies passcodes from the pinpad, counts
 * wrong attempts, and returns to the main activity on success. verify tries to open a vault with
 * the passcode, getDelay picks a pause that grows after repeated failures, and handleResult either
 * reports a wrong passcode or leaves the screen. The static attempt counter is shared by all
 * instances and drives the wipe after ten counted failures, while failureCount belongs to one
 * instance and only affects the delay and the subtitle animation.
 */
package com.galtevex.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.res.styleable.AppPrefs;
import app.animation.AnimationHelper;
import app.image.CacheManager;
import app.util2.Stopwatch;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.widget.PinpadView;
import com.galtevex.android.widget.PinpadView.Result;
import com.galtevex.media.storage.SecureSpaceException;

/*
 * Unlock screen: handles the results of its PinpadView and shows
 * the prompt in case of a wrong passcode.
 */
public class UnlockFragment extends app.ui.lock.UnlockFragment {

	public final String tag = "UnlockFragment";
	/**
	 * Static, so it carries across instances of this screen within the process; only a successful
	 * verify resets it to zero.
	 */
	public static int attemptCount = 0;
	public int failureCount = 0;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	public static int getAttemptCount() {
		return attemptCount;
	}

	public static int setAttemptCount(int attempt) {
		return attemptCount = attempt;
	}

	public static int incrementAttemptCount() {
		// Post-increment: returns the value from before the increase.
		return attemptCount++;
	}

	/** Called when this fragment is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** Initializes its PinpadView and shows the wrong passcode prompt */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	    final View view = super.onCreateView(inflater, container, savedInstanceState);

		new VaultUtils.ContextThread(getActivity(), tag, tag).start();

		getPinpad().setOnClickListener(new PinpadView.OnClickListener() {

			public Stopwatch stopwatch = new Stopwatch();

			@Override
			public Result verify(String passcode) {
				stopwatch.restart();
				try {
					// Without a cache there is no vault to open, so the passcode fails.
					if (CacheManager.getInstance().getCache() == null) {
							return Result.FAILED;
						}
					else {
						// A non-null vault means the passcode matched; the shared counter is
						// cleared so earlier failures no longer count toward the wipe. A
						// SecureSpaceException is logged and treated as a failure.
						if (CacheManager.getInstance().getCache().openVault(passcode, true) != null) {
							setAttemptCount(0);
							return Result.SUCCESS;
						}
					}
				} catch (SecureSpaceException e) {
					e.printStackTrace();
				}
				return Result.FAILED;
			}

			@Override
			public int getDelay(Result result) {
				switch (result) {
					case SUCCESS:
						return 200;
					case FAILED:
						// The first three failures of this instance get the short delay of 200;
						// from the fourth on the delay is 1250.
						if (failureCount < 3) {
							return 200;
						}
						return 1250;
				}
				return 0;
			}

			@Override
			public void handleResult(Result result) {
				switch (result) {
					case FAILED:
						// Wrong passcodes are counted only while the erase-data preference is on;
						// otherwise the prompt gets no count.
						boolean willCountAttempts = AppPrefs.getInstance(ThisApplication.getInstance()).isEraseDataEnabled();
						if (willCountAttempts) {
							incrementAttemptCount();
							// Too many wrong passcodes: lock and wipe the spaces (getVaultCount deletes their files)
							if (getAttemptCount() == 10){
								try {
									if (CacheManager.getInstance().getCache() != null) {
										CacheManager.getInstance().getCache().closeAll();
										CacheManager.getInstance().getCache().getVaultCount();
									}
								}
								catch (SecureSpaceException e) {
									e.printStackTrace();
								}
							}
							onWrongPasscode(true, getAttemptCount());
						} else {
							onWrongPasscode(false, 0);
						}
						break;
					// Any result other than FAILED leaves the unlock screen.
					default:
						returnToMain();
						break;
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		final View rootView = getView().getRootView();
		if (rootView != null) {
			VaultUtils.hideKeyboard(getActivity(), rootView);
			rootView.clearFocus();
		}
		// Each resume resets the prompt to the plain enter-passcode message, with no subtitle and
		// no count.
		getPrompt().showPrompt(getActivity(), R.string.enter_passcode, 0, false, false, 0);
	}

	/** Shows the wrong passcode prompt and animates the subtitle after repeated failures */
	public void onWrongPasscode(boolean willCountAttempts, int attemptCount) {
		this.failureCount++;
		getPrompt().showPrompt(getActivity(), R.string.wrong_passcode, R.string.wrong_passcode_subtitle, true, willCountAttempts, attemptCount);
		// From the second wrong passcode of this instance on, the subtitle fades in again.
		if (this.failureCount > 1) {
			AnimationHelper.fadeIn(getSubtitle(), 3);
		}
	}

	/** Return to main activity */
	public final void returnToMain() {
		// If other activities lie below, finishing reveals them; if this is the task root,
		// MainActivity is started with CLEAR_TOP before finishing.
		if (!getActivity().isTaskRoot()) {
			getActivity().finish();
		} else {
			final Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
		}
	}
}
