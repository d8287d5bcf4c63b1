/*
 * Contract for an object that finds its child views by id. Such objects are passed to
 * OnViewChangedNotifier listeners.
 */
package org.androidannotations.api.view;

import android.view.View;

public interface HasViews {
    /**
     * Takes an int id and returns a View subtype chosen by the caller.
     */
    public <T extends View> T internalFindViewById(final int id);
}
