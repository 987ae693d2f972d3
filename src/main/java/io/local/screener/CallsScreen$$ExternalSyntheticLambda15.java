package io.local.screener;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Dialog confirm handler for two screens. The constructor used sets $r8$classId and fixes what f$1
 * and f$2 hold.
 */
public final /* synthetic */ class CallsScreen$$ExternalSyntheticLambda15 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Screen f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ LinearLayout f$3;

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda15(VoicemailScreen voicemailScreen, JSONObject jsonObject, LinearLayout linearLayout, ArrayList arrayList) {
        this.$r8$classId = 1;
        this.f$0 = voicemailScreen;
        this.f$1 = jsonObject;
        this.f$3 = linearLayout;
        this.f$2 = arrayList;
    }

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda15(CallsScreen callsScreen, String str, EditText editText, LinearLayout linearLayout) {
        this.$r8$classId = 0;
        this.f$0 = callsScreen;
        this.f$1 = str;
        this.f$2 = editText;
        this.f$3 = linearLayout;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object second = this.f$2;
        Object first = this.f$1;
        LinearLayout layout = this.f$3;
        switch (this.$r8$classId) {
            case 0: {
                CallsScreen callsScreen = (CallsScreen) this.f$0;
                // Case 0 saves the typed name for the number in f$1, trimmed of surrounding
                // whitespace.
                callsScreen.saveName((String) first, ((EditText) second).getText().toString().trim(), layout);
                return;
            }
            default: {
                VoicemailScreen voicemailScreen = (VoicemailScreen) this.f$0;
                MainActivity mainActivity = voicemailScreen.activity;
                // The dialog reference is cleared first, as the dialog has closed.
                mainActivity.dialog = null;
                List list = (List) second;
                // Every button is disabled and the recording stopped before the request goes out.
                for (Object button : list) {
                    ((Button) button).setEnabled(false);
                }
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
                    // A null call_id is sent as JSON null, so the key stays in the body.
                    body.put("call_id", voicemail.isNull("call_id") ? JSONObject.NULL : Screen.str(voicemail, "call_id"));
                } catch (Exception unused) {
                }
                MemberApi.run(mainActivity, new SetupScreen$$ExternalSyntheticLambda8(voicemailScreen, id, body, 8), new ActionDone(voicemailScreen, (ArrayList) list, layout, true));
                return;
            }
        }
    }
}
