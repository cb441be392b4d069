// Stand-in for the Google Play licence library, which no served registry has: only what the app
// calls. It holds the values it is given and obfuscates nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
    final byte[] salt;
    final String packageName;
    final String deviceId;

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
