// Stand-in for Firebase's ComponentFactory: only the members this app's files use.
package com.google.firebase.components;

import com.google.firebase.messaging.SharedPreferencesQueue;

public interface ComponentFactory {
    Object create(SharedPreferencesQueue container);
}
