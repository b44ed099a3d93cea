// Stand-in for Google Mobile Ads (not served by any registry): no ad is ever served.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
