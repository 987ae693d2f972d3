package io.local.screener;

import android.Manifest;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/** What this phone is and how it is set up, plus the Home checks that run on worker threads. */
public abstract class Phone {
    /** The installed versionCode, or 0 when the package cannot be read. */
    public static long versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    /**
     * The contact name for a number, or "" when the number is empty, contacts may not be read or
     * no contact has it. Callers test isEmpty() to tell a contact from a stranger.
     */
    public static String contactName(Context context, String number) {
        if (number == null || number.isEmpty()
                || context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(lookup,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return "";
            String name = cursor.getString(0);
            return name == null ? "" : name;
        }
    }

    /**
     * The device state sent as "state" in /app/report. Api.report splices it in unquoted, so it is
     * built as a JSON object. It holds what MainActivity.setup() and the checkup read from the
     * device: the permissions, the screening role, notifications, background use, and how many
     * forwarding steps were dialled here.
     */
    public static String state(Context context) throws JSONException {
        Context app = context.getApplicationContext();
        return new JSONObject()
                .put("contacts", app.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                .put("call_log", app.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
                .put("dial", app.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                .put("screening", app.getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_SCREENING))
                .put("alerts", app.getSystemService(NotificationManager.class).areNotificationsEnabled())
                .put("battery", app.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(app.getPackageName()))
                .put("forward_done", Lang.p(app).getInt("forwardDone", 0))
                .toString();
    }

    /** The health line on Home: report, ask the screener for op=health, then post the result. */
    public static void checkIn(MainActivity activity, String fingerprint, TextView line) {
        new ReportRunnable(activity, fingerprint, line, 2).run();
    }

    /** The hand-off card: report, then redraw if the setup changed since the card was drawn. */
    public static void remember(MainActivity activity, String fingerprint) {
        new StringRunnable(activity, fingerprint, 1).run();
    }

    /** While the service reads as ended: report, and redraw Home if it is no longer ended. */
    public static void markEnded(MainActivity activity) {
        new MainActivityRunnable(activity, 5).run();
    }
}
