/*
 * Handles two kinds of finished background call, chosen by kind: the reply to an account-deletion
 * request (kind 0) and a downloaded voice sample to play (any other kind). The four untyped slots
 * hold different objects for each kind. For kind 0 they are the AccountScreen, the submit button,
 * the status layout and the secret field. Otherwise they are an UndoBar, the requested words, a
 * file to discard and a runnable to call afterwards. Kind 0 builds the after-delete page from the
 * reply and the screen's turn-off state; the other kind fills the UndoBar's pending and player
 * fields.
 */
package io.local.screener;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountDone implements MemberApi.Done {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public AccountDone(Object first, Object second, Object third, Object fourth,
            int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void done(Object o, MemberApi.Problem problem) {
        // kind 0 is the delete reply; any other value is the sample-playback reply.
        switch (kind) {
            case 0:
                {
                    // The reply to the delete request.
                    JSONObject result = (JSONObject) o;
                    // Re-enables the submit button that DeleteDialogClick disabled, and empties
                    // its spinner from the status layout, whether or not the request succeeded.
                    AccountScreen screen = (AccountScreen) first;
                    ((Button) second).setEnabled(true);
                    ViewGroup status = (LinearLayout) third;
                    status.removeAllViews();
                    MainActivity activity = screen.activity;
                    // On failure only an error banner is added and the form stays as it is, so the
                    // member can submit again.
                    if (problem != null) {
                        status.addView(Ui.banner(activity, problem.getMessage(), true));
                    } else {
                        ((EditText) fourth).setText("");
                        // Codes normally come from the reply. When the reply has none and its
                        // state is anything other than "removed", the codes the screen already
                        // loaded are used instead.
                        JSONArray codes = result.optJSONArray("turn_off_codes");
                        if ((codes == null || codes.length() == 0) && !"removed".equals(Screen.str(result, "state"))) {
                            codes = screen.offCodes;
                        }
                        // Kept after sign-out so the codes can still be shown on Home.
                        if (codes != null && codes.length() > 0) {
                            Lang.p(activity).edit().putString("offCodes", codes.toString()).commit();
                        }
                        // From here the session is cleared, and the after-delete page is shown
                        // through screen.first rather than pushed.
                        Session.clear(activity);
                        Ui.Page page = Ui.page(activity);
                        LinearLayout card = Ui.card(activity, R.color.nx_card);
                        // The heading reads "was deleted" only when state is "removed"; any other
                        // state reads "being deleted".
                        card.addView(Ui.heading(activity,
                                activity.getString("removed".equals(Screen.str(result, "state"))
                                ? R.string.account_was_deleted : R.string.account_being_deleted)));
                        // hasCodes looks only at the reply's own codes, not at the fallback above.
                        // A reply without codes therefore never shows the turn-off card, even when
                        // fallback codes were saved.
                        JSONArray replyCodes = result.optJSONArray("turn_off_codes");
                        boolean hasCodes = replyCodes != null && replyCodes.length() > 0;
                        // If the member already confirmed every code and the reply lists codes,
                        // the server message is replaced by "already off".
                        if (screen.offAllDone && hasCodes) {
                            Ui.add(card, Ui.body(activity, activity.getString(R.string.forwarding_already_off)), 8.0F);
                        } else {
                            Ui.add(card, Ui.body(activity, Screen.str(result, "message")), 8.0F);
                        }
                        // Only a positive removes_at adds the line giving the date everything is
                        // deleted.
                        long removesAt = Screen.num(result, "removes_at");
                        if (removesAt > 0L) {
                            Ui.add(card, Ui.body(activity, activity.getString(R.string.everything_deleted_on,
                                    Screen.day(activity, removesAt))), 8.0F);
                        }
                        LinearLayout column = page.column;
                        column.addView(card);
                        // The turn-off card appears only when codes came back and the member had
                        // not confirmed them all. It lists each code with its own dial button.
                        if (!screen.offAllDone && hasCodes) {
                            LinearLayout offCard = Ui.card(activity, R.color.nx_card);
                            offCard.addView(Ui.heading(activity, activity.getString(R.string.turn_off_now)));
                            screen.addOffCodes(offCard, replyCodes);
                            Helpers.addMuted(activity, R.string.off_on_home,
                                    activity, offCard, 12.0F);
                            Ui.add(column, offCard, 14.0F);
                        }
                        // Done uses AccountClick kind 12, which marks the deletion on the activity
                        // and leaves the Account tab.
                        Ui.add(column, Ui.button(activity, activity.getString(R.string.done), 1, true,
                                new AccountClick(screen, 12)), 16.0F);
                        screen.first(page.scroll);
                    }
                    return;
                }
            default:
                {
                    // A downloaded sample: play it unless another one was asked for meanwhile.
                    File file = (File) o;
                    UndoBar bar = (UndoBar) first;
                    String pending = (String) bar.problem;
                    String words = (String) second;
                    // bar.problem holds the words of the latest request. If they changed while
                    // this download ran, the result is stale: nothing plays and the File in third
                    // is deleted.
                    if (!words.equals(pending)) {
                        ((File) third).delete();
                    } else {
                        // Clearing the pending words makes any later reply for the same words
                        // count as stale, because words.equals(null) is false.
                        bar.problem = null;
                        Runnable after = (Runnable) fourth;
                        if (problem != null) {
                            // A failed download stores its message in bar.button and runs after.
                            bar.button = problem.getMessage();
                            after.run();
                        } else {
                            bar.owner = file;
                            try {
                                MediaPlayer player = new MediaPlayer();
                                // The player is stored in bar.view before setup, so bar.stop in
                                // the catch block can reach it even when setDataSource, prepare or
                                // start throws.
                                bar.view = player;
                                // Plays as media, with speech content.
                                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build());
                                ((MediaPlayer) bar.view).setDataSource(file.getAbsolutePath());
                                ((MediaPlayer) bar.view)
                                        .setOnCompletionListener(new SampleEndListener(1, bar));
                                ((MediaPlayer) bar.view).prepare();
                                ((MediaPlayer) bar.view).start();
                                // words is recorded only once start has returned without throwing.
                                bar.words = words;
                            } catch (Exception e) {
                                // Any setup failure is reported as "MediaPlayerStart_" plus the
                                // exception kind, then the bar is stopped and a can't-play message
                                // is stored. bar.tick must be a SettingsScreen here, or the cast
                                // throws.
                                Screen settings = (SettingsScreen) bar.tick;
                                Reporter.problem(settings.activity, "MediaPlayerStart_".concat(Reporter.kind(e)),
                                        "activity", true);
                                bar.stop();
                                bar.button = settings.activity.getString(R.string.cant_play_sample);
                            }
                            // after runs whether playback started or failed.
                            after.run();
                        }
                    }
                    return;
                }
        }
    }
}
