package org.a.a.a;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One static current instance receives registrations. Any other instance only dispatches to its
 * own listeners.
 */
public class c {

    /**
     * The current instance that new listeners are registered with.
     */
    private static c aQv;

    /**
     * Insertion-ordered set: listeners run in registration order, and registering the same
     * listener twice has no effect.
     */
    private final Set<b> aQw = new LinkedHashSet<>();
    /**
     * Replaces the current instance.
     *
     * @param newBus the new current instance
     * @return the previous current instance
     */
    public static c a(final c newBus) {
        // Passing null stops further registrations until a new instance is set. Listeners already
        // added stay on the old instance.
        final c oldCurrent = aQv;
        aQv = newBus;
        return oldCurrent;
    }

    /**
     * Registers a listener with the current instance, if there is one.
     *
     * @param listener the listener to add
     */
    public static void a(final b listener) {
        // With no current instance, the listener is dropped without error.
        if (aQv != null) {
            aQv.aQw.add(listener);
        }
    }

    /**
     * Passes the given view holder to every registered listener.
     *
     * @param event the view holder
     */
    public void b(final a event) {
        for (final b listener : this.aQw) {
            listener.a(event);
        }
    }
}
