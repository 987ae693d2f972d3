package io.local.screener;

import android.content.Context;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;

// Holds the call-screening role. Every call rings through as usual; for an incoming one the
// screener is told the number and the phone's verdict while it rings, and checks follow shortly
// after the call.
public final class Screening extends CallScreeningService {
    @Override
    public final void onCreate() {
        super.onCreate();
        Reporter.install(this);
        // Unseals the key ahead of the note, so the keystore does not eat into its deadline.
        new Thread(new ContextRunnable(getApplicationContext(), 7), "warm-key").start();
    }

    @Override
    public final void onScreenCall(Call.Details details) {
        Context app = getApplicationContext();
        // screenFrom and screenTo frame the work, so a process exit in between counts as a
        // screening problem (Reporter.readExits).
        Reporter.prefs(app).edit().putLong("screenFrom", System.currentTimeMillis()).apply();
        try {
            // Allowed at once: the verdict below is only noted to the screener, never enforced here.
            respondToCall(details, new CallResponse.Builder().build());
        } catch (Throwable e) {
            Reporter.caughtLater(app, e);
        }
        if (details.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
            Reporter.prefs(app).edit().putLong("screenTo", System.currentTimeMillis()).apply();
            return;
        }
        Uri handle = details.getHandle();
        String number = handle == null ? "" : handle.getSchemeSpecificPart();
        new Thread(() -> {
            try {
                // A withheld number has nothing to look up; a number in the contacts is known.
                String verdict = number.isEmpty() ? "withheld"
                        : Phone.contactName(app, number).isEmpty() ? "unknown" : "contact";
                // Api.note retries once within the deadline and never throws.
                var result = Api.note(app, number, verdict, System.currentTimeMillis() + 8000);
                // The number stays out of the event; the kind of caller and the outcome go in.
                Lang.addEvent(app, "call", verdict + ", " + (result.ok ? "noted" : "not noted")
                        + (result.detail.isEmpty() ? "" : " (" + result.detail + ")"));
                Checker.soon(app);
            } catch (Throwable e) {
                new ReportRunnable(app, e, Reporter.where, 0).run();
            }
            Reporter.prefs(app).edit().putLong("screenTo", System.currentTimeMillis()).apply();
        }, "ring-note").start();
    }
}
