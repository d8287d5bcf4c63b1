package org.a.a.a;

/**
 * Listener that c notifies with the view holder.
 */
public interface b {
    void a(a views);
}
