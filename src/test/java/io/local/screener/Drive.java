package io.local.screener;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.Server;

/** Drives MainActivity in Robolectric the way a person would: it reads the screen, taps and types. */
public final class Drive {
    public static Server server;

    /** Starts the replacement server once and points the app at it, before Rules is first read. */
    public static synchronized Server server() {
        if (server == null) {
            try {
                server = Server.start(Integer.getInteger("start.port", 0));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("screener.portal", server.url());
        }
        return server;
    }

    /** A new process: the app's static state as a fresh start finds it (the host keeps one class loader). */
    public static void freshProcess() {
        synchronized (Usage.class) {
            Usage.asked = false;
            Usage.queue.clear();
            Usage.firstQueuedAt = 0;
            Usage.lastSentAt = -360000;
            Usage.sending = false;
            Usage.lastScreen = "";
        }
        Reporter.installed = false;
        Thread.setDefaultUncaughtExceptionHandler(null);
        Reporter.lastSentAt = -360000L;
        Reporter.lastExitLook = 0;
        Reporter.where = "";
        synchronized (Reporter.caughtSeen) { Reporter.caughtSeen.clear(); }
        synchronized (Reporter.crumbs) { Reporter.crumbs.clear(); }
        AppConfig.loaded = false;
        AppConfig.cached = null;
        AppConfig.cachedLang = null;
        Lang.cachedKey = null;
        UndoBar.until = 0;
        UndoBar.who = "";
        Api.REPORTING.set(false);
        Dialer.saidNotNow = false;
    }

    public final ActivityController<MainActivity> controller;
    public MainActivity activity; // the one showing: recreate() (a language change) replaces it

    public Drive(Intent intent) {
        server();
        host.AndroidKeyStore.install();
        media();
        // Android grants the manifest's install-time permissions when the app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.HIDE_OVERLAY_WINDOWS",
                "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        // A phone has been up a while before the app starts; Robolectric's clock starts at 100 ms.
        if (android.os.SystemClock.elapsedRealtime() < 3_600_000L) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofHours(1));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    public Drive() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the main looper until the background threads have answered and nothing is left to do. */
    public void settle() {
        long end = System.currentTimeMillis() + 15000, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            activity = controller.get();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || working();
            long now = System.currentTimeMillis();
            if (busy) quietSince = now;
            else if (now - quietSince > 300) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** An app thread (the app names each of its threads) is still running. */
    static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.isAlive() || t.isDaemon() || idleWorker(t)) continue;
            String n = t.getName();
            if (n.startsWith("main") || n.startsWith("Time-limited") || n.startsWith("Signal")
                    || n.startsWith("Finalizer") || n.startsWith("Reference") || n.startsWith("Common-Cleaner")
                    || n.startsWith("surefire") || n.startsWith("HTTP") || n.startsWith("server")
                    || n.startsWith("Attach") || n.startsWith("Notification") || n.startsWith("process reaper")
                    || n.startsWith("SDK") || n.startsWith("queued-work") || n.startsWith("Robolectric") || n.contains("Worker")) continue;
            return true;
        }
        return false;
    }

    /** A pool thread waiting for its next task. */
    static boolean idleWorker(Thread t) {
        for (StackTraceElement e : t.getStackTrace()) if (e.getMethodName().equals("getTask")) return true;
        return false;
    }

    /** The window on top: the showing dialog, else the activity. */
    public View top() {
        AlertDialog d = activity.dialog;
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** Every shown text on the top window, in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(top(), out, null);
        return out;
    }

    public String screen() {
        return String.join("\n", texts());
    }

    static View collect(View v, List<String> out, String find) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            CharSequence t = v instanceof EditText ? ((EditText) v).getHint() : ((TextView) v).getText();
            String s = t == null ? "" : t.toString().trim();
            if (find != null && (s.equals(find) || (v.isClickable() && s.contains(find)))) return v;
            if (out != null && !s.isEmpty()) out.add(v instanceof EditText ? "[" + s + ": " + ((EditText) v).getText() + "]" : s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = collect(g.getChildAt(i), out, find);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The shown view whose text (or an EditText's hint) is this text; null if none. */
    public View find(String text) {
        return collect(top(), null, text);
    }

    public boolean shows(String text) {
        return screen().contains(text);
    }

    /** Taps the view with this text, or the nearest clickable view holding it. */
    public Drive tap(String text) {
        View v = find(text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen:\n" + screen());
        // A row of a list (as in a choice dialog) is tapped through its list.
        if (v.getParent() instanceof android.widget.AdapterView<?> list) {
            int at = list.getPositionForView(v);
            list.performItemClick(v, at, list.getItemIdAtPosition(at));
            settle();
            return this;
        }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
        return this;
    }

    /** Types into the field with this hint, or into the first field when the hint is null. */
    public Drive type(String hint, String value) {
        EditText field = firstField(top(), hint);
        if (field == null) throw new AssertionError("no field \"" + hint + "\" on screen:\n" + screen());
        field.requestFocus();
        field.setText(value);
        settle();
        return this;
    }

    /** The first shown field with this hint (a label may read the same), or the first field when hint is null. */
    static EditText firstField(View v, String hint) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && (hint == null || hint.equals(String.valueOf(((EditText) v).getHint())))) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = firstField(g.getChildAt(i), hint);
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Lets this many seconds pass, on the real clock and the app's alike, so delayed work (a screen's poll) runs. */
    public Drive pass(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        settle();
        return this;
    }

    /** Answers the app's last permission request in the system dialog, Allow or Don't allow: the window pauses,
     *  hears the result, and resumes. */
    public Drive answer(boolean allow) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) throw new AssertionError("no permission was asked for");
        int[] results = new int[asked.requestedPermissions.length];
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        else java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        controller.pause();
        // As Android hands it back: the activity then takes its next request.
        Intent answer = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        controller.resume();
        settle();
        return this;
    }

    public Drive back() {
        activity.onBackPressed();
        settle();
        return this;
    }

    /** Hands the app an intent as Android does when a link or a notification is opened. */
    public Drive open(Intent intent) {
        controller.newIntent(intent);
        settle();
        return this;
    }

    /** Taps a posted notification: Android pauses the resumed window, hands it the intent, then resumes it. */
    public Drive tapNotification(android.app.Notification n) {
        controller.pause();
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        controller.resume();
        settle();
        return this;
    }

    /** Saves a picture of the window as PNG. */
    public void shot(File file) throws Exception {
        View v = activity.getWindow().getDecorView();
        int w = Math.max(v.getWidth(), 1), h = Math.max(v.getHeight(), 1);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        AlertDialog d = activity.dialog;
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            Canvas c = new Canvas(b);
            c.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
            dv.draw(c);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The device's media decoder: a WAV file (as the server sends voicemails and voice samples) plays for as
     *  long as its data lasts; anything else cannot be played. */
    static void media() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File f = new File(String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(source, "dataSource")));
            try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(f))) {
                byte[] head = new byte[44];
                in.readFully(head);
                java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(head).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157 || b.getInt(28) <= 0) return null;
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) ((f.length() - 44) * 1000 / b.getInt(28)), 0);
            } catch (java.io.IOException e) {
                return null;
            }
        });
    }
}
