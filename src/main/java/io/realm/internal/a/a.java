/*
 * Combines several m modules into one. The constructor records which module supplies each class
 * listed in that module's BW() set. Every per-class method then looks that module up by class and
 * forwards the call to it unchanged. The map is built once and is read-only afterwards, so the set
 * of classes and the routing stay fixed after construction. BX() is the only method that consults
 * all modules rather than one.
 */
package io.realm.internal.a;

import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;
import io.realm.internal.Util;
import io.realm.internal.c;
import io.realm.internal.l;
import io.realm.internal.m;
import io.realm.internal.n;
import io.realm.k;
import io.realm.r;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Module merging multiple {@link m}s, letting you expose them as a single entity. {@link #BW()} will return
 * all the classes provided by all the modules.
 *
 */
public class a extends m {
    /**
     * Maps each class to the one sub-module that handles calls for it; its key set is exactly what
     * BW() reports.
     */
    private final Map<Class<? extends r>, m> mediators;

    /**
     * Creates a composite module using a number of sub-modules.
     *
     * @param modules the modules to merge.
     */
    public a(m... modules) {
        Map<Class<? extends r>, m> map = new HashMap<>();

        // A null varargs array yields an empty map, so BW() is empty and every per-class call
        // throws IllegalArgumentException.
        if (modules != null) {
            for (m module : modules) {
                Set<Class<? extends r>> moduleClasses = module.BW();
                for (Class<? extends r> moduleClass : moduleClasses) {
                    // put overwrites, so when two modules list the same class, the later module in
                    // argument order handles it: for modules (X, Y) that both list class C, calls
                    // for C go to Y.
                    map.put(moduleClass, module);
                }
            }
        }

        mediators = Collections.unmodifiableMap(map);
    }

    @Override
    public RealmObjectSchema a(Class<? extends r> clazz,
                                                  RealmSchema realmSchema) {
        // Every per-class call goes through getMediator, so a class that no sub-module supplies
        // fails with IllegalArgumentException before any module is touched.
        m module = getMediator(clazz);
        return module.a(clazz, realmSchema);
    }

    @Override
    public Table a(Class<? extends r> clazz, SharedRealm sharedRealm) {
        m module = getMediator(clazz);
        return module.a(clazz, sharedRealm);
    }

    @Override
    public c a(Class<? extends r> clazz, SharedRealm sharedRealm,
                                    boolean writable) {
        m module = getMediator(clazz);
        return module.a(clazz, sharedRealm, writable);
    }

    @Override
    public String s(Class<? extends r> clazz) {
        m module = getMediator(clazz);
        return module.s(clazz);
    }

    @Override
    public <E extends r> E a(Class<E> clazz, Object baseRealm, n row,
                             c columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        m module = getMediator(clazz);
        return module.a(clazz, baseRealm, row, columnInfo, acceptDefaultValue,
                                       excludeFields);
    }

    @Override
    public Set<Class<? extends r>> BW() {
        return mediators.keySet();
    }

    @Override
    public <E extends r> E a(k realm, E object, boolean update, Map<r, l> cache) {
        // The lookup key comes from the object's runtime class passed through Util.C rather than
        // from a class argument, so that result must be a key in the map or getMediator throws.
        m module = getMediator(Util.C(object.getClass()));
        return module.a(realm, object, update, cache);
    }

    @Override
    public boolean BX() {
        // Returns true only when every sub-module's BX() is true, and also returns true when the
        // map is empty.
        for (Map.Entry<Class<? extends r>, m> entry : mediators
                .entrySet()) {
            if (!entry.getValue().BX()) {
                return false;
            }
        }
        return true;
    }

    private m getMediator(Class<? extends r> clazz) {
        m module = mediators.get(clazz);
        if (module == null) {
            throw new IllegalArgumentException(clazz.getSimpleName()
                                                       + " is not part of the schema for this Realm");
        }
        return module;
    }
}
