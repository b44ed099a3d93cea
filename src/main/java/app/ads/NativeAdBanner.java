package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bigkoo.convenientbanner.ConvenientBanner;

/**
 * Native ads shown in a ConvenientBanner. No ad service is behind the ads library, so no ad ever
 * arrives and the banner stays hidden.
 */
public class NativeAdBanner {
    public ConvenientBanner banner;

    public NativeAdBanner(Context context, ConvenientBanner banner, Activity activity, String adUnitId, int kind) {
        this.banner = banner;
    }

    /** Asks for up to count ads; none is served, so the banner takes no room. */
    public void loadAds(int count) {
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * true while the host screen is resumed, false while it is paused; with no ad there is nothing
     * to pause.
     */
    public void setPaused(boolean active) {
    }

    public void resetBanner() {
        if (banner != null) {
            banner.removeAllViews();
        }
    }
}
