/*
 * Runs the app's single window: it builds every view in code, redraws a Home column from saved
 * preferences, shows native tab screens and overlay screens in one host frame, and shows web pages
 * in a lazily created portal WebView. onCreate builds the layout. Each onResume redraws Home with
 * show() and then lets goOn() walk the user through setup with one dialog at a time. Taps and
 * notifications pass through selectTab, openScreen and openPortalPage, which decide which of the
 * home scroll, the native host and the web view is visible. backChanged keeps back handling in
 * step with that choice. Background threads post their results to the UI thread, and a sequence
 * number, a token or an identity check there drops replies that are no longer current.
 */
package io.local.screener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.google.android.gms.tasks.zzr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PortalView is built with this activity passed for both of its constructor arguments.
 */
public class MainActivity extends Activity implements PortalView.Host {
    @Override
    public final void attachBaseContext(Context base) {
        // The language is recorded before the context is wrapped, so redrawForLanguage can later
        // spot a change made while this instance lived and recreate the window.
        lang = Lang.of(base);
        super.attachBaseContext(Lang.wrap(base));
    }

    /**
     * Static, so the update-prompt usage event is recorded once per process rather than on every
     * redraw or every new activity instance.
     */
    public static boolean updateCounted;
    /**
     * While true, goOn stops the walk as soon as the next step is past 6, that is past the
     * permission asks and the dial confirmation. It ends the walk and redraws instead of moving on
     * to forwarding steps.
     */
    public boolean permissionsOnly;
    public PortalView portal;
    /**
     * True while the portal WebView is the visible content. hideWeb and dropPortal clear it, and
     * back handling, redraws and resume reloads all branch on it.
     */
    public boolean onWeb;
    /**
     * Whether native tabs are in use. show() sets it, and it is on only when the phone is
     * connected, has a portal account, has no replaced key and the service has not ended. Callers
     * fall back to the portal or the browser while it is off.
     */
    public boolean tabsOn;
    /* A tab named by a notification waits here until the window is resumed. */
    public int pendingTab = -1;
    /**
     * Filled by tabFrom from notification extras and used once by the next onResume, which resets
     * them to empty and false.
     */
    public String pendingCallId = "", pendingVoicemailId = "";
    public boolean pendingSpam;
    /**
     * Stays set until a resume finds tabs on, so a settings request made while signed out waits
     * rather than being dropped.
     */
    public boolean pendingSettings;
    /**
     * Index of the highlighted tab: 0 is Home, 1 Calls, 2 Voicemail and 3 Account, matching
     * TAB_LABELS. Only light() changes it.
     */
    public int tab;
    public TextView[] tabs;
    /**
     * Elapsed-realtime stamp of the last portal load. onResume reloads the page when it is more
     * than 60 seconds old.
     */
    public long loadedAt;
    /**
     * Last seen night-mode bits and font scale. onConfigurationChanged compares new values with
     * these to tell whether the look really changed.
     */
    public int uiMode;
    public float fontScale;
    /**
     * Elapsed-realtime stamp of the last ticket request. resign treats a new sign-in request
     * within 30 seconds of it as a loop, and clearPortalData resets it to 0.
     */
    public long lastEnterAt;
    /**
     * Address of the last portal load, reused by the Try again button that failed() shows.
     */
    public String lastWebUrl;
    public boolean clearOnFinish;
    /**
     * Set once the signed-out cleanup has run, so show() clears portal data one time while tabs
     * stay off instead of on every redraw.
     */
    public boolean clearedThisRun;
    public long crashedAt;
    /**
     * Bumped by every enter() call. A ticket reply that carries an older number is thrown away.
     */
    public int enterSeq;
    /**
     * These two record what the last show() drew, namely whether the Finish setup button and the
     * forwarding-off warning were shown.
     */
    public boolean homeFinishShown;
    public boolean homeForwardingOff;
    /**
     * One-shot message for the next show(). It appears as a banner when connected; otherwise it is
     * moved to connectProblem for the sign-in form.
     */
    public String homeProblem;
    /**
     * One-shot error shown under the Connect button of the sign-in form. show() reads it and
     * clears it.
     */
    public String connectProblem;
    /**
     * While true, show() leaves out the home cards even when tabs are on.
     */
    public boolean justDeleted;
    /**
     * Token of the connect link being checked, or null. While it is set, recreate, goOn and
     * language redraws hold off, and a link reply is used only if its token still equals this one.
     */
    public volatile String linkToken;
    public FrameLayout content;
    public FrameLayout nativeHost;
    /**
     * Indexed by tab number and filled lazily by screen(). clearPortalData and onDestroy dispose
     * every slot.
     */
    public final Screen[] screens = new Screen[4];
    /**
     * A screen opened by openScreen over the tabs. While set, it takes back presses, pause
     * handling and screen counting ahead of the tab screen.
     */
    public Screen overlay;
    /**
     * Latest system-bar and keyboard insets from the frame's insets listener, applied by
     * padForInsets.
     */
    public int insetTop, insetBottom, insetLeft, insetRight, insetIme;
    public boolean typing;
    /**
     * True between onResume and onPause. goOn and the AppConfig change callback do nothing while
     * it is false.
     */
    public boolean resumed;
    /**
     * Whether the system would have shown a rationale before the request. With the reply time, it
     * tells a silent system refusal from a real user answer.
     */
    public boolean couldExplainBefore;
    /**
     * Registered with the back dispatcher only while there is somewhere to go back to, and set
     * back to null once unregistered.
     */
    public OnBackInvokedCallback backCallback;
    public ScrollView scroll;
    /**
     * root is the Home column inside scroll, which show() rebuilds. frame holds the content above
     * the tab bar. problem is the full-screen error panel.
     */
    public LinearLayout root, frame, tabBar, problem;
    public TextView problemText;
    public Button problemButton;
    public EditText codeField;
    /**
     * Thin progress line pinned to the top of the content while a ticket or page loads.
     */
    public ProgressBar bar;
    /**
     * Enrollment being checked. Cancel sets it to null, and a late reply whose code is not this
     * same object is ignored.
     */
    public volatile Rules.Enrollment pasted;
    /**
     * Enrollment whose check failed, kept so the next sign-in form can offer Try again with it.
     */
    public Rules.Enrollment unsaved;
    /**
     * True while off-codes are being fetched. It blocks recreate and goOn like a pending link
     * does.
     */
    public volatile boolean gettingCodes;
    /**
     * Time of the last runtime permission request. onRequestPermissionsResult measures the reply
     * delay from it.
     */
    public long askedAt;
    /**
     * Permission and explanation of the ask in flight, read once when the result comes back.
     */
    public String askingPermission;
    public String askingWhy;
    /**
     * Run once when a result arrives for request code 4, then cleared.
     */
    public Runnable afterDialAsk;
    /**
     * The single dialog kept by showDialog. Buttons that move on set it to null so goOn does not
     * take it for a dialog still on screen.
     */
    public AlertDialog dialog;
    public String lang;

    /**
     * Adds the help line to the end of Home. It names the saved help contact when that is not
     * blank, and the support line otherwise. It becomes clickable only when helpHref matches
     * Rules.HELP_HREF, and a tap sends that address with ACTION_SENDTO.
     */
    public final void helpLine() {
        String whom = Lang.p(this).getString("help", "");
        whom = whom == null ? "" : whom.trim();
        if (whom.isEmpty()) whom = null;
        // text() appends to root, so this line shows wherever the current redraw has got to.
        View line = text(getString(R.string.help_line, whom == null ? AppContent.supportLine(this) : whom), 14);
        String href = getApplicationContext()
                .getSharedPreferences("screener", MODE_PRIVATE)
                .getString("helpHref", "");
        String link = href != null && Rules.HELP_HREF.matcher(href).matches() ? href : null;
        if (link != null) line.setOnClickListener(v -> sendTo(Intent.ACTION_SENDTO, link));
    }

    /**
     * Creates a tab screen on first use and keeps it: 1 gives calls, 2 voicemail, and any other
     * index the account screen. Callers here pass only 1 to 3.
     */
    public final Screen screen(int index) {
        if (screens[index] == null) {
            screens[index] = index == 1 ? new CallsScreen(this)
                    : index == 2 ? new VoicemailScreen(this)
                    : new AccountScreen(this);
        }
        return screens[index];
    }

