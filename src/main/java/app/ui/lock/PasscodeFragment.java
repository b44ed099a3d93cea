/*
 * Modal passcode dialog that binds a PromptView to its layout and checks each pinpad entry against
 * the current vault from CacheManager. A match dismisses the dialog and reports true to the
 * optional OnUnlockListener. A miss counts the attempt and shows the wrong-passcode prompt. When
 * destroyed, it reapplies hidden-navigation system UI flags to the host activity's window.
 */
package app.ui.lock;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.animation.AnimationHelper;
import app.image.CacheManager;
import app.vault.SecureVault;

import com.galtevex.android.R;
import com.galtevex.android.widget.PinpadView;
import com.galtevex.media.storage.SecureSpaceException;

public class PasscodeFragment extends DialogFragment {

    /**
     * Bound in onCreateView, and its views are null until then, so onWrongPasscode relies on the
     * view having been created first.
     */
    public PromptView prompt = new PromptView();
    /**
     * Counts failed entries for this fragment instance, with no reset in this class, so a second
     * failure in the same dialog also fades the subtitle in.
     */
    public int wrongAttempts = 0;

    public static PasscodeFragment newInstance() {
        return new PasscodeFragment();
    }

    public int systemUiFlags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_passcode, container, false);

        // Semi-transparent black ARGB background, so the screen behind the dialog stays dimly
        // visible.
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));

        prompt.bind(view);
        // A subtitle id of 0 hides the subtitle and centres the prompt, and error false keeps the
        // frame transparent.
        prompt.showPrompt(getActivity(), R.string.enter_passcode, 0, false, false, 0);
        prompt.pinpad.setOnClickListener(new PinpadView.OnClickListener() {
            @Override
            public PinpadView.Result verify(String pass) {
                SecureVault vault = null;
                // If fetching the vault throws a SecureSpaceException, verify returns FAILED, the
                // same result as a wrong passcode.
                try {
                    CacheManager.getInstance();
                    vault = CacheManager.getCache().getCurrentVault();
                } catch (SecureSpaceException e) {
                    e.printStackTrace();
                    return PinpadView.Result.FAILED;
                }

                return vault.isValidName(pass) ? PinpadView.Result.SUCCESS : PinpadView.Result.FAILED;
            }

            @Override
            public int getDelay(PinpadView.Result result) {
                return 0;
            }

            @Override
            public void handleResult(PinpadView.Result result) {
                switch (result) {
                    case SUCCESS:
                        dismiss();
                        // A listener is optional, and without one a correct passcode only runs
                        // dismiss().
                        if (listener != null) {
                            listener.onResult(true);
                        }
                        break;
                    case FAILED:
                        onWrongPasscode();
                        break;
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // From API 19, immersive mode is added so the navigation bar stays hidden after user
        // interaction; older versions only hide the navigation bar.
        if (Build.VERSION.SDK_INT >= 19) {
            systemUiFlags = (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            systemUiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        // Applied to the activity's decor view, so the flags remain after this dialog is gone.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    /**
     * showMessage is false, so the subtitle always shows wrong_passcode_subtitle whatever the
     * count. For example, the first failure sets wrongAttempts to 1 and only shows the error
     * prompt; the second sets it to 2 and also fades the subtitle in.
     */
    public void onWrongPasscode() {
        wrongAttempts++;
        prompt.showPrompt(getActivity(), R.string.wrong_passcode, R.string.wrong_passcode_subtitle, true, false, 0);
        if (wrongAttempts > 1) {
            AnimationHelper.fadeIn(prompt.subtitleText, 3);
        }
    }

    public interface OnUnlockListener {
        void onResult(boolean success);
    }

    public OnUnlockListener listener;

    /**
     * Returns this so it can be chained after newInstance(), and the listener is only called on
     * success, with true.
     */
    public PasscodeFragment setListener(OnUnlockListener listener) {
        this.listener = listener;
        return this;
    }
}
