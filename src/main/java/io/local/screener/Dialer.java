/*
 * Checks a code against CODE and picks a route. A code with no '#' is placed directly when
 * CALL_PHONE is granted, or is granted after an explanatory dialog. Otherwise the code goes to the
 * system dialer. If neither intent starts, problem shows a banner with a retry in box, or only a
 * toast when box is null. saidNotNow is static, so one "not now" skips the dialog for every later
 * dial in the process.
 */
package io.local.screener;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.LinearLayout;

import java.util.regex.Pattern;

// Dials call-forwarding codes: places the call itself when it may,
// otherwise fills them into the system dialer.
public abstract class Dialer {
    /**
     * matches() needs the whole string. For "**21*12345#", "**" matches the prefix, "21" the two
     * digits, "*" the optional star, "12345" the digits and "#" the optional end. At most 15
     * trailing digits are accepted.
     */
    public static final java.util.regex.Pattern CODE =
            java.util.regex.Pattern.compile("[*#]{1,2}[0-9]{2}\\*?[0-9]{0,15}#?");
    public static boolean saidNotNow;

    public static boolean isForwardingCode(String code) {
        return code != null && CODE.matcher(code).matches();
    }

    // Only codes without a '#' are placed directly; the rest go to the
    // system dialer.
    public static boolean canDialItself(String code) {
        // For example, "*21*12345" may be placed directly, while "*21*12345#" always goes to the
        // dialer.
        return isForwardingCode(code) && code.indexOf('#') < 0;
    }

    public static void dial(
            MainActivity activity, String code, Runnable whenStarted, LinearLayout box) {
        // Any earlier failure banner in box is cleared before each attempt.
        if (box != null) box.removeAllViews();
        if (!isForwardingCode(code)) { problem(activity, null, whenStarted, box); return; }

        if (!canDialItself(code)) { fill(activity, code, whenStarted, box); return; }

        if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            place(activity, code, whenStarted, box);
            return;
        }
        // && binds tighter than ||, so the dialog is skipped after a "not now", or when the
        // permission was asked before and Android no longer offers a rationale. Without
        // askedBefore, the false rationale before any first request would also skip it.
        if (saidNotNow || Lang.askedBefore(activity, Manifest.permission.CALL_PHONE)
                && !activity.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
            fill(activity, code, whenStarted, box);                // no -> a dial, they place it
            return;
        }
        activity.showDialog(new AlertDialog.Builder(activity)
                .setTitle(R.string.dial_permission_title)
                .setMessage(R.string.dial_permission_why)
                .setPositiveButton(R.string.continue_on, (dialog, which) -> {
                    activity.dialog = null;
                    Lang.markAsked(activity, Manifest.permission.CALL_PHONE);
                    // after the answer: place the call if granted, else fill the dialer
                    activity.afterDialAsk = () -> {
                        if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE)
                                == PackageManager.PERMISSION_GRANTED) place(activity, code, whenStarted, box);
                        else fill(activity, code, whenStarted, box);
                    };
                    activity.requestPermissions(
                            new String[]{Manifest.permission.CALL_PHONE},
                            4);
                })
                .setNegativeButton(R.string.not_now, (dialog, which) -> {
                    activity.dialog = null;
                    // Being static, this keeps every later dial in this process from showing the
                    // dialog again.
                    saidNotNow = true;
                    fill(activity, code, whenStarted, box);
                }));
    }

    public static void place(MainActivity activity, String code, Runnable whenStarted, LinearLayout box) {
        if (!isForwardingCode(code)) return;   // callers can hand us anything
        // reported before the call is started
        whenStarted.run();
        try {
            // The fallback gets an empty runnable because whenStarted has already run, so it is
            // not reported twice.
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(Rules.dialUri(code))));
        } catch (RuntimeException gone) { fill(activity, code, () -> {}, box); }
    }

    public static void fill(MainActivity activity, String code, Runnable after, LinearLayout box) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(Rules.dialUri(code))));
        } catch (RuntimeException gone) { problem(activity, code, after, box); return; }
        // after runs only once the dialer has opened. On failure it is handed to problem so a
        // retry can still report it.
        after.run();
    }

    public static void problem(
            MainActivity activity, String code, Runnable after, LinearLayout box) {
        // Without a box there is no place for a retry button, so only a toast is shown.
        if (box == null) { activity.toast(activity.getString(R.string.couldnt_dial)); return; }
        box.removeAllViews();
        box.addView(Ui.banner(activity, activity.getString(R.string.couldnt_dial), true));
        // code is null only when the code failed validation, and then no retry is offered.
        if (code != null)
            Ui.add(box,
                    Ui.button(activity, activity.getString(R.string.try_again),
                            2, true, v -> dial(activity, code, after, box)), 10);
        Screen.reveal(box);
    }
}
