/*
 * Stand-in for io.realm.RealmResults (io.realm:realm-android-library): the records a RealmQuery
 * matched, as a List, and their removal from the stand-in Realm.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Realm realm, Class<E> clazz, List<E> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Deletes these records; like the real one, only inside a transaction. Afterwards this list is empty. */
    public boolean deleteAllFromRealm() {
        realm.delete(clazz, rows);
        boolean deleted = !rows.isEmpty();
        rows.clear();
        return deleted;
    }
}
