/*
 * Finishes a spam or delete request from a voicemail page. It re-enables that page's buttons and
 * clears the result area, then shows one of three outcomes: the problem, or for a delete a toast
 * followed by a step back and a list reload, or for spam the server's message with an undo offer.
 */
package io.local.screener;

import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import org.json.JSONObject;

/** Re-enables the buttons and shows the outcome of marking a voicemail as
 *  spam or deleting it. */
final class ActionDone implements MemberApi.Done {
    private final VoicemailScreen screen;
    private final List buttons;
    private final ViewGroup result;
    private final boolean delete;

    ActionDone(VoicemailScreen screen, List buttons, ViewGroup result, boolean delete) {
        this.screen = screen;
        this.buttons = buttons;
        this.result = result;
        this.delete = delete;
    }

    @Override public void done(Object done, MemberApi.Problem problem) {
        JSONObject res = (JSONObject) done;
        // Buttons are re-enabled on every outcome, failure included, so the member can try again.
        for (Object b : buttons) ((Button) b).setEnabled(true);
        result.removeAllViews();
        if (problem != null) {
            result.addView(screen.problemView(problem, null));
            Screen.reveal(result);
            return;
        }
        if (delete) {
            MainActivity a = screen.a;
            a.toast(a.getString(R.string.deleted));
            screen.back();
            screen.reload();
            return;
        }
        result.addView(Ui.banner(screen.a, Screen.str(res, "message"), false));
        Screen.reveal(result);
        // Let the member undo the change from the bar.
        UndoBar.offer(res);
        screen.undo.refresh();
    }
}
