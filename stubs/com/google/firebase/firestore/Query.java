// Stand-in for Firebase Firestore's Query (not served by the registry): filters, order, cursor and limit,
// evaluated over the in-memory store with Firestore's value ordering.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.Values;
import java.util.*;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    static final Object MISSING = new Object();

    final FirebaseFirestore db;
    final String coll;
    private final List<Object[]> filters;  // {field, op, value}
    private final List<Object[]> orders;   // {field, Direction}
    private final long limit;
    private final DocumentSnapshot afterDoc;

    Query(FirebaseFirestore db, String coll) { this(db, coll, new ArrayList<Object[]>(), new ArrayList<Object[]>(), -1, null); }

    private Query(FirebaseFirestore db, String coll, List<Object[]> filters, List<Object[]> orders, long limit, DocumentSnapshot afterDoc) {
        this.db = db; this.coll = coll; this.filters = filters; this.orders = orders; this.limit = limit; this.afterDoc = afterDoc;
    }

    public Query whereEqualTo(String field, Object value) { return where(field, "==", value); }
    public Query whereGreaterThan(String field, Object value) { return where(field, ">", value); }
    public Query whereArrayContains(String field, Object value) { return where(field, "array-contains", value); }

    private Query where(String field, String op, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, op, Values.plain(value, Values.FIRESTORE)});
        return new Query(db, coll, f, orders, limit, afterDoc);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[]{field, direction});
        return new Query(db, coll, filters, o, limit, afterDoc);
    }

    /**
     * Any value is kept: 0 yields no documents and a negative one means no limit. The real Query
     * throws an IllegalArgumentException for a limit that is not positive.
     */
    public Query limit(long limit) { return new Query(db, coll, filters, orders, limit, afterDoc); }

    /** Starts after this document, in the query's order. */
    public Query startAfter(DocumentSnapshot snapshot) { return new Query(db, coll, filters, orders, limit, snapshot); }

    /**
     * The result is computed from the in-memory store, and the Task is already complete when
     * returned. The real get() completes asynchronously.
     */
    public Task<QuerySnapshot> get() { return Tasks.forResult(new QuerySnapshot(db.run(this))); }

    // ---- evaluation ----

    /** The order-by fields, with Firestore's implicit order on an inequality field when none is given. */
    private List<Object[]> orders() {
        if (!orders.isEmpty()) return orders;
        for (Object[] f : filters)
            if (f[1].equals(">")) return Collections.singletonList(new Object[]{f[0], Direction.ASCENDING});
        return orders;
    }

    boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            Object v = field(data, (String) f[0]);
            if (v == MISSING) return false;
            String op = (String) f[1];
            Object x = f[2];
            int c = rank(v) == rank(x) ? compare(v, x) : Integer.MIN_VALUE;
            boolean ok;
            switch (op) {
                case "==": ok = c == 0; break;
                case ">": ok = c != Integer.MIN_VALUE && c > 0; break;
                default: ok = v instanceof List && contains((List<?>) v, x); break; // array-contains
            }
            if (!ok) return false;
        }
        for (Object[] o : orders()) if (field(data, (String) o[0]) == MISSING) return false;
        return true;
    }

    private static boolean contains(List<?> list, Object x) {
        for (Object e : list) if (rank(e) == rank(x) && compare(e, x) == 0) return true;
        return false;
    }

    private int compareDocs(DocumentSnapshot a, DocumentSnapshot b) {
        List<Object[]> ord = orders();
        for (Object[] o : ord) {
            int c = compare(field(a.data, (String) o[0]), field(b.data, (String) o[0]));
            if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
        }
        int c = a.getId().compareTo(b.getId());
        return !ord.isEmpty() && ord.get(ord.size() - 1)[1] == Direction.DESCENDING ? -c : c;
    }

    List<DocumentSnapshot> order(List<DocumentSnapshot> docs) {
        Collections.sort(docs, new Comparator<DocumentSnapshot>() {
            public int compare(DocumentSnapshot a, DocumentSnapshot b) { return compareDocs(a, b); }
        });
        List<DocumentSnapshot> out = new ArrayList<>();
        for (DocumentSnapshot d : docs) {
            // A snapshot of a document that does not exist skips every result, so the query comes
            // back empty. The real startAfter throws an IllegalArgumentException for such a
            // snapshot instead.
            if (afterDoc != null && (afterDoc.data == null || compareDocs(d, afterDoc) <= 0)) continue;
            if (limit >= 0 && out.size() >= limit) break;
            out.add(d);
        }
        return out;
    }

    /** A field by dotted path ("user.uid"), or MISSING. */
    static Object field(Map<String, Object> data, String path) {
        Object v = data;
        for (String p : path.split("\\.")) {
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey(p)) return MISSING;
            v = ((Map<?, ?>) v).get(p);
        }
        return v;
    }

    /** Firestore's type order: null, booleans, numbers, timestamps, strings, arrays, maps. */
    static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Date) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 8;
        if (v instanceof Map) return 9;
        return 10;
    }

    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((Date) a).compareTo((Date) b);
            case 4: return ((String) a).compareTo((String) b);
            case 8: {
                List<?> x = (List<?>) a, y = (List<?>) b;
                for (int i = 0; i < x.size() && i < y.size(); i++) { int c = compare(x.get(i), y.get(i)); if (c != 0) return c; }
                return Integer.compare(x.size(), y.size());
            }
            case 9: {
                Iterator<? extends Map.Entry<?, ?>> x = new TreeMap<>((Map<?, ?>) a).entrySet().iterator();
                Iterator<? extends Map.Entry<?, ?>> y = new TreeMap<>((Map<?, ?>) b).entrySet().iterator();
                while (x.hasNext() && y.hasNext()) {
                    Map.Entry<?, ?> p = x.next(), q = y.next();
                    int c = ((String) p.getKey()).compareTo((String) q.getKey());
                    if (c == 0) c = compare(p.getValue(), q.getValue());
                    if (c != 0) return c;
                }
                return Boolean.compare(x.hasNext(), y.hasNext());
            }
            default: return 0;
        }
    }
}
