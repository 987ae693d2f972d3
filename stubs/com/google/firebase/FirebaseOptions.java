// Stand-in for Firebase's FirebaseOptions: only the members this app's files use.
package com.google.firebase;

public class FirebaseOptions {
    public String gcmSenderId;
    public String applicationId;
}
