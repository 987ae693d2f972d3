/*
 * Handles the positive button of a confirm dialog on the calls or the voicemail screen; the
 * constructor that ran decides kind, and so how the two Object fields are cast in onClick. Kind 0
 * hands a typed name to CallsScreen.saveName, which posts it and shows progress in actions. Kind 1
 * locks the voicemail buttons, stops playback and starts a request about the voicemail.
 */
package io.local.screener;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Dialog confirm handler for two screens. The constructor used sets kind and fixes what numberOrVoicemail
 * and fieldOrButtons hold.
 */
public final class ConfirmDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final Screen screen;
    public final Object numberOrVoicemail;
    public final Object fieldOrButtons;
    public final LinearLayout actions;

    public ConfirmDialogClick(VoicemailScreen screen, JSONObject voicemail, LinearLayout result, ArrayList buttons) {
        this.kind = 1;
        this.screen = screen;
        this.numberOrVoicemail = voicemail;
        this.actions = result;
        this.fieldOrButtons = buttons;
    }

    public ConfirmDialogClick(CallsScreen screen, String number, EditText nameField, LinearLayout actions) {
        this.kind = 0;
        this.screen = screen;
        this.numberOrVoicemail = number;
        this.fieldOrButtons = nameField;
        this.actions = actions;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object second = this.fieldOrButtons;
        Object first = this.numberOrVoicemail;
        LinearLayout layout = this.actions;
        switch (this.kind) {
            case 0: {
                CallsScreen callsScreen = (CallsScreen) this.screen;
                // Case 0 saves the typed name for the number in numberOrVoicemail, trimmed of surrounding
                // whitespace.
                callsScreen.saveName((String) first, ((EditText) second).getText().toString().trim(), layout);
                return;
            }
            default: {
                VoicemailScreen voicemailScreen = (VoicemailScreen) this.screen;
                MainActivity mainActivity = voicemailScreen.activity;
                // The dialog reference is cleared first, as saveName does on the calls side.
                mainActivity.dialog = null;
                List list = (List) second;
                // Every button is disabled so a second tap cannot start another request while the
                // spinner shows.
                for (Object button : list) {
                    ((Button) button).setEnabled(false);
                }
                // Playback is stopped, but player is not cleared here.
                Player player = voicemailScreen.player;
                if (player != null) {
                    player.stop();
                }
                layout.removeAllViews();
                layout.addView(Ui.spinner(mainActivity));
                JSONObject voicemail = (JSONObject) first;
                String id = Screen.str(voicemail, "id");
                JSONObject body = new JSONObject();
                try {
                    // A voicemail whose call_id is null sends JSONObject.NULL, so the body still
                    // carries the key rather than leaving it out.
                    body.put("call_id", voicemail.isNull("call_id") ? JSONObject.NULL : Screen.str(voicemail, "call_id"));
                } catch (Exception unused) {
                }
                // SetupCallback is the task here, given the voicemail id and the body, and
                // ActionDone is the completion that receives the buttons and the result layout.
                MemberApi.run(mainActivity, new SetupCallback(voicemailScreen, id, body, 8), new ActionDone(voicemailScreen, (ArrayList) list, layout, true));
                return;
            }
        }
    }
}
