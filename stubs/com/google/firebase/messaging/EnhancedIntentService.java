// Stand-in for Firebase's EnhancedIntentService: only the members this app's files use.
package com.google.firebase.messaging;

import android.content.Intent;

public class EnhancedIntentService {
    public void handleIntent(Intent intent) {
    }

    public void finishTask(Intent intent) {
    }
}
