// Stand-in for the crash-reporting framework's entry point (the real one is not served here):
// it records the kits it was given and logs one line. Nothing is uploaded.
package io.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {
    private final Object[] kits;

    private c(Object[] kits) {
        this.kits = kits;
    }

    public static c a(Context context, Object... kits) {
        c instance = new c(kits.clone());
        Log.i("CrashStandIn", "crash reporting stand-in started with " + kits.length + " kit(s)");
        return instance;
    }
}
