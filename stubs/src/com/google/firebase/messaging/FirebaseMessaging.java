// Stand-in for Firebase Cloud Messaging: hands out a device token generated once per process
// (a random UUID) instead of registering with Google's servers.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * An already completed task; its listeners are called on the main looper.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
