// Stand-in for Firebase's FirebaseInstallationsException: only the members this app's files use.
package com.google.firebase.installations;

public class FirebaseInstallationsException extends Exception {
    public FirebaseInstallationsException() {
    }
}
