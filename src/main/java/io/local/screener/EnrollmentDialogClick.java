package io.local.screener;

import android.content.Context;
import android.content.DialogInterface;

// Enrollment dialog buttons of MainActivity.
final class EnrollmentDialogClick implements DialogInterface.OnClickListener {
    private final int kind;
    private final MainActivity activity;
    private final Rules.Enrollment enrollment;

    EnrollmentDialogClick(MainActivity activity, Rules.Enrollment enrollment, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.enrollment = enrollment;
    }

    @Override public final void onClick(DialogInterface d, int button) {
        MainActivity a = this.activity;
        switch (kind) {
            case 0: {
            Rules.Enrollment e = enrollment;
            // pasted is cleared whether or not the save succeeds.
            a.pasted = null;
            Context ctx = a.getApplicationContext();
            try {
                // A null enrollment takes the same path as a failed save.
                if (e == null) throw new Exception();
                Lang.save(ctx, e);
            } catch (Exception ex) {
                a.connectProblem = a.getString(R.string.couldnt_save);
                // The enrollment is kept as unsaved, and next() still runs with connectProblem
                // set.
                a.unsaved = e;
            }
            a.next();
            break;
        }
            default: a.checkCode(enrollment); break;
        }
    }

}
