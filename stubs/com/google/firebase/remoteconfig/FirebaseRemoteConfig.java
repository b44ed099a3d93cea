// Stand-in for Firebase Remote Config (not served by any registry): nothing is fetched, so no
// key has a value.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    /** "" for every key, as the real client answers for a key it has no value for. */
    public String getString(String key) {
        return "";
    }
}
