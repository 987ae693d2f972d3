// Stand-in for Firebase's FirebaseApp: only the members this app's files use. No app is ever initialized here.
package com.google.firebase;

import android.content.Context;

import com.google.firebase.components.ComponentRuntime;

public class FirebaseApp {
    public Context applicationContext;
    public FirebaseOptions options;
    public ComponentRuntime componentRuntime;
    public String name;

    /** There is no default app in this build, so this always throws, as the real one does before initialization. */
    public static FirebaseApp getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public void checkNotDeleted() {
    }
}
