/* Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * reachable registry serves: one database held in this process, client and server in one. */
package com.google.firebase.database;

/** Names the type that getValue returns; values are read as ArrayList, HashMap and leaves. */
public abstract class GenericTypeIndicator<T> {
}
