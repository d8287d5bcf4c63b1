// Stand-in for the maker's tunnel core: it only logs and records that it was started.
package org.tulingx.mobilesdk;

import android.content.Context;
import android.util.Log;

public class Tulingx {
    private static volatile boolean started;

    public static void start(Context context) {
        Log.i("TulingxStandIn", "tunnel core stand-in started");
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }
}
