// Stand-in for Firebase's Component: only the members this app's files use.
package com.google.firebase.components;

public class Component {
    public ComponentFactory factory;
}
