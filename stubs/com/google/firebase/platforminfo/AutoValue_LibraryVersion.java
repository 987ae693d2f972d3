// Stand-in for Firebase's AutoValue_LibraryVersion: only the members this app's files use.
package com.google.firebase.platforminfo;

public class AutoValue_LibraryVersion {
    public AutoValue_LibraryVersion(String libraryName, String version) {
    }
}
