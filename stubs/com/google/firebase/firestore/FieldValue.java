// Stand-in for Firebase Firestore's FieldValue (not served by the registry): sentinels that the in-memory store applies on write.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    final String kind;
    final Object arg;

    private FieldValue(String kind, Object arg) { this.kind = kind; this.arg = arg; }

    public static FieldValue delete() { return new FieldValue("delete", null); }
    public static FieldValue serverTimestamp() { return new FieldValue("serverTimestamp", null); }
    public static FieldValue increment(long l) { return new FieldValue("increment", l); }
    public static FieldValue increment(double d) { return new FieldValue("increment", d); }
    public static FieldValue arrayUnion(Object... elements) { return new FieldValue("arrayUnion", Arrays.asList(elements)); }
    public static FieldValue arrayRemove(Object... elements) { return new FieldValue("arrayRemove", Arrays.asList(elements)); }

    List<?> elements() { return (List<?>) arg; }
}
