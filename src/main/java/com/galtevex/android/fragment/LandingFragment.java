/*
 * Runs the first-time passcode setup on the pinpad inherited from UnlockFragment. The user enters
 * a passcode and then enters it again. A match opens the vault with it and, on success, replaces
 * this activity with MainActivity; a mismatch restarts from the first entry. The step field is the
 * shared state: verify advances or resets it, handleResult picks the next prompt from it, and
 * onResume resets it to FIRST.
 */
package com.galtevex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.animation.AnimationHelper;
import core.vault.app.helper.PasscodeHelper;
import app.ui.lock.UnlockFragment;
import app.image.CacheManager;
import app.util.VaultUtils;

import com.galtevex.android.R;
import com.galtevex.android.activity.MainActivity;
import com.galtevex.android.widget.PinpadView;
import com.galtevex.media.storage.SecureSpaceException;

public class LandingFragment extends UnlockFragment {
    /**
     * The first entry, compared against the confirmation.
     */
    public String firstPasscode;
    public Step step = Step.FIRST;

    /**
     * FIRST waits for a new passcode and CONFIRM for its repeat. CONFIRMED is set once both match,
     * before the vault is opened, and stays set if opening fails.
     */
    public enum Step {
        FIRST,
        CONFIRM,
        CONFIRMED
    }

    public final void navigateToMain() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, and finishing the host
        // activity keeps setup out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    public void startPasscodeSetup() {
        this.step = Step.FIRST;
        // Shows the new-passcode prompt; resetting step first discards a half-finished
        // confirmation.
        getPrompt().showPrompt(getActivity(), R.string.enter_new_passcode, 0, false, false, 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        new VaultUtils.ContextThread(getActivity(), "LandingFragment", "LandingFragment").start();
        getPinpad().setOnClickListener(new PinpadView.OnClickListener() {
            // One helper per listener; it is told when the two entries match.
            public PasscodeHelper helper = new PasscodeHelper();

            @Override
            public void handleResult(PinpadView.Result result) {
                // Still confirming, so ask for the repeat.
                if (step == Step.CONFIRM) {
                    getPrompt().showPrompt(getActivity(), R.string.enter_confirm_password, 0, false, false, 0);
                } else if (step == Step.FIRST) {
                    // After a mismatch, verify has reset the step to FIRST, so the prompt asks
                    // again with the error text and the subtitle fades in.
                    getPrompt().showPrompt(getActivity(), R.string.enter_new_passcode, R.string.enter_confirm_pwd_error, false, false, 0);
                    AnimationHelper.fadeIn(getSubtitle(), 3);
                } else if (result != null && result != PinpadView.Result.FAILED) {
                    navigateToMain();
                }
            }

            // First entry stores the passcode; the second must match it before the vault is created.
            @Override
            public PinpadView.Result verify(String passcode) {
                if (step == Step.FIRST) {
                    firstPasscode = passcode;
                    step = Step.CONFIRM;
                    return PinpadView.Result.CONTINUE;
                } else if (passcode.equals(firstPasscode)) {
                    // Notified before the vault is opened, even if opening then fails.
                    helper.onPasscodeConfirmed();
                    try {
                        step = Step.CONFIRMED;
                        CacheManager.getInstance();
                        // Opens the vault with the passcode; a null result counts as failure.
                        if (CacheManager.getCache().openVault(passcode, true) != null) {
                            return PinpadView.Result.SUCCESS;
                        }
                        return PinpadView.Result.FAILED;
                    } catch (SecureSpaceException e) {
                        e.printStackTrace();
                        // On a vault error the step returns to CONFIRM, so the same first passcode
                        // can be confirmed again.
                        step = Step.CONFIRM;
                        return PinpadView.Result.CONTINUE;
                    }
                } else {
                    // A mismatch drops back to a fresh first entry, which overwrites
                    // firstPasscode.
                    step = Step.FIRST;
                    return PinpadView.Result.CONTINUE;
                }
            }

            @Override
            public int getDelay(PinpadView.Result result) {
                // No delay for any result.
                return 0;
            }
        });
        return onCreateView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts the setup at the first entry.
        startPasscodeSetup();
    }
}
