// Stand-in for Play services' OnCompleteListener: only the members this app's files use.
package com.google.android.gms.tasks;

public interface OnCompleteListener {
    void onComplete(zzw task);
}
