// Working replacement for Firebase Realtime Database's DataSnapshot (the library is not served here):
// a node's data as it was when the snapshot was taken.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    // The children in key order
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }

    // A leaf's string, or a node's children as a map
    public Object getValue() {
        return value;
    }
}
