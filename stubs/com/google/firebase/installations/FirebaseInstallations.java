// Stand-in for Firebase's FirebaseInstallations: only the members this app's files use.
package com.google.firebase.installations;

import com.google.android.gms.tasks.zzw;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.local.AutoValue_PersistedInstallationEntry;
import com.google.firebase.installations.local.PersistedInstallation;

import java.util.Collection;

/**
 * Holds the installations fields but reaches no server.
 */
public class FirebaseInstallations implements FirebaseInstallationsApi {
    public static final Object lockGenerateFid = new Object();

    public FirebaseApp firebaseApp;
    public PersistedInstallation persistedInstallation;
    public Utils utils;
    public Collection fidListeners;
    public String cachedFid;

    public zzw getId() {
        // Returns null here, where Firebase gives a task that completes with the installation id.
        return null;
    }

    public AutoValue_PersistedInstallationEntry registerFidWithServer(AutoValue_PersistedInstallationEntry entry)
            throws FirebaseInstallationsException {
        return null;
    }

    public AutoValue_PersistedInstallationEntry fetchAuthTokenFromServer(AutoValue_PersistedInstallationEntry entry)
            throws FirebaseInstallationsException {
        return null;
    }

    public void triggerOnException(Exception e) {
    }

    public void triggerOnStateReached(AutoValue_PersistedInstallationEntry entry) {
    }
}
