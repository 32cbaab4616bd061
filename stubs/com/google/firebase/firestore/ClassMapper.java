// Stand-in internals (no Firestore class): maps documents to the app's model classes and back, as toObject and
// set(pojo) do: public getters/setters and public fields, named by @PropertyName, skipped by @Exclude,
// @DocumentId filled with the document's id or reference; unknown fields are skipped.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClassMapper {
    private ClassMapper() {
    }

    private static boolean isGetter(Method m) {
        String n = m.getName();
        return m.getParameterTypes().length == 0 && m.getReturnType() != void.class
                && ((n.startsWith("get") && n.length() > 3)
                || (n.startsWith("is") && n.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)));
    }

    private static boolean isSetter(Method m) {
        String n = m.getName();
        return m.getParameterTypes().length == 1 && n.startsWith("set") && n.length() > 3;
    }

    private static String propertyName(Method m) {
        PropertyName p = m.getAnnotation(PropertyName.class);
        if (p != null) {
            return p.value();
        }
        String n = m.getName();
        String base = n.startsWith("is") ? n.substring(2) : n.substring(3);
        return Character.toLowerCase(base.charAt(0)) + base.substring(1);
    }

    private static String propertyName(Field f) {
        PropertyName p = f.getAnnotation(PropertyName.class);
        return p != null ? p.value() : f.getName();
    }

    private static boolean usable(Method m) {
        return Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())
                && !m.isBridge() && !m.isSynthetic() && m.getDeclaringClass() != Object.class
                && !m.isAnnotationPresent(Exclude.class);
    }

    private static boolean usable(Field f) {
        int mod = f.getModifiers();
        return Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)
                && !f.isAnnotationPresent(Exclude.class);
    }

    // ─── document → object ──────────────────────────────────────────────────

    static <T> T toObject(Map<String, Object> data, Class<T> type, DocumentReference ref) {
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            T obj = c.newInstance();
            Set<String> done = new HashSet<>();
            for (Method m : type.getMethods()) {
                if (!usable(m) || !isSetter(m)) {
                    continue;
                }
                if (m.isAnnotationPresent(DocumentId.class)) {
                    if (ref != null) {
                        m.invoke(obj, m.getParameterTypes()[0] == String.class ? ref.getId() : ref);
                    }
                    continue;
                }
                String name = propertyName(m);
                if (data.containsKey(name)) {
                    Object v = convert(data.get(name), m.getGenericParameterTypes()[0], ref);
                    if (v != null || !m.getParameterTypes()[0].isPrimitive()) {
                        m.invoke(obj, v);
                    }
                    done.add(name);
                }
            }
            for (Class<?> k = type; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (!usable(f) || Modifier.isFinal(f.getModifiers())) {
                        continue;
                    }
                    if (f.isAnnotationPresent(DocumentId.class)) {
                        if (ref != null) {
                            f.set(obj, f.getType() == String.class ? ref.getId() : ref);
                        }
                        continue;
                    }
                    String name = propertyName(f);
                    if (!done.contains(name) && data.containsKey(name)) {
                        Object v = convert(data.get(name), f.getGenericType(), ref);
                        if (v != null || !f.getType().isPrimitive()) {
                            f.set(obj, v);
                        }
                        done.add(name);
                    }
                }
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Type type, DocumentReference ref) {
        if (type instanceof WildcardType) {
            type = ((WildcardType) type).getUpperBounds()[0];
        }
        if (v == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            if (Collection.class.isAssignableFrom(raw) && v instanceof List) {
                List<Object> out = new ArrayList<>();
                for (Object x : (List<?>) v) {
                    out.add(convert(x, p.getActualTypeArguments()[0], ref));
                }
                return out;
            } else if (Map.class.isAssignableFrom(raw) && v instanceof Map) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    out.put((String) e.getKey(), convert(e.getValue(), p.getActualTypeArguments()[1], ref));
                }
                return out;
            }
            type = raw;
        }
        Class<?> c = type instanceof Class ? (Class<?>) type : Object.class;
        if (c == Object.class) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            // A long outside the int range wraps silently here (3000000000 becomes -1294967296),
            // where Firestore throws an out-of-range error instead.
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Short.class || c == short.class) return n.shortValue();
        }
        if (c == boolean.class && v instanceof Boolean) return v;
        if (c.isInstance(v)) return v;
        if (c == Date.class && v instanceof Timestamp) return ((Timestamp) v).toDate();
        if (c.isEnum() && v instanceof String) return Enum.valueOf((Class<Enum>) c, (String) v);
        if (v instanceof Map && !c.isPrimitive() && !c.getName().startsWith("java.")) {
            return toObject((Map<String, Object>) v, c, null);
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + v.getClass().getName() + " to " + c.getName());
    }

    // ─── object → document ──────────────────────────────────────────────────

    /** A value to store: maps, lists, arrays and the app's model objects turned into stored values. */
    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean
                || o instanceof DocumentReference || o instanceof Timestamp || o instanceof Blob
                || o instanceof FieldValue || o instanceof Date || o instanceof Enum) {
            return DocumentStore.normalize(o);
        } else if (o instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                // Any key is turned into text with String.valueOf, where Firestore refuses to
                // serialize maps whose keys are not strings.
                out.put(String.valueOf(e.getKey()), serialize(e.getValue()));
            }
            return out;
        } else if (o instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object x : (Collection<?>) o) {
                out.add(serialize(x));
            }
            return out;
        } else if (o.getClass().isArray() && !o.getClass().getComponentType().isPrimitive()) {
            List<Object> out = new ArrayList<>();
            for (Object x : (Object[]) o) {
                out.add(serialize(x));
            }
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            for (Method m : o.getClass().getMethods()) {
                if (usable(m) && isGetter(m) && !m.isAnnotationPresent(DocumentId.class)) {
                    out.put(propertyName(m), serialize(m.invoke(o)));
                }
            }
            for (Class<?> k = o.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (usable(f) && !f.isAnnotationPresent(DocumentId.class)
                            && !out.containsKey(propertyName(f))) {
                        out.put(propertyName(f), serialize(f.get(o)));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize object of class " + o.getClass().getName(), e);
        }
        return out;
    }
}
