// Stand-in for the Google Play licence library, which no served registry has: only what the app
// calls. It obfuscates nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
    }
}
