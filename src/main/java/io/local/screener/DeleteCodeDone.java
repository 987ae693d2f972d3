/*
 * Receives the reply to the request that texts a deletion code. It re-enables the button that
 * started the request. On failure it appends an error banner to the status layout. On success it
 * sets sent[0], shows the server's message, reruns the form's redraw and moves focus to the code
 * field.
 */
package io.local.screener;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class DeleteCodeDone implements MemberApi.Done {
    public final AccountScreen screen;
    public final Button button;
    public final LinearLayout status;
    public final boolean[] sent;
    public final Runnable redraw;
    public final EditText codeField;

    public DeleteCodeDone(AccountScreen screen, Button button, LinearLayout status,
            boolean[] sent, FormRunnable redraw, EditText codeField) {
        this.screen = screen;
        this.button = button;
        this.status = status;
        this.sent = sent;
        this.redraw = redraw;
        this.codeField = codeField;
    }

    @Override
    public final void done(Object o, MemberApi.Problem problem) {
        JSONObject result = (JSONObject) o;
        Screen screen = this.screen;
        button.setEnabled(true);
        ViewGroup status = this.status;
        MainActivity activity = screen.activity;
        if (problem != null) {
            status.addView(Ui.banner(activity, problem.getMessage(), true));
        } else {
            // sent is a shared one-element array, and it is set before redraw runs so the redraw
            // sees the sent state.
            sent[0] = true;
            status.addView(Ui.banner(activity, Screen.str(result, "message"), false));
            redraw.run();
            codeField.requestFocus();
        }
    }
}
