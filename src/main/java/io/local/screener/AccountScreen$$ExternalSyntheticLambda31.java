package io.local.screener;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class AccountScreen$$ExternalSyntheticLambda31 implements DialogInterface.OnClickListener {
    public final AccountScreen f$0;
    public final boolean f$1;
    public final String f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final Button f$5;
    public final LinearLayout f$6;

    public AccountScreen$$ExternalSyntheticLambda31(AccountScreen screen, boolean useCode, String secret,
            EditText codeField, EditText passwordField, Button button, LinearLayout status) {
        f$0 = screen;
        f$1 = useCode;
        f$2 = secret;
        f$3 = codeField;
        f$4 = passwordField;
        f$5 = button;
        f$6 = status;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Runs when the member confirms the delete dialog; secret is the typed password or code.
        String secret = f$2;
        Screen screen = f$0;
        MainActivity activity = screen.activity;
        // The dialog is finished once clicked, so the activity no longer holds it.
        activity.dialog = null;
        boolean useCode = f$1;
        EditText field = useCode ? f$3 : f$4;
        View button = f$5;
        // Disabled until the reply; the delete-reply handler always enables it again.
        button.setEnabled(false);
        ViewGroup status = f$6;
        status.removeAllViews();
        status.addView(Ui.spinner(activity));
        JSONObject body = new JSONObject();
        try {
            // The body key follows the mode: "code" when confirming by text, "password" otherwise.
            body.put(useCode ? "code" : "password", secret);
        } catch (Exception e) {}
        MemberApi.run(activity, new ScreenCallback(screen, body, 9),
                new AccountScreen$$ExternalSyntheticLambda34(screen, button, status, field, 0));
    }
}