    /* The selected tab wears the accent colour. */
    public final void light(int richTab) {
        // An index outside the tab array is ignored, and tab keeps its old value.
        if (richTab < 0 || richTab >= tabs.length) return;
        tab = richTab;
        for (int i = 0; i < tabs.length; i++) {
            boolean on = i == richTab;
            int color = getColor(on ? R.color.nx_accent : R.color.nx_mute);
            tabs[i].setSelected(on);
            tabs[i].setTypeface(on ? Ui.font(this, R.font.nunito_extrabold, 1) : Ui.sansBold(this));
            tabs[i].setTextColor(color);
            tabs[i].setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * The two arrays run in parallel, and the index is the tab number used across this class.
     */
    public static final int[] TAB_LABELS = {R.string.tab_home, R.string.tab_calls,
            R.string.tab_voicemail, R.string.tab_account};
    public static final int[] TAB_ICONS = {R.drawable.tab_home, R.drawable.tab_calls,
            R.drawable.tab_voicemail, R.drawable.tab_account};

    /**
     * Null or empty messages show nothing.
     */
    public final void toast(String message) {
        if (message != null && !message.isEmpty()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Example: a 48 px navigation inset with the keyboard closed and tabs on gives a visible tab
     * bar padded by 48 and content with no bottom padding. A 300 px keyboard inset makes typing
     * true, hides the tab bar and pads the content bottom by 300.
     */
    public final void padForInsets() {
        /* The keyboard counts as open once it reaches above the navigation inset. */
        typing = insetIme > insetBottom;
        tabBar.setVisibility(tabsOn && !typing ? View.VISIBLE : View.GONE);
        tabBar.setPadding(insetLeft, 0, insetRight, insetBottom);
        /* The tab bar takes the bottom inset itself while it shows. */
        content.setPadding(insetLeft, insetTop, insetRight,
                typing ? insetIme : (tabsOn ? 0 : insetBottom));
    }

    /**
     * look is true when neither the night mode nor the font scale changed. The stored values are
     * updated before that early return, so the next change is compared with the current values.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int nightNow = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean look = nightNow == uiMode && newConfig.fontScale == fontScale;
        uiMode = nightNow;
        fontScale = newConfig.fontScale;
        // Example: turning on dark mode while a link check runs keeps the activity and only
        // restyles and reloads the portal page. With no portal, nothing is redrawn until a later
        // change.
        if (look) return;
        /* Recreating would lose work in flight or a showing dialog. */
        if (linkToken == null && !gettingCodes
                && (dialog == null || !dialog.isShowing())) recreate();
        else if (portal != null) {
            portal.applyLook(newConfig);
            portal.web.reload();
        }
    }

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        Reporter.install(this);
        Context app = getApplicationContext();
        /* Usage events queued at the last stop are restored once per process. */
        boolean firstStart = false;
        // Locking on Usage.class matches countScreen and onStop, which also touch the shared Usage
        // fields. The asked flag makes the restore happen once per process, however many
        // activities are created.
        synchronized (Usage.class) {
            if (!Usage.asked) {
                Usage.asked = true;
                firstStart = true;
                try {
                    JSONArray queued = new JSONArray(app.getApplicationContext()
                            .getSharedPreferences("usage", MODE_PRIVATE).getString("queue", "[]"));
                    for (int i = 0; i < queued.length(); i++) {
                        // At most 200 saved events are restored, and the rest are dropped.
                        if (Usage.queue.size() >= 200) break;
                        Usage.queue.add(queued.getJSONObject(i));
                    }
                    if (!Usage.queue.isEmpty()) Usage.firstQueuedAt = SystemClock.elapsedRealtime();
                } catch (Exception e) {
                }
                // The saved queue is removed whether or not parsing worked, so an unreadable queue
                // is not tried again on every start.
                app.getApplicationContext().getSharedPreferences("usage", MODE_PRIVATE).edit().remove("queue")
                        .apply();
            }
        }
        // Only the start that restored the queue sends usage right away.
        if (firstStart) new Thread(() -> Usage.send(app, false), "usage").start();
        Context background = getApplicationContext();
        // Any Throwable from sending reports is swallowed, so a failure there ends only this
        // thread.
        new Thread(() -> { try { Reporter.sendPending(background); } catch (Throwable ignored) {} }, "report").start();
        new Thread(() -> Push.register(background), "push").start();
        Reporter.exitReasons(this);
        // The static callback redraws Home on the UI thread and only while resumed. onDestroy
        // clears it again.
        AppConfig.onChange = () -> runOnUiThread(() -> { if (resumed) show(); });
        fontScale = getResources().getConfiguration().fontScale;
        uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // With resize mode the keyboard arrives as an IME inset, which the listener below turns
        // into content padding.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        // content stacks the home scroll, the native host, the problem panel and the progress bar
        // in that order, so later children draw on top. The portal WebView is later inserted at
        // index 1, between the scroll and the native host.
        content = new FrameLayout(this);
        scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        content.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /* Holds the native tab screens and overlays. */
        nativeHost = new FrameLayout(this);
        nativeHost.setVisibility(View.GONE);
        content.addView(nativeHost, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        problem = new LinearLayout(this);
        problem.setOrientation(LinearLayout.VERTICAL);
        problem.setGravity(Gravity.CENTER);
        int edge = dp(24);
        problem.setPadding(edge, edge, edge, edge);
        problem.setBackgroundColor(getColor(R.color.nx_bg));
        problemText = Ui.body(this, "");
        problemText.setGravity(Gravity.CENTER);
        problem.addView(problemText);
        problemButton = Ui.button(this, "", 1, false, null);
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        row.topMargin = dp(16);
        problem.addView(problemButton, row);
        problem.setVisibility(View.GONE);
        content.addView(problem, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        // The bar is 4 dp tall, pinned to the top and spans the full width.
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4), Gravity.TOP));

        // Height 0 with weight 1 lets the content take whatever height the tab bar leaves.
        frame.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(getColor(R.color.nx_card));
        tabBar.setElevation(dp(8));
        tabBar.setVisibility(View.GONE);
        tabs = new TextView[TAB_LABELS.length];
        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true);
        for (int i = 0; i < TAB_LABELS.length; i++) {
            TextView tab = Ui.text(this, getString(TAB_LABELS[i]), 14,
                    Ui.sansBold(this), R.color.nx_mute);
            String label = getString(TAB_LABELS[i]);
            tab.setGravity(Gravity.CENTER);
            /* Large font scales are capped, long labels wrap to two lines. */
            float maxPx = 13f * 1.4f * getResources().getDisplayMetrics().density;
            if (tab.getTextSize() > maxPx) tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxPx);
            tab.setMaxLines(2);
            tab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, TAB_ICONS[i], 0, 0);
            tab.setCompoundDrawablePadding(dp(2));
            tab.setMinHeight(dp(64)); tab.setMinimumHeight(dp(64));
            tab.setPadding(dp(2), dp(8), dp(2), dp(6));
            tab.setBackgroundResource(ripple.resourceId);
            tab.setClickable(true); tab.setFocusable(true);
            tab.setContentDescription(getString(R.string.tab_description, label));
            // A fixed copy of i for the click listener to capture.
            int index = i;
            tab.setOnClickListener(v -> selectTab(index));
            tabs[i] = tab;
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Home starts highlighted before any state is restored.
        light(0);
        frame.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Every insets pass stores the bar and keyboard insets and re-pads through padForInsets.
        // The insets are returned unchanged.
        frame.setOnApplyWindowInsetsListener((v, e) -> {
            Insets sys = e.getInsets(WindowInsets.Type.systemBars());
            insetTop = sys.top; insetBottom = sys.bottom; insetLeft = sys.left; insetRight = sys.right;
            insetIme = e.getInsets(WindowInsets.Type.ime()).bottom;
            padForInsets();
            return e;
        });
        setContentView(frame);

        // After a recreate, the saved tab is reopened by the next onResume through pendingTab.
        if (saved != null) pendingTab = saved.getInt("tab", 0);
        /* Leftover downloads in the cache are removed. */
        try {
            // Any .apk files left in the cache are deleted. A failed delete or listing is ignored.
            File[] leftOvers = getCacheDir().listFiles((dir, name) -> name.endsWith(".apk"));
            if (leftOvers != null) for (File old : leftOvers) old.delete();
        } catch (RuntimeException e) {
        }
        // Links and notification tabs are read only on a fresh create. After a recreate, the saved
        // state decides instead.
        if (saved == null) {
            openLink(getIntent());
            tabFrom(getIntent());
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent, which openLink may replace again.
        setIntent(intent);
        openLink(intent);
        tabFrom(intent);
    }

    /* A notification that names a tab opens it when the window comes back. */
    public final void tabFrom(Intent intent) {
        // Intents relaunched from the recent-apps list carry old extras and are ignored. Names
        // that match no case leave pendingTab as it was.
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        String name = intent.getStringExtra("tab");
        int id = name == null ? -1 : Arrays.asList(Rules.TAB_NAMES).indexOf(name);
        if ("settings".equals(name)) pendingSettings = true;
        else if ("calls".equals(name)) pendingTab = 1;
        else if ("voicemail".equals(name)) pendingTab = 2;
        else if ("account".equals(name)) pendingTab = 3;
        else if (id == 0) pendingTab = 0;
        // Call and voicemail ids are kept only for the calls and voicemail tabs. Both ids go
        // through Rules first, and the spam flag is taken only in that case.
        boolean thread = "calls".equals(name) || "voicemail".equals(name);
        pendingCallId = thread ? Rules.callId(intent.getStringExtra("call_id")) : "";
        pendingVoicemailId = thread ? Rules.voicemailId(intent.getStringExtra("voicemail_id")) : "";
        pendingSpam = thread && intent.getBooleanExtra("spam", false);
        // The extras are removed once read, so the same intent cannot open the item again later.
        intent.removeExtra("tab");
        intent.removeExtra("call_id");
        intent.removeExtra("voicemail_id");
        intent.removeExtra("spam");
    }

