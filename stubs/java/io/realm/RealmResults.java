// Stand-in for the Realm database: the objects a query found, as a snapshot.
package io.realm;

import java.util.List;

public class RealmResults<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public E get(int index) {
        return items.get(index);
    }
}
