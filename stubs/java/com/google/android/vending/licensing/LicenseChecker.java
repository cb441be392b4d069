// Stand-in for the Google Play licence library, which no served registry has: only what the app
// calls. No licence server can be reached, so every check is refused (dontAllow).
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The reason handed to dontAllow: not licensed. */
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
