// Stand-in for Play services' SuccessContinuation: only the members this app's files use.
package com.google.android.gms.tasks;

public interface SuccessContinuation {
    Task then(Object result) throws Exception;
}
