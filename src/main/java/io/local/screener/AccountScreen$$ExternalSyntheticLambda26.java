package io.local.screener;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class AccountScreen$$ExternalSyntheticLambda26 implements MemberApi.Done {
    public final AccountScreen f$0;
    public final Button f$1;
    public final LinearLayout f$2;
    public final boolean[] f$3;
    public final Runnable f$4;
    public final EditText f$5;

    public AccountScreen$$ExternalSyntheticLambda26(AccountScreen screen, Button button, LinearLayout status,
            boolean[] sent, FormRunnable redraw, EditText codeField) {
        f$0 = screen;
        f$1 = button;
        f$2 = status;
        f$3 = sent;
        f$4 = redraw;
        f$5 = codeField;
    }

    @Override
    public final void done(Object o, MemberApi.Problem problem) {
        JSONObject result = (JSONObject) o;
        Screen screen = f$0;
        // The send button is re-enabled whether or not the code was sent.
        f$1.setEnabled(true);
        ViewGroup status = f$2;
        MainActivity activity = screen.activity;
        if (problem != null) {
            status.addView(Ui.banner(activity, problem.getMessage(), true));
        } else {
            // Marks the code as sent before redrawing, so draw shows the code-entry state.
            f$3[0] = true;
            status.addView(Ui.banner(activity, Screen.str(result, "message"), false));
            f$4.run();
            // Focus moves to the code field so the member can type the texted code straight away.
            f$5.requestFocus();
        }
    }
}
