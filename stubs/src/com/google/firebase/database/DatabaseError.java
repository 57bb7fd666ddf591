// Stand-in for the Firebase Realtime Database client: an error the in-memory tree never raises.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
