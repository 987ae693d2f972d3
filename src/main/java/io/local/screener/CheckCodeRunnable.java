/*
 * Submits the typed phone number and sign-in code: a SignInTask of kind 1 makes the request
 * through MemberApi.run, and a SignInDone of kind 1 lands the result. The action button doubles as
 * the busy flag. run() turns it off, and only SignInDone turns it back on.
 */
package io.local.screener;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Checks the typed code: one check at a time (guarded by the button's
 *  enabled state), the code's digits only, then sign-in/code with the
 *  typed number; success runs {@code onSuccess}.
 */
public final class CheckCodeRunnable implements Runnable {
    private final Screen owner;
    private final Button actionButton;
    private final LinearLayout resultBox;
    private final EditText phoneField;
    private final EditText codeField;
    /**
     * One-element holder of the last code submitted, shared with Screen's code watcher and
     * SendCodeDone.
     */
    private final String[] tried;
    private final Runnable onSuccess;

    public CheckCodeRunnable(Screen owner, Button actionButton, LinearLayout resultBox, EditText phoneField,
            EditText codeField, String[] tried, Runnable onSuccess) {
        this.owner = owner;
        this.actionButton = actionButton;
        this.resultBox = resultBox;
        this.phoneField = phoneField;
        this.codeField = codeField;
        this.tried = tried;
        this.onSuccess = onSuccess;
    }

    @Override
    public void run() {
        // A disabled button means a check is already out, so this tap or auto-check is dropped.
        if (!actionButton.isEnabled()) return;
        actionButton.setEnabled(false);
        resultBox.removeAllViews();
        final String number = phoneField.getText().toString().trim();
        // Non-digits are stripped, so "123-456" is sent as 123456 and stored in tried.
        final String enteredCode = codeField.getText().toString().replaceAll("\\D", "");
        tried[0] = enteredCode;
        MemberApi.run(owner.activity,
            new SignInTask(owner, number, enteredCode, 1),
            new SignInDone(owner, actionButton, resultBox,
                    codeField, onSuccess, 1));
    }
}
