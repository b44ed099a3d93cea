// Stand-in for Google Mobile Ads (not served by any registry): no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    /** Initialization never completes: there is no ad service behind it. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
