/* Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * reachable registry serves: one database held in this process, client and server in one. */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) value;
    }
}
