/*
 * Stand-in for io.realm.Realm (io.realm:realm-android-library), whose native store can't load on a
 * desktop JVM. Only the members the app calls. Each configuration is one JSON file (Gson, every
 * model class's fields) under context.getFilesDir(), read once per process and written whole when a
 * transaction commits; a transaction that throws is rolled back by reading the file again.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();

    private final Store store;
    private Thread transactionThread;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized Context applicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
        }
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * In Realm, init also sets a default configuration, but here only setDefaultConfiguration
     * does, so this throws until that has been called.
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() before Realm.getDefaultInstance()");
        }
        return getInstance(configuration);
    }

    /**
     * Each call gives a new instance over the one shared Store for that file, while Realm hands
     * back the calling thread's cached, reference-counted instance; no thread check is made here
     * either.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            String path = configuration.file.getAbsolutePath();
            Store store = STORES.get(path);
            if (store == null) {
                store = new Store(configuration.file);
                STORES.put(path, store);
            }
            return new Realm(store);
        }
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        if (transactionThread != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.lock.lock();
        transactionThread = Thread.currentThread();
        try {
            transaction.execute(this);
            store.save();
        } catch (Throwable t) {
            store.load();
            throw t;
        } finally {
            transactionThread = null;
            store.lock.unlock();
        }
    }

    /** Stores a copy of the object, as the real insert does; the object passed stays unmanaged. */
    public void insert(RealmModel object) {
        checkInTransaction();
        Object copy = store.gson.fromJson(store.gson.toJsonTree(object), object.getClass());
        store.table(object.getClass()).add(copy);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Closes only this instance and never the shared Store, with no reference count and no check
     * of the calling thread as in Realm.
     */
    public void close() {
        closed = true;
    }

    /** The stored objects of the class that meet every condition, in insertion order. */
    <E> List<E> find(Class<E> clazz, List<Predicate<Object>> conditions) {
        checkOpen();
        List<E> matches = new ArrayList<>();
        store.lock.lock();
        try {
            for (Object row : store.table(clazz)) {
                boolean match = true;
                for (Predicate<Object> condition : conditions) {
                    match = match && condition.test(row);
                }
                if (match) {
                    // The stored object itself is returned, not a managed one: Realm throws when a
                    // managed object is changed outside a transaction, but here field writes go
                    // straight into the store and reach the file at the next commit.
                    matches.add(clazz.cast(row));
                }
            }
        } finally {
            store.lock.unlock();
        }
        return matches;
    }

    void delete(Class<?> clazz, Collection<?> rows) {
        checkInTransaction();
        Set<Object> doomed = Collections.newSetFromMap(new IdentityHashMap<>());
        doomed.addAll(rows);
        store.table(clazz).removeIf(doomed::contains);
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (transactionThread != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    /** One configuration's file: the rows of each model class, keyed by class name. */
    private static final class Store {
        final ReentrantLock lock = new ReentrantLock();
        final Gson gson = new Gson();
        final File file;
        JsonObject saved;
        final Map<String, List<Object>> tables = new HashMap<>();

        Store(File file) {
            this.file = file;
            load();
        }

        /** Rows are turned into objects when their class is first asked for. */
        List<Object> table(Class<?> clazz) {
            List<Object> rows = tables.get(clazz.getName());
            if (rows == null) {
                rows = new ArrayList<>();
                JsonArray array = saved.getAsJsonArray(clazz.getName());
                if (array != null) {
                    for (JsonElement element : array) {
                        rows.add(gson.fromJson(element, clazz));
                    }
                }
                tables.put(clazz.getName(), rows);
            }
            return rows;
        }

        void load() {
            tables.clear();
            saved = new JsonObject();
            if (file.exists()) {
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    saved = JsonParser.parseReader(reader).getAsJsonObject();
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
        }

        void save() {
            for (Map.Entry<String, List<Object>> table : tables.entrySet()) {
                JsonArray array = new JsonArray();
                for (Object row : table.getValue()) {
                    array.add(gson.toJsonTree(row));
                }
                saved.add(table.getKey(), array);
            }
            File temp = new File(file.getPath() + ".tmp");
            file.getParentFile().mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                gson.toJson(saved, writer);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
            if (!temp.renameTo(file)) {
                throw new IllegalStateException("Cannot replace " + file);
            }
        }
    }
}
