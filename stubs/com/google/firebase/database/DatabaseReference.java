// Working replacement for Firebase Realtime Database's DatabaseReference (the library is not served here):
// a path in the in-memory database of FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Arrays.asList(pathString.split("/")));
        return new DatabaseReference(database, childPath);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(path, listener);
    }

    public void runTransaction(Transaction.Handler handler) {
        database.transact(path, handler);
    }

    /**
     * Each key is stored as one child of this node, even if it contains "/", whereas Firebase
     * reads such a key as a deeper path.
     */
    public void updateChildren(Map<String, Object> update) {
        database.update(path, update);
    }

    public void removeValue() {
        database.remove(path);
    }
}
