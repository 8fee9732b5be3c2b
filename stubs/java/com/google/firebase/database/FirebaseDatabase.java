/* Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * reachable registry serves: one database held in this process, client and server in one. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Tree tree = new Tree();
    private final List<Listening> listenings = new ArrayList<Listening>();

    private record Listening(List<String> path, Object listener, Runnable onChange) { }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Tree.split(path));
    }

    /** Keeps the listener until unlisten, and runs onChange now and after each related write. */
    void listen(List<String> path, Object listener, Runnable onChange) {
        listenings.add(new Listening(path, listener, onChange));
        onChange.run();
    }

    void unlisten(List<String> path, Object listener) {
        listenings.removeIf(listening -> listening.listener == listener && listening.path.equals(path));
    }

    /** Tells every listener at, above or below one of the written paths. */
    void changed(List<List<String>> written) {
        for (Listening listening : new ArrayList<Listening>(listenings)) {
            boolean related = written.stream().anyMatch(path -> startsWith(path, listening.path) || startsWith(listening.path, path));
            if (related && listenings.contains(listening))
                listening.onChange.run();
        }
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }
}
