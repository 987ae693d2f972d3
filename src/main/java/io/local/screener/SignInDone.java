package io.local.screener;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Lands a sign-in: re-enables the button, then either shows the failure
 *  banner or clears the entered secret and runs {@code onSuccess}.
 *  {@code kind} 0 is the password form; anything else is the code form,
 *  which also records the step.
 */
public final class SignInDone implements MemberApi.Done {
    private final int kind;
    private final Screen owner;
    private final Button actionButton;
    private final LinearLayout errorBox;
    private final EditText codeField;
    private final Runnable onSuccess;

    public SignInDone(Screen owner, Button actionButton, LinearLayout errorBox, EditText codeField, Runnable onSuccess, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.actionButton = actionButton;
        this.errorBox = errorBox;
        this.codeField = codeField;
        this.onSuccess = onSuccess;
    }

    @Override
    public void done(Object r, MemberApi.Problem err) {
        switch (kind) {
            case 0: {
                actionButton.setEnabled(true);
                // The box is emptied by the caller before each request, so only the latest failure
                // shows.
                if (err != null) errorBox.addView(Ui.banner(owner.activity, err.getMessage(), true));
                else {
                    // Clears the password (kind 0) or the code (kind 1). An empty code field never
                    // starts an automatic check.
                    codeField.setText("");
                    if (onSuccess != null) onSuccess.run();
                }
                break;
            }
            default: {
                actionButton.setEnabled(true);
                if (err != null) {
                    errorBox.addView(Ui.banner(owner.activity, err.getMessage(), true));
                } else { Usage.step(owner.activity, "sign_in_code", "signed_in"); codeField.setText(""); if (onSuccess != null) onSuccess.run(); }
                break;
            }
        }
    }
}
