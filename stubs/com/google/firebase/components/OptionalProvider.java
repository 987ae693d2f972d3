// Stand-in for Firebase's OptionalProvider: only the members this app's files use.
package com.google.firebase.components;

import com.google.firebase.FirebaseCommonRegistrar$$ExternalSyntheticLambda0;
import com.google.firebase.inject.Provider;

public class OptionalProvider {
    public static final Provider EMPTY_PROVIDER = () -> null;

    public Provider delegate;
    public FirebaseCommonRegistrar$$ExternalSyntheticLambda0 handler;
}
