package io.local.screener;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** Lands a code request: re-enables both buttons, then either shows the
 *  failure banner, or shows the server's message, clears the code field
 *  and the last code tried, hides the send button, reveals the code box
 *  and focuses the field.
 */
public final class SendCodeDone implements MemberApi.Done {
    private final Screen owner;
    private final Button sendButton;
    private final Button resendButton;
    private final LinearLayout errorBox;
    private final TextView messageView;
    private final EditText codeField;
    private final String[] tried;
    private final LinearLayout codeBox;

    public SendCodeDone(Screen owner, Button sendButton, Button resendButton, LinearLayout errorBox,
            TextView messageView, EditText codeField, String[] tried, LinearLayout codeBox) {
        this.owner = owner;
        this.sendButton = sendButton;
        this.resendButton = resendButton;
        this.errorBox = errorBox;
        this.messageView = messageView;
        this.codeField = codeField;
        this.tried = tried;
        this.codeBox = codeBox;
    }

    @Override
    public void done(Object result, MemberApi.Problem error) {
        JSONObject r = (JSONObject) result;
        // Both buttons come back on whatever the outcome, so a failed send can be tried again.
        sendButton.setEnabled(true);
        resendButton.setEnabled(true);
        if (error != null) {
            errorBox.addView(Ui.banner(owner.activity, error.getMessage(), true));
        } else {
            Usage.step(owner.activity, "sign_in_code", "sent");
            messageView.setText(Screen.str(r, "message"));
            codeField.setText("");
            // Resetting `tried` lets a new code be checked automatically even if its digits match
            // the last one tried. The field is cleared first, and an empty field starts no check.
            tried[0] = "";
            // From here on only the resend button inside the code box asks for another code.
            sendButton.setVisibility(View.GONE);
            codeBox.setVisibility(View.VISIBLE);
            codeField.requestFocus();
        }
    }
}
