// Stand-in for Firebase's SharedPreferencesQueue: only the members this app's files use.
package com.google.firebase.messaging;

import com.google.android.datatransport.AutoValue_Event;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.firebase.FirebaseCommonRegistrar$$ExternalSyntheticLambda0;

/**
 * Keeps none of its arguments; send drops each event and get gives null.
 */
public class SharedPreferencesQueue {
    public SharedPreferencesQueue(AutoValue_TransportContext context, Encoding encoding,
            FirebaseCommonRegistrar$$ExternalSyntheticLambda0 transformer, Object transportInternal) {
    }

    public void send(AutoValue_Event event) {
    }

    public Object get(Class type) {
        return null;
    }
}
