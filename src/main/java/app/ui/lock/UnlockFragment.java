/*
 * Abstract base for unlock screens: it inflates the layout from getLayoutId, binds a PromptView
 * and exposes its pinpad and subtitle to subclasses. Outside the landing activity, it also builds
 * a native ad banner whose ad id comes from remote config. Lifecycle callbacks clear the pinpad on
 * pause, set the ad controller's paused flag and release the banner when the view is destroyed.
 */
package app.ui.lock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.ads.NativeAdBanner;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.galtevex.android.R;
import com.galtevex.android.ThisApplication;
import com.galtevex.android.widget.PinpadView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public abstract class UnlockFragment extends Fragment {

    public NativeAdBanner adController = null;
    public ConvenientBanner banner;
    public PromptView prompt = new PromptView();

    public PromptView getPrompt() {
        return prompt;
    }

    public PinpadView getPinpad() {
        return prompt.pinpad;
    }

    public View getSubtitle() {
        return prompt.subtitleText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Subclasses may override this to inflate another layout, which should contain the ids
     * PromptView.bind looks up, or those fields stay null.
     */
    public int getLayoutId() {
        return R.layout.layout_unlock;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        prompt.bind(view);

        //Check from Landing
        if (getActivity().getLocalClassName().contains("LandingActivity")) {
            // Returning here leaves banner and adController null, so onPause, onResume and
            // onDestroyView skip all ad work.
            return view;
        }

        banner = view.findViewById(R.id.convenientBanner);
        FirebaseRemoteConfig config = ThisApplication.getInstance().getAppComponent();
        // adId is null when the application has no remote config, and it is passed to
        // NativeAdBanner as is.
        String adId = (config != null? config.getString("login_ad_id") : null);
        adController = new NativeAdBanner(getContext(), banner, getActivity(), adId,
                1);
        if (adController != null) {
            adController.loadAds(4);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (adController != null) {
            // The controller is reset and the reference dropped, so the next onCreateView builds a
            // fresh one.
            adController.resetBanner();
            adController = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (prompt.pinpad != null) {
            // Clears the digits entered so far, so a partial entry does not carry over past the
            // pause.
            prompt.pinpad.clear();
        }
        if (banner != null) {
            banner.stopTurning();
        }
        if (adController != null) {
            adController.setPaused(false);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adController != null) {
            adController.setPaused(true);
        }
    }

}
