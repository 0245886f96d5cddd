// Stand-in for Firebase Realtime Database's DataSnapshot (not served by the registry): a copy of one location,
// children in the order of the query that produced it.
package com.google.firebase.database;

import com.google.firebase.standin.Values;
import java.util.*;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) { this.ref = ref; this.node = node; }

    public String getKey() { return ref.getKey(); }
    public boolean exists() { return node != null; }

    /** Long, Double, Boolean, String, a HashMap, an ArrayList (children keyed 0..n) or null. */
    public Object getValue() { return value(node); }

    /** Maps the value like Firebase's class mapper (setters and public fields). */
    public <T> T getValue(Class<T> valueType) { return Values.toObject(getValue(), valueType); }

    public DataSnapshot child(String path) {
        Object n = node;
        for (String s : FirebaseDatabase.segments(FirebaseDatabase.path(path))) n = n instanceof Map ? ((Map<?, ?>) n).get(s) : null;
        return new DataSnapshot(ref.child(path), n);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            out.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return out;
    }

    private static Object value(Object n) {
        if (!(n instanceof Map)) return n;
        Map<?, ?> m = (Map<?, ?>) n;
        int max = -1;
        boolean array = true;
        for (Object k : m.keySet()) {
            Integer i = Query.intKey((String) k);
            if (i == null || i < 0) { array = false; break; }
            max = Math.max(max, i);
        }
        if (array && max < 2 * m.size()) {
            List<Object> l = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : m.entrySet()) l.set(Integer.parseInt((String) e.getKey()), value(e.getValue()));
            return l;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), value(e.getValue()));
        return out;
    }

    @Override public String toString() { return "DataSnapshot { key = " + getKey() + ", value = " + node + " }"; }
}
