// Stand-in for Firebase Firestore (not served by the registry): an in-memory document store, one per running
// Application (so each Robolectric test starts fresh), seeded from /server-data.json on the class path
// ({"<document path>": {fields}}; keys starting with "//" are skipped). Writes complete at once; snapshot
// listeners are called on the main thread, at once and then on each change of what they watch.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.Values;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.*;
import org.json.JSONObject;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Object app;
    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Reg> regs = new ArrayList<>();
    private final Random random = new Random();

    private FirebaseFirestore(Object app) {
        this.app = app;
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("/server-data.json")) {
            if (in == null) return;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            JSONObject seed = new JSONObject(buf.toString("UTF-8"));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String path = it.next();
                if (path.startsWith("//")) continue;
                docs.put(path(path, false), map(Values.plain(seed.getJSONObject(path), Values.FIRESTORE)));
            }
        } catch (Exception e) {
            throw new RuntimeException("server-data.json: " + e, e);
        }
    }

    public static synchronized FirebaseFirestore getInstance() {
        Object app = Values.app();
        if (instance == null || instance.app != app) instance = new FirebaseFirestore(app);
        return instance;
    }

    public CollectionReference collection(String path) { return new CollectionReference(this, path(path, true)); }

    public DocumentReference document(String path) { return new DocumentReference(this, path(path, false)); }

    /** Checks and trims a path: a collection has an odd number of segments, a document an even one. */
    static String path(String path, boolean collection) {
        String p = path.replaceAll("^/+|/+$", "");
        int n = p.isEmpty() ? 0 : p.split("/", -1).length;
        if (p.contains("//") || n == 0 || (n % 2 == 1) != collection)
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document") + " reference. "
                    + (collection ? "Collection" : "Document") + " references must have an " + (collection ? "odd" : "even")
                    + " number of segments, but " + path + " has " + n);
        return p;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    // ---- store ----

    static final int SET = 0, UPDATE = 1, DELETE = 2;

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> d = docs.get(path);
        return d == null ? null : map(Values.copy(d));
    }

    /** Applies one write; data is a plain map (FieldValue sentinels left in place), or null for DELETE. */
    synchronized Task<Void> write(String path, Map<String, Object> data, int how) {
        Map<String, Object> old = docs.get(path);
        if (how == DELETE) {
            docs.remove(path);
        } else if (how == UPDATE) {
            if (old == null)
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
            Map<String, Object> doc = map(Values.copy(old));
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String[] parts = e.getKey().split("\\.");
                Map<String, Object> m = doc;
                for (int i = 0; i < parts.length - 1; i++) {
                    Object n = m.get(parts[i]);
                    if (!(n instanceof Map)) { n = new HashMap<String, Object>(); m.put(parts[i], n); }
                    m = map(n);
                }
                apply(m, parts[parts.length - 1], e.getValue());
            }
            docs.put(path, doc);
        } else {
            Map<String, Object> doc = new HashMap<String, Object>();
            for (Map.Entry<String, Object> e : data.entrySet()) apply(doc, e.getKey(), e.getValue());
            docs.put(path, doc);
        }
        changed();
        return Tasks.forResult(null);
    }

    private static void apply(Map<String, Object> target, String key, Object v) {
        if (v instanceof FieldValue) { // serverTimestamp
            // Every serverTimestamp sentinel, including one inside a nested map, becomes a
            // java.util.Date from the local clock at the moment of the write. Real Firestore fills
            // the value in on the server, so it can differ from the device clock.
            target.put(key, new Date());
            return;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new HashMap<String, Object>();
            for (Map.Entry<String, Object> e : map(v).entrySet()) apply(m, e.getKey(), e.getValue());
            target.put(key, m);
            return;
        }
        target.put(key, v);
    }

    synchronized String newId() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 20; i++) s.append(abc.charAt(random.nextInt(abc.length())));
        return s.toString();
    }

    /** The documents of a query, in its order. */
    synchronized List<DocumentSnapshot> run(Query q) {
        List<DocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.subMap(q.coll + "/", q.coll + "0").entrySet()) {
            if (e.getKey().indexOf('/', q.coll.length() + 1) < 0 && q.matches(e.getValue()))
                out.add(new DocumentSnapshot(this, e.getKey(), map(Values.copy(e.getValue()))));
        }
        return q.order(out);
    }

    // ---- snapshot listeners ----

    private final class Reg implements ListenerRegistration {
        final String doc;
        final EventListener<Object> listener;
        Object last;
        volatile boolean removed;

        @SuppressWarnings("unchecked")
        Reg(String doc, EventListener<?> listener) {
            this.doc = doc;
            this.listener = (EventListener<Object>) listener;
        }

        /** Calls the listener on the main thread if what it watches differs from what it was last given. */
        void check(boolean first) {
            Map<String, Object> data = read(doc);
            if (!first && Objects.equals(data, last)) return;
            last = data;
            final Object value = new DocumentSnapshot(FirebaseFirestore.this, doc, data);
            Values.post(new Runnable() {
                public void run() { if (!removed) listener.onEvent(value, null); }
            });
        }

        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) { regs.remove(this); }
        }
    }

    synchronized ListenerRegistration listen(String doc, EventListener<?> listener) {
        Reg r = new Reg(doc, listener);
        regs.add(r);
        r.check(true);
        return r;
    }

    private void changed() {
        for (Reg r : new ArrayList<>(regs)) r.check(false);
    }
}
