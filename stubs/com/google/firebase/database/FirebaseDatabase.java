// Stand-in for Firebase Realtime Database (not served by the registry): an in-memory JSON tree, one per running
// Application (so each Robolectric test starts fresh). Writes complete at once; value and child listeners are
// called on the main thread, only when what they watch really changed.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.standin.Values;
import java.util.*;

/**
 * Keeps the whole database as one in-memory tree of HashMaps and leaves that lasts only while the
 * app runs, instead of syncing with Firebase's servers. References send writes through write(),
 * which normalises each value with tree(), merges it into the tree with put() and then re-checks
 * every registration. listen() registers a value or child listener and checks it at once.
 * changed() posts callbacks only when the watched view differs from the last one seen.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Object app;
    private Object root;
    private final List<Reg> regs = new ArrayList<>();
    private final Random random = new Random();
    private long lastPush;
    private final int[] lastRand = new int[12];

    private FirebaseDatabase(Object app) { this.app = app; }

    public static synchronized FirebaseDatabase getInstance() {
        Object app = Values.app();
        // A new Application gets a new, empty tree, whereas Firebase keeps the data on its servers
        // between runs.
        if (instance == null || instance.app != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    public DatabaseReference getReference() { return new DatabaseReference(this, ""); }
    public DatabaseReference getReference(String path) { return new DatabaseReference(this, path(path)); }

    /** Accepted; the data stays in memory either way. */
    public void setPersistenceEnabled(boolean enabled) { }

    static String path(String p) {
        StringBuilder s = new StringBuilder();
        for (String seg : p.split("/")) if (!seg.isEmpty()) s.append(s.length() == 0 ? "" : "/").append(seg);
        return s.toString();
    }

    static String[] segments(String path) { return path.isEmpty() ? new String[0] : path.split("/"); }

    // ---- tree ----

    /** The node at a path (a Map, a leaf or null); not copied. */
    synchronized Object node(String path) {
        Object n = root;
        for (String s : segments(path)) n = n instanceof Map ? ((Map<?, ?>) n).get(s) : null;
        return n;
    }

    synchronized Task<Void> write(String path, Map<String, Object> values) {
        Map<String, Object> prepared = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) prepared.put(path(path + "/" + e.getKey()), tree(Values.plain(e.getValue(), Values.DATABASE)));
        for (Map.Entry<String, Object> e : prepared.entrySet()) root = put(root, segments(e.getKey()), 0, e.getValue());
        changed();
        // The Task has already succeeded here, whereas Firebase completes it only after the server
        // accepts the write, and can fail it.
        return Tasks.forResult(null);
    }

    private static Object put(Object node, String[] segs, int i, Object v) {
        if (i == segs.length) return v;
        @SuppressWarnings("unchecked")
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        Object child = put(m.get(segs[i]), segs, i + 1, v);
        if (child == null) m.remove(segs[i]); else m.put(segs[i], child);
        return m.isEmpty() ? null : m;
    }

    /** A plain value as stored: lists become "0", "1"... children, nulls and empty maps vanish, ServerValue.TIMESTAMP is now. */
    private static Object tree(Object v) {
        if (v instanceof List) {
            Map<String, Object> m = new HashMap<>();
            List<?> l = (List<?>) v;
            for (int i = 0; i < l.size(); i++) m.put(String.valueOf(i), l.get(i));
            v = m;
        }
        if (!(v instanceof Map)) return v;
        Map<?, ?> in = (Map<?, ?>) v;
        if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) return System.currentTimeMillis();
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Object c = tree(e.getValue());
            if (c != null) out.put((String) e.getKey(), c);
        }
        return out.isEmpty() ? null : out;
    }

    /** A time-ordered unique key, as push() makes: 8 characters of time, then 12 random ones (counted up within one millisecond). */
    synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean same = now == lastPush;
        lastPush = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) { id[i] = PUSH_CHARS.charAt((int) (now % 64)); now /= 64; }
        if (!same) {
            for (int i = 0; i < 12; i++) lastRand[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRand[i] == 63) lastRand[i--] = 0;
            if (i >= 0) lastRand[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRand[i]);
        return new String(id);
    }

    // ---- listeners ----

    private final class Reg {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        Object last;
        volatile boolean removed;

        Reg(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query; this.value = value; this.child = child; this.once = once;
        }

        Object listener() { return value != null ? value : child; }

        void check(boolean first) {
            final DatabaseReference ref = query.getRef();
            if (value != null) {
                Object v = query.view(false);
                if (!first && Objects.equals(v, last)) return;
                last = v;
                final DataSnapshot snap = new DataSnapshot(ref, v);
                if (once) { removed = true; regs.remove(this); }
                Values.post(new Runnable() {
                    public void run() { if (once || !removed) value.onDataChange(snap); }
                });
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> old = first ? new LinkedHashMap<String, Object>() : (Map<String, Object>) last;
            @SuppressWarnings("unchecked")
            final Map<String, Object> cur = (Map<String, Object>) query.view(true);
            last = cur;
            final List<String> keys = new ArrayList<>(cur.keySet());
            final List<Runnable> events = new ArrayList<>();
            for (final Map.Entry<String, Object> e : old.entrySet())
                if (!cur.containsKey(e.getKey())) events.add(new Runnable() {
                    public void run() { child.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue())); }
                });
            for (int type = 0; type < 3; type++) {
                for (int i = 0; i < keys.size(); i++) {
                    final String k = keys.get(i);
                    final String prev = i == 0 ? null : keys.get(i - 1);
                    final DataSnapshot snap = new DataSnapshot(ref.child(k), cur.get(k));
                    boolean had = old.containsKey(k);
                    boolean changed = had && !Objects.equals(old.get(k), cur.get(k));
                    if (type == 0 && !had) events.add(new Runnable() { public void run() { child.onChildAdded(snap, prev); } });
                    if (type == 1 && changed && query.movedBy(old.get(k), cur.get(k)))
                        events.add(new Runnable() { public void run() { child.onChildMoved(snap, prev); } });
                    if (type == 2 && changed) events.add(new Runnable() { public void run() { child.onChildChanged(snap, prev); } });
                }
            }
            if (events.isEmpty()) return;
            Values.post(new Runnable() {
                public void run() { for (Runnable r : events) if (!removed) r.run(); }
            });
        }
    }

    synchronized void listen(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        Reg r = new Reg(query, value, child, once);
        regs.add(r);
        r.check(true);
    }

    /** Removes a listener where it was added: at this location (any query there, for a plain reference) or this query. */
    synchronized void unlisten(Query query, Object listener) {
        for (Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
            Reg r = it.next();
            if (r.listener() == listener && r.query.path.equals(query.path) && (query.isDefault() || r.query.spec().equals(query.spec()))) {
                r.removed = true;
                it.remove();
            }
        }
    }

    private void changed() {
        for (Reg r : new ArrayList<>(regs)) if (!r.removed) r.check(false);
    }
}
