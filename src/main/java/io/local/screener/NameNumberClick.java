package io.local.screener;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Click handler of the "Name this number" button on a call's page. Only kind 1, the name
 * dialog, is built: it asks for a name, saves it for the number (or saves an empty name to
 * remove one) and shows the outcome in the action slot.
 */
public final class NameNumberClick implements View.OnClickListener {
    public final int kind;
    public final CallsScreen screen;
    public final String number;
    public final JSONObject call;
    public final LinearLayout actions;

    public NameNumberClick(CallsScreen screen, String number, JSONObject call, LinearLayout actions, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.number = number;
        this.call = call;
        this.actions = actions;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        CallsScreen callsScreen = this.screen;
        MainActivity activity = callsScreen.activity;
        EditText name = callsScreen.field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "");
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int side = Ui.dp(activity, 20);
        box.setPadding(side, Ui.dp(activity, 8), side, 0);
        box.addView(name);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.name_number).setView(box)
                .setPositiveButton(R.string.done, new ConfirmDialogClick(callsScreen, this.number, name, this.actions))
                .setNeutralButton(R.string.remove, new ScreenDialogClick(callsScreen, this.number, this.actions, 0))
                .setNegativeButton(R.string.cancel, (dialog, which) -> activity.dialog = null);
        // The caller as the list shows it, so it is clear which number is being named.
        String caller = Screen.str(this.call, "caller_text");
        if (!caller.isEmpty()) {
            builder.setMessage(caller);
        }
        activity.showDialog(builder);
    }
}
