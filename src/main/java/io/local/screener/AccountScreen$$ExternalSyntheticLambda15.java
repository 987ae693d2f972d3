package io.local.screener;

import android.view.View;

public final class AccountScreen$$ExternalSyntheticLambda15 implements View.OnClickListener {
    public final int $r8$classId;
    public final AccountScreen f$0;
    public final String f$1;

    /**
     * classId picks the dial follow-up: 0 is the step-by-step flow, any other value is the list
     * shown after deletion.
     */
    public AccountScreen$$ExternalSyntheticLambda15(AccountScreen screen, String code, int classId) {
        $r8$classId = classId;
        f$0 = screen;
        f$1 = code;
    }

    @Override
    public final void onClick(View view) {
        switch ($r8$classId) {
            case 0:
                {
                    AccountScreen screen = f$0;
                    AccountScreen$$ExternalSyntheticLambda24 afterDial = new AccountScreen$$ExternalSyntheticLambda24(
                            screen, 0);
                    // After dialing, the step-by-step flow records the dial and later asks whether
                    // it worked.
                    Dialer.dial(screen.activity, f$1, afterDial, null);
                    return;
                }
            default:
                {
                    AccountScreen screen = f$0;
                    AccountScreen$$ExternalSyntheticLambda24 afterDial = new AccountScreen$$ExternalSyntheticLambda24(
                            screen, 3);
                    // The list after deletion only logs usage and tracks no state.
                    Dialer.dial(screen.activity, f$1, afterDial, null);
                    return;
                }
        }
    }
}
