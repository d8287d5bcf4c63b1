// Stand-in for the Realm database: base class of the stored model objects.
package io.realm;

public abstract class RealmObject {

    /**
     * No open transaction is checked, unlike Realm, which throws outside one.
     */
    public void deleteFromRealm() {
        Realm.remove(this);
    }
}
