package io.local.screener;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Click handler for the mark buttons. Case 0 marks the call as real and any other kind as
 * spam, passing along the action slot and the buttons to disable.
 */
public final class CallMarkClick implements View.OnClickListener {
    public final int kind;
    public final CallsScreen screen;
    public final JSONObject call;
    public final LinearLayout actions;
    public final List buttons;

    public CallMarkClick(CallsScreen screen, JSONObject call, LinearLayout actions, ArrayList buttons, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.call = call;
        this.actions = actions;
        this.buttons = buttons;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.screen.mark(this.call, "real", this.actions, (ArrayList) this.buttons);
                return;
            default:
                this.screen.mark(this.call, "spam", this.actions, (ArrayList) this.buttons);
                return;
        }
    }
}
