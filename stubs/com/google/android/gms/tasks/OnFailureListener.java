// Stand-in for Play services' OnFailureListener: the call a failed task makes to it.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
