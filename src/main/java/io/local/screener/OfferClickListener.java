package io.local.screener;

import android.content.DialogInterface;

import com.google.android.datatransport.runtime.backends.BackendResponse$Status$EnumUnboxingLocalUtility;

import java.util.regex.Pattern;

/**
 * Marks the offer as shown, then advances. Both classId branches behave the same.
 */
public final class OfferClickListener implements DialogInterface.OnClickListener {
    public final int choice;
    public final int classId;
    public final MainActivity owner;

    public OfferClickListener(MainActivity mainActivity, int i, int i2) {
        this.classId = i2;
        this.owner = mainActivity;
        this.choice = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int choice = this.choice;
        MainActivity mainActivity = this.owner;
        switch (this.classId) {
            case 0: {
                int[] tabLabels = MainActivity.TAB_LABELS;
                Pattern pattern = Rules.NANP;
                // One bit per choice. Ordinal 0 sets mask 1 and ordinal 3 sets mask 8.
                Lang.markOffered(mainActivity, 1 << BackendResponse$Status$EnumUnboxingLocalUtility.ordinal(choice));
                mainActivity.next();
                return;
            }
            default: {
                int[] tabLabels = MainActivity.TAB_LABELS;
                Pattern pattern = Rules.NANP;
                Lang.markOffered(mainActivity, 1 << BackendResponse$Status$EnumUnboxingLocalUtility.ordinal(choice));
                mainActivity.next();
                return;
            }
        }
    }
}
