// Stand-in for Realm (io.realm:realm-android-library): a query over the stored objects of one
// model class, see Realm. Conditions are checked against the field values; numbers compare by value.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Realm mRealm;
    private final Class<E> mClass;
    private final List<Field> mFields = new ArrayList<>();
    private final List<Object> mValues = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addEqualTo(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addEqualTo(fieldName, value);
    }

    /**
     * The value's type is not checked against the field, where Realm throws
     * IllegalArgumentException on a mismatch; a String given for a numeric field simply matches
     * nothing.
     */
    private RealmQuery<E> addEqualTo(String fieldName, Object value) {
        mFields.add(Realm.storedField(mClass, fieldName));
        mValues.add(value);
        return this;
    }

    /**
     * Returns a snapshot list, not the live, auto-updating results Realm gives.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : mRealm.table(mClass)) {
            if (matches(object)) {
                found.add(mClass.cast(object));
            }
        }
        return new RealmResults<>(mRealm, mClass, found);
    }

    public E findFirst() {
        for (RealmObject object : mRealm.table(mClass)) {
            if (matches(object)) {
                return mClass.cast(object);
            }
        }
        return null;
    }

    /**
     * The largest value of a numeric field over the matching objects, or null when there is none.
     */
    public Number max(String fieldName) {
        Field field = Realm.storedField(mClass, fieldName);
        Class<?> type = field.getType();
        boolean integral = type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class;
        Number max = null;
        for (RealmObject object : findAll()) {
            Number value = (Number) Realm.get(field, object);
            if (value == null) {
                continue;
            }
            if (integral) {
                if (max == null || value.longValue() > max.longValue()) {
                    max = value.longValue();
                }
            } else if (max == null || value.doubleValue() > max.doubleValue()) {
                max = value.doubleValue();
            }
        }
        return max;
    }

    private boolean matches(RealmObject object) {
        for (int i = 0; i < mFields.size(); i++) {
            Object actual = Realm.get(mFields.get(i), object);
            Object wanted = mValues.get(i);
            boolean equal;
            if (actual instanceof Number && wanted instanceof Number) {
                equal = ((Number) actual).longValue() == ((Number) wanted).longValue();
            } else {
                equal = Objects.equals(actual, wanted);
            }
            if (!equal) {
                return false;
            }
        }
        return true;
    }
}
