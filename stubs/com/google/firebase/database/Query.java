// Stand-in for Firebase Realtime Database's Query (not served by the registry): ordering (key, child),
// endAt / equalTo bounds and limits over the in-memory tree, with the database's ordering rules.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.*;

public class Query {
    static final int DEFAULT = 0, KEY = 1, CHILD = 2;

    final FirebaseDatabase db;
    final String path;
    private final int order;
    private final String orderPath;
    private final Object[] start, end;  // {value}
    private final int limit;            // 0: none; > 0 first n; < 0 last n

    Query(FirebaseDatabase db, String path) { this(db, path, DEFAULT, null, null, null, 0); }

    private Query(FirebaseDatabase db, String path, int order, String orderPath, Object[] start, Object[] end, int limit) {
        this.db = db; this.path = path; this.order = order; this.orderPath = orderPath; this.start = start; this.end = end; this.limit = limit;
    }

    public DatabaseReference getRef() { return new DatabaseReference(db, path); }

    /**
     * These two methods replace any ordering set earlier without complaint. The real Query throws
     * an IllegalArgumentException when a second orderBy call is made on the same query.
     */
    public Query orderByKey() { return new Query(db, path, KEY, null, start, end, limit); }
    public Query orderByChild(String path) { return new Query(db, this.path, CHILD, FirebaseDatabase.path(path), start, end, limit); }

    /**
     * endAt and equalTo silently overwrite any bound set before, so equalTo also combines with
     * endAt. The real Query throws when a start or end point is set twice, or when equalTo is
     * combined with endAt.
     */
    public Query endAt(String value) { return bound(false, value); }
    public Query equalTo(String value) { return bound(true, value).bound(false, value); }
    public Query equalTo(boolean value) { return bound(true, value).bound(false, value); }

    private Query bound(boolean isStart, Object value) {
        Object[] b = {value};
        return new Query(db, path, order, orderPath, isStart ? b : start, isStart ? end : b, limit);
    }

    /**
     * Any int is accepted here. A count of 0 means no limit, and a negative count flips to the
     * other end, so limitToFirst(-2) keeps the last two. A later call replaces an earlier one. The
     * real Query throws on a non-positive limit or when a limit is already set.
     */
    public Query limitToFirst(int limit) { return new Query(db, path, order, orderPath, start, end, limit); }
    public Query limitToLast(int limit) { return new Query(db, path, order, orderPath, start, end, -limit); }

    /** Accepted; the data stays in memory either way. */
    public void keepSynced(boolean keepSynced) { }

    /** The current value, read once. */
    public Task<DataSnapshot> get() {
        // Answers from the in-memory tree with an already completed Task. The real get() completes
        // later, once the server or local cache has answered.
        synchronized (db) { return Tasks.forResult(new DataSnapshot(getRef(), view(false))); }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) { db.listen(this, listener, null, false); return listener; }
    public void addListenerForSingleValueEvent(ValueEventListener listener) { db.listen(this, listener, null, true); }
    public ChildEventListener addChildEventListener(ChildEventListener listener) { db.listen(this, null, listener, false); return listener; }
    public void removeEventListener(ValueEventListener listener) { db.unlisten(this, listener); }
    public void removeEventListener(ChildEventListener listener) { db.unlisten(this, listener); }

    // ---- evaluation ----

    boolean isDefault() { return order == DEFAULT && start == null && end == null && limit == 0; }

    String spec() { return order + "|" + orderPath + "|" + Arrays.toString(start) + "|" + Arrays.toString(end) + "|" + limit; }

    /** For a value listener on a plain reference the node itself; else the children in the query's order (copies). */
    Object view(boolean children) {
        Object node = db.node(path);
        if (!children && isDefault()) return ordered(node);
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            list.add(new AbstractMap.SimpleEntry<String, Object>((String) e.getKey(), e.getValue()));
        Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = order == KEY ? 0 : compareIndex(index(a.getValue()), index(b.getValue()));
                return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
            }
        });
        List<Map.Entry<String, Object>> in = new ArrayList<>();
        for (Map.Entry<String, Object> e : list) if (inRange(e.getKey(), index(e.getValue()))) in.add(e);
        if (limit > 0 && in.size() > limit) in = in.subList(0, limit);
        if (limit < 0 && in.size() > -limit) in = in.subList(in.size() + limit, in.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : in) out.put(e.getKey(), ordered(e.getValue()));
        return children || !out.isEmpty() ? out : null;
    }

    private Object index(Object node) {
        if (order != CHILD) return null;
        for (String s : FirebaseDatabase.segments(orderPath)) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** Whether a changed child moves: its ordering value changed. */
    boolean movedBy(Object oldNode, Object newNode) {
        return order == CHILD && !Objects.equals(index(oldNode), index(newNode));
    }

    private boolean inRange(String key, Object index) {
        if (start != null) {
            int c = order == KEY ? compareKeys(key, (String) start[0]) : compareIndex(index, start[0]);
            if (c < 0) return false;
        }
        if (end != null) {
            int c = order == KEY ? compareKeys(key, (String) end[0]) : compareIndex(index, end[0]);
            if (c > 0) return false;
        }
        return true;
    }

    /** A copy whose maps keep their children in key order. */
    static Object ordered(Object node) {
        if (!(node instanceof Map)) return node;
        List<String> keys = new ArrayList<>();
        for (Object k : ((Map<?, ?>) node).keySet()) keys.add((String) k);
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String a, String b) { return compareKeys(a, b); }
        });
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, ordered(((Map<?, ?>) node).get(k)));
        return out;
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    }

    static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})") || k.equals("-0")) return null;
        long l = Long.parseLong(k);
        return l == (int) l ? (Integer) (int) l : null;
    }

    /** Null, false, true, numbers, strings, then objects. */
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private static int compareIndex(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
