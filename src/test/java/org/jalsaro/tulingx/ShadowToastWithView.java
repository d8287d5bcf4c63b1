/*
 * Replaces Robolectric's Toast.makeText so that each toast carries an inflated view with its
 * message set.
 */
package org.jalsaro.tulingx;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Registered for every run in robolectric.properties. As on a device, Toast.makeText gives the
 * platform's toast view (transient_notification: a LinearLayout holding the TextView);
 * Robolectric's own shadow leaves the view null. The text is still tracked by ShadowToast.
 */
@Implements(Toast.class)
public class ShadowToastWithView extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Delegating to ShadowToast keeps the text recorded for ShadowToast.getTextOfLatestToast.
        Toast toast = ShadowToast.makeText(context, text, duration);
        Resources system = Resources.getSystem();
        // The layout and the id are internal to the platform, so they are found by name in the
        // android package. getIdentifier gives 0 when a name is not found.
        View view = LayoutInflater.from(context).inflate(system.getIdentifier("transient_notification", "layout", "android"), null);
        ((TextView) view.findViewById(system.getIdentifier("message", "id", "android"))).setText(text);
        toast.setView(view);
        return toast;
    }
}
