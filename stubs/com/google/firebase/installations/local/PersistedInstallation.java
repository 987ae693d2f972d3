// Stand-in for Firebase's PersistedInstallation (the type of FirebaseInstallations.persistedInstallation): only the members this app's files use.
package com.google.firebase.installations.local;

public class PersistedInstallation {
    public AutoValue_PersistedInstallationEntry readPersistedInstallationEntryValue() {
        return null;
    }

    public void insertOrUpdatePersistedInstallationEntry(AutoValue_PersistedInstallationEntry entry) {
    }
}
