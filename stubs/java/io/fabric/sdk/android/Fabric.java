// Stand-in for Fabric, the crash-reporting framework's entry point (the real one is not served
// here): it records the kits it was given and logs one line. Nothing is uploaded.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        // Each call builds a new instance, unlike Fabric, which keeps the instance from its first
        // call.
        Fabric instance = new Fabric(kits.clone());
        Log.i("CrashStandIn", "crash reporting stand-in started with " + kits.length + " kit(s)");
        return instance;
    }
}
