/*
 * Collects view-changed listeners while an instance is current and later calls them with a view
 * holder. Because replaceNotifier returns the previous instance, a caller can set a new one, let
 * views register with it, restore the previous one, and then dispatch through the new one. The
 * static field has no locking, so replacing, registering and notifying belong on one thread.
 */
package org.androidannotations.api.view;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One static current instance receives registrations. Any other instance only dispatches to its
 * own listeners.
 */
public class OnViewChangedNotifier {

    /**
     * The current instance that new listeners are registered with.
     */
    private static OnViewChangedNotifier currentNotifier;

    /**
     * Insertion-ordered set: listeners run in registration order, and registering the same
     * listener twice has no effect.
     */
    private final Set<OnViewChangedListener> listeners = new LinkedHashSet<>();
    /**
     * Replaces the current instance.
     *
     * @param newNotifier the new current instance
     * @return the previous current instance
     */
    public static OnViewChangedNotifier replaceNotifier(final OnViewChangedNotifier newNotifier) {
        // Passing null stops further registrations until a new instance is set. Listeners already
        // added stay on the old instance.
        final OnViewChangedNotifier oldCurrent = currentNotifier;
        currentNotifier = newNotifier;
        return oldCurrent;
    }

    /**
     * Registers a listener with the current instance, if there is one.
     *
     * @param listener the listener to add
     */
    public static void registerOnViewChangedListener(final OnViewChangedListener listener) {
        // With no current instance, the listener is dropped without error.
        if (currentNotifier != null) {
            currentNotifier.listeners.add(listener);
        }
    }

    /**
     * Passes the given view holder to every registered listener.
     *
     * @param event the view holder
     */
    public void notifyViewChanged(final HasViews event) {
        // Loops over the live set. If a listener registers with this instance during the loop
        // while it is still current, the iterator throws ConcurrentModificationException.
        for (final OnViewChangedListener listener : this.listeners) {
            listener.onViewChanged(event);
        }
    }
}
