// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase.database.DatabaseReference); not the library's code.
// A path in the stand-in's in-memory database: child paths, new unique child keys, and writes
// kept in memory.
package com.google.firebase.database;

import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {

    private static final AtomicLong PUSH_COUNTER = new AtomicLong();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** Reference to a path under this one; the path may hold several segments ("a/b"). */
    public DatabaseReference child(String pathString) {
        String child = pathString == null ? "" : pathString.replaceAll("^/+|/+$", "");
        if (child.isEmpty()) return this;
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    /** Reference to a new child whose key is unique and sorts after the keys made before it. */
    public DatabaseReference push() {
        String key = String.format("-%013d%06d", System.currentTimeMillis(), PUSH_COUNTER.incrementAndGet() % 1000000);
        return child(key);
    }

    /** Last segment of the path, or null for the root. */
    public String getKey() {
        if (path.isEmpty()) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Keeps the value at this path; null removes it. */
    public void setValue(Object value) {
        if (value == null) {
            database.values.remove(path);
        } else {
            database.values.put(path, value);
        }
    }
}
