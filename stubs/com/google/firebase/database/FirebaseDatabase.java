// Working replacement for Firebase Realtime Database (com.google.firebase:firebase-database is not served here and
// its server can't be had): one database for the whole app process, held in memory, empty at first. It keeps a tree
// of named nodes whose leaves are strings, orders keys as the real database does and tells each ChildEventListener,
// on the main thread after the call that caused it, what was added, changed or removed below its path, until the
// listener is removed. A transaction runs its handler on a node's value with no other write between.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    // Keys that are 32-bit integers come first, in numeric order, then the others in string order
    static final Comparator<String> KEYS = Comparator.comparing((String key) -> !integer(key))
            .thenComparingLong(key -> integer(key) ? Long.parseLong(key) : 0)
            .thenComparing(Comparator.naturalOrder());

    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> data = new TreeMap<>(KEYS);
    private final List<Listener> listeners = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    void listen(List<String> path, ChildEventListener listener) {
        Listener added = new Listener(path, listener);
        listeners.add(added);
        report(added);
    }

    void unlisten(List<String> path, ChildEventListener listener) {
        listeners.removeIf(added -> added.path.equals(path) && added.callback == listener);
    }

    // Runs the handler on the value that stands at the path now and writes what it returns, then reports
    void transact(List<String> path, Transaction.Handler handler) {
        TreeMap<String, Object> parent = node(path.subList(0, path.size() - 1), false);
        Object value = parent == null ? null : parent.get(path.get(path.size() - 1));
        Transaction.Result result = handler.doTransaction(new MutableData(tree(value)));
        if (result.success) {
            if (result.value == null) {
                remove(path);
            } else {
                node(path.subList(0, path.size() - 1), true).put(path.get(path.size() - 1), tree(result.value));
                changed();
            }
        }
        DataSnapshot snapshot = new DataSnapshot(result.success ? tree(result.value) : value);
        new Handler(Looper.getMainLooper()).post(() -> handler.onComplete(null, result.success, snapshot));
    }

    void update(List<String> path, Map<String, Object> values) {
        node(path, true).putAll(values);
        changed();
    }

    void remove(List<String> path) {
        if (path.isEmpty()) {
            data.clear();
        } else {
            TreeMap<String, Object> parent = node(path.subList(0, path.size() - 1), false);
            if (parent != null) {
                parent.remove(path.get(path.size() - 1));
            }
        }
        changed();
    }

    private void changed() {
        prune(data);
        for (Listener listener : new ArrayList<>(listeners)) {
            report(listener);
        }
    }

    // Compares what the listener last heard with what stands at its path now, and posts the difference
    @SuppressWarnings("unchecked")
    private void report(Listener listener) {
        TreeMap<String, Object> node = node(listener.path, false);
        TreeMap<String, Object> now = node == null ? new TreeMap<>(KEYS) : (TreeMap<String, Object>) tree(node);
        for (Map.Entry<String, Object> gone : listener.known.entrySet()) {
            if (!now.containsKey(gone.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(gone.getValue());
                post(listener, () -> listener.callback.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : now.entrySet()) {
            Object before = listener.known.get(child.getKey());
            DataSnapshot snapshot = new DataSnapshot(child.getValue());
            String previousKey = previous;
            if (before == null) {
                post(listener, () -> listener.callback.onChildAdded(snapshot, previousKey));
            } else if (!before.equals(child.getValue())) {
                post(listener, () -> listener.callback.onChildChanged(snapshot, previousKey));
            }
            previous = child.getKey();
        }
        listener.known = now;
    }

    // A removed listener hears nothing more, even of what was posted before
    private void post(Listener listener, Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                callback.run();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private TreeMap<String, Object> node(List<String> path, boolean create) {
        TreeMap<String, Object> node = data;
        for (String key : path) {
            Object child = node.get(key);
            if (!(child instanceof TreeMap)) {
                if (!create) {
                    return null;
                }
                child = new TreeMap<String, Object>(KEYS);
                node.put(key, child);
            }
            node = (TreeMap<String, Object>) child;
        }
        return node;
    }

    // A value as the tree holds it, copied: maps become key-ordered nodes
    private static Object tree(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> node = new TreeMap<>(KEYS);
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
            node.put((String) child.getKey(), tree(child.getValue()));
        }
        return node;
    }

    // The real database keeps no empty nodes
    @SuppressWarnings("unchecked")
    private static boolean prune(TreeMap<String, Object> node) {
        node.values().removeIf(child -> child instanceof TreeMap && prune((TreeMap<String, Object>) child));
        return node.isEmpty();
    }

    private static boolean integer(String key) {
        return key.matches("-?(0|[1-9][0-9]{0,9})") && Long.parseLong(key) == (int) Long.parseLong(key);
    }

    private static class Listener {
        final List<String> path;
        final ChildEventListener callback;
        TreeMap<String, Object> known = new TreeMap<>(KEYS);

        Listener(List<String> path, ChildEventListener callback) {
            this.path = path;
            this.callback = callback;
        }
    }
}
