/*
 * Stand-in for Fabric, the crash reporting host, which is not served here. It only notes that it
 * was started with its kits; nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static boolean initialized;

    public static Fabric with(Context context, Object... kits) {
        initialized = true;
        return new Fabric();
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
