// Stand-in for the Google Play licence library, which no served registry has: only what the app
// calls. It keeps no licence response, so nothing is ever allowed.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
