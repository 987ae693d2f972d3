// Stand-in for Firebase's AutoValue_PersistedInstallationEntry: only the members this app's files use.
package com.google.firebase.installations.local;

public class AutoValue_PersistedInstallationEntry {
    public int registrationStatus;
    public String firebaseInstallationId;
}
