// Stand-in for Firebase's FirebaseMessaging: only the members this app's files use, and the token the push code reads.
package com.google.firebase.messaging;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.zzw;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;

import java.util.UUID;

public class FirebaseMessaging {
    public static Provider transportFactory = () -> null;
    private static FirebaseMessaging instance;

    public Context context;
    public Metadata metadata;
    public FirebaseApp firebaseApp;
    // Made here once per process and kept in memory; there is no messaging service behind it.
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** An already complete task holding this process's token. */
    public Task<String> getToken() {
        zzw<String> task = new zzw<>();
        task.zzb(token);
        return task;
    }

    public static Store getStore(Context context) {
        return null;
    }

    public String getSubtype() {
        return null;
    }
}
