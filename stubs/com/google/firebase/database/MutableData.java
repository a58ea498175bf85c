// Working replacement for Firebase Realtime Database's MutableData (the library is not served here): a node's
// value inside a transaction, a leaf's string or a node's children as a map, null where nothing stands.
package com.google.firebase.database;

public class MutableData {

    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
