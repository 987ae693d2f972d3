package io.local.screener;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class SetupScreen$$ExternalSyntheticLambda21 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ SetupScreen f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;

    public /* synthetic */ SetupScreen$$ExternalSyntheticLambda21(SetupScreen setupScreen, String str, String str2, int i) {
        this.$r8$classId = i;
        this.f$0 = setupScreen;
        this.f$1 = str;
        this.f$2 = str2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        String str = this.f$2;
        String str2 = this.f$1;
        // Case 0 opens the contacts editor with the first string as the name and the second as the
        // number. Any other id is a carrier pick, with the chosen id first and the current one
        // second.
        switch (i) {
            case 0:
                MainActivity mainActivity = this.f$0.a;
                Intent putExtra = new Intent(Intent.ACTION_INSERT).setType(ContactsContract.RawContacts.CONTENT_TYPE).putExtra(ContactsContract.Intents.Insert.NAME, str2).putExtra(ContactsContract.Intents.Insert.PHONE, str);
                try {
                    mainActivity.startActivity(putExtra);
                    return;
                } catch (RuntimeException e) {
                    mainActivity.toast(mainActivity.getString(R.string.couldnt_open_contacts));
                    return;
                }
            default:
                SetupScreen setupScreen2 = this.f$0;
                setupScreen2.getClass();
                String str3 = this.f$1;
                // Picking the carrier already set only redraws, and no request goes out.
                if (!str3.equals(str)) {
                    JSONObject jSONObject = new JSONObject();
                    try {
                        jSONObject.put("carrier", str3);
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
