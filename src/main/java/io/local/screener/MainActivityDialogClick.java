package io.local.screener;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

// Alert and dialog buttons of MainActivity.
final class MainActivityDialogClick implements DialogInterface.OnClickListener {
    private final int kind;
    private final MainActivity activity;
    private final Object payload;

    MainActivityDialogClick(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override public final void onClick(DialogInterface d, int button) {
        MainActivity a = this.activity;
        switch (kind) {
            case 0: {
                String code = ((Rules.ForwardStep) payload).code;
                // Set before leaving for the dialer and undone below when no activity can take the
                // dial intent.
                Lang.saveDialPending(a, true);
                try {
                    a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(Rules.dialUri(code))));
                } catch (RuntimeException e) {
                    Lang.saveDialPending(a, false);
                    Lang.endWalk(a);
                    a.toast(a.getString(R.string.couldnt_dial));
                    a.show();
                }
                break;
            }
            // Kinds 1 and 2 clear a.dialog before running the payload, so it no longer points at
            // the closed dialog.
            case 1: a.dialog = null;
            ((Screen) payload).saveNow();
            break;
            default: a.dialog = null;
            ((Runnable) payload).run();
            break;
        }
    }
}
