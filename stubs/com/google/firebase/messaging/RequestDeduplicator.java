// Stand-in for Firebase's RequestDeduplicator: only the members this app's files use.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class RequestDeduplicator {
    public Object getTokenRequests;

    public RequestDeduplicator(Context context) {
    }

    public void process(Intent intent) {
    }

    public static Task bindToMessagingService(Context context, Intent intent, boolean wait) {
        return null;
    }
}
