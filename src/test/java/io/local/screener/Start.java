package io.local.screener;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's start: the replacement server, then MainActivity in Robolectric, its host. After each step
 * it prints the screens the app asked Android to open and the notifications posted or changed, then the text
 * on the window, and saves it as target/screen.png. Steps are read from standard input, one a line (the
 * README lists them); {code}, {newcode} and {token} in a step stand for a new pairing code (a brand-new
 * member's for {newcode}) and link token from the server.
 * Android's part (prompts, coming back, the job scheduler, telecom) and the network's are played as the tests
 * play them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Drive.server().introduce();
        Drive d = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            String line = in.readLine();
            line = line == null ? null : line.trim();
            // Server steps before any other are the operator's part before the app starts and reads its config.
            if (d == null && (line == null || !line.startsWith("server "))) show(d = new Drive(), "start");
            if (line == null) break;
            if (line.isEmpty()) continue;
            // {code}, {newcode} and {token} stand for a pairing code (the seeded member's, or a brand-new
            // member's) and a link token that the server hands out now.
            if (line.contains("{newcode}")) line = line.replace("{newcode}", Drive.server.newMemberPairingCode());
            if (line.contains("{code}")) line = line.replace("{code}", Drive.server.newPairingCode());
            if (line.contains("{token}")) line = line.replace("{token}", Drive.server.newLinkToken());
            String word = line.split(" ", 2)[0], rest = line.length() > word.length() ? line.substring(word.length() + 1) : "";
            try {
                switch (word) {
                    case "tap" -> d.tap(rest);
                    case "type" -> {
                        int eq = rest.indexOf('=');
                        if (eq > 0) d.type(rest.substring(0, eq), rest.substring(eq + 1));
                        else d.type(null, rest);
                    }
                    case "open" -> d.open(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                    case "back" -> d.back();
                    case "wait" -> d.pass(rest.matches("[0-9]{1,3}") ? Integer.parseInt(rest) : 0);
                    case "allow", "deny" -> {
                        if (prompt == null) throw new AssertionError("no prompt is open");
                        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // a person reads the prompt first
                        if (prompt.equals(RoleManager.ACTION_REQUEST_ROLE)) WalkTest.answerRole(d, word.equals("allow"));
                        else d.answer(word.equals("allow"));
                        prompt = null;
                    }
                    case "return" -> WalkTest.comeBack(d);
                    // Android ends the app's process; the user opens the app again.
                    case "restart" -> d = LaunchTest.relaunch(d, new Intent(Intent.ACTION_MAIN));
                    case "check" -> CheckerTest.runJob(d, 1);
                    case "ring" -> {
                        String number = rest.split(" ", 2)[0];
                        ScreeningTest telecom = new ScreeningTest();
                        telecom.screen(d, "call" + System.nanoTime(), number, Call.Details.DIRECTION_INCOMING);
                        for (Object[] a : telecom.answers) said.add(">> screening: " + answer((CallScreeningService.ParcelableCallResponse) a[1]));
                        Drive.server.ring(number, rest.substring(number.length()).trim());
                        d.settle();
                    }
                    case "notification" -> {
                        String[] what = rest.split("\\|", 2);
                        Notification n = null;
                        for (Notification p : CheckerTest.posted()) if (n == null && title(p).startsWith(what[0])) n = p;
                        if (n == null) throw new AssertionError("no notification \"" + what[0] + "\"");
                        if (what.length == 1) d.tapNotification(n);
                        else {
                            CheckerTest.action(n, what[1]).actionIntent.send();
                            d.settle();
                        }
                    }
                    case "server" -> {
                        String[] a = rest.split(" ", 4);
                        switch (a[0]) {
                            case "notice" -> Drive.server.notice(a[1], a[3], a[2], System.currentTimeMillis() / 1000 + 86400);
                            case "min" -> Drive.server.minVersion(Integer.parseInt(a[1]));
                            case "publish" -> Drive.server.publish(Integer.parseInt(a[1]));
                            case "carrier" -> Drive.server.carrier(a[1].equals("none") ? null : a[1]);
                            default -> throw new AssertionError("no server step " + a[0]);
                        }
                        if (d != null) d.settle();
                    }
                    default -> d.settle();
                }
            } catch (AssertionError | RuntimeException | android.app.PendingIntent.CanceledException e) {
                said.add("! " + (e.getMessage() == null ? e : e.getMessage().split("\n")[0]));
            }
            show(d, line);
        }
    }

    /** The prompt Android shows now: a permission prompt or the role prompt, by its action; null if none. */
    static String prompt;
    /** What Android or the network answered during a step, and what went wrong. */
    static final List<String> said = new ArrayList<>();
    /** The notifications printed so far, by key: a new or changed one is printed again. */
    static final Map<String, Notification> shown = new HashMap<>();

    static void show(Drive d, String step) throws Exception {
        System.out.println("== " + step + " ==");
        for (String line : said) System.out.println(line);
        said.clear();
        if (d == null) return;
        d.shot(new File("target/screen.png"));
        // What the app asked Android to open since the last step, newest first.
        List<String> opened = new ArrayList<>();
        String newest = null;
        for (Intent i; (i = shadowOf(d.activity).getNextStartedActivity()) != null; ) {
            String[] asked = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            opened.add(0, i.getAction() + (i.getData() == null ? "" : " " + i.getData()) + (asked == null ? "" : " " + String.join(" ", asked)));
            if (newest == null && (asked != null || RoleManager.ACTION_REQUEST_ROLE.equals(i.getAction()))) newest = i.getAction();
        }
        if (newest != null) prompt = newest;
        for (String o : opened) System.out.println(">> opened: " + o);
        for (StatusBarNotification s : d.activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = s.getNotification();
            if (shown.put(s.getKey(), n) == n) continue;
            List<String> actions = new ArrayList<>();
            if (n.actions != null) for (Notification.Action a : n.actions) actions.add(a.title.toString());
            System.out.println(">> notification: " + title(n) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (actions.isEmpty() ? "" : " " + actions));
        }
        System.out.println(d.screen() + "\n");
    }

    static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Telecom's view of the service's answer. */
    static String answer(CallScreeningService.ParcelableCallResponse r) {
        if (r == null || !(r.shouldDisallowCall() || r.shouldRejectCall() || r.shouldSilenceCall())) return "the call rings";
        return (r.shouldRejectCall() ? "rejected" : r.shouldSilenceCall() ? "silenced" : "blocked")
                + (r.shouldSkipCallLog() ? ", not logged" : "");
    }
}
