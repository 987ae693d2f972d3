/*
 * Records that an offer was shown by setting that choice's bit in a mask, then advances the
 * activity's flow.
 */
package io.local.screener;

import android.content.DialogInterface;

import com.google.android.datatransport.runtime.backends.BackendResponse$Status$EnumUnboxingLocalUtility;

/**
 * Marks the offer as shown, then advances. Both kind branches behave the same.
 */
public final class OfferClickListener implements DialogInterface.OnClickListener {
    /**
     * An int form of an enum value, which the ordinal helper turns into a bit position.
     */
    public final int choice;
    public final int kind;
    public final MainActivity owner;

    public OfferClickListener(MainActivity owner, int choice, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.choice = choice;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int choice = this.choice;
        MainActivity mainActivity = this.owner;
        switch (this.kind) {
            case 0: {
                // The choice maps to ordinal n and 1 << n sets bit n, so ordinal 3 gives 8. Each
                // choice keeps its own bit only while ordinals stay below 32, because Java uses
                // only the low five bits of an int shift count.
                Lang.markOffered(mainActivity, 1 << BackendResponse$Status$EnumUnboxingLocalUtility.ordinal(choice));
                mainActivity.next();
                return;
            }
            default: {
                Lang.markOffered(mainActivity, 1 << BackendResponse$Status$EnumUnboxingLocalUtility.ordinal(choice));
                mainActivity.next();
                return;
            }
        }
    }
}
