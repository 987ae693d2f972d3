package io.local.screener;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** {@code kind} 0 asks the server to text a code to the typed number;
 *  kind 1 lays out the account-deletion form for its mode (password, or a
 *  texted code before and after it was sent).
 */
public final class FormRunnable implements Runnable {
    /**
     * What each field holds depends on which constructor set `kind`; the casts in run() rely on
     * that pairing.
     */
    private final int kind;
    private final Screen owner;
    private final Button buttonA;
    private final Button buttonB;
    private final Object slotA;
    private final EditText text;
    private final TextView view;
    private final EditText codeField;
    private final Object slotB;
    private final Object slotC;

    /**
     * Kind 1: slotA is useCode, slotC is codeSent, slotB is the mode-switch button, and text and
     * codeField are the password and code fields.
     */
    public FormRunnable(AccountScreen owner, TextView prompt, boolean[] useCode, boolean[] codeSent,
            EditText password, EditText code, Button sendButton, Button deleteButton,
            Button switchButton) {
        this.kind = 1;
        this.owner = owner;
        this.view = prompt;
        this.slotA = useCode;
        this.slotC = codeSent;
        this.text = password;
        this.codeField = code;
        this.buttonA = sendButton;
        this.buttonB = deleteButton;
        this.slotB = switchButton;
    }

    /**
     * Kind 0: slotA is the error box, slotB the `tried` holder and slotC the code box.
     */
    public FormRunnable(Screen owner, Button send, Button resend, LinearLayout errorBox, EditText phone,
            TextView otpMessage, EditText code, String[] tried, LinearLayout otpBox) {
        this.kind = 0;
        this.owner = owner;
        this.buttonA = send;
        this.buttonB = resend;
        this.slotA = errorBox;
        this.text = phone;
        this.view = otpMessage;
        this.codeField = code;
        this.slotB = tried;
        this.slotC = otpBox;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Both buttons stay off while the request is out.
                buttonA.setEnabled(false);
                buttonB.setEnabled(false);
                LinearLayout errorBox = (LinearLayout) slotA;
                errorBox.removeAllViews();
                // Only surrounding spaces are trimmed; the number is otherwise sent as typed.
                String number = text.getText().toString().trim();
                MemberApi.run(owner.activity,
                    new ScreenCallback(owner, number, 0),
                    new SendCodeDone(owner, buttonA, buttonB,
                            errorBox, view, codeField, (String[]) slotB, (LinearLayout) slotC));
                return;
            }
            default: {
                AccountScreen self = (AccountScreen) owner;
                boolean[] useCode = (boolean[]) slotA;
                boolean[] codeSent = (boolean[]) slotC;
                // Code mode before sending shows code_to_delete_why, after sending
                // type_code_to_delete; password mode shows type_password_to_delete.
                int labelRes;
                if (useCode[0]) {
                    labelRes = R.string.code_to_delete_why;
                    if (codeSent[0]) {
                        labelRes = R.string.type_code_to_delete;
                    }
                } else {
                    labelRes = R.string.type_password_to_delete;
                }
                String promptText = self.activity.getString(labelRes);
                view.setText(promptText);
                // password entry only in password mode
                int passwordVisibility = View.GONE;
                if (!useCode[0]) {
                    passwordVisibility = View.VISIBLE;
                }
                text.setVisibility(passwordVisibility);
                // code entry only after sending
                int codeVisibility = View.GONE;
                if (useCode[0] && codeSent[0]) {
                    codeVisibility = View.VISIBLE;
                }
                codeField.setVisibility(codeVisibility);
                // send button label and visibility
                int sendVisibility = View.GONE;
                if (useCode[0]) {
                    sendVisibility = View.VISIBLE;
                }
                buttonA.setVisibility(sendVisibility);
                String sendLabel = self.activity.getString(R.string.text_me_a_code);
                // This label follows codeSent alone; visibility above follows useCode.
                if (codeSent[0]) {
                    sendLabel = self.activity.getString(R.string.text_it_again);
                }
                buttonA.setText(sendLabel);
                // the delete button waits for a sent code in code mode
                int enterVisibility = View.VISIBLE;
                if (useCode[0] && !codeSent[0]) {
                    enterVisibility = View.GONE;
                }
                buttonB.setVisibility(enterVisibility);
                // label for the mode switch
                String altLabel = self.activity.getString(R.string.text_me_a_code_instead);
                if (useCode[0]) { altLabel = self.activity.getString(R.string.use_my_password); }
                Button altButton = (Button) slotB;
                altButton.setText(altLabel);
                // show the mode switch only if there is a password
                int altVisibility = View.GONE;
                android.content.SharedPreferences prefs = Session.preferences(self.activity);
                // The switch is shown unless has_password is stored as false; a missing key counts
                // as true.
                boolean hasStoredPassword = prefs.getBoolean("has_password", true);
                if (hasStoredPassword) { altVisibility = View.VISIBLE; }
                altButton.setVisibility(altVisibility);
                return;
            }
        }
    }
}
