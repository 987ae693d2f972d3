package io.local.screener;

public final class AccountScreen$$ExternalSyntheticLambda24 implements Runnable {
    public final int $r8$classId;
    public final AccountScreen f$0;

    public AccountScreen$$ExternalSyntheticLambda24(AccountScreen screen, int classId) {
        $r8$classId = classId;
        f$0 = screen;
    }

    @Override
    public final void run() {
        // classId picks the action: 0 dialed, 1 delayed check, 2 retry, anything else logs only.
        switch ($r8$classId) {
            case 0:
                {
                    AccountScreen screen = f$0;
                    Usage.action(screen.activity, "forward_off");
                    screen.offDialed = true;
                    // Ask whether it worked, in case the screen is still showing.
                    screen.root.postDelayed(new AccountScreen$$ExternalSyntheticLambda24(screen, 1), 2500L);
                    return;
                }
            case 1:
                {
                    AccountScreen screen = f$0;
                    // Skipped while the tab is closed; open() asks instead when the member comes
                    // back.
                    if (screen.offDialed && screen.shown) {
                        screen.offDialed = false;
                        screen.offAskBack = true;
                        screen.drawOff();
                    }
                    return;
                }
            case 2:
                {
                    AccountScreen screen = f$0;
                    // Retry does nothing while a fetch is already running.
                    if (!screen.loading) {
                        screen.loading = true;
                        AccountScreen$$ExternalSyntheticLambda2 task = new AccountScreen$$ExternalSyntheticLambda2(screen,
                                0);
                        AccountScreen$$ExternalSyntheticLambda2 done = new AccountScreen$$ExternalSyntheticLambda2(screen,
                                3);
                        MemberApi.run(screen.activity, task, done);
                    }
                    return;
                }
            default:
                Usage.action(f$0.activity, "forward_off");
                return;
        }
    }
}
