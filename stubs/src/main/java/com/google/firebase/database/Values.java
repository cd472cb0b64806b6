// Part of the stand-in for Firebase Realtime Database: turns Java values into the stored tree and
// back. A tree is null, a String, a Boolean, a Long, a Double or a TreeMap of non-empty trees.
// Objects are stored by their public fields, enums by name, lists as maps keyed "0", "1", ...
package com.google.firebase.database;

import android.net.Uri;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps objects only through their public fields that are not static, final or transient, and never
 * through getters or setters, whereas Firebase's mapper also reads public getters and writes
 * through public setters.
 */
final class Values {

    /** Key order: keys that are 32-bit integers first, by number, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer ia = index(a);
        Integer ib = index(b);
        if (ia != null && ib != null && !ia.equals(ib)) {
            return ia.compareTo(ib);
        }
        if (ia == null && ib != null) {
            return 1;
        }
        if (ia != null && ib == null) {
            return -1;
        }
        return a.compareTo(b);
    };

    private Values() {
    }

    static Integer index(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long number = Long.parseLong(key);
        return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (int) number : null;
    }

    /** Splits a slash-separated path onto a base path, checking each key. */
    static List<String> path(List<String> base, String more) {
        List<String> path = new ArrayList<>(base);
        for (String key : more.split("/")) {
            if (!key.isEmpty()) {
                path.add(checkKey(key));
            }
        }
        return path;
    }

    static String checkKey(String key) {
        if (key.matches(".*[.#$\\[\\]/].*")) {
            throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
        return key;
    }

    static Object child(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Order of values for orderByChild: null, booleans, numbers, strings, then objects. */
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof String ? 3 : 4;
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                throw new DatabaseException("Cannot store " + number);
            }
            boolean whole = number == Math.rint(number) && Math.abs(number) < 9.2e18;
            return whole ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Uri) {
            // Stored as its text, as a client would store a URL.
            return value.toString();
        }
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                put(map, String.valueOf(i++), item);
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Only maps with String keys can be stored");
                }
                put(map, checkKey((String) entry.getKey()), entry.getValue());
            }
        } else {
            List<Field> fields = fields(value.getClass());
            if (fields.isEmpty()) {
                throw new DatabaseException("Class " + value.getClass().getName() + " has no public fields to store");
            }
            for (Field field : fields) {
                put(map, field.getName(), read(field, value));
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) {
            map.put(key, tree);
        }
    }

    static Object fromTree(Object node, Type type) {
        Class<?> cls = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (node == null) {
            return null;
        }
        if (cls == String.class || cls == Boolean.class || cls == boolean.class) {
            return cast(node, cls == String.class ? String.class : Boolean.class);
        }
        if (cls == Integer.class || cls == int.class) {
            return (int) whole(node, Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
        }
        if (cls == Long.class || cls == long.class) {
            return whole(node, Long.MIN_VALUE, Long.MAX_VALUE, "long");
        }
        if (cls == Double.class || cls == double.class) {
            return ((Number) cast(node, Number.class)).doubleValue();
        }
        if (cls == Float.class || cls == float.class) {
            return ((Number) cast(node, Number.class)).floatValue();
        }
        if (cls.isEnum()) {
            for (Object constant : cls.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(cast(node, String.class))) {
                    return constant;
                }
            }
            throw new DatabaseException("No enum constant " + cls.getName() + "." + node);
        }
        Map<?, ?> map = (Map<?, ?>) cast(node, Map.class);
        return Collection.class.isAssignableFrom(cls) ? toList(map, type, cls) : toObject(map, cls);
    }

    private static Object cast(Object node, Class<?> cls) {
        if (!cls.isInstance(node)) {
            throw new DatabaseException("Can't convert object of type " + node.getClass().getName()
                    + " to type " + cls.getName());
        }
        return node;
    }

    private static long whole(Object node, long min, long max, String name) {
        Number number = (Number) cast(node, Number.class);
        if (number instanceof Double || number.longValue() < min || number.longValue() > max) {
            throw new DatabaseException("Failed to convert value " + number + " to " + name);
        }
        return number.longValue();
    }

    private static List<Object> toList(Map<?, ?> map, Type type, Class<?> cls) {
        if (!cls.isAssignableFrom(ArrayList.class) || !(type instanceof ParameterizedType)) {
            throw new DatabaseException("Can't map a list onto " + type);
        }
        Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
        List<Object> list = new ArrayList<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Integer at = index((String) entry.getKey());
            if (at == null || at < 0) {
                throw new DatabaseException("Can't map key " + entry.getKey() + " to a list index");
            }
            while (list.size() <= at) {
                list.add(null);
            }
            list.set(at, fromTree(entry.getValue(), item));
        }
        return list;
    }

    private static Object toObject(Map<?, ?> map, Class<?> cls) {
        Object object;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + cls.getName() + " needs a constructor without arguments");
        }
        // Stored keys that match no field are dropped silently for every class, whereas Firebase
        // logs a warning for each of them unless the class carries IgnoreExtraProperties.
        for (Field field : fields(cls)) {
            Object value = fromTree(map.get(field.getName()), field.getGenericType());
            if (value != null) {
                try {
                    field.set(object, value);
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Cannot set field " + field.getName() + " of " + cls.getName());
                }
            }
        }
        return object;
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Field field : cls.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !Modifier.isFinal(modifiers)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Cannot read field " + field.getName());
        }
    }
}
