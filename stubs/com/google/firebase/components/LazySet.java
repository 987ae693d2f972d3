// Stand-in for Firebase's LazySet: only the members this app's files use.
package com.google.firebase.components;

import java.util.Collection;
import java.util.Set;

public class LazySet {
    public Set actualSet;
    public Collection providers;
}
