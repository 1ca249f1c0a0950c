// Stand-in for Fabric's crash-reporting start, which no registry here serves. It reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Ignores both arguments and starts no kits, unlike the real Fabric.with, which initializes
     * them.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
