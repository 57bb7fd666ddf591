// Stand-in for the Firebase Realtime Database client: a reference to one path of the in-memory
// tree kept by FirebaseDatabase.
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Stores a POJO, data class, map or plain value at this path, replacing what was there.
     */
    public void setValue(Object value) {
        database.write(path, FirebaseDatabase.toPlain(value));
    }

    public void removeValue() {
        database.write(path, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}
