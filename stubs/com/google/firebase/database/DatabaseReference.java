// Small working replacement for the realtime database client's reference (not served here): a
// path in FirebaseDatabase's tree; setValue stores a bean as a map of its getters, and logs it.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Adds the key as given; the real client throws a DatabaseException for keys that contain '.',
     * '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    /**
     * Writes at once to the in-memory tree and returns nothing, whereas the real client returns a
     * Task and syncs with its server.
     */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        Object mapped = map(value);
        synchronized (database) {
            Map<String, Object> node = database.root;
            for (String key : path.subList(0, path.size() - 1)) {
                Object next = node.get(key);
                if (!(next instanceof Map)) {
                    next = new TreeMap<String, Object>();
                    node.put(key, next);
                }
                node = (Map<String, Object>) next;
            }
            node.put(path.get(path.size() - 1), mapped);
        }
        Log.i("FirebaseDatabase", "set /" + String.join("/", path) + " = " + mapped);
    }

    private static Object map(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Map) {
            return value;
        }
        Map<String, Object> properties = new TreeMap<>();
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            if (!name.startsWith("get") || name.length() == 3 || method.getParameterCount() != 0
                    || Modifier.isStatic(method.getModifiers()) || name.equals("getClass")) {
                continue;
            }
            try {
                Object property = map(method.invoke(value));
                if (property != null) {
                    properties.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), property);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read " + name, e);
            }
        }
        return properties;
    }
}
