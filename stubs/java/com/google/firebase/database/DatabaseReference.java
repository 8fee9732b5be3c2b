/* Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * reachable registry serves: one database held in this process, client and server in one. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public void setValue(Object value) {
        database.tree.set(path, value);
        database.changed(Collections.singletonList(path));
    }

    /** Writes each key, which may be a path, and leaves the other children alone. */
    public void updateChildren(Map<String, Object> update) {
        List<List<String>> written = new ArrayList<List<String>>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> child = Tree.child(path, entry.getKey());
            database.tree.set(child, entry.getValue());
            written.add(child);
        }
        database.changed(written);
    }

    /** Runs the handler once on a copy of the current value and writes what it leaves there. */
    public void runTransaction(Transaction.Handler handler, boolean fireLocalEvents) {
        Tree data = new Tree();
        data.set(Collections.<String>emptyList(), Tree.read(database.tree.get(path)));
        handler.doTransaction(new MutableData(data, Collections.<String>emptyList()));
        setValue(data.root);
        handler.onComplete(null, true, snapshot());
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(snapshot());
    }

    public void addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, () -> listener.onDataChange(snapshot()));
    }

    /** onChildAdded for each child there now, in key order, then for each child added later. */
    public void addChildEventListener(ChildEventListener listener) {
        Set<String> known = new HashSet<String>();
        database.listen(path, listener, () -> {
            Object node = database.tree.get(path);
            Map<?, ?> children = node instanceof Map ? (Map<?, ?>) node : Collections.emptyMap();
            List<String> keys = new ArrayList<String>();
            for (Object key : children.keySet())
                keys.add((String) key);
            Set<String> before = new HashSet<String>(known);
            known.clear();
            known.addAll(keys);
            for (int i = 0; i < keys.size(); i++)
                if (!before.contains(keys.get(i)))
                    listener.onChildAdded(new DataSnapshot(Tree.read(children.get(keys.get(i)))), i == 0 ? null : keys.get(i - 1));
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(path, listener);
    }

    private DataSnapshot snapshot() {
        return new DataSnapshot(Tree.read(database.tree.get(path)));
    }
}
