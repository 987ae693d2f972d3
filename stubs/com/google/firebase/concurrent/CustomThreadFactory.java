// Stand-in for Firebase's CustomThreadFactory: only the members this app's files use.
package com.google.firebase.concurrent;

import android.os.StrictMode;

public class CustomThreadFactory {
    public int priority;
    public StrictMode.ThreadPolicy policy;
}
