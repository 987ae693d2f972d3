// Stand-in for Firebase's FirebaseInstallationsApi: the files use only its class literal.
package com.google.firebase.installations;

public interface FirebaseInstallationsApi {
}
