/* Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database), which no
 * reachable registry serves: one database held in this process, client and server in one. */
package com.google.firebase.database;

/** An in-process database has no server to fail, so it hands none of these to its callers. */
public class DatabaseError {
}
