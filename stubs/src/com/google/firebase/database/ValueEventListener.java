// Stand-in for the Firebase Realtime Database client: the value listener of a DatabaseReference.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    /**
     * Never called: the in-memory tree denies no read.
     */
    void onCancelled(DatabaseError error);
}
