// Stand-in helpers shared by the Firebase Firestore, Realtime Database, Storage and Functions stand-ins
// (Firebase is not served by the registry): the current Application, main-thread delivery, plain-value
// conversion and the class mapper (getters / setters / public fields, as Firebase maps beans).
package com.google.firebase.standin;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Values {
    private Values() {}

    /** Firestore leaves: Long, Double. */
    public static final int FIRESTORE = 0;
    /** Realtime Database leaves: Long (whole numbers), Double. */
    public static final int DATABASE = 1;
    /** Callable request (JSON): Integer / Long / Double; anything else than JSON types fails. */
    public static final int JSON = 2;
    /** Callable reply (JSON): as JSON, beans are written out as maps. */
    public static final int JSON_REPLY = 3;

    /** The running Application (a new one per Robolectric test), or null outside Android. */
    public static Application app() {
        try { return ActivityThread.currentApplication(); } catch (Throwable t) { return null; }
    }

    /** Runs r later on the main thread, as Firebase delivers its listener callbacks. */
    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** Converts maps, lists, beans and numbers into plain values of the given kind. */
    public static Object plain(Object o, int mode) {
        if (o == null || o == JSONObject.NULL) return null;
        if (o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Number) return number((Number) o, mode);
        if (o instanceof Map || o instanceof JSONObject) {
            Map<String, Object> out = new HashMap<>();
            if (o instanceof JSONObject) {
                JSONObject j = (JSONObject) o;
                for (Iterator<String> it = j.keys(); it.hasNext(); ) { String k = it.next(); out.put(k, plain(j.opt(k), mode)); }
                return out;
            }
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Maps with non-string keys are not supported");
                out.put((String) e.getKey(), plain(e.getValue(), mode));
            }
            return out;
        }
        if (o instanceof Collection || o instanceof JSONArray) {
            List<Object> out = new ArrayList<>();
            if (o instanceof JSONArray) { JSONArray a = (JSONArray) o; for (int i = 0; i < a.length(); i++) out.add(plain(a.opt(i), mode)); }
            else for (Object e : (Collection<?>) o) out.add(plain(e, mode));
            return out;
        }
        if (mode == JSON) throw new IllegalArgumentException("Object cannot be encoded in JSON: " + o);
        if (o instanceof Date) return mode == JSON_REPLY ? o.toString() : new Date(((Date) o).getTime());
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o.getClass().getName().startsWith("com.google.firebase.")) return o; // sentinels (FieldValue)
        if (o.getClass().isArray()) throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        if (o instanceof Character) throw new IllegalArgumentException("Characters are not supported, please use Strings");
        Bean b = bean(o.getClass());
        Map<String, Object> out = new HashMap<>();
        try {
            for (Map.Entry<String, Method> e : b.getters.entrySet()) out.put(e.getKey(), plain(e.getValue().invoke(o), mode));
            for (Map.Entry<String, Field> e : b.publicFields.entrySet())
                if (!out.containsKey(e.getKey())) out.put(e.getKey(), plain(e.getValue().get(o), mode));
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    private static Number number(Number n, int mode) {
        boolean whole = !(n instanceof Double || n instanceof Float)
                || (n.doubleValue() == Math.rint(n.doubleValue()) && Math.abs(n.doubleValue()) < 9.0e18);
        if (mode == FIRESTORE) return (n instanceof Double || n instanceof Float) ? (Number) n.doubleValue() : (Number) n.longValue();
        if (!whole) return n.doubleValue();
        long l = n.longValue();
        if (mode == DATABASE) return l;
        return l == (int) l ? (Number) (int) l : (Number) l;
    }

    /** Deep copy of a plain value: maps become HashMaps, lists ArrayLists. */
    public static Object copy(Object o) {
        if (o instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
            return out;
        }
        if (o instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object e : (List<?>) o) out.add(copy(e));
            return out;
        }
        if (o instanceof Date) return new Date(((Date) o).getTime());
        return o;
    }

    // ---- class mapper (plain value -> object of a class) ----

    @SuppressWarnings("unchecked")
    public static <T> T toObject(Object value, Class<T> cls) { return (T) convert(value, cls); }

    public static Object convert(Object v, Type t) {
        if (t instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) t).getRawType();
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (v == null) return null;
            if (Map.class.isAssignableFrom(raw)) {
                if (!(v instanceof Map)) throw fail(v, raw);
                Map<String, Object> out = new HashMap<>();
                // The key type argument (args[0]) is never checked, so any Map<K, V> is filled
                // with String keys; Firebase's mapper instead throws unless the key type is
                // String.
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), convert(e.getValue(), args[1]));
                return out;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                if (!(v instanceof List)) throw fail(v, raw);
                Collection<Object> out = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
                for (Object e : (List<?>) v) out.add(convert(e, args[0]));
                return out;
            }
            return convert(v, raw);
        }
        if (t instanceof WildcardType) return convert(v, ((WildcardType) t).getUpperBounds()[0]);
        if (t instanceof TypeVariable) return convert(v, Object.class);
        if (t instanceof GenericArrayType) throw new RuntimeException("Converting to Arrays is not supported, please use Lists instead");
        Class<?> c = (Class<?>) t;
        if (v == null) return null;
        if (c == Object.class) return copy(v);
        if (c == String.class) { if (v instanceof String) return v; throw fail(v, c); }
        if (c == Boolean.class || c == boolean.class) { if (v instanceof Boolean) return v; throw fail(v, c); }
        if (c == Integer.class || c == int.class) {
            if (!(v instanceof Number)) throw fail(v, c);
            double d = ((Number) v).doubleValue();
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE)
                throw new RuntimeException("Numeric value out of 32-bit integer range: " + d + ". Did you mean to use a long or double instead of an int?");
            return ((Number) v).intValue();
        }
        if (c == Long.class || c == long.class) { if (v instanceof Number) return ((Number) v).longValue(); throw fail(v, c); }
        if (c == Double.class || c == double.class) { if (v instanceof Number) return ((Number) v).doubleValue(); throw fail(v, c); }
        if (c == Float.class || c == float.class) { if (v instanceof Number) return ((Number) v).floatValue(); throw fail(v, c); }
        if (c == Number.class) { if (v instanceof Number) return v; throw fail(v, c); }
        if (c == Date.class) { if (v instanceof Date) return new Date(((Date) v).getTime()); throw fail(v, c); }
        if (c.isEnum()) {
            if (!(v instanceof String)) throw fail(v, c);
            for (Object e : c.getEnumConstants()) if (((Enum<?>) e).name().equals(v)) return e;
            throw new RuntimeException("Could not find enum value of " + c.getName() + " for value \"" + v + "\"");
        }
        if (Map.class.isAssignableFrom(c) || Collection.class.isAssignableFrom(c)) {
            if (Map.class.isAssignableFrom(c) ? v instanceof Map : v instanceof List) return copy(v);
            throw fail(v, c);
        }
        if (c.isArray()) throw new RuntimeException("Converting to Arrays is not supported, please use Lists instead");
        if (c.isPrimitive() || c == Character.class || c == Short.class || c == Byte.class)
            throw new RuntimeException("Deserializing values to " + c.getSimpleName() + " is not supported");
        if (!(v instanceof Map)) throw fail(v, c);
        Bean b = bean(c);
        if (b.ctor == null)
            throw new RuntimeException("Class " + c.getName() + " does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped.");
        try {
            Object obj = b.ctor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                String k = (String) e.getKey();
                Method m = b.setters.get(k);
                if (m != null) {
                    Object x = convert(e.getValue(), m.getGenericParameterTypes()[0]);
                    if (x != null || !m.getParameterTypes()[0].isPrimitive()) m.invoke(obj, x);
                    continue;
                }
                Field f = b.fields.get(k);
                if (f != null) {
                    Object x = convert(e.getValue(), f.getGenericType());
                    if (x != null || !f.getType().isPrimitive()) f.set(obj, x);
                }
                // Firebase only logs "No setter/field for <k> found on class <c>" and goes on.
            }
            return obj;
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static RuntimeException fail(Object v, Class<?> c) {
        return new RuntimeException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getSimpleName());
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        Throwable t = e.getCause();
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private static Bean bean(Class<?> c) {
        Bean b = BEANS.get(c);
        if (b == null) { b = new Bean(c); BEANS.put(c, b); }
        return b;
    }

    /** The properties of a class, found the way Firebase's mapper finds them. */
    private static final class Bean {
        Constructor<?> ctor;
        final Map<String, Method> getters = new TreeMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> publicFields = new TreeMap<>();
        final Map<String, Field> fields = new HashMap<>();

        Bean(Class<?> c) {
            try { ctor = c.getDeclaredConstructor(); ctor.setAccessible(true); } catch (NoSuchMethodException e) { ctor = null; }
            // No annotation is read here: Firebase's mapper skips members marked @Exclude and
            // names properties by @PropertyName, while this stub maps every matching getter,
            // setter and field by its Java name.
            for (Method m : c.getMethods()) {
                String n = m.getName();
                if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class || m.isBridge()
                        || m.getParameterTypes().length != 0 || m.getReturnType() == void.class) continue;
                String p = n.startsWith("get") && n.length() > 3 ? name(n.substring(3)) : n.startsWith("is") && n.length() > 2 ? name(n.substring(2)) : null;
                // When two getters lower to one property name (getFoo and isFoo), the first one
                // found is kept without a word; Firebase's mapper throws for such conflicting
                // getters instead.
                if (p != null && !getters.containsKey(p)) getters.put(p, m);
            }
            for (Field f : c.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                publicFields.put(f.getName(), f);
                fields.put(f.getName(), f);
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    String n = m.getName();
                    if (!n.startsWith("set") || n.length() <= 3 || m.getParameterTypes().length != 1
                            || Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()) continue;
                    String p = name(n.substring(3));
                    if (!setters.containsKey(p)) { m.setAccessible(true); setters.put(p, m); }
                }
            }
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    String n = f.getName();
                    if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || fields.containsKey(n)) continue;
                    if (getters.containsKey(n) || setters.containsKey(n)) { f.setAccessible(true); fields.put(n, f); }
                }
            }
        }

        /** "URLValue" -> "urlvalue", "Uid" -> "uid": the leading capitals are lowered, as Firebase names properties. */
        static String name(String s) {
            char[] ch = s.toCharArray();
            for (int i = 0; i < ch.length && Character.isUpperCase(ch[i]); i++) ch[i] = Character.toLowerCase(ch[i]);
            return new String(ch);
        }
    }
}
