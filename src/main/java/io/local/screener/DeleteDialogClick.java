/*
 * Runs when the member confirms the delete dialog. It drops the activity's dialog reference,
 * disables the button, swaps the status area's contents for a spinner and sends the secret under
 * the key "code" or "password". ScreenCallback kind 9 carries the request body. AccountDone kind 0
 * gets the reply, along with the field the secret came from, so that field can be emptied on
 * success.
 */
package io.local.screener;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class DeleteDialogClick implements DialogInterface.OnClickListener {
    public final AccountScreen screen;
    public final boolean useCode;
    public final String secret;
    public final EditText codeField;
    public final EditText passwordField;
    public final Button button;
    public final LinearLayout status;

    public DeleteDialogClick(AccountScreen screen, boolean useCode, String secret,
            EditText codeField, EditText passwordField, Button button, LinearLayout status) {
        this.screen = screen;
        this.useCode = useCode;
        this.secret = secret;
        this.codeField = codeField;
        this.passwordField = passwordField;
        this.button = button;
        this.status = status;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String secret = this.secret;
        Screen screen = this.screen;
        MainActivity activity = screen.activity;
        activity.dialog = null;
        boolean useCode = this.useCode;
        EditText field = useCode ? codeField : passwordField;
        View button = this.button;
        // The button stays disabled until AccountDone re-enables it, so the request cannot be sent
        // twice meanwhile.
        button.setEnabled(false);
        ViewGroup status = this.status;
        status.removeAllViews();
        status.addView(Ui.spinner(activity));
        JSONObject body = new JSONObject();
        try {
            // The body holds exactly one key; useCode picks which one.
            body.put(useCode ? "code" : "password", secret);
        } catch (Exception e) {}
        MemberApi.run(activity, new ScreenCallback(screen, body, 9),
                new AccountDone(screen, button, status, field, 0));
    }
}
