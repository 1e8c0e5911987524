/*
 * Part of the in-memory replacement of Firebase Realtime Database (see FirebaseDatabase): turns
 * written values into the stored tree (strings, booleans, Long, Double and sorted maps) and back.
 * Objects map by their public fields and getters, under names such as getFrom_uid() -> from_uid.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private Values() {
    }

    static Object store(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Float || value instanceof Double) {
            double number = ((Number) value).doubleValue();
            return number == (long) number ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> tree = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        // Firebase stores a List as children keyed by index; this stub reads any non-map value, a
        // List included, only through its public fields and getters.
        for (Map.Entry<?, ?> entry : (value instanceof Map ? (Map<?, ?>) value : properties(value)).entrySet()) {
            Object child = store(entry.getValue());
            // Firebase throws DatabaseException for a map key that is not a String; this stub
            // stores String.valueOf of the key instead.
            if (child != null) tree.put(String.valueOf(entry.getKey()), child);
        }
        return tree.isEmpty() ? null : tree;
    }

    private static Map<String, Object> properties(Object bean) {
        Map<String, Object> properties = new HashMap<>();
        try {
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) properties.put(field.getName(), field.get(bean));
            }
            for (Method getter : bean.getClass().getMethods()) {
                String name = getter.getName();
                if (name.startsWith("get") && name.length() > 3 && getter.getParameterCount() == 0
                        && !Modifier.isStatic(getter.getModifiers()) && getter.getDeclaringClass() != Object.class) {
                    properties.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), getter.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize " + bean.getClass().getName() + ": " + e);
        }
        return properties;
    }

    static Object plain(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) copy.put((String) entry.getKey(), plain(entry.getValue()));
        return copy;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == Object.class || type.isInstance(value) && !(value instanceof Map)) return (T) plain(value);
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class || type == long.class) return (T) (Long) number.longValue();
            if (type == Integer.class || type == int.class) return (T) (Integer) number.intValue();
            if (type == Double.class || type == double.class) return (T) (Double) number.doubleValue();
        }
        if (value instanceof Boolean && type == boolean.class) return (T) value;
        if (Map.class.isAssignableFrom(type) && value instanceof Map) return (T) plain(value);
        if (!(value instanceof Map) || type.isPrimitive() || type.getName().startsWith("java.")) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) set(bean, (String) entry.getKey(), entry.getValue());
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + type.getName() + ": " + e);
        }
    }

    /** Sets a public field or calls a setter of that name; unknown properties are ignored. */
    private static void set(Object bean, String name, Object value) throws ReflectiveOperationException {
        for (Field field : bean.getClass().getFields()) {
            if (field.getName().equals(name)) {
                field.set(bean, convert(value, field.getType()));
                return;
            }
        }
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                method.invoke(bean, convert(value, method.getParameterTypes()[0]));
                return;
            }
        }
    }
}
