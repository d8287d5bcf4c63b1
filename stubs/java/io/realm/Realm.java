// Stand-in for the Realm database (the real one needs Android-built native code): a small
// in-memory object store shared by all Realm instances of the process.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean initialized;

    private Realm() {
    }

    public static void init(Context context) {
        initialized = true;
    }

    /** The in-memory store has a single configuration, so the given one is not kept. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm();
    }

    /** Nothing to release: the store is in memory. */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /**
     * No write transaction is needed here, unlike Realm, which throws IllegalStateException when
     * one is not open.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        return copyToRealm(object);
    }

    /**
     * The given object itself is stored and returned, unlike Realm, which returns a managed copy
     * and needs an open transaction.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (store) {
            List<RealmObject> objects = store.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            for (RealmObject stored : objects) {
                if (stored == object) {
                    return object;
                }
            }
            objects.add(object);
        }
        return object;
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        // Callbacks then go to the main thread, unlike Realm, which refuses callbacks on a thread
        // without a Looper.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Handler handler = new Handler(looper);
        executor.execute(() -> {
            try {
                transaction.execute(new Realm());
            } catch (Throwable error) {
                if (onError != null) {
                    handler.post(() -> onError.onError(error));
                }
                return;
            }
            if (onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            }
        });
    }

    /** A snapshot of the stored objects of exactly this class. */
    static <E extends RealmObject> List<E> objectsOf(Class<E> clazz) {
        List<E> result = new ArrayList<>();
        synchronized (store) {
            for (RealmObject object : store.getOrDefault(clazz, List.of())) {
                result.add(clazz.cast(object));
            }
        }
        return result;
    }

    static void remove(RealmObject object) {
        synchronized (store) {
            List<RealmObject> objects = store.get(object.getClass());
            if (objects != null) {
                objects.removeIf(stored -> stored == object);
            }
        }
    }
}
