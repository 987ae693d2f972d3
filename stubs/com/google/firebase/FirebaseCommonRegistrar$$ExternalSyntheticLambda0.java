// Stand-in for Firebase's FirebaseCommonRegistrar$$ExternalSyntheticLambda0: only the members this app's files use.
package com.google.firebase;

import android.content.Context;

import com.google.android.gms.tasks.Continuation;

public final class FirebaseCommonRegistrar$$ExternalSyntheticLambda0 implements Continuation {
    public final int $r8$classId;

    public FirebaseCommonRegistrar$$ExternalSyntheticLambda0(int kind) {
        $r8$classId = kind;
    }

    public String extract(Context context) {
        return null;
    }
}
