// Stand-in for Firebase's messaging Store: only the members this app's files use.
package com.google.firebase.messaging;

import android.os.Bundle;

public class Store {
    public Object store;

    public void setException(Exception e) {
    }

    public static boolean isNotification(Bundle extras) {
        return false;
    }

    public static String createTokenKey(String subtype, String scope) {
        return null;
    }

    public static class Token {
        public String token;

        public static String encode(String token, String appVersion, long timestamp) {
            return null;
        }
    }
}
