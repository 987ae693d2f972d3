package io.local.screener;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Click handler of the "Name this number" button on a call's page. Only $r8$classId 1, the name
 * dialog, is built: it asks for a name, saves it for the number in f$1 (or saves an empty name to
 * remove one) and shows the outcome in the action slot f$3.
 */
public final /* synthetic */ class Ui$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CallsScreen f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ JSONObject f$2;
    public final /* synthetic */ LinearLayout f$3;

    public /* synthetic */ Ui$$ExternalSyntheticLambda1(CallsScreen callsScreen, String number, JSONObject call, LinearLayout actions, int i) {
        this.$r8$classId = i;
        this.f$0 = callsScreen;
        this.f$1 = number;
        this.f$2 = call;
        this.f$3 = actions;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        CallsScreen callsScreen = this.f$0;
        MainActivity activity = callsScreen.activity;
        EditText name = callsScreen.field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "");
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int side = Ui.dp(activity, 20);
        box.setPadding(side, Ui.dp(activity, 8), side, 0);
        box.addView(name);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.name_number).setView(box)
                .setPositiveButton(R.string.done, new CallsScreen$$ExternalSyntheticLambda15(callsScreen, this.f$1, name, this.f$3))
                .setNeutralButton(R.string.remove, new CallsScreen$$ExternalSyntheticLambda16(callsScreen, this.f$1, this.f$3, 0))
                .setNegativeButton(R.string.cancel, (dialog, which) -> activity.dialog = null);
        // The caller as the list shows it, so it is clear which number is being named.
        String caller = Screen.str(this.f$2, "caller_text");
        if (!caller.isEmpty()) {
            builder.setMessage(caller);
        }
        activity.showDialog(builder);
    }
}
