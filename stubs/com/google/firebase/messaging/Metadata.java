// Stand-in for Firebase's messaging Metadata (the type of FirebaseMessaging.metadata): only the members this app's files use.
package com.google.firebase.messaging;

public class Metadata {
    public String getAppVersionCode() {
        return null;
    }
}
