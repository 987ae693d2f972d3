package io.local.screener;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.datatransport.runtime.backends.BackendResponse$Status$EnumUnboxingLocalUtility;

// Marks the offer as shown, then either opens the given intent or runs the given task.
public final class PermissionClickListener implements DialogInterface.OnClickListener {
    public final int choice;
    public final int kind;
    public final Object payload;
    public final MainActivity owner;

    /**
     * When kind is 0, payload must be an Intent; any other kind requires a Runnable, or the cast in
     * onClick throws.
     */
    public PermissionClickListener(MainActivity owner, int choice, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.choice = choice;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object payload = this.payload;
        int choice = this.choice;
        MainActivity mainActivity = this.owner;
        switch (this.kind) {
            case 0: {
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
                Lang.markOffered(mainActivity, 1 << BackendResponse$Status$EnumUnboxingLocalUtility.ordinal(choice));
                ((Runnable) payload).run();
                return;
            }
        }
    }
}
