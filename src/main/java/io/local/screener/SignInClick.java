/*
 * Handles taps on the password sign-in form and on the account-deletion form; the constructor used
 * fixes kind, and the shared fields hold different widgets for each kind. Kind 0 sends email and
 * password through SignInTask and SignInDone. Kind 1 runs an AccountTask of kind 2 whose result
 * lands in DeleteCodeDone. Kind 2 checks that a secret was typed, then asks for confirmation in a
 * dialog whose delete button hands everything to DeleteDialogClick. Kinds 0 and 1 turn their
 * button off and clear the status box before the request goes out.
 */
package io.local.screener;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Click handlers of the password sign-in and the account-deletion forms:
 *  {@code kind} 0 signs in with email and password; kind 1 runs the
 *  deletion form's request with its button off; anything else confirms the
 *  deletion, once the entered password or code isn't empty.
 */
public final class SignInClick implements View.OnClickListener {
    /**
     * 0 is password sign-in, 1 the deletion code request, 2 the deletion confirmation.
     */
    private final int kind;
    private final Screen owner;
    private final Button actionButton;
    private final LinearLayout formBox;
    /**
     * Holds the password field for kinds 0 and 2, and the useCode flag for kind 1.
     */
    private final Object other;
    private final EditText inputField;
    /**
     * Holds the success callback for kind 0, the form refresher for kind 1, and the useCode flag
     * for kind 2.
     */
    private final Object extra;

    public SignInClick(AccountScreen owner, boolean[] useCode, EditText code, EditText password,
            LinearLayout error, Button delete) {
        this.kind = 2;
        this.owner = owner;
        this.extra = useCode;
        this.inputField = code;
        this.other = password;
        this.formBox = error;
        this.actionButton = delete;
    }

    public SignInClick(Screen owner, Button send, LinearLayout errorBox, EditText email, EditText password, Runnable done) {
        this.kind = 0;
        this.owner = owner;
        this.actionButton = send;
        this.formBox = errorBox;
        this.inputField = email;
        this.other = password;
        this.extra = done;
    }

    public SignInClick(AccountScreen owner, Button send, LinearLayout errorBox, boolean[] useCode, FormRunnable refresh, EditText code) {
        this.kind = 1;
        this.owner = owner;
        this.actionButton = send;
        this.formBox = errorBox;
        this.extra = refresh;
        this.other = useCode;
        this.inputField = code;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                Button button = actionButton;
                button.setEnabled(false);
                LinearLayout errorBox = formBox;
                errorBox.removeAllViews();
                // The email is trimmed, but the password is sent exactly as typed.
                String email = inputField.getText().toString().trim();
                EditText passwordField = (EditText) other;
                String password = passwordField.getText().toString();
                // The password field is passed as SignInDone's codeField, so a successful sign-in
                // clears the password box; SignInDone also turns the button back on.
                MemberApi.run(owner.activity, new SignInTask(owner, email, password, 0), new SignInDone(owner, button, errorBox, passwordField, (Runnable) extra, 0));
                return;
            }
            case 1: {
                AccountScreen accountScreen = (AccountScreen) owner;
                Button button = actionButton;
                button.setEnabled(false);
                LinearLayout resultBox = formBox;
                resultBox.removeAllViews();
                AccountTask request = new AccountTask(accountScreen, 2);
                EditText codeField = inputField;
                FormRunnable refresh = (FormRunnable) extra;
                boolean[] useCode = (boolean[]) other;
                // The refresher and useCode flag go along, so the form can be redrawn for its mode
                // once the request lands.
                DeleteCodeDone done = new DeleteCodeDone(accountScreen, button, resultBox, useCode, refresh, codeField);
                MemberApi.run(accountScreen.activity, request, done);
                return;
            }
            default: {
                AccountScreen accountScreen = (AccountScreen) owner;
                // Read the mode at tap time; a texted code keeps only its digits.
                boolean[] useCodeFlag = (boolean[]) extra;
                boolean useCode = useCodeFlag[0];
                EditText codeField = inputField;
                EditText passwordField = (EditText) other;
                final String secret = useCode
                        ? codeField.getText().toString().replaceAll("\\D", "")
                        : passwordField.getText().toString();
                LinearLayout resultBox = formBox;
                MainActivity activity = accountScreen.activity;
                // An empty secret shows the matching prompt as an error banner instead of the
                // dialog. For example, a code field holding only dashes strips to nothing and
                // counts as empty.
                if (secret.isEmpty()) {
                    resultBox.removeAllViews();
                    int promptRes = R.string.type_password_to_delete;
                    if (useCode) {
                        promptRes = R.string.type_code_to_delete;
                    }
                    String promptText = activity.getString(promptRes);
                    resultBox.addView(Ui.banner(activity, promptText, true));
                } else {
                    Button button = actionButton;
                    // The dialog gets the secret and mode read at tap time, so edits made while it
                    // is open are not used; Cancel goes to CancelDialogClick of kind 0.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(R.string.delete_account_question).setPositiveButton(R.string.delete_my_account, new DeleteDialogClick(accountScreen, useCode, secret, codeField, passwordField, button, resultBox)).setNegativeButton(R.string.cancel, new CancelDialogClick(accountScreen, 0));
                    activity.showDialog(builder);
                }
                return;
            }
        }
    }
}
