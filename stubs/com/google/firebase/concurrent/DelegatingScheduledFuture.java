// Stand-in for Firebase's DelegatingScheduledFuture: the files need only its supertype.
package com.google.firebase.concurrent;

import androidx.concurrent.futures.AbstractResolvableFuture;

public class DelegatingScheduledFuture extends AbstractResolvableFuture {
}
