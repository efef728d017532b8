// Stand-in for Realm (io.realm:realm-android-library), whose storage engine is a native library
// that cannot load on a JVM. This store keeps the objects of each configuration in memory, one
// list per model class, and writes them after every transaction to a JSON file named by the
// configuration in the app's files directory, from which the next process reads them back.
// Stored fields are the model class's own non-static, non-transient fields (read and written by
// reflection); a @PrimaryKey value must be unique. A transaction that throws is rolled back.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static File sDirectory;
    private static RealmConfiguration sDefaultConfiguration;
    private static final Map<File, Realm> sInstances = new HashMap<>();

    private final RealmConfiguration mConfiguration;
    private final Map<Class<?>, List<RealmObject>> mTables = new LinkedHashMap<>();

    public static synchronized void init(Context context) {
        if (sDirectory == null) {
            sDirectory = context.getFilesDir();
            sDefaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized File directory() {
        return sDirectory;
    }

    /**
     * A null configuration is kept here, so getDefaultInstance later throws IllegalStateException,
     * whereas Realm rejects null at this call with IllegalArgumentException.
     */
    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    /**
     * Unlike Realm, which hands out reference-counted instances that are bound to one thread and
     * must be closed, this returns one shared instance per file to every thread and has no close.
     */
    public static synchronized Realm getDefaultInstance() {
        if (sDefaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Realm realm = sInstances.get(sDefaultConfiguration.file);
        if (realm == null) {
            realm = new Realm(sDefaultConfiguration);
            sInstances.put(sDefaultConfiguration.file, realm);
        }
        return realm;
    }

    private Realm(RealmConfiguration configuration) {
        mConfiguration = configuration;
        load();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        Map<Class<?>, List<RealmObject>> before = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : mTables.entrySet()) {
            before.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            mTables.clear();
            mTables.putAll(before);
            throw e;
        }
        save();
    }

    /**
     * Stores a copy of the object and returns that copy; the object passed in stays unmanaged.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        // Unlike Realm, this needs no open write transaction, and the copy reaches the file only
        // when the next executeTransaction saves; field values are copied by reference, not
        // deep-copied as Realm copies linked objects.
        Class<?> clazz = object.getClass();
        List<RealmObject> table = table(clazz);
        for (Field field : storedFields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                Object key = get(field, object);
                for (RealmObject stored : table) {
                    if (Objects.equals(get(field, stored), key)) {
                        throw new IllegalArgumentException("Primary key value already exists: " + key);
                    }
                }
            }
        }
        @SuppressWarnings("unchecked")
        E copy = (E) newInstance(clazz);
        for (Field field : storedFields(clazz)) {
            set(field, copy, get(field, object));
        }
        table.add(copy);
        return copy;
    }

    List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = mTables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            mTables.put(clazz, table);
        }
        return table;
    }

    void delete(Class<?> clazz, List<? extends RealmObject> objects) {
        for (Iterator<RealmObject> it = table(clazz).iterator(); it.hasNext(); ) {
            RealmObject stored = it.next();
            for (RealmObject object : objects) {
                if (stored == object) {
                    it.remove();
                    break;
                }
            }
        }
    }

    static List<Field> storedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field storedField(Class<?> clazz, String name) {
        for (Field field : storedFields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    private void load() {
        File file = mConfiguration.file;
        if (!file.exists()) {
            return;
        }
        try {
            byte[] bytes = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            JSONObject stored = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (Iterator<String> names = stored.keys(); names.hasNext(); ) {
                String className = names.next();
                Class<?> clazz = Class.forName(className);
                List<Field> fields = storedFields(clazz);
                Set<String> fieldNames = new HashSet<>();
                for (Field field : fields) {
                    fieldNames.add(field.getName());
                }
                List<RealmObject> table = table(clazz);
                JSONArray rows = stored.getJSONArray(className);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    Set<String> rowNames = new HashSet<>();
                    for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                        rowNames.add(it.next());
                    }
                    if (!rowNames.equals(fieldNames)) {
                        throw new IllegalStateException("Schema of " + className + " has changed");
                    }
                    RealmObject object = (RealmObject) newInstance(clazz);
                    for (Field field : fields) {
                        set(field, object, fromJson(field.getType(), row, field.getName()));
                    }
                    table.add(object);
                }
            }
        } catch (IOException | JSONException | ReflectiveOperationException | RuntimeException e) {
            // Unlike Realm, which deletes the file only when a migration is needed, here any
            // failure to read or parse it, such as a corrupt file or an unknown class, leads to
            // deletion when the flag is set.
            if (!mConfiguration.deleteRealmIfMigrationNeeded) {
                throw new IllegalStateException("Cannot open " + file, e);
            }
            mTables.clear();
            file.delete();
        }
    }

    private void save() {
        File file = mConfiguration.file;
        File temp = new File(file.getPath() + ".tmp");
        try {
            JSONObject stored = new JSONObject();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : mTables.entrySet()) {
                List<Field> fields = storedFields(entry.getKey());
                JSONArray rows = new JSONArray();
                for (RealmObject object : entry.getValue()) {
                    JSONObject row = new JSONObject();
                    for (Field field : fields) {
                        Object value = get(field, object);
                        row.put(field.getName(), value == null ? JSONObject.NULL : value);
                    }
                    rows.put(row);
                }
                stored.put(entry.getKey().getName(), rows);
            }
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(stored.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot replace " + file);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /**
     * Only int, long, double, float, boolean, their boxed types and String load back; types Realm
     * also stores, such as Date, byte[] or linked objects, fail here.
     */
    private static Object fromJson(Class<?> type, JSONObject row, String name) throws JSONException {
        if (row.isNull(name)) {
            if (type.isPrimitive()) {
                throw new JSONException("No value for " + name);
            }
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return row.getInt(name);
        } else if (type == long.class || type == Long.class) {
            return row.getLong(name);
        } else if (type == double.class || type == Double.class) {
            return row.getDouble(name);
        } else if (type == float.class || type == Float.class) {
            return (float) row.getDouble(name);
        } else if (type == boolean.class || type == Boolean.class) {
            return row.getBoolean(name);
        } else if (type == String.class) {
            return row.getString(name);
        }
        throw new JSONException("Unsupported field type " + type.getName() + " of " + name);
    }
}
