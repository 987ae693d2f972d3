// Stand-in for Firebase's installations Utils (the type of FirebaseInstallations.utils): only the members this app's files use.
package com.google.firebase.installations;

import com.google.firebase.installations.local.AutoValue_PersistedInstallationEntry;

public class Utils {
    public boolean isAuthTokenExpired(AutoValue_PersistedInstallationEntry entry) {
        return false;
    }
}
