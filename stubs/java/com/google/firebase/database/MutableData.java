/* Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * reachable registry serves: one database held in this process, client and server in one. */
package com.google.firebase.database;

import java.util.List;

/** One node of a transaction's copy of the data; child(...) reads and writes the same copy. */
public class MutableData {
    private final Tree tree;
    private final List<String> path;

    MutableData(Tree tree, List<String> path) {
        this.tree = tree;
        this.path = path;
    }

    public Object getValue() {
        return Tree.read(tree.get(path));
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) getValue();
    }

    public void setValue(Object value) {
        tree.set(path, value);
    }

    public boolean hasChild(String path) {
        return tree.get(Tree.child(this.path, path)) != null;
    }

    public MutableData child(String path) {
        return new MutableData(tree, Tree.child(this.path, path));
    }
}
