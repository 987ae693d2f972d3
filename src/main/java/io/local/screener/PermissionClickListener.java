package io.local.screener;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.datatransport.runtime.backends.BackendResponse$Status$EnumUnboxingLocalUtility;

import java.util.regex.Pattern;

// Marks the offer as shown, then either opens the given intent or runs the given task.
public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final int choice;
    public final int classId;
    public final Object payload;
    public final MainActivity owner;

    /**
     * When i2 is 0, obj must be an Intent; any other i2 requires a Runnable, or the cast in
     * onClick throws.
     */
    public PermissionClickListener(MainActivity mainActivity, int i, Object obj, int i2) {
        this.classId = i2;
        this.owner = mainActivity;
        this.choice = i;
        this.payload = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object payload = this.payload;
        int choice = this.choice;
        MainActivity mainActivity = this.owner;
        switch (this.classId) {
            case 0: {
                int[] tabLabels = MainActivity.TAB_LABELS;
                Pattern pattern = Rules.NANP;
                // Each choice sets its own bit, 1 << ordinal. For example, ordinal 2 gives mask 4,
                // so offers are tracked independently.
                Lang.markOffered(mainActivity, 1 << BackendResponse$Status$EnumUnboxingLocalUtility.ordinal(choice));
                try {
                    mainActivity.startActivity((Intent) payload);
                    return;
                } catch (RuntimeException e) {
                    mainActivity.homeProblem = mainActivity.getString(R.string.couldnt_open_settings);
                    mainActivity.next();
                    return;
                }
            }
            default: {
                int[] tabLabels = MainActivity.TAB_LABELS;
                Pattern pattern = Rules.NANP;
                Lang.markOffered(mainActivity, 1 << BackendResponse$Status$EnumUnboxingLocalUtility.ordinal(choice));
                ((Runnable) payload).run();
                return;
            }
        }
    }
}
