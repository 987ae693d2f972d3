// Stand-in for Firebase's ComponentRuntime (the type of FirebaseApp.componentRuntime): only the members this app's files use.
package com.google.firebase.components;

public class ComponentRuntime {
    public Object get(Class type) {
        return null;
    }
}