    /**
     * Any overlay is closed first. A target above 0 with tabs on shows that native screen. Every
     * other case, including any tab while tabs are off, returns to Home.
     */
    public final void selectTab(int target) {
        boolean closedOverlay = overlay != null;
        if (closedOverlay) {
            overlay.closed();
            overlay = null;
        }
        // For a native tab, the screen being left is closed, and the chosen one replaces whatever
        // the host showed. open() is told whether this was a repeat tap on the tab already
        // showing.
        if (target > 0 && tabsOn) {
            /* Tapping the tab that already shows. */
            boolean again = !closedOverlay && target == tab && !onWeb && nativeHost.getVisibility() == View.VISIBLE;
            hideWeb();
            if (tab > 0 && tab != target) {
                Screen leaving = screens[tab];
                if (leaving != null) leaving.closed();
            }
            Screen screen = screen(target);
            scroll.setVisibility(View.GONE);
            nativeHost.removeAllViews();
            nativeHost.addView(screen.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            nativeHost.setVisibility(View.VISIBLE);
            light(target);
            screen.open(again);
            backChanged();
            return;
        }
        boolean wasOnWeb = onWeb;
        // homeAgain means Home was tapped while Home already showed, which clears the card cache
        // to force a fresh load. Example: coming from Calls 30 seconds after the cards loaded only
        // shows Home again without a redraw, while coming from the web always redraws.
        boolean homeAgain = tab == 0 && !wasOnWeb;
        showHome();
        /* Home cards loaded within the last minute are kept. */
        if (!wasOnWeb && !homeAgain && SystemClock.elapsedRealtime() - HomeCards.loadedAt <= 60_000) return;
        if (homeAgain) {
            HomeCards.last = null;
            HomeCards.loadedAt = 0L;
        }
        show();
        goOn();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // When the language changed, the window is recreated and nothing else in this resume runs.
        if (redrawForLanguage()) return;
        show();
        if (portal != null) portal.web.onResume();
        int opening = pendingTab;
        // A tab named by a notification is opened only when tabs are on. Its ids and spam flag are
        // read and cleared before use, so a later resume does not reopen the same item.
        if (opening > 0 && tabsOn) {
            pendingTab = -1;
            selectTab(opening);
            String openCallId = pendingCallId, openVoicemailId = pendingVoicemailId;
            boolean openSpam = pendingSpam;
            pendingCallId = "";
            pendingVoicemailId = "";
            pendingSpam = false;
            if (opening == 1 && !openCallId.isEmpty()) {
                CallsScreen calls = (CallsScreen) screen(opening);
                // back() is called until it returns false, so the opened item sits directly over
                // the screen's base page.
                while (calls.back()) {
                }
                MemberApi.run(calls.a, new CallsTask(1, calls, openCallId),
                        new NotificationOpenDone(calls, openSpam, openCallId, 0));
            } else if (opening == 2 && !openVoicemailId.isEmpty()) {
                VoicemailScreen voicemail = (VoicemailScreen) screen(opening);
                while (voicemail.back()) {
                }
                MemberApi.run(voicemail.a, new ScreenCallback(voicemail, openVoicemailId, 12),
                        new NotificationOpenDone(voicemail, openSpam, openVoicemailId, 1));
            }
        } else if (onWeb && portal != null && problem.getVisibility() != View.VISIBLE
                && SystemClock.elapsedRealtime() - loadedAt > 60_000) {
            loadedAt = SystemClock.elapsedRealtime();
            portal.web.reload();
        } else if (!onWeb && tabsOn && overlay != null) overlay.open(false);
        else if (!onWeb && tabsOn && tab > 0 && screens[tab] != null) screens[tab].open(false);
        // A pending tab is dropped even when tabs are off, so it cannot fire on some later resume.
        pendingTab = -1;
        if (pendingSettings && tabsOn) {
            pendingSettings = false;
            openSettings();
        }
        // After the redraw, the setup walk continues, the visible screen is counted and the remote
        // config is refreshed if due.
        goOn();
        countScreen();
        AppConfig.refreshIfDue(this);
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Only the visible screen is told it closed. The overlay takes precedence over the tab
        // under it.
        if (overlay != null) overlay.closed();
        else if (tab > 0 && screens[tab] != null) screens[tab].closed();
        if (portal != null) portal.web.onPause();
        try {
            // flush writes the portal's cookies to storage, and any failure, such as a missing
            // WebView, is ignored.
            CookieManager.getInstance().flush();
        } catch (RuntimeException e) {
        }
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Both values are saved, but onCreate reads back only the tab.
        out.putInt("tab", tab);
        out.putBoolean("onWeb", onWeb);
    }

    /**
     * Shows a Not now dialog while Api.offCodes runs on a background thread, then moves on with
     * next().
     */
    public final void getCodes() {
        gettingCodes = true;
        showDialog(new AlertDialog.Builder(this)
                .setMessage(R.string.getting_codes)
                .setNegativeButton(R.string.not_now, (d, w) -> {
                    gettingCodes = false;
                    Lang.endWalk(this);
                    next();
                }));
        // The dialog is captured so that a reply arriving after Not now, or after another dialog
        // replaced this one, changes nothing.
        AlertDialog mine = dialog;
        Context app = getApplicationContext();
        new Thread(() -> {
            Api.offCodes(app);
            runOnUiThread(() -> {
                if (mine != dialog || !gettingCodes) return;
                gettingCodes = false;
                next();
            });
        }, "codes").start();
    }

    /**
     * Joins the forwarding fingerprint, the test-passed flag, the forwarding-off flag and the help
     * contact with '|'. Example: no forwarding, test passed, forwarding on and no help gives
     * "|true|false|". The result is handed to Phone.remember and Phone.checkIn.
     */
    public final String fingerprint() {
        Rules.Forwarding forward = Lang.forwarding(this);
        return (forward == null ? "" : forward.fingerprint())
                + "|" + getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                .getBoolean("testPassed", false)
                + "|" + getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                .getBoolean("forwardingOff", false)
                + "|" + Lang.p(this).getString("help", "");
    }

    /* The system back gesture is only taken over while there is somewhere to go back to. */
    public final void backChanged() {
        // On API 33 and up, a dispatcher callback is registered while back has somewhere to go and
        // removed otherwise. Older versions reach goBack through onBackPressed. Every view switch
        // passes through here, so the screen count is updated at the end.
        boolean ending = onWeb || tab > 0 || overlay != null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ending && backCallback == null) {
                backCallback = this::goBack;
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
            } else if (!ending && backCallback != null) {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
                backCallback = null;
            }
        }
        countScreen();
    }

    /**
     * Takes a fresh snapshot of permissions, role, notifications, battery exemption and saved
     * forwarding progress for show() and goOn(). batteryAsked is always true, so the battery line
     * and step 5 always take part.
     */
    public final Rules.Setup setup() {
        Rules.Setup now = new Rules.Setup();
        now.batteryAsked = true;
        now.contacts = checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        now.callLog = checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
        now.role = getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        now.alerts = getSystemService(NotificationManager.class).areNotificationsEnabled();
        now.batteryAsked = true;
        now.battery = getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName());
        now.dialPending = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                .getBoolean("dialPending", false);
        now.forwarding = Lang.forwarding(this);
        now.forwardDone = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                .getInt("forwardDone", 0);
        now.testPassed = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                .getBoolean("testPassed", false);
        // The offered bits count only during a walk. Outside one they read as 0, so no step counts
        // as already offered.
        now.offered = Lang.walking(this)
                ? getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).getInt("walkOffered", 0) : 0;
        return now;
    }

    /* Records the screen in view, once per change. */
    public final void countScreen() {
        // Names the visible screen from its class name without "Screen", in lower case. Example:
        // an overlay of class SettingsScreen gives "settings", and a tab slot not yet built gives
        // "home".
        String name;
        if (onWeb) name = "website";
        else if (overlay != null) name = overlay.getClass().getSimpleName().replace("Screen", "").toLowerCase(Locale.US);
        else {
            Screen tabScreen = tab > 0 ? screens[tab] : null;
            name = tabScreen != null
                    ? tabScreen.getClass().getSimpleName().replace("Screen", "").toLowerCase(Locale.US) : "home";
        }
        // Names that Usage.label rejects are neither crumbed nor counted.
        if (!Usage.label(name)) return;
        // The crash location and crumb are updated on every call. The usage event is added only
        // when the name differs from the last one, and onStop clears that name so the first screen
        // after a restart counts again.
        Reporter.where = name;
        Reporter.crumb(this, name);
        synchronized (Usage.class) {
            if (name.equals(Usage.lastScreen)) return;
            Usage.lastScreen = name;
        }
        Usage.add(this, Usage.event("screen", name, null, null));
    }

    /**
     * Any earlier dialog is dismissed first, so at most one is kept. Dialogs cannot be cancelled
     * by back or an outside tap, so only their buttons close them, and each button leads somewhere
     * defined.
     */
    public final void showDialog(AlertDialog.Builder builder) {
        if (dialog != null) dialog.dismiss();
        dialog = builder.setCancelable(false).show();
        /* Guards the dialog against tapjacking overlays. */
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setFilterTouchesWhenObscured(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                dialog.getWindow().setHideOverlayWindows(true);
            }
        }
    }

    /**
     * Closes the overlay, the portal and the current tab screen, then shows the home scroll with
     * Home highlighted. It does not redraw Home; show() does that.
     */
    public final void showHome() {
        if (overlay != null) {
            overlay.closed();
            overlay = null;
        }
        hideWeb();
        if (tab > 0 && screens[tab] != null) screens[tab].closed();
        nativeHost.setVisibility(View.GONE);
        scroll.setVisibility(View.VISIBLE);
        light(0);
        backChanged();
    }

    /* Redraws the home screen from the current state. */
    public final void show() {
        // A stale sign-in is cleared before the tab state is worked out.
        dropOldSignIn();
        boolean on = Lang.connected(this);
        boolean account = !Lang.portal(this).isEmpty();
        boolean renewed = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                .getBoolean("keyReplaced", false);
        boolean ending = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                .getBoolean("ended", false);
        // Example: a sign-out turns natives false while tabs were on. The web view is left, portal
        // data is cleared and clearedThisRun is set, so later redraws skip the cleanup. Connecting
        // again turns tabs on and resets the flag.
        boolean natives = on && account && !renewed && !ending;
        if (natives != tabsOn || !natives && !clearedThisRun) {
            tabsOn = natives;
            if (natives) clearedThisRun = false;
            else {
                if (onWeb) showHome();
                clearPortalData();
                clearedThisRun = true;
            }
            // Tab bar visibility depends on tabsOn, so the padding is worked out again.
            padForInsets();
        }
        root.removeAllViews();
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.icon);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = Ui.title(this, "Nexus");
        title.setPadding(dp(12), 0, 0, 0);
        top.addView(title);
        root.addView(top);
        // The home problem is shown once. When not connected it is handed to the sign-in form
        // below instead.
        String message = homeProblem;
        homeProblem = null;
        if (message != null && Lang.connected(this)) {
            root.addView(Ui.banner(this, message, true),
                    Ui.gap(this, 10));
        } else if (message != null) connectProblem = message;
        Runnable redraw = this::show;
        JSONObject config = AppConfig.get(this);
        // Seconds since the epoch, the unit that ends_at is compared in.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        String hiddenNotice = getApplicationContext().getSharedPreferences("appconfig", MODE_PRIVATE)
                .getString("hiddenNotice", "");
        JSONObject noticeJson = config == null ? null : config.optJSONObject("notice");
        zzr found = null;
        // A notice shows only when its id matches NOTICE_ID, its cleaned text is not empty and is
        // at most 400 characters, its ends_at is a number still in the future, and its id is not
        // the one the user hid.
        if (noticeJson != null) {
            String id = AppConfig.string(noticeJson, "id");
            String noticeText = AppConfig.clean(AppConfig.string(noticeJson, "text"));
            Object endsAt = noticeJson.opt("ends_at");
            if (AppConfig.NOTICE_ID.matcher(id).matches() && !noticeText.isEmpty() && noticeText.length() <= 400
                    && endsAt instanceof Number && ((Number) endsAt).longValue() > nowSeconds
                    && !id.equals(hiddenNotice)) {
                found = new zzr(id, noticeText, "warning".equals(AppConfig.string(noticeJson, "level")));
            }
        }
        zzr notice = found;
        if (notice != null) {
            boolean warning = notice.zzc;
            LinearLayout noticeCard = Ui.card(this, warning ? R.color.nx_warn_soft : R.color.nx_blue_soft);
            noticeCard.addView(Ui.label(this, getString(warning ? R.string.notice_warning : R.string.notice_info)));
            Ui.add(noticeCard, Ui.body(this, (String) notice.zzb), 6);
            // Hide saves the notice in appconfig's hiddenNotice and redraws through the captured
            // redraw runnable.
            Ui.add(noticeCard, Ui.link(this, getString(R.string.notice_hide), v -> {
                getApplicationContext().getSharedPreferences("appconfig", MODE_PRIVATE).edit()
                        .putString("hiddenNotice", (String) notice.zza).apply();
                redraw.run();
            }), 6);
            root.addView(noticeCard, Ui.gap(this, 10));
        }
        JSONObject versions = AppConfig.get(this);
        long versionCode = Phone.versionCode(this);
        JSONObject minVersions = versions == null ? null : versions.optJSONObject("min_version");
        Object minimum = minVersions == null ? null : minVersions.opt("android");
        // The update card needs an integer minimum above 0 and below 1,000,000 and a known build
        // number. Example: build 1012 is compared as 12, so with a minimum of 15 the card shows.
        // When connected with a newer build announced and an update address known, the card is
        // skipped, because the update line further down covers that case.
        long needed;
        /* Build numbers from 1000 up are compared without that offset. */
        if ((minimum instanceof Integer || minimum instanceof Long) && (needed = ((Number) minimum).longValue()) > 0L
                && needed < 1000000L && versionCode > 0L
                && (versionCode >= 1000L ? versionCode - 1000L : versionCode) < needed && (!Lang.connected(this)
                || Lang.p(this).getLong("latest", 0L) <= Phone.versionCode(this) || Lang.updateUrl(this).isEmpty())) {
            LinearLayout updateCard = Ui.card(this, R.color.nx_warn_soft);
            updateCard.addView(Ui.label(this, getString(R.string.update_needed_title)));
            Ui.add(updateCard, Ui.body(this, getString(R.string.update_needed_site)), 6);
            if (!Lang.updateUrl(this).isEmpty()) {
                Ui.add(updateCard, Ui.button(this, getString(R.string.download_update), 2, true,
                        v -> openPage(Lang.updateUrl(this))), 10);
            }
            root.addView(updateCard, Ui.gap(this, 10));
        }
        // Not connected: the sign-in form with a browser button, a paste field and Connect, then
        // the policy, help, links and FAQ. The method stops here.
        if (!on) {
            offCodesCard();
            text(getString(R.string.connect_intro), 15);
            bigButton(getString(R.string.sign_in), v -> openPage(Rules.PORTAL));
            text(getString(R.string.or_paste), 13);
            EditText paste = new EditText(this);
            paste.setHint(R.string.code_hint);
            paste.setMinLines(3);
            paste.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            /* The code is a secret, keyboards must not learn it. */
            paste.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            // Autofill is kept off the field as well.
            paste.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            root.addView(paste);
            codeField = paste;
            text(getString(R.string.code_secret), 13);
            LinearLayout slot = new LinearLayout(this);
            slot.setOrientation(LinearLayout.VERTICAL);
            Button checkButton = Ui.button(this, getString(R.string.connect), 2, true,
                    v -> {
                        // Input that does not decode shows link_bad in the slot without a Try
                        // again button.
                        Rules.Enrollment parsed = decode(paste.getText().toString());
                        if (parsed == null) {
                            connectProblem(slot, getString(R.string.link_bad), null);
                            return;
                        }
                        checkCode(parsed);
                    });
            root.addView(checkButton, Ui.gap(this, 8));
            root.addView(slot, Ui.gap(this, 0));
            // The saved error and its enrollment are used once, so Try again appears only in the
            // redraw right after a failed check.
            String keptAlert = connectProblem;
            Rules.Enrollment kept = unsaved;
            connectProblem = null;
            unsaved = null;
            if (keptAlert != null) connectProblem(slot, keptAlert, kept);
            Button policy = Ui.button(this, getString(R.string.privacy_policy), 2, true,
                    v -> openPage(Rules.PORTAL + "/privacy"));
            root.addView(policy, Ui.gap(this, 8));
            helpLine();
            LinearLayout links = AppContent.supportLinks(this);
            if (links != null) root.addView(links, Ui.gap(this, 0));
            LinearLayout faq = AppContent.faq(this);
            if (faq != null) root.addView(faq, Ui.gap(this, 4));
            return;
        }
        // With the service ended, Home shows only the ended text, the off-codes, help and
        // sign-out. Phone.markEnded runs on a background thread on every such redraw.
        if (getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).getBoolean("ended", false)) {
            text(getString(R.string.service_ended), 15);
            offCodesCard();
            new Thread(() -> Phone.markEnded(this), "ended").start();
            helpLine();
            root.addView(Ui.link(this, getString(R.string.sign_out), v -> askSignOut()), Ui.gap(this, 4));
            return;
        }
        offCodesCard();
        Rules.Setup now = setup();
        boolean handoff = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).getBoolean("handoff", false);
        boolean finished = Rules.setupFinished(now);
        // After a handoff with setup unfinished, Home shows only a start screen. Later removes the
        // flag with commit, so the redraw that follows already sees it gone.
        if (handoff && !finished) {
            Checker.schedule(this);
            text(getString(R.string.handoff), 18);
            bigButton(getString(R.string.start), v -> openSetup(SetupScreen.WALK));
            root.addView(Ui.link(this, getString(R.string.later), v -> {
                Lang.p(this).edit().remove("handoff").commit();
                show();
            }), Ui.gap(this, 4));
            helpLine();
            // The fingerprint is built on the UI thread before the thread starts.
            String fp = fingerprint();
            new Thread(() -> Phone.remember(this, fp), "handoff").start();
            return;
        }
        // Once setup is finished, any leftover handoff flag is cleared.
        if (getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).getBoolean("handoff", false))
            Lang.p(this).edit().remove("handoff").commit();
        text(getString(R.string.connected_line,
                Rules.prettyPhone(Lang.p(this)
                        .getString("number", ""))), 15);
        if (Lang.p(this).getLong("latest", 0L) > Phone.versionCode(this) && !Lang.updateUrl(this).isEmpty()) {
            text(getString(R.string.update_ready, Lang.p(this).getString("latestName", "")), 15);
            // The update prompt event is sent once per process however often Home is redrawn.
            if (!updateCounted) {
                updateCounted = true;
                Usage.action(this, "update_prompt_shown");
            }
            Button download = Ui.button(this, getString(R.string.download_update), 2, true,
                    v -> openPage(Lang.updateUrl(this)));
            root.addView(download, Ui.gap(this, 8));
        }
        Rules.Forwarding forward = now.forwarding;
        // stepsDone comes from Rules.forwardingDone with the forwarding plan, the count of dial
        // steps confirmed and the test result.
        boolean stepsDone = Rules.forwardingDone(forward, now.forwardDone, now.testPassed);
        boolean forwardOff = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                .getBoolean("forwardingOff", false);
        if (forwardOff) {
            text(getString(R.string.forwarding_off), 17);
            bigButton(getString(R.string.turn_back_on), v -> openSetup(SetupScreen.FORWARDING));
        }
        boolean unfinished = !Rules.setupFinished(now);
        if (unfinished) {
            bigButton(getString(R.string.finish_setup), v -> openSetup(SetupScreen.WALK));
        }
        boolean cardsShown = tabsOn && !justDeleted;
        // Example: with cards shown, setup finished and the test not passed, the test button
        // appears. With cards shown and setup unfinished it stays hidden, since Finish setup is
        // already offered. It needs forwarding done, or a plan with no dial steps.
        if ((stepsDone || forward != null && forward.steps.isEmpty()) && (!cardsShown || !unfinished && !now.testPassed)) {
            bigButton(getString(R.string.make_test_call), v -> openSetup(SetupScreen.TEST));
        }
        homeForwardingOff = forwardOff;
        homeFinishShown = unfinished;
        // The cards go into their own column so HomeCards fills it in place, between the setup
        // buttons and the phone status.
        if (cardsShown) {
            LinearLayout cards = new LinearLayout(this);
            cards.setOrientation(LinearLayout.VERTICAL);
            root.addView(cards, Ui.gap(this, 4));
            new HomeCards(this, cards).load(false);
        }
        TextView phoneLabel = Ui.heading(this, getString(R.string.this_phone));
        phoneLabel.setPadding(0, dp(18), 0, dp(4));
        root.addView(phoneLabel);
        LinearLayout statusCard = Ui.card(this, R.color.nx_card);
        root.addView(statusCard, Ui.gap(this, 4));
        status(statusCard, now.contacts, R.string.contacts, R.string.state_allowed, R.string.state_not_allowed);
        status(statusCard, now.callLog, R.string.call_history, R.string.state_allowed, R.string.state_not_allowed);
        // The replaced-key warning outranks a missing role, which outranks missing permissions.
        // Only one of these lines shows, and the line for allowed contacts and call history shows
        // only when none of the others applies.
        if (getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).getBoolean("keyReplaced", false)) {
            Ui.add(statusCard, Ui.warn(this, "! " + getString(R.string.key_replaced)), 10);
            Ui.add(statusCard, Ui.button(this, getString(R.string.open_website),
                    2, true, v -> openPortalPage(Rules.PORTAL)), 10);
            Ui.add(statusCard, Ui.button(this, getString(R.string.paste_new_code),
                    2, true, v -> askSignOut()), 8);
        } else if (!now.role) {
            Ui.add(statusCard, Ui.warn(this, "! " + getString(R.string.role_missing,
                    getString(R.string.role_title))), 10);
        } else if (now.contacts && now.callLog)
            Ui.add(statusCard, Ui.good(this, getString(R.string.screening)), 10);
        else Ui.add(statusCard, Ui.warn(this, "! " + getString(R.string.needs_permissions)), 10);
        status(statusCard, now.alerts, R.string.alerts, R.string.state_on, R.string.state_off);
        if (now.batteryAsked)
            status(statusCard, now.battery, R.string.background_use, R.string.state_allowed, R.string.state_not_allowed);
        // The forwarding line is left out while forwarding is turned off, because the warning at
        // the top already says so.
        if (!forwardOff) status(statusCard, stepsDone, R.string.call_forwarding,
                R.string.state_on, R.string.state_not_confirmed);
        // A plan with no dial codes that is not yet confirmed asks the user to contact the phone
        // company about the forwarding number.
        if (forward != null && forward.steps.isEmpty() && !stepsDone)
            Ui.add(statusCard, Ui.warn(this, "! "
                    + getString(R.string.phone_company, Rules.prettyPhone(forward.number))), 10);
        // An empty line is added, and with the fingerprint it is handed to Phone.checkIn on a
        // background thread.
        TextView green = text("", 15);
        Checker.schedule(this);
        String fp = fingerprint();
        new Thread(() -> Phone.checkIn(this, fp, green), "health").start();
        Button policy = Ui.button(this, getString(R.string.privacy_policy), 2, true,
                v -> openPage(Rules.PORTAL + "/privacy"));
        root.addView(policy, Ui.gap(this, 8));
        helpLine();
        root.addView(Ui.link(this, getString(R.string.sign_out), v -> askSignOut()), Ui.gap(this, 4));
    }

    /**
     * Replaces whatever the slot showed with the error. A Try again button that rechecks the same
     * enrollment is added only when one is given.
     */
    public final void connectProblem(LinearLayout slot, String text, Rules.Enrollment owner) {
        slot.removeAllViews();
        Ui.add(slot, Ui.banner(this, text, true), 10);
        if (owner != null) Ui.add(slot, Ui.button(this, getString(R.string.try_again),
                2, true, v -> checkCode(owner)), 10);
    }

    public final void clearPortalData() {
        // The token is read before Session.clear, so the server sign-out below can still be sent
        // with it on its own thread.
        String hadId = Session.token(this);
        Session.clear(this);
        HomeCards.last = null;
        HomeCards.loadedAt = 0L;
        UndoBar.until = 0L;
        UndoBar.who = "";
        // Home is shown first while a tab or overlay is visible. The overlay is then closed in any
        // case, for when the web view was showing.
        if ((tab > 0 || overlay != null) && !onWeb) showHome();
        if (overlay != null) {
            overlay.closed();
            overlay = null;
        }
        // All screens are disposed and their slots set to null, so the next screen() call builds
        // fresh ones without the old account's data.
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) screens[i].dispose();
            screens[i] = null;
        }
        if (nativeHost != null) nativeHost.removeAllViews();
        Context app = getApplicationContext();
        if (!hadId.isEmpty()) new Thread(() -> Api.signOut(app, hadId), "sign-out").start();
        // Cookies and web storage are wiped. A failure, such as no WebView on the device, is
        // ignored.
        try {
            CookieManager manager = CookieManager.getInstance();
            manager.removeAllCookies(null);
            manager.flush();
            WebStorage.getInstance().deleteAllData();
        } catch (RuntimeException e) {
        }
        // The cache is cleared before dropPortal destroys the view.
        if (portal != null)
            portal.web.clearCache(true);
        dropPortal();
        // Reset, so the next portal sign-in is not taken for a quick retry by resign.
        lastEnterAt = 0;
    }

    /**
     * A missing handler or any other runtime failure ends in a toast instead of a crash.
     */
    public final void sendTo(String action, String uri) {
        try {
            startActivity(new Intent(action, Uri.parse(uri)));
        } catch (RuntimeException e) {
            toast(getString(R.string.couldnt_open_here));
        }
    }

    /* Explains a setup step before asking for it; the step's bit in walkOffered stops a second ask. */
    public final void reason(int step, String title, String why, Runnable go) {
        // The step's bit is 1 << (step - 1): step 1 sets 1, step 3 sets 4 and step 5 sets 16, the
        // masks goOn tests. Both buttons set it. Continue runs the ask, and Not now redraws, so
        // goOn moves on to the next step not yet offered.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(why)
                .setPositiveButton(R.string.continue_on, (d, w) -> {
                    dialog = null;
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE);
                    prefs.edit().putInt("walkOffered", prefs.getInt("walkOffered", 0) | 1 << (step - 1)).commit();
                    go.run();
                })
                .setNegativeButton(R.string.not_now, (d, w) -> {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE);
                    prefs.edit().putInt("walkOffered", prefs.getInt("walkOffered", 0) | 1 << (step - 1)).commit();
                    next();
                });
        // Steps 1 and 2 also get a privacy policy button. It opens the policy without setting the
        // bit, so that step is offered again.
        showDialog(step == 1 || step == 2 ? builder.setNeutralButton(R.string.privacy_policy,
                (d, w) -> {
                    dialog = null;
                    openPage(Rules.PORTAL + "/privacy");
                }) : builder);
    }

    @Override
    public final void onBackPressed() {
        // On Home with no web view and no overlay, the system's default back handling runs.
        if (!onWeb && tab <= 0 && overlay == null) super.onBackPressed();
        else goBack();
    }

    /* Asks for a sign-in ticket for an app page, then opens it in the portal view. */
    public final void enter(String page) {
        // Pages outside Rules.APP_PAGES fall back to /calls. The progress bar shows 10 while the
        // ticket is fetched and 60 once the ticket address is being loaded.
        String target = page != null && Rules.APP_PAGES.contains(page) ? page : "/calls";
        lastEnterAt = SystemClock.elapsedRealtime();
        int turn = ++enterSeq;
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(10);
        Context here = getApplicationContext();
        new Thread(() -> {
            String address = Api.ticket(here, target);
            runOnUiThread(() -> {
                // The reply is dropped if a newer enter() started, the web view was left or the
                // portal was destroyed. A null address shows the offline or server-down panel.
                if (turn != enterSeq || !onWeb || portal == null) return;
                if (address == null) {
                    failed(false);
                    return;
                }
                bar.setProgress(60);
                portal.stopping = false;
                portal.web.loadUrl(address);
            });
        }, "ticket").start();
    }

    /**
     * stopping is set before stopLoading. load() and enter() clear it again right before the next
     * loadUrl.
     */
    public final void hideWeb() {
        onWeb = false;
        if (portal != null) {
            portal.stopping = true;
            portal.web.stopLoading();
            portal.show(false);
        }
        problem.setVisibility(View.GONE);
        bar.setVisibility(View.GONE);
    }

    /**
     * Keep Nexus on only closes the dialog. The sign-out button goes to a DialogClickListener.
     */
    public final void askSignOut() {
        showDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.sign_out_question)
                .setMessage(R.string.sign_out_message)
                .setPositiveButton(R.string.keep_nexus_on, null)
                .setNegativeButton(R.string.sign_out_button, new DialogClickListener(this, 10)));
    }

    /**
     * The result is truncated. Example: at density 2.75, dp(20) gives 55.
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Hides the portal and the progress bar and covers the content with the message and one action
     * button.
     */
    public final void problem(String message, String action, View.OnClickListener whenClicked) {
        if (portal != null) portal.show(false);
        bar.setVisibility(View.GONE);
        problemText.setText(message);
        problemButton.setText(action);
        problemButton.setOnClickListener(whenClicked);
        problem.setVisibility(View.VISIBLE);
    }

    /**
     * The code goes to Api.connect on a background thread. On return, the reply is ignored if
     * Cancel was pressed or a newer code replaced this one. A non-null error is kept with the code
     * for the next redraw, and the flow continues with next() in either case.
     */
    public final void checkCode(Rules.Enrollment code) {
        pasted = code;
        showDialog(new AlertDialog.Builder(this).setMessage(R.string.checking_code)
                .setNegativeButton(R.string.cancel, (d, w) -> {
                    pasted = null;
                    next();
                }));
        new Thread(() -> {
            String error = Api.connect(getApplicationContext(), code);
            runOnUiThread(() -> {
                if (code != pasted) return;
                pasted = null;
                if (error != null) {
                    homeProblem = error;
                    unsaved = code;
                }
                next();
            });
        }, "code").start();
    }

    /**
     * Clearing the dialog first lets goOn treat the screen as free, then Home is redrawn and the
     * walk continues.
     */
    public final void next() {
        dialog = null;
        show();
        goOn();
    }

    /* On the UI thread after the report that follows a language change: redraws when resumed. */
    public final void checkDone() {
        new MainActivityRunnable(this, 10).run();
    }

    /* On the UI thread after the report that follows an account deletion: Home comes back with its cards. */
    public final void updateHealth(boolean changed) {
        new MainActivityRunnable(this, 1).run();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            int declines = getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_SCREENING) ? 0
                    : getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).getInt("roleDeclines", 0) + 1;
            getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).edit()
                    .putInt("roleDeclines", declines).apply();
            Usage.step(this, "setup_step",
                    getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_SCREENING) ? "screening_on"
                            : "screening_no");
        }
    }

    public final void openLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) return;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        Uri uri = intent.getData();
        /* The link is handled once, a later recreate must not open it again. */
        setIntent(new Intent(this, MainActivity.class));
        String opening;
        try {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String candidate = uri.getQueryParameter("t");
            opening = "nexus-screener".equals(scheme) && "connect".equals(host) && candidate != null
                    && Rules.CONNECT_TOKEN.matcher(candidate).matches() ? candidate : null;
        } catch (RuntimeException e) {
            opening = null;
        }
        if (opening == null) {
            linkToken = null;
            message(getString(R.string.link_bad));
            return;
        }
        checkLink(opening);
    }

    /**
     * Resets pasted and gettingCodes so replies from older checks are ignored. Then Api.link runs
     * on a background thread.
     */
    public final void checkLink(String token) {
        linkToken = token;
        pasted = null;
        gettingCodes = false;
        showDialog(new AlertDialog.Builder(this).setMessage(R.string.checking_link)
                .setNegativeButton(R.string.cancel, (d, w) -> {
                    linkToken = null;
                    next();
                }));
        new Thread(() -> {
            Api.LinkReply reply = Api.link(getApplicationContext(), token);
            runOnUiThread(() -> {
                // Only the reply for the current token counts. Without an enrollment it goes to
                // linkProblem; otherwise the enrollment continues through checkCode.
                if (!token.equals(linkToken)) return;
                if (reply.enrollment == null) {
                    linkProblem(token, reply);
                    return;
                }
                linkToken = null;
                checkCode(reply.enrollment);
            });
        }, "link").start();
    }

    /**
     * OK continues with next(), which redraws and resumes the walk.
     */
    public final void message(String heading) {
        showDialog(new AlertDialog.Builder(this).setMessage(heading)
                .setPositiveButton(R.string.ok, (d, w) -> next()));
    }

    /**
     * All whitespace is removed, including line breaks inside a pasted code. What is left is
     * decoded as URL-safe Base64 without padding into UTF-8 text for Rules.parseCode. Any
     * exception, including null input, gives null.
     */
    public static Rules.Enrollment decode(String text) {
        try {
            String compact = text.trim().replaceAll("\\s", "");
            return Rules.parseCode(new String(Base64.decode(compact, Base64.URL_SAFE | Base64.NO_PADDING),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public final Intent appSettings() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
    }

    /**
     * Only an overlay reporting unsaved changes asks first. Save keeps the screen open without
     * leaving, Don't save leaves, and Cancel does nothing.
     */
    public final void askBeforeLeaving(Runnable leave) {
        Screen shown = overlay;
        if (shown != null && shown.unsaved()) {
            showDialog(new AlertDialog.Builder(this).setMessage(R.string.unsaved_question)
                    .setPositiveButton(R.string.save_changes, (d, w) -> {
                        dialog = null;
                        shown.saveNow();
                    })
                    .setNegativeButton(R.string.dont_save, (d, w) -> {
                        dialog = null;
                        leave.run();
                    })
                    .setNeutralButton(R.string.cancel, (d, w) -> dialog = null));
            return;
        }
        leave.run();
    }

    public final void bigButton(String label, View.OnClickListener listener) {
        Button button = Ui.button(this, label, 1, true, listener);
        root.addView(button, Ui.gap(this, 10));
    }

    /**
     * Leaving the web view returns to the current native tab when tabs are on, and to Home
     * otherwise.
     */
    public final void closeWeb() {
        if (tab > 0 && tabsOn) selectTab(tab);
        else selectTab(0);
    }

    /**
     * Returns null unless the number matches Rules.FULL_PHONE. When already connected, a note is
     * added that the new connection replaces the current one.
     */
    public final String connectQuestion(String number) {
        String pretty = number != null && Rules.FULL_PHONE.matcher(number).matches() ? Rules.prettyPhone(number) : null;
        if (pretty == null) return null;
        return getString(R.string.connect_question, pretty)
                + (Lang.connected(this) ? "\n\n" + getString(R.string.connect_replaces) : "");
    }

    public final void copy(String number) {
        try {
            // The clip is labelled with the Nexus number string, and a failure shows a toast.
            getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText(getString(R.string.your_nexus_number), number));
            toast(getString(R.string.copied));
        } catch (RuntimeException e) {
            toast(getString(R.string.couldnt_open_here));
        }
    }

    public final void dropOldSignIn() {
        // Runs only when portalStale is set. The flag is removed with commit after clearing, so a
        // redraw right after already sees it gone.
        if (!Lang.p(this).getBoolean("portalStale", false)) return;
        if (onWeb) showHome();
        clearPortalData();
        Lang.p(this).edit().remove("portalStale").commit();
    }

    public final void dropPortal() {
        // The view is taken out of the layout and stopped. Its clients are swapped for a plain
        // WebViewClient and no chrome client, so PortalView's handlers get nothing more, and then
        // it is destroyed.
        if (portal == null) return;
        content.removeView(portal.web);
        WebView web = portal.web;
        web.stopLoading();
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(null);
        web.destroy();
        portal = null;
        onWeb = false;
    }

    public final void failed(boolean serverSide) {
        // Ignored unless the web view shows. A client-side failure reads as offline when there is
        // no active network and as server down otherwise. Try again reloads lastWebUrl.
        if (!onWeb) return;
        int reason;
        if (serverSide) reason = R.string.server_down;
        else {
            try {
                reason = getSystemService(ConnectivityManager.class).getActiveNetwork() == null
                        ? R.string.offline : R.string.server_down;
            } catch (RuntimeException e) {
                reason = R.string.server_down;
            }
        }
        problem(getString(reason), getString(R.string.try_again), v -> load(lastWebUrl));
    }

    public final void goBack() {
        // On the web, page history is used first unless the problem panel shows. An overlay gets
        // its own back first and asks about unsaved changes before closing. A tab screen falls
        // back to Home when it has nothing left to go back to.
        if (onWeb) {
            if (portal != null && problem.getVisibility() != View.VISIBLE && portal.web.canGoBack()) portal.web.goBack();
            else closeWeb();
        } else if (overlay != null) {
            if (!overlay.back()) askBeforeLeaving(this::closeWeb);
        } else if (tab > 0) {
            Screen screen = screens[tab];
            if (screen == null || !screen.back()) selectTab(0);
        }
    }

    /* Walks through the setup steps one dialog at a time. Steps count from 1 (contacts) to 10 (all done). */
    public final void goOn() {
        // The walk runs only while resumed, with no link or code fetch pending, no dialog showing,
        // connected, not ended, and with either a dial confirmation pending or a walk in progress.
        if (!resumed || gettingCodes || linkToken != null) return;
        if (dialog != null && dialog.isShowing() || !Lang.connected(this)
                || getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).getBoolean("ended", false))
            return;
        if (!getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).getBoolean("dialPending", false)
                && !Lang.walking(this)) return;
        Rules.Setup setup = setup();
        int step;
        // The first missing and not yet offered item wins. Example: contacts granted, call history
        // denied and bit 2 clear gives step 2. After the five permission steps, a missing
        // forwarding plan gives 9, a finished plan 10, a plan with no dial codes 8, and otherwise
        // step 7.
        if (setup.dialPending) step = 6;
        else if (!setup.contacts && (setup.offered & 1) == 0) step = 1;
        else if (!setup.callLog && (setup.offered & 2) == 0) step = 2;
        else if (!setup.role && (setup.offered & 4) == 0) step = 3;
        else if (!setup.alerts && (setup.offered & 8) == 0) step = 4;
        else if (setup.batteryAsked && !setup.battery && (setup.offered & 0x10) == 0) step = 5;
        else if (setup.forwarding == null) step = 9;
        else if (Rules.forwardingDone(setup.forwarding, setup.forwardDone, setup.testPassed)) step = 10;
        else if (setup.forwarding.steps.isEmpty()) step = 8;
        else step = 7;
        // Ending here also reopens the overlay now and once more from a posted task, which reopens
        // it only if the same overlay still shows.
        if (permissionsOnly && step > 6) {
            permissionsOnly = false;
            Lang.endWalk(this);
            show();
            if (overlay != null && !onWeb) overlay.open(false);
            Screen refreshed = overlay;
            if (refreshed != null) {
                new Thread(() -> runOnUiThread(() -> {
                    if (overlay == refreshed) refreshed.open(false);
                }), "permissions").start();
            }
            return;
        }
        switch (step) {
            case 1: {
                String title = getString(R.string.contacts);
                String why = getString(R.string.contacts_why);
                String how = getString(R.string.contacts_how);
                boolean rationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
                // After an earlier ask, a false rationale means the system will not show its
                // prompt again, so the user is sent to the app's settings page instead.
                if (Lang.askedBefore(this, Manifest.permission.READ_CONTACTS) && !rationale) {
                    settingsReason(step, title, why, how, appSettings());
                    break;
                }
                reason(step, title, why, () -> {
                    askingPermission = Manifest.permission.READ_CONTACTS;
                    askingWhy = why;
                    couldExplainBefore = rationale;
                    askedAt = SystemClock.elapsedRealtime();
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
                });
                break;
            }
            case 2: {
                String title = getString(R.string.call_history);
                String why = getString(R.string.call_log_why);
                String how = getString(R.string.call_log_how);
                boolean rationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG);
                if (Lang.askedBefore(this, Manifest.permission.READ_CALL_LOG) && !rationale) {
                    settingsReason(step, title, why, how, appSettings());
                    break;
                }
                reason(step, title, why, () -> {
                    askingPermission = Manifest.permission.READ_CALL_LOG;
                    askingWhy = why;
                    couldExplainBefore = rationale;
                    askedAt = SystemClock.elapsedRealtime();
                    requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 2);
                });
                break;
            }
            // roleDeclines is counted in onActivityResult for request 1.
            case 3:
                /* After two declines the system no longer shows the role prompt. */
                if (getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).getInt("roleDeclines", 0) >= 2) {
                    settingsReason(step, getString(R.string.role_title), getString(R.string.role_why),
                            getString(R.string.role_how),
                            new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
                    break;
                }
                reason(step, getString(R.string.role_title), getString(R.string.role_why),
                        () -> startActivityForResult(getSystemService(RoleManager.class)
                                .createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1));
                break;
            case 4: {
                boolean rationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
                boolean granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                boolean refused = Lang.askedBefore(this, Manifest.permission.POST_NOTIFICATIONS) && !rationale;
                // The runtime prompt is used only on API 33 and up, when not yet granted and not
                // refused before. Older versions, a refusal, or notifications switched off after a
                // grant lead to the notification settings page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted && !refused) {
                    reason(step, getString(R.string.alerts), getString(R.string.alerts_why), () -> {
                        askingPermission = Manifest.permission.POST_NOTIFICATIONS;
                        askingWhy = getString(R.string.alerts_why);
                        couldExplainBefore = rationale;
                        askedAt = SystemClock.elapsedRealtime();
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                    });
                    break;
                }
                settingsReason(step, getString(R.string.alerts), getString(R.string.alerts_why),
                        getString(R.string.alerts_how),
                        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                break;
            }
            case 5:
                // Continue opens the system request to ignore battery optimisations for this
                // package.
                reason(step, getString(R.string.background_use), getString(R.string.battery_why),
                        () -> sendTo(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:" + getPackageName()));
                break;
            case 6:
                // Step 6 asks whether the dialled code worked. Yes counts one more step done. Show
                // again only clears the pending flag, so step 7 shows the same code again. Didn't
                // work ends the walk and opens forwarding setup.
                showDialog(new AlertDialog.Builder(this).setTitle(R.string.confirm_title)
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(R.string.yes, (d, w) -> {
                            SharedPreferences prefs = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE);
                            prefs.edit().putInt("forwardDone", prefs.getInt("forwardDone", 0) + 1)
                                    .remove("dialPending").commit();
                            next();
                        })
                        .setNegativeButton(R.string.show_again, (d, w) -> {
                            getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).edit()
                                    .remove("dialPending").commit();
                            next();
                        })
                        .setNeutralButton(R.string.didnt_work, (d, w) -> {
                            getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).edit()
                                    .remove("dialPending").commit();
                            permissionsOnly = false;
                            Lang.endWalk(this);
                            dialog = null;
                            openSetup(SetupScreen.FORWARDING);
                        }));
                break;
            case 7: {
                // forwardDone is the index of the next dial code. Example: after one confirmed
                // code, forwardDone is 1 and the second step is shown.
                Rules.ForwardStep forwardStep = setup.forwarding.steps.get(setup.forwardDone);
                showDialog(new AlertDialog.Builder(this).setTitle(R.string.forward_title)
                        .setMessage(getString(R.string.forward_message, forwardStep.what, forwardStep.code,
                                getString(R.string.dial_sentence)))
                        .setPositiveButton(R.string.continue_on, (d, w) -> {
                            dialog = null;
                            // dialPending is committed before the dialer opens, so when the user
                            // comes back, step 6 asks whether it worked.
                            getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).edit()
                                    .putBoolean("dialPending", true).commit();
                            sendTo(Intent.ACTION_DIAL, "tel:" + Uri.encode(forwardStep.code));
                        })
                        .setNegativeButton(R.string.not_now, (d, w) -> {
                            Lang.endWalk(this);
                            next();
                        }));
                break;
            }
            case 8:
                // With no dial codes, the user is asked to contact the phone company about the
                // forwarding number, then moves on to the test.
                showDialog(new AlertDialog.Builder(this).setTitle(R.string.ask_company_title)
                        .setMessage(getString(R.string.phone_company,
                                Rules.prettyPhone(setup.forwarding.number)))
                        .setPositiveButton(R.string.go_to_test, (d, w) -> {
                            dialog = null;
                            openSetup(SetupScreen.TEST);
                        })
                        .setNegativeButton(R.string.not_now, (d, w) -> {
                            Lang.endWalk(this);
                            next();
                        }));
                break;
            case 9:
                getCodes();
                break;
            default:
                // Step 10: the walk is over and Home is redrawn. A test call is still offered if
                // the test has not passed.
                permissionsOnly = false;
                Lang.endWalk(this);
                show();
                if (!setup.testPassed) {
                    showDialog(new AlertDialog.Builder(this).setTitle(R.string.test_title)
                            .setMessage(R.string.test_message)
                            .setPositiveButton(R.string.make_test_call, (d, w) -> {
                                dialog = null;
                                openSetup(SetupScreen.TEST);
                            })
                            .setNegativeButton(R.string.not_now, null));
                }
                break;
        }
    }

    public final void linkProblem(String token, Api.LinkReply reply) {
        linkToken = null;
        // Status 0 is taken as no reply and offers a retry of the same token. 429 gives the
        // too-many message, and any other status gives the already-used message.
        int status = reply.status;
        if (status == 0) {
            showDialog(new AlertDialog.Builder(this).setMessage(R.string.cant_reach)
                    .setPositiveButton(R.string.try_again, (d, w) -> checkLink(token))
                    .setNegativeButton(R.string.cancel, (d, w) -> next()));
            return;
        }
        message(getString(status == 429 ? R.string.link_too_many : R.string.link_used));
    }

    /* Without the portal's session cookie an app page is entered through a fresh ticket. */
    public final void load(String address) {
        // Example: a portal /calls address with no screener cookie goes through enter("/calls")
        // for a fresh ticket. Pages outside APP_PAGES are loaded directly even without the cookie.
        clearOnFinish = true;
        lastWebUrl = address;
        loadedAt = SystemClock.elapsedRealtime();
        problem.setVisibility(View.GONE);
        portal.show(true);
        boolean signedIn = false;
        try {
            String cookie = CookieManager.getInstance().getCookie(Rules.PORTAL);
            signedIn = cookie != null && cookie.contains("screener=");
        } catch (RuntimeException e) {
        }
        if (!signedIn) {
            String page = Rules.pageOf(address);
            if (page != null && Rules.APP_PAGES.contains(page)) {
                enter(Rules.pageOf(address));
                return;
            }
        }
        portal.stopping = false;
        portal.web.loadUrl(address, Collections.emptyMap());
    }

    public final void offCodesCard() {
        // offCodes is a saved JSON array of objects. Unreadable JSON counts as empty, and then no
        // card is drawn.
        JSONArray codes;
        try {
            codes = new JSONArray(getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                    .getString("offCodes", "[]"));
        } catch (Exception e) {
            codes = new JSONArray();
        }
        if (codes.length() == 0) return;
        LinearLayout card = Ui.card(this, R.color.nx_card);
        card.addView(Ui.label(this, getString(R.string.turn_off_now)));
        Ui.add(card, Ui.body(this, getString(R.string.home_off_why)), 6);
        // Entries without a code are skipped. The spaced form is shown, falling back to the code,
        // while the plain code is used for the content description and the dial link.
        for (int i = 0; i < codes.length(); i++) {
            JSONObject entry = codes.optJSONObject(i);
            String code = entry == null ? "" : entry.optString("code");
            String spaced = entry == null ? "" : entry.optString("spaced");
            if (code.isEmpty()) continue;
            if (spaced.isEmpty()) spaced = code;
            View box = Ui.codeBox(this, spaced);
            box.setContentDescription(code);
            Ui.add(card, box, 12);
            Ui.add(card, Ui.button(this, getString(R.string.turn_off_with_code), 2, true,
                    v -> sendTo(Intent.ACTION_DIAL, "tel:" + Uri.encode(code))), 8);
        }
        Ui.add(card, Ui.body(this, getString(R.string.dial_or_press_call)), 10);
        // Hide removes the saved codes and redraws, so the card is gone for good.
        Ui.add(card, Ui.link(this, getString(R.string.home_off_hide), v -> {
            getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).edit().remove("offCodes").apply();
            show();
        }), 10);
        root.addView(card, Ui.gap(this, 10));
    }

    @Override
    public final void onDestroy() {
        // The static callback is cleared first so it no longer reaches this destroyed activity.
        // Then the dialog, the screens and the portal are released.
        AppConfig.onChange = null;
        if (dialog != null) dialog.dismiss();
        if (overlay != null) overlay.dispose();
        for (Screen screen : screens) {
            if (screen != null) screen.dispose();
        }
        dropPortal();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request 4 runs the saved follow-up once. Request 2 is a setup ask, and any other code is
        // ignored.
        if (requestCode == 4) {
            Runnable after = afterDialAsk;
            afterDialAsk = null;
            if (after != null) after.run();
            return;
        }
        if (requestCode != 2) return;
        String asked = askingPermission;
        askingPermission = null;
        boolean[] granted = new boolean[results.length];
        boolean[] explainable = new boolean[results.length];
        for (int i = 0; i < results.length; i++) {
            granted[i] = results[i] == PackageManager.PERMISSION_GRANTED;
            explainable[i] = shouldShowRequestPermissionRationale(permissions[i]);
        }
        // blocked is true when any denied permission also has no rationale to show now.
        boolean blocked = false;
        for (int i = 0; i < results.length; i++) {
            if (!granted[i] && !explainable[i]) {
                blocked = true;
                break;
            }
        }
        // Each result is logged as a setup step, such as contacts_on or call_log_no. Unrecognised
        // permissions are logged without a label.
        for (int i = 0; i < results.length; i++) {
            String name = permissions[i];
            String label = "";
            if (name != null) {
                if (name.endsWith(".READ_CONTACTS")) label = "contacts";
                else if (name.endsWith(".READ_CALL_LOG")) label = "call_log";
                else if (name.endsWith(".POST_NOTIFICATIONS")) label = "alerts";
                else if (name.endsWith(".CALL_PHONE")) label = "dial";
            }
            Usage.step(this, "setup_step", label.isEmpty() ? null : label.concat(granted[i] ? "_on" : "_no"));
        }
        // Example: a denial 300 ms after the request, with no rationale before or after, goes
        // straight to the matching settings explanation.
        long waited = SystemClock.elapsedRealtime() - askedAt;
        /* A refusal this fast means the system answered without showing its prompt. */
        if (asked != null && blocked && !couldExplainBefore && waited < 800L) {
            if (Manifest.permission.READ_CONTACTS.equals(asked)) {
                settingsReason(1, getString(R.string.contacts), askingWhy, getString(R.string.contacts_how),
                        appSettings());
            } else if (Manifest.permission.READ_CALL_LOG.equals(asked)) {
                settingsReason(2, getString(R.string.call_history), askingWhy, getString(R.string.call_log_how),
                        appSettings());
            } else {
                settingsReason(4, getString(R.string.alerts), askingWhy, getString(R.string.alerts_how),
                        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            }
            return;
        }
        // A cancelled request with no results, or a slow refusal, removes this permission from the
        // askedPermissions set in screener preferences.
        if (asked != null && (results.length == 0 || blocked && !couldExplainBefore && waited >= 800L)) {
            HashSet<String> askedSet = new HashSet<>(getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE)
                    .getStringSet("askedPermissions", new HashSet<>()));
            askedSet.remove(asked);
            getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE).edit()
                    .putStringSet("askedPermissions", askedSet).commit();
        }
        // Otherwise Home is redrawn and the walk continues with the next step.
        show();
        goOn();
    }

    @Override
    public final void onStop() {
        // lastScreen is cleared so the first screen after a restart counts again.
        Context app = getApplicationContext();
        synchronized (Usage.class) {
            Usage.lastScreen = "";
        }
        /* Events that could not be sent are kept for the next start. */
        if (!Usage.send(app, true)) {
            // Unsent events are saved only when usage reporting is on and something is queued.
            // onCreate restores them at the next process start.
            synchronized (Usage.class) {
                if (!Usage.queue.isEmpty() && app.getApplicationContext().getSharedPreferences("usage", MODE_PRIVATE)
                        .getBoolean("on", false)) {
                    app.getApplicationContext().getSharedPreferences("usage", MODE_PRIVATE).edit()
                            .putString("queue", new JSONArray(Usage.queue).toString()).apply();
                }
            }
        }
        super.onStop();
    }

    /**
     * Without tabs, openPortalPage opens the checkup page in the browser.
     */
    public final void openCheckup() {
        if (tabsOn) openScreen(new CheckupScreen(this));
        else openPortalPage(Rules.PORTAL + "/checkup");
    }

    /**
     * A missing browser or any other runtime failure ends in a toast.
     */
    public final void openPage(String address) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        } catch (RuntimeException e) {
            toast(getString(R.string.couldnt_open_browser));
        }
    }

    public final void openPortalPage(String address) {
        // Without tabs the page opens in the browser. With tabs, the portal view is built on first
        // use, and if building it throws, the problem is reported and the browser is used instead.
        if (!tabsOn) {
            openPage(address);
            return;
        }
        dropOldSignIn();
        if (portal == null) {
            PortalView view;
            try {
                view = new PortalView(this, this);
            } catch (RuntimeException e) {
                Reporter.problem(this, "WebViewMissing", "activity", true);
                view = null;
            }
            portal = view;
            if (view == null) {
                openPage(address);
                return;
            }
            // Index 1 puts the web view above the home scroll and below the native host, the
            // problem panel and the progress bar.
            content.addView(view.web, 1,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        onWeb = true;
        scroll.setVisibility(View.GONE);
        nativeHost.setVisibility(View.GONE);
        problem.setVisibility(View.GONE);
        portal.show(true);
        backChanged();
        load(address);
    }

    /**
     * The overlay or tab screen being replaced is only told it closed, not disposed. open(false)
     * runs only while the new screen's stack is empty, so a screen that already has pages keeps
     * them.
     */
    public final void openScreen(Screen screen) {
        hideWeb();
        if (overlay != null) overlay.closed();
        else if (tab > 0 && screens[tab] != null) screens[tab].closed();
        overlay = screen;
        if (screen.stack.size() == 0) screen.open(false);
        scroll.setVisibility(View.GONE);
        nativeHost.removeAllViews();
        nativeHost.addView(screen.root,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeHost.setVisibility(View.VISIBLE);
        backChanged();
    }

    /**
     * Without tabs, the settings page opens through openPortalPage, which then uses the browser.
     */
    public final void openSettings() {
        if (tabsOn) openScreen(new SettingsScreen(this));
        else openPortalPage(Rules.PORTAL + "/settings");
    }

    /**
     * With tabs a native setup screen opens. Otherwise guide 3 maps to the test guide, guide 2 to
     * the forwarding guide and any other value to the first guide, all as portal pages.
     */
    public final void openSetup(int guide) {
        if (tabsOn) {
            openScreen(new SetupScreen(this, guide));
            return;
        }
        String address;
        if (guide == 3) address = Rules.PORTAL + "/portal?guide=test";
        else if (guide == 2) address = Rules.PORTAL + "/portal?guide=forward";
        else address = Rules.PORTAL + "/portal?guide=1";
        openPortalPage(address);
    }

    /**
     * Recreates only when nothing is in flight and no dialog shows. A true result tells onResume
     * to stop.
     */
    public final boolean redrawForLanguage() {
        if (!lang.equals(Lang.of(this)) && linkToken == null && !gettingCodes
                && (dialog == null || !dialog.isShowing())) {
            recreate();
            return true;
        }
        return false;
    }

    /* A sign-in asked for again right after the last one is not retried automatically. */
    public final void resign(String heading) {
        // Ignored off the web. Example: a ticket asked for at 10 s and a new sign-in request at 25
        // s shows the sign-in-again panel, while one at 50 s asks for a fresh ticket for the
        // heading's page.
        if (!onWeb) return;
        long entered = lastEnterAt;
        long nowMillis = SystemClock.elapsedRealtime();
        if (entered > 0L && nowMillis - entered < 30000L) signInAgain();
        else enter(Rules.pageOf(heading));
    }

    /* The kind is an enum ordinal plus one. */
    public final void route(int kind, String address) {
        // Kind 2 returns Home, 4 opens outside the app, 5 dials and 6 sends. Other kinds do
        // nothing.
        int ordinal = kind - 1;
        if (ordinal == 1) {
            selectTab(0);
        } else if (ordinal == 3) {
            /* Portal links drop their open=browser parameter before leaving the app. */
            if (Rules.isPortal(address)) {
                // Example: "…/x?a=1&open=browser#f" becomes "…/x?a=1#f", and "…/x?open=browser"
                // loses its '?' altogether. Empty parameters from doubled '&' are dropped too.
                int query = address.indexOf('?');
                if (query >= 0) {
                    int hash = address.indexOf('#', query);
                    String params = address.substring(query + 1, hash < 0 ? address.length() : hash);
                    String fragment = hash < 0 ? "" : address.substring(hash);
                    StringBuilder kept = new StringBuilder();
                    for (String param : params.split("&")) {
                        if (!param.isEmpty() && !param.equals("open=browser")) {
                            kept.append(kept.length() == 0 ? "" : "&");
                            kept.append(param);
                        }
                    }
                    address = address.substring(0, query) + (kept.length() != 0 ? "?" + kept : "") + fragment;
                }
            }
            openPage(address);
        } else if (ordinal == 4) {
            sendTo(Intent.ACTION_DIAL, address);
        } else if (ordinal == 5) {
            sendTo(Intent.ACTION_SENDTO, address);
        }
    }

    /**
     * Explains why and where to change a setting. The message joins the reason with the how-to
     * text. Both buttons set the step's offered bit as reason() does, and Open settings shows a
     * toast when no screen handles the intent.
     */
    public final void settingsReason(int step, String title, String why, String how, Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(getString(R.string.settings_reason, why, how))
                .setPositiveButton(R.string.open_settings, (d, w) -> {
                    dialog = null;
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE);
                    prefs.edit().putInt("walkOffered", prefs.getInt("walkOffered", 0) | 1 << (step - 1)).commit();
                    try {
                        startActivity(intent);
                    } catch (RuntimeException e) {
                        toast(getString(R.string.couldnt_open_here));
                    }
                })
                .setNegativeButton(R.string.not_now, (d, w) -> {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("screener", MODE_PRIVATE);
                    prefs.edit().putInt("walkOffered", prefs.getInt("walkOffered", 0) | 1 << (step - 1)).commit();
                    next();
                });
        showDialog(step == 1 || step == 2
                ? builder.setNeutralButton(R.string.privacy_policy, (d, w) -> {
                    dialog = null;
                    openPage(Rules.PORTAL + "/privacy");
                }) : builder);
    }

    public final void signInAgain() {
        // The button opens the portal page last shown, or the portal root, in the browser. A
        // replaced key adds a reconnect note to the message.
        String page = portal != null ? Rules.pageOf(portal.heading) : null;
        problem(getString(R.string.sign_in_again)
                        + (Lang.p(this).getBoolean("keyReplaced", false) ? "\n\n" + getString(R.string.sign_in_reconnect)
                        : ""), getString(R.string.open_in_browser),
                v -> openPage(Rules.PORTAL + (page == null ? "" : page)));
    }

    /**
     * A bad state gets a "!" mark on screen, but the content description leaves it out, so screen
     * readers read only the plain line.
     */
    public final void status(LinearLayout card, boolean good, int what, int goodState, int badState) {
        String line = getString(R.string.status_description, getString(what), getString(good ? goodState : badState));
        View view = good ? Ui.good(this, line) : Ui.warn(this, "! " + line);
        view.setContentDescription(line);
        Ui.add(card, view, 10);
    }

    /**
     * Text is drawn 2 units larger than asked for. The view is appended to root and returned so
     * callers can fill it in later.
     */
    public final TextView text(String line, float size) {
        TextView view = Ui.text(this, line, size + 2.0F, Ui.font(this, R.font.nunito_regular, 0), R.color.nx_text);
        view.setPadding(0, dp(6), 0, dp(6));
        root.addView(view);
        return view;
    }
}
