// Stand-in for the Realm database: its configuration, which the in-memory store ignores.
package io.realm;

public class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static class Builder {
        /**
         * Works before Realm.init, unlike Realm's Builder, which throws then.
         */
        public Builder() {
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
