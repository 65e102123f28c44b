// Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase.database.FirebaseDatabase); not the library's code.
// One in-memory database for the process: values written through references are kept by path
// ("log/locations/<key>"); nothing is synced anywhere.
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Values by slash-separated path. */
    final Map<String, Object> values = new ConcurrentHashMap<>();

    private FirebaseDatabase() {
    }

    /** The one instance for the process. */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Reference to the root of the database. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
