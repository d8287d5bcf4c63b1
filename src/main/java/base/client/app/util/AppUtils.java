/*
 * Hands the shutdown event from a receiver's Context to AccountService.onShutdown, which stops the
 * tunnel and records the time.
 */
package base.client.app.util;

import android.content.Context;

import org.jalsaro.tulingx.model.AccountService;

/**
 * App-wide helpers for the broadcast receivers.
 */
public class AppUtils {
    public static void handleShutdown(Context context) {
        AccountService.onShutdown(context);
    }
}
