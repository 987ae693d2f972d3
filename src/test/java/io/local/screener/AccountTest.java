package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import server.Server;

/** Member sign-in, the Account tab, turning forwarding off and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** The seeded member's phone, paired by pasting its code on Home. */
    static Drive paired() {
        Drive.freshProcess();
        return new Drive().type(null, Drive.server.newPairingCode()).tap("Connect");
    }

    /** A new member's phone (its account may be changed or deleted without touching the others). */
    static Drive newMember() {
        Drive.freshProcess();
        return new Drive().type(null, Drive.server.newMemberPairingCode()).tap("Connect");
    }

    /** The seeded member with no session left and this phone's key replaced by a newer pairing: loads ask to sign in. */
    static Drive signedOut() {
        Drive d = paired();
        Session.clear(d.activity);
        Drive.server.newPairingCode();
        return d.tap("Account");
    }

    /** The screen the app started since the last look (the system's permission dialog aside), or null. */
    static Intent started(Drive d) {
        Intent found = null;
        for (Intent i; (i = shadowOf(d.activity).getNextStartedActivity()) != null; ) {
            if (!i.getAction().endsWith("REQUEST_PERMISSIONS")) found = i;
        }
        return found;
    }

    static void grantCalls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @Test
    public void signInWithTextedCode() {
        Drive d = signedOut();
        assertTrue(d.screen(), d.shows("Sign in to your account") && !d.shows("Signed in as"));
        d.type("Your cell phone number", "(555) 555-0123").tap("Text me a code");
        assertTrue(d.screen(), d.shows("If that number has an account, we texted it a code."));
        String code = Drive.server.lastCode();
        assertEquals(6, code.length());
        d.type("Type the code", code.equals("000000") ? "111111" : "000000");
        assertTrue(d.screen(), d.shows("That code is not right or has expired.") && !d.shows("Signed in as"));
        // Six digits check themselves; the failed load then runs again.
        d.type("Type the code", code);
        assertTrue(d.screen(), d.shows("Signed in as") && d.shows("Sam Rivera") && !d.shows("Sign in to your account"));
        assertFalse(Session.token(d.activity).isEmpty());
    }

    @Test
    public void signInWithEmailAndPassword() {
        Drive d = signedOut().tap("Use my password instead");
        d.type("Email", Server.EMAIL).tap("Sign in");
        assertTrue(d.screen(), d.shows("That email and password don't match.") && !d.shows("Signed in as"));
        d.type("Password", Server.PASSWORD).tap("Sign in");
        assertTrue(d.screen(), d.shows("Signed in as") && d.shows(Server.EMAIL));
        assertEquals(Server.EMAIL, Session.preferences(d.activity).getString("email", ""));
    }

    @Test
    public void memberApiSignsInWithTheKeyAndRetriesOnceWhenTheSessionIsGone() throws Exception {
        Drive d = paired();
        // A session the server no longer knows: the key signs in again and the request is repeated.
        Session.save(d.activity, "expired-session-token-0000", "", "", true);
        assertEquals("Sam Rivera", MemberApi.get(d.activity, "account").getString("name"));
        String fresh = Session.token(d.activity);
        assertNotEquals("expired-session-token-0000", fresh);
        // The same once the key is replaced too: the retry's sign-in is refused, which asks the member to sign in.
        Session.save(d.activity, "expired-session-token-0000", "", "", true);
        Drive.server.newPairingCode();
        try {
            MemberApi.get(d.activity, "account");
            fail();
        } catch (MemberApi.Problem p) {
            assertEquals("sign_in", p.code);
        }
        assertEquals("", Session.token(d.activity));
        // Not paired at all: no request is made.
        Lang.p(d.activity).edit().clear().commit();
        try {
            MemberApi.token(d.activity);
            fail();
        } catch (MemberApi.Problem p) {
            assertEquals("sign_in", p.code);
        }
    }

    @Test
    public void accountTabShowsTheMemberAndLinks() {
        Drive d = paired().tap("Account");
        for (String s : new String[] {"Signed in as", "Sam Rivera", Server.EMAIL, "(555) 555-0123", "Northline Mobile",
                "Active", "Eastern", "Turning call forwarding off", "Version 1.0 (1)", "Delete my account"}) {
            assertTrue(s + "\n" + d.screen(), d.shows(s));
        }
        d.tap("My settings");
        assertTrue(d.screen(), d.activity.overlay instanceof SettingsScreen && d.shows("Time zone and language"));
        d.back();
        assertNull(d.activity.overlay);
        d.tap("Am I set up right?");
        assertTrue(d.activity.overlay instanceof CheckupScreen);
    }

    @Test
    public void turnForwardingOffFromAccount() {
        Drive d = paired().tap("Account").tap("Turning call forwarding off");
        assertTrue(d.screen(), d.shows("*73") && d.shows("Your phone company's voicemail will answer missed calls again."));
        grantCalls();
        d.tap("Dial this code");
        Intent call = started(d);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:*73", call.getDataString());
    }

    @Test
    public void dialerCallsWhenAllowedElseAsksElseFillsTheDialer() {
        Drive d = paired();
        int[] ran = {0};
        Runnable after = () -> ran[0]++;
        // Not allowed and never asked: ask first; allowed then, the code is called.
        Dialer.dial(d.activity, "*73", after, null);
        d.settle();
        assertNull(started(d));
        d.tap("Continue").answer(true);
        assertEquals(Intent.ACTION_CALL, started(d).getAction());
        // A code with '#' always goes to the dialer, filled in.
        Dialer.dial(d.activity, "##004#", after, null);
        Intent fill = started(d);
        assertEquals(Intent.ACTION_DIAL, fill.getAction());
        assertEquals("tel:%23%23004%23", fill.getDataString());
        // Denied once asked: the dialer, without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        Dialer.dial(d.activity, "*73", after, null);
        assertEquals(Intent.ACTION_DIAL, started(d).getAction());
        assertEquals(3, ran[0]);
        // Not a forwarding code: nothing starts, the member is told.
        Dialer.dial(d.activity, "123", after, null);
        assertNull(started(d));
        assertEquals(d.activity.getString(R.string.couldnt_dial), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ran[0]);
    }

    @Test
    public void dialerNotNowFillsTheDialer() {
        Drive d = paired();
        Dialer.dial(d.activity, "*73", () -> { }, null);
        d.settle();
        d.tap("Not now");
        assertEquals(Intent.ACTION_DIAL, started(d).getAction());
        assertTrue(shadowOf(d.activity).getLastRequestedPermission() == null);
        Drive.freshProcess();
    }

    @Test
    public void deleteWithPasswordAfterTurningForwardingOff() {
        Drive d = newMember();
        grantCalls();
        d.tap("Account").tap("Delete my account");
        assertTrue(d.screen(), d.shows("First, turn off call forwarding") && d.shows("*73"));
        d.tap("Dial this code");
        assertEquals(Intent.ACTION_CALL, started(d).getAction());
        // Back from the call screen.
        d.controller.pause().resume();
        d.settle();
        assertTrue(d.screen(), d.shows("Did it work?"));
        d.tap("Yes").tap("Next: delete my account");
        String ask = "Type your password to delete your account.";
        d.tap("Delete my account");
        assertEquals(d.screen(), 2, Collections.frequency(d.texts(), ask));
        assertNull(d.activity.dialog);
        d.type("Password", "not-it").tap("Delete my account").tap("Delete my account");
        assertTrue(d.screen(), d.shows("That password is not right."));
        d.type("Password", Server.PASSWORD).tap("Delete my account");
        assertTrue(d.screen(), d.shows("Delete your account? This can't be undone."));
        d.tap("Delete my account");
        assertTrue(d.screen(), d.shows("Your account was deleted.") && d.shows("Call forwarding is already off."));
        assertEquals("", Session.token(d.activity));
        d.tap("Done");
        assertTrue(d.screen(), d.shows("Turn off call forwarding now") && d.shows("*73"));
    }

    @Test
    public void deleteWithTextedCodeKeepsTheCodesForHome() {
        Drive d = newMember().tap("Account").tap("Delete my account").tap("Skip this step");
        d.tap("Text me a code instead").tap("Text me a code");
        assertTrue(d.screen(), d.shows("Type the code we texted you to delete your account."));
        d.type("Type the code", Drive.server.lastCode()).tap("Delete my account").tap("Delete my account");
        assertTrue(d.screen(), d.shows("Your account was deleted.") && d.shows("Turn off call forwarding now"));
        assertTrue(Lang.p(d.activity).getString("offCodes", "").contains("*73"));
        grantCalls();
        d.tap("Dial this code");
        assertEquals("tel:*73", started(d).getDataString());
    }
}
