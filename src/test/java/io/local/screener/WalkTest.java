package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The permission and role walk, and the forwarding-code walk, answered as Android answers. */
@RunWith(RobolectricTestRunner.class)
public class WalkTest {
    static final String CONTACTS_WHY = "Nexus reads your contacts", CALL_LOG_WHY = "Nexus reads your call history",
            ROLE_WHY = "This lets Nexus see who's calling", BATTERY_WHY = "Let Nexus run in the background";

    @Before
    public void fresh() {
        Drive.server();
        Drive.freshProcess();
    }

    /** Pairs by pasting a code on Home and leaves the hand-off for later. */
    static Drive paired(String code) {
        Drive d = new Drive();
        return d.type(null, code).tap("Connect").tap("Later");
    }

    /** The walk as Checkup's "Finish setup" starts it. */
    static Drive walk(Drive d) {
        return d.tap("Am I set up right?").tap("Finish setup");
    }

    /** The system's permission prompt for the walk is answered. */
    static void answer(Drive d, boolean grant) {
        assertEquals(2, shadowOf(d.activity).getLastRequestedPermission().requestCode);
        d.answer(grant);
    }

    /** The system's role prompt is answered. */
    static void answerRole(Drive d, boolean hold) {
        ShadowActivity.IntentForResult asked = shadowOf(d.activity).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        assertEquals(RoleManager.ROLE_CALL_SCREENING, asked.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        if (hold) shadowOf(d.activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        d.controller.pause();
        shadowOf(d.activity).receiveResult(asked.intent, hold ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        d.controller.resume();
        d.settle();
    }

    /** Another app (settings, the dialer) was in front and the user comes back. */
    static void comeBack(Drive d) {
        d.controller.pause().stop().restart().start().resume();
        d.settle();
    }

    static Intent started(Drive d) {
        return shadowOf(d.activity).getNextStartedActivity();
    }

    static void battery(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), allowed);
    }

    @Test
    public void permissionAndRoleWalkAsksEachInTurn() {
        Drive d = walk(paired(Drive.server.newPairingCode()));
        assertTrue(d.screen(), d.shows(CONTACTS_WHY));
        d.tap("Continue");
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(d.activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(d, true);
        assertTrue(d.screen(), d.shows(CALL_LOG_WHY));
        d.tap("Continue");
        assertFalse(d.screen(), d.shows(ROLE_WHY)); // the prompt is up, not cancelled
        answer(d, true);
        assertTrue(d.screen(), d.shows(ROLE_WHY));
        d.tap("Continue");
        answerRole(d, true);
        // Notifications are on, so the walk goes on to background use.
        assertTrue(d.screen(), d.shows(BATTERY_WHY));
        d.tap("Continue");
        Intent ask = started(d);
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", ask.getAction());
        assertEquals("package:io.local.screener", ask.getDataString());
        battery(true);
        comeBack(d);
        // Everything allowed: the walk ends and the checkup is shown again, now without the ask.
        assertFalse(Lang.walking(d.activity));
        assertNull(d.find("Finish setup"));
        assertTrue(d.screen(), d.shows("Am I set up right?"));
        d.back();
        assertTrue(d.screen(), d.shows("Contacts: allowed"));
        assertTrue(d.screen(), d.shows("Call history: allowed"));
        assertTrue(d.screen(), d.shows("Nexus is screening your calls."));
        assertTrue(d.screen(), d.shows("Background use: allowed"));
        assertEquals(0, Lang.p(d.activity).getInt("roleDeclines", -1));
    }

    @Test
    public void refusalsGoToSettingsAndNotNowIsNotAskedAgain() {
        Drive d = walk(paired(Drive.server.newPairingCode()));
        d.tap("Continue");
        // Refused at once, without a prompt the user could see: only Settings can change it now.
        answer(d, false);
        assertTrue(d.screen(), d.shows("In Settings, tap Permissions, then Contacts"));
        d.tap("Open Settings");
        Intent settings = started(d);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:io.local.screener", settings.getDataString());
        comeBack(d);
        // Refused in a prompt the user saw: the walk goes on.
        assertTrue(d.screen(), d.shows(CALL_LOG_WHY));
        d.tap("Continue");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        answer(d, false);
        assertTrue(d.screen(), d.shows(ROLE_WHY));
        d.tap("Continue");
        answerRole(d, false);
        assertEquals(1, Lang.p(d.activity).getInt("roleDeclines", 0));
        // Declined steps are not asked again in this walk.
        assertTrue(d.screen(), d.shows(BATTERY_WHY));
        d.tap("Not now");
        assertFalse(Lang.walking(d.activity));
        assertNull(d.activity.dialog);

        // A second decline of the role: from then on the walk sends the user to the default apps settings.
        walk(d.back());
        assertTrue(d.screen(), d.shows(CONTACTS_WHY));
        d.tap("Not now");
        d.tap("Not now");
        d.tap("Continue");
        answerRole(d, false);
        d.tap("Not now");
        walk(d.back());
        d.tap("Not now");
        d.tap("Not now");
        assertTrue(d.screen(), d.shows("In Settings, open Default apps"));
        d.tap("Open Settings");
        assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS", started(d).getAction());
    }

    /** A new member, no phone company picked yet, whose phone allows all but contacts; the walk is started and
     *  Android ends the app while the first question is up; the user opens it again within the half hour. */
    static Drive walkAfterRestart() {
        String code = Drive.server.newMemberPairingCode();
        Drive.server.carrier(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        battery(true);
        Drive d = walk(paired(code));
        assertTrue(d.screen(), d.shows(CONTACTS_WHY));
        assertNull(Lang.forwarding(d.activity));
        d = LaunchTest.relaunch(d, new Intent(Intent.ACTION_MAIN));
        assertTrue(d.screen(), d.shows(CONTACTS_WHY));
        return d;
    }

    /** Taps a dialog button and lets the window answer, without waiting for the work it starts. */
    static void press(Drive d, String button) {
        d.find(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void forwardingCodesAreFetchedDialledAndConfirmed() {
        Drive d = walkAfterRestart();
        press(d, "Not now");
        // Permissions settled, no codes yet: they are fetched while the member picks a phone company.
        assertTrue(d.screen(), d.shows("Getting your call forwarding codes"));
        Drive.server.carrier("northline");
        d.settle();
        assertTrue(d.screen(), d.shows("Forward your calls to Nexus"));
        String dial = Lang.forwarding(d.activity).steps.get(0).code;
        assertTrue(d.screen(), d.shows("Code: " + dial));
        d.tap("Continue");
        Intent dialer = started(d);
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        assertEquals(Rules.dialUri(dial), dialer.getDataString());
        assertTrue(Lang.p(d.activity).getBoolean("dialPending", false));
        comeBack(d);
        assertTrue(d.screen(), d.shows("Did it work?"));
        d.tap("Show the code again");
        assertTrue(d.screen(), d.shows("Code: " + dial));
        d.tap("Continue");
        assertEquals(Rules.dialUri(dial), started(d).getDataString());
        comeBack(d);
        d.tap("Yes");
        assertEquals(1, Lang.p(d.activity).getInt("forwardDone", 0));
        assertFalse(Lang.p(d.activity).getBoolean("dialPending", false));
        // Every code dialled: the walk ends and offers the test call.
        assertFalse(Lang.walking(d.activity));
        assertTrue(d.screen(), d.shows("Test your setup"));
        d.tap("Make a test call");
        assertTrue(d.activity.overlay instanceof SetupScreen);
    }

    @Test
    public void notNowStopsFetchingCodesAndACompanyWithoutCodesIsCalled() {
        Drive d = walkAfterRestart();
        press(d, "Not now");
        assertTrue(d.screen(), d.shows("Getting your call forwarding codes"));
        press(d, "Not now");
        assertFalse(Lang.walking(d.activity));
        assertFalse(d.screen(), d.shows("Getting your call forwarding codes"));
        // The member's phone company has no codes.
        Drive.server.carrier("other");
        d.settle();
        assertTrue(Lang.forwarding(d.activity).steps.isEmpty());
        assertNull(d.activity.dialog);

        d = walk(d);
        d = LaunchTest.relaunch(d, new Intent(Intent.ACTION_MAIN));
        d.tap("Not now");
        assertTrue(d.screen(), d.shows("Call your phone company and ask them to forward your calls to (555) 555-2"));
        d.tap("Go to the test");
        assertTrue(d.activity.overlay instanceof SetupScreen);
    }

    @Test
    public void aDialWaitingForAnAnswerIsAskedEvenAfterTheWalk() {
        Drive d = paired(Drive.server.newMemberPairingCode());
        assertFalse(Lang.walking(d.activity));
        // Left by a dial whose answer never came: the next start asks first.
        Lang.saveDialPending(d.activity, true);
        comeBack(d);
        assertTrue(d.screen(), d.shows("Did it work?"));
        d.tap("It didn't work");
        assertFalse(Lang.p(d.activity).getBoolean("dialPending", false));
        assertEquals(0, Lang.p(d.activity).getInt("forwardDone", 0));
        assertTrue(d.activity.overlay instanceof SetupScreen);
        assertNull(d.activity.dialog);
    }
}
