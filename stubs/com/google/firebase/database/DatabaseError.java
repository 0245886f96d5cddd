// Stand-in for Firebase Realtime Database's DatabaseError (not served by the registry). The in-memory tree never
// cancels a listener, so onCancelled is never called with one.
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) { this.code = code; this.message = message; }

    public static DatabaseError fromCode(int code) { return new DatabaseError(code, code == PERMISSION_DENIED ? "Permission denied" : "Error " + code); }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public String getDetails() { return ""; }

    @Override public String toString() { return "DatabaseError: " + message; }
}
