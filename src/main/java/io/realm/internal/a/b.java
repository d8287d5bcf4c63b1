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

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Module responsible for filtering out a selected number of classes from another module. It proxies the
 * calls to another module, throwing a {@link IllegalArgumentException} for all API calls concerning
 * classes that are not explicitly allowed.
 * <p>
 * {@link #BW()} will return a subset of the classes provided by the underlying module. If this
 * is empty, no classes will be available.
 *
 */
public class b extends m {

    /**
     * May be null. Calls still never reach a null delegate, because the allowed set is then empty
     * and checkSchemaHasClass throws first.
     */
    private final m originalMediator;
    /**
     * Fixed at construction. Later changes to the delegate's classes or to the caller's collection
     * have no effect.
     */
    private final Set<Class<? extends r>> allowedClasses;

    /**
     * Creates a filtered module that will only allow access to classes defined in
     * {@code allowedClasses}.
     *
     * @param delegate       delegate module.
     * @param allowedClasses classes that the user explicitly want to expose from the delegate. These
     *                       classes must also be exposed by the delegate, otherwise access to them will be denied.
     */
    public b(m delegate,
                          Collection<Class<? extends r>> allowedClasses) {
        this.originalMediator = delegate;

        Set<Class<? extends r>> allowed = new HashSet<Class<? extends r>>();
        // With a null delegate, allowedClasses is ignored and nothing is exposed. With a non-null
        // delegate, allowedClasses must be non-null.
        if (delegate != null) {
            Set<Class<? extends r>> delegateClasses = delegate.BW();
            // The set of classes to be exposed is the intersection of the allowed classes and the
            // the ones that the delegate module exposes.
            for (Class<? extends r> expectedClass : allowedClasses) {
                // Allowed classes the delegate does not supply are dropped without error.
                // Duplicates collapse into one entry. For example, allowing {A, B, B} over a
                // delegate with {A, C} exposes only {A}.
                if (delegateClasses.contains(expectedClass)) {
                    allowed.add(expectedClass);
                }
            }
        }
        // Unmodifiable, so BW() can hand it out directly.
        this.allowedClasses = Collections.unmodifiableSet(allowed);
    }

    @Override
    public RealmObjectSchema a(Class<? extends r> clazz, RealmSchema schema) {
        // The check runs before delegating in every method, so a denied class never reaches the
        // delegate.
        checkSchemaHasClass(clazz);
        return originalMediator.a(clazz, schema);
    }

    @Override
    public Table a(Class<? extends r> clazz, SharedRealm sharedRealm) {
        checkSchemaHasClass(clazz);
        return originalMediator.a(clazz, sharedRealm);
    }

    @Override
    public c a(Class<? extends r> clazz, SharedRealm sharedRealm, boolean isUpdate) {
        checkSchemaHasClass(clazz);
        return originalMediator.a(clazz, sharedRealm, isUpdate);
    }

    @Override
    public String s(Class<? extends r> clazz) {
        checkSchemaHasClass(clazz);
        return originalMediator.s(clazz);
    }

    @Override
    public <E extends r> E a(Class<E> clazz, Object baseRealm, n row,
                             c columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        checkSchemaHasClass(clazz);
        return originalMediator.a(clazz, baseRealm, row, columnInfo, acceptDefaultValue,
                                       excludeFields);
    }

    @Override
    public Set<Class<? extends r>> BW() {
        return allowedClasses;
    }

    @Override
    public <E extends r> E a(k realm, E object, boolean update, Map<r, l> cache) {
        // The object must be non-null. The check uses its runtime class passed through Util.C, not
        // the declared type E.
        checkSchemaHasClass(Util.C(object.getClass()));
        return originalMediator.a(realm, object, update, cache);
    }

    @Override
    public boolean BX() {
        // A null delegate reports true, even though every per-class call on this module then
        // throws.
        return (originalMediator == null) || originalMediator.BX();
    }

    /**
     * Throws IllegalArgumentException for any class outside the allowed set, including every class
     * when that set is empty.
     */
    private void checkSchemaHasClass(Class<? extends r> clazz) {
        if (!allowedClasses.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName()
                                                       + " is not part of the schema for this Realm");
        }
    }
}
