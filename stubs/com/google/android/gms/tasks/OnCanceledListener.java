// Stand-in for Play services' OnCanceledListener: only the members this app's files use.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
