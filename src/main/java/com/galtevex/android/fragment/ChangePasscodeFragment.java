/*
 * Runs a two-entry passcode screen on a pinpad: the first entry is stored, and the second must
 * match it before verifyPasscode acts. When the truespace argument is set, verifyPasscode changes
 * the current vault's passcode; otherwise, with createspace, it opens a new vault and records that
 * a pseudo space exists. The PinpadView listener shares the step field between verify, which
 * advances it, and handleResult, which picks the next prompt or navigation from it. Results go to
 * the previous back stack entry under "key": "failed" on back press and "success" when a space is
 * created.
 */
package com.galtevex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import app.vault.SecureVault;
import app.res.styleable.AppPrefs;
import app.animation.AnimationHelper;
import app.image.CacheManager;
import app.ui.lock.BaseNavigationFragment;
import app.ui.lock.PromptView;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.widget.PinpadView;
import com.galtevex.media.storage.SecureSpaceException;

public class ChangePasscodeFragment extends BaseNavigationFragment {

    public Activity activity;
    public String newPasscode;
    /**
     * The step moves FIRST to CONFIRM after the first entry and CONFIRM to CONFIRMED on a matching
     * confirmation; a mismatch or a FAILED result resets it to FIRST.
     */
    public Step step = Step.FIRST;
    public boolean isTrueSpace = false;
    public boolean isCreateSpace = false;
    public PromptView pinpadHelper = new PromptView();

    @Override
    public String getTitle() {
        return getActivity().getResources().getString(R.string.change_passcode);
    }

    public void updateTitle(View view) {
        // The bar title is replaced only when the screen is not for the true space.
        if (!isTrueSpace)
            ((TextView) view.findViewById(R.id.navigation_bar_textview_title)).setText(R.string.pseudo_space_login_password);
    }

    public enum Step {
        FIRST,
        CONFIRM,
        CONFIRMED
    }

    public boolean verifyPasscode(String passcode) {
        try {
            CacheManager.getInstance();
            SecureVault session = CacheManager.getCache().getCurrentVault();
            if (isTrueSpace) {
                // In the true-space case, the boolean from renameImage with a null first argument
                // alone decides success.
                boolean ret = session.renameImage(null, passcode);
                if (ret) {
                    return true;
                }
            } else if (isCreateSpace) {
                // When isValidName returns true for the passcode, the same-password hint is shown
                // and the creation fails.
                if (session.isValidName(passcode)) {
                    // verify runs on the pinpad's worker thread; a toast needs the main thread.
                    activity.runOnUiThread(() -> Toast.makeText(activity, activity.getResources().getString(R.string.same_password_hint), Toast.LENGTH_SHORT).show());
                    return false;
                }
                CacheManager.getInstance();
                // A non-null vault from openVault marks in preferences that a pseudo space exists.
                session = CacheManager.getCache().openVault(passcode, false);
                if (session != null) {
                    AppPrefs prefs = AppPrefs.getInstance(ThisApplication.getInstance());
                    prefs.setPseudoSpaceExists(true);
                    return true;
                }
            }
        } catch (SecureSpaceException e) {
            e.printStackTrace();
        }
        // Reached when neither flag is set, when the true-space call returns false, when openVault
        // returns null, or after a SecureSpaceException.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // "failed" is written to the previous entry before navigating up;
                // AccountManageFragment ignores that value.
                sendResultToNav(getView(), "failed");
                NavController navController = Navigation.findNavController(getView());
                navController.navigateUp();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_passcode, container, false);
        activity = getActivity();

        new VaultUtils.ContextThread(getActivity(), "ChangePasscodeFragment", "ChangePasscodeFragment").start();
        pinpadHelper.bind(view);
        Bundle bundle = getArguments();
        // getArguments must be non-null here; createspace is read only when truespace is false.
        boolean bundleBoolean = bundle.getBoolean("truespace");
        isTrueSpace = bundleBoolean;
        if (!bundleBoolean)
            isCreateSpace = bundle.getBoolean("createspace");

        pinpadHelper.pinpad.setOnClickListener(new PinpadView.OnClickListener() {

            @Override
            public void handleResult(PinpadView.Result result) {
                // Because handleResult checks the step first, the result matters only once the
                // step is CONFIRMED. Example: entering 1234 sets CONFIRM, so the confirm prompt
                // shows; entering 1243 next resets to FIRST, so the new-passcode prompt shows with
                // the mismatch error subtitle.
                if (step == Step.CONFIRM) {
                    getPinpadHelper().showPrompt(getActivity(), R.string.enter_confirm_password, 0, false, false, 0);
                } else if (step == Step.FIRST) {
                    getPinpadHelper().showPrompt(getActivity(), R.string.enter_new_passcode, R.string.enter_confirm_pwd_error, false, false, 0);
                    AnimationHelper.fadeIn(getPinpadHelper().subtitleText, 3);
                } else if (result == PinpadView.Result.FAILED) {
                    if (isCreateSpace) {
                        getPinpadHelper().showPrompt(getActivity(), R.string.create_pseudo_space_failt, R.string.same_password_hint, false, false, 0);
                    } else {
                        getPinpadHelper().showPrompt(getActivity(), R.string.change_passcode_failed, 0, false, false, 0);
                    }
                    step = Step.FIRST;
                    AnimationHelper.fadeIn(getPinpadHelper().subtitleText, 3);
                } else if (result == PinpadView.Result.SUCCESS) {
                    // Only space creation reports "success"; a plain passcode change navigates up
                    // without writing "key".
                    if (isCreateSpace)
                        sendResultToNav(getView(), "success");
                    View view = getView();
                    if (view != null) {
                        NavController navController = Navigation.findNavController(view);
                        navController.navigateUp();
                    }
                }
            }

            @Override
            public PinpadView.Result verify(String passcode) {
                if (step == Step.FIRST) {
                    newPasscode = passcode;
                    step = Step.CONFIRM;
                    return PinpadView.Result.CONTINUE;
                } else {
                    // A mismatch returns CONTINUE rather than FAILED, so the user simply restarts
                    // at the first entry.
                    if (!passcode.equals(newPasscode)) {
                        step = Step.FIRST;
                        return PinpadView.Result.CONTINUE;
                    }

                    step = Step.CONFIRMED;

                    // newPasscode equals the confirmation at this point, so either value could be
                    // verified.
                    if (verifyPasscode(newPasscode)) {
                        return PinpadView.Result.SUCCESS;
                    } else {
                        return PinpadView.Result.FAILED;
                    }
                }
            }

            @Override
            public int getDelay(PinpadView.Result result) {
                return 0;
            }
        });

        pinpadHelper.showPrompt(getActivity(), R.string.enter_new_passcode, 0, false, false, 0);
        return view;
    }

    @Override
    public void onPause() {
        if (pinpadHelper.pinpad != null) {
            // Pausing clears the digits typed so far but keeps the current step.
            pinpadHelper.pinpad.clear();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getView());
    }
    public PromptView getPinpadHelper() {
        return pinpadHelper;
    }

    public final void sendResultToNav(View view, String result) {
        NavController navController = Navigation.findNavController(view);
        // A previous back stack entry must exist, since its saved state handle receives the
        // result.
        NavBackStackEntry navBackStackEntry = navController.getPreviousBackStackEntry();
        navBackStackEntry.getSavedStateHandle().set("key", result);
    }
}
