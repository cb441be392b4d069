// Stand-in for the Google Play licence library, which no served registry has: only what the app
// calls. It never grants a licence.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
