// Stand-in for Firebase's Provider: only the members this app's files use.
package com.google.firebase.inject;

public interface Provider {
    Object get();
}
