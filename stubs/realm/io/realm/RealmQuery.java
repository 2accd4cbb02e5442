/*
 * Stand-in for io.realm.RealmQuery (io.realm:realm-android-library). Each condition reads the
 * model's public field of that name and narrows this query (all conditions must hold); findAll and
 * findFirst run it against the records the stand-in Realm holds.
 */
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        Field field = field(fieldName, String.class);
        List<String> allowed = Arrays.asList(values);
        conditions.add(row -> allowed.contains(read(field, row)));
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        Field field = field(fieldName, long.class, int.class, short.class, byte.class,
                Long.class, Integer.class, Short.class, Byte.class);
        conditions.add(row -> {
            Number number = (Number) read(field, row);
            return number != null && number.longValue() < value;
        });
        return this;
    }

    public RealmQuery<E> isNull(String fieldName) {
        Field field = field(fieldName);
        if (field.getType().isPrimitive()) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of " + clazz.getName() + " cannot be null");
        }
        conditions.add(row -> read(field, row) == null);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = field(fieldName, String.class);
        conditions.add(row -> Objects.equals(read(field, row), value));
        return this;
    }

    /**
     * The results are a copy taken now, unlike Realm's live RealmResults, which follow later
     * changes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, realm.find(clazz, conditions));
    }

    public E findFirst() {
        List<E> matches = realm.find(clazz, conditions);
        return matches.isEmpty() ? null : matches.get(0);
    }

    /** The stored (non-static) public field of that name, of one of the given types if any are given. */
    private Field field(String fieldName, Class<?>... types) {
        try {
            // Only public fields are found here (getField), while Realm queries any persisted
            // field by name whatever its visibility.
            Field field = clazz.getField(fieldName);
            if (!Modifier.isStatic(field.getModifiers())
                    && (types.length == 0 || Arrays.asList(types).contains(field.getType()))) {
                return field;
            }
        } catch (NoSuchFieldException e) {
            // reported below
        }
        throw new IllegalArgumentException("Invalid query: no suitable field '" + fieldName + "' in " + clazz.getName());
    }

    private static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
