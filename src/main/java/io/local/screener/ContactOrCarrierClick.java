/*
 * Click handler for two setup-screen actions, with kind choosing between them. Kind 0 opens the
 * system contact editor, prefilled with first as the name and second as the phone number. Any
 * other kind treats first as the chosen carrier id and second as the current one, matching the
 * carrier picker rows in SetupScreen.forwardCard.
 */
package io.local.screener;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import org.json.JSONObject;

public final class ContactOrCarrierClick implements View.OnClickListener {
    public final int kind;
    public final SetupScreen screen;
    public final String first;
    public final String second;

    public ContactOrCarrierClick(SetupScreen screen, String first, String second, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.first = first;
        this.second = second;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        String second = this.second;
        String first = this.first;
        switch (i) {
            case 0:
                MainActivity mainActivity = this.screen.a;
                // The insert intent carries only the name and number extras; the member finishes
                // and saves the contact in the editor.
                Intent intent = new Intent(Intent.ACTION_INSERT).setType(ContactsContract.RawContacts.CONTENT_TYPE).putExtra(ContactsContract.Intents.Insert.NAME, first).putExtra(ContactsContract.Intents.Insert.PHONE, second);
                try {
                    mainActivity.startActivity(intent);
                    return;
                } catch (RuntimeException e) {
                    mainActivity.toast(mainActivity.getString(R.string.couldnt_open_contacts));
                    return;
                }
            default:
                SetupScreen setupScreen2 = this.screen;
                setupScreen2.getClass();
                String chosen = this.first;
                // Picking the carrier already in use only redraws. A different carrier is posted
                // to setup/phone with test false, so a failure shows as the screen's problem and
                // the reply becomes the new setup state.
                if (!chosen.equals(second)) {
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("carrier", chosen);
                    } catch (Exception e2) {
                    }
                    setupScreen2.send("setup/phone", jSONObject, false);
                    return;
                }
                setupScreen2.draw();
                return;
        }
    }
}
