/*
 * A click listener that opens one item chosen by kind. The items are: a support link built by
 * AppContent, a page of forwarding-off codes on the account screen, a call or a choice on the
 * calls screen, or a voicemail. Owner and value are fixed in the constructor and cast per case in
 * onClick.
 */
package io.local.screener;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The kind decides the action and the types owner and value must hold. A mismatched pair fails with
 * a ClassCastException only when clicked.
 */
public final class OpenItemClick implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object value;

    public OpenItemClick(Object owner, Object value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object value = this.value;
        Object owner = this.owner;
        switch (this.kind) {
            case 0:
                String link = ((AppConfig.Link) value).href;
                MainActivity activity = (MainActivity) owner;
                activity.getClass();
                // The href is checked again when clicked. A null href, or one matching neither
                // MAILTO nor PHONE_LINK, makes the click do nothing.
                if (link == null) {
                    return;
                } else if (AppConfig.MAILTO.matcher(link).matches() || AppConfig.PHONE_LINK.matcher(link).matches()) {
                    // tel: links use ACTION_DIAL, which opens the dialer with the number filled in
                    // without placing the call. mailto: and sms: links go through ACTION_SENDTO.
                    activity.sendTo(link.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, link);
                    return;
                } else {
                    return;
                }
            case 1:
                AccountScreen accountScreen = (AccountScreen) owner;
                JSONArray offCodes = (JSONArray) value;
                MainActivity mainActivity = accountScreen.a;
                // Builds a fresh page: a card with a heading and intro, the off codes from the
                // value, a muted voicemail reset note, and a back link using AccountClick kind 11.
                // The scroll view is then handed to accountScreen.push.
                Ui.Page page = Ui.page(mainActivity);
                LinearLayout card = Ui.card(mainActivity, R.color.nx_card);
                Ui.add(card, Ui.body(mainActivity, Helpers.addHeadingThenString(mainActivity, R.string.turning_forwarding_off, mainActivity, card, R.string.turn_off_what)), 6.0f);
                accountScreen.addOffCodes(card, offCodes);
                Helpers.addMuted(mainActivity, R.string.voicemail_reset, mainActivity, card, 12.0f);
                LinearLayout column = page.column;
                column.addView(card);
                Ui.add(column, Ui.link(mainActivity, mainActivity.getString(R.string.back), new AccountClick(accountScreen, 11)), 16.0f);
                accountScreen.push(page.scroll);
                return;
            case 2:
                ((CallsScreen) owner).openCall((JSONObject) value, null);
                return;
            case 3:
                ((CallsScreen) owner).choose((String) value);
                return;
            // Every kind above 3 is treated as a voicemail open.
            default:
                ((VoicemailScreen) owner).openVoicemail((JSONObject) value, null);
                return;
        }
    }
}
