/*
 * Click handler for the setup screen's fixed buttons, where kind chooses one action on the
 * SetupScreen or its activity. Most kinds call something SetupScreen already offers: a step move,
 * a test call, or opening forwarding mode, the checkup or the portal. The last two kinds reset or
 * dismiss the code wizard locally and redraw, without a request.
 */
package io.local.screener;

import android.view.View;

import org.json.JSONObject;

public final class SetupClick implements View.OnClickListener {
    public final int kind;
    public final SetupScreen screen;

    public SetupClick(SetupScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        SetupScreen setupScreen = this.screen;
        switch (i) {
            case 0:
                setupScreen.a.openCheckup();
                break;
            case 1:
                // Kinds 1 and 4 both open forwarding mode, since SetupScreen.FORWARDING is 2.
                setupScreen.a.openSetup(2);
                break;
            case 2:
                // move clears askBack and posts setup/step with this action. send ignores it while
                // another request is in flight.
                setupScreen.move("restart");
                break;
            case 3:
                setupScreen.getClass();
                setupScreen.a.openPage(Rules.PORTAL + "/portal?guide=1");
                break;
            case 4:
                setupScreen.a.openSetup(2);
                break;
            case 5:
                setupScreen.getClass();
                // test is false here, so a failure sets and shows the screen's problem, unlike the
                // automatic test call.
                setupScreen.send("setup/test-call", new JSONObject(), false);
                break;
            case 6:
                setupScreen.move("next");
                break;
            case 7:
                setupScreen.move("next");
                break;
            case 8:
                setupScreen.move("next");
                break;
            case 9:
                setupScreen.move("back");
                break;
            case 10:
                MainActivity mainActivity = setupScreen.a;
                // Same as the finish-setup button in allowCard: it runs only the permission part
                // of the walk, then continues.
                mainActivity.permissionsOnly = true;
                Lang.startWalk(mainActivity);
                mainActivity.goOn();
                break;
            case 11:
                // Starts the codes again from the first one, like the codes-again link.
                setupScreen.codeIndex = 0;
                setupScreen.codesDone = false;
                setupScreen.askBack = false;
                setupScreen.draw();
                break;
            default:
                // Dismisses the did-it-work prompt and shows the current code again, like the
                // no-try-again button.
                setupScreen.askBack = false;
                setupScreen.draw();
                break;
        }
    }
}
