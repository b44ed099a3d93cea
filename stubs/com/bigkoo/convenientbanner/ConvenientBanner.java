// Stand-in for com.bigkoo:convenientbanner (not served by any registry): a plain FrameLayout that
// never turns pages; only the member the app calls.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ConvenientBanner extends FrameLayout {

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing turns, so there is nothing to stop. */
    public void stopTurning() {
    }
}
