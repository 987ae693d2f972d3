/*
 * Click handler holding one string. Kinds 0 and 1 copy it through the activity; any other kind
 * confirms it as the forwarding code the member just dialed, like the yes button in
 * SetupScreen.forwardCard.
 */
package io.local.screener;

import android.view.View;

import java.util.List;

public final class NumberOrCodeClick implements View.OnClickListener {
    public final int kind;
    public final SetupScreen screen;
    public final String value;

    public NumberOrCodeClick(SetupScreen screen, String value, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.value = value;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.screen.a.copy(this.value);
                break;
            case 1:
                this.screen.a.copy(this.value);
                break;
            default:
                SetupScreen setupScreen = this.screen;
                MainActivity mainActivity = setupScreen.a;
                Rules.Forwarding forwarding = Lang.forwarding(mainActivity);
                // forwardDone is the index of the next local forwarding step. The step is marked
                // done only when the step at that index has exactly this code, so a code that is
                // not the expected next step leaves the local count alone.
                int i = Lang.p(mainActivity).getInt("forwardDone", 0);
                if (forwarding != null) {
                    List steps = (List) forwarding.steps;
                    if (i < steps.size() && ((Rules.ForwardStep) steps.get(i)).code.equals(this.value)) {
                        Lang.markForwardDone(mainActivity);
                    }
                }
                // The server-side code list is advanced whether or not the local step matched.
                setupScreen.askBack = false;
                // Moves to the next code or marks them all done. With 2 codes, index 0 becomes 1;
                // at index 1, 1+1<2 fails and codesDone is set.
                if (setupScreen.codeIndex + 1 < setupScreen.codes().length()) {
                    setupScreen.codeIndex++;
                } else {
                    setupScreen.codesDone = true;
                }
                setupScreen.draw();
                break;
        }
    }
}
