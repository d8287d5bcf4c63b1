package org.a.a.a;

import android.view.View;

public interface a {
    /**
     * Takes an int id and returns a View subtype chosen by the caller.
     */
    public <T extends View> T eG(final int id);
}
