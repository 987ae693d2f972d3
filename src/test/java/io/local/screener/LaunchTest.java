package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starting the app with an intent, and moving between tabs, overlays and Back. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void fresh() {
        Drive.server();
        Drive.freshProcess();
    }

    static Drive paired() {
        return new Drive().type(null, Drive.server.newPairingCode()).tap("Connect").tap("Later");
    }

    /** The app is closed, then started again with this intent (as a notification or the launcher starts it). */
    static Drive relaunch(Drive d, Intent intent) {
        d.controller.pause().stop().destroy();
        Drive.freshProcess();
        return new Drive(intent);
    }

    /** Taps a tab in the tab bar (a screen's title may read the same). */
    static Drive tapTab(Drive d, int index) {
        d.activity.tabs[index].performClick();
        d.settle();
        return d;
    }

    static Intent tab(String name) {
        return new Intent(Intent.ACTION_MAIN).putExtra("tab", name);
    }

    @Test
    public void launchOpensTheTabTheIntentNames() {
        Drive d = relaunch(paired(), tab("voicemail"));
        assertEquals(2, d.activity.tab);
        assertTrue(d.activity.screens[2] instanceof VoicemailScreen);
        assertEquals(View.VISIBLE, d.activity.nativeHost.getVisibility());
        assertEquals("voicemail", Usage.lastScreen);
        // The extras are used once.
        assertNull(d.activity.getIntent().getStringExtra("tab"));

        // Android keeps the tab across a recreate.
        d.controller.recreate();
        d.settle();
        assertEquals(2, d.activity.tab);

        // The same intent again from the recent apps list opens Home.
        Intent old = tab("calls").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        d = relaunch(d, old);
        assertEquals(0, d.activity.tab);
        assertTrue(d.screen(), d.shows("Connected to"));

        // A notification naming settings, while the app runs: Android pauses it, hands it the intent, resumes it.
        d.controller.pause();
        d.controller.newIntent(tab("settings"));
        d.controller.resume();
        d.settle();
        assertTrue(d.activity.overlay instanceof SettingsScreen);
    }

    @Test
    public void aTabBeforePairingIsDropped() {
        Drive d = new Drive(tab("calls").putExtra("call_id", "c123456"));
        assertEquals(0, d.activity.tab);
        assertFalse(d.activity.tabsOn);
        assertTrue(d.screen(), d.shows("Paste your code here"));
        assertEquals(-1, d.activity.pendingTab);
        // Ids are kept only for the calls and voicemail tabs, and only when they are ids.
        d.activity.tabFrom(tab("account").putExtra("call_id", "c123456"));
        assertEquals("", d.activity.pendingCallId);
        d.activity.tabFrom(tab("calls").putExtra("call_id", "../sign-out").putExtra("spam", true));
        assertEquals("", d.activity.pendingCallId);
        assertTrue(d.activity.pendingSpam);
        d.activity.tabFrom(tab("voicemail").putExtra("voicemail_id", "v1234"));
        assertEquals("v1234", d.activity.pendingVoicemailId);
        assertEquals(2, d.activity.pendingTab);
    }

    @Test
    public void tabsOverlaysAndBackFindTheirWayHome() {
        Drive d = paired();
        assertNull(d.activity.backCallback);
        d.tap("Calls");
        assertEquals(1, d.activity.tab);
        assertTrue(d.screen(), d.shows("Alex"));
        assertNotNull(d.activity.backCallback);
        // Tapping the tab in view loads it again.
        Drive.server.ring("+15555550188", "Hi, it's the pharmacy.");
        tapTab(d, 1);
        assertTrue(d.screen(), d.shows("(555) 555-0188"));
        // A call's page is pushed on the tab; Back pops it, then goes Home.
        d.tap("(555) 555-0188");
        assertTrue(d.screen(), d.shows("Back to calls"));
        d.back();
        assertTrue(d.screen(), d.shows("Alex"));
        d.back();
        assertEquals(0, d.activity.tab);
        assertEquals(View.VISIBLE, d.activity.scroll.getVisibility());
        assertNull(d.activity.backCallback);

        // An overlay over Home closes with Back; a tab tap closes it too.
        d.tap("Am I set up right?");
        assertTrue(d.activity.overlay instanceof CheckupScreen);
        d.back();
        assertNull(d.activity.overlay);
        assertTrue(d.screen(), d.shows("Connected to"));
        tapTab(d.tap("Am I set up right?"), 3);
        assertNull(d.activity.overlay);
        assertEquals(3, d.activity.tab);
        d.back();
        assertEquals(0, d.activity.tab);

        // The keyboard hides the tab bar while it is up.
        d.activity.frame.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700)).build());
        assertEquals(View.GONE, d.activity.tabBar.getVisibility());
        d.activity.frame.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(View.VISIBLE, d.activity.tabBar.getVisibility());

        // Back on Home leaves the app.
        d.back();
        assertTrue(d.activity.isFinishing());
    }
}
