package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.ParcelableCall;
import android.telecom.TelecomManager;

import com.android.internal.telecom.ICallScreeningAdapter;
import com.android.internal.telecom.ICallScreeningService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call-screening service, bound and handed calls the way telecom does it. */
@RunWith(RobolectricTestRunner.class)
public class ScreeningTest {
    /** Each answer telecom got: the call id and the response. */
    final List<Object[]> answers = new ArrayList<>();

    @Before
    public void fresh() {
        Drive.freshProcess();
    }

    /** Telecom binds the service and hands it one call; the main looper then runs onScreenCall. */
    void screen(Drive d, String id, String number, int direction) throws Exception {
        Screening service = Robolectric.buildService(Screening.class).create().get();
        ICallScreeningService binder = ICallScreeningService.Stub.asInterface(
                service.onBind(new Intent(CallScreeningService.SERVICE_INTERFACE)));
        ParcelableCall call = new ParcelableCall.ParcelableCallBuilder().setId(id).setState(Call.STATE_RINGING)
                .setHandle(number == null ? null : Uri.fromParts("tel", number, null))
                .setHandlePresentation(number == null ? TelecomManager.PRESENTATION_RESTRICTED
                        : TelecomManager.PRESENTATION_ALLOWED)
                .setCallDirection(direction).setCreationTimeMillis(System.currentTimeMillis())
                .setCannedSmsResponses(List.of()).setChildCallIds(List.of()).setConferenceableCallIds(List.of())
                .createParcelableCall();
        binder.screenCall(new ICallScreeningAdapter.Stub() {
            @Override
            public void onScreeningResponse(String callId, ComponentName who, CallScreeningService.ParcelableCallResponse r) {
                answers.add(new Object[] {callId, r});
            }
        }, call);
        d.settle();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The events spooled for the next report, as kind: detail. */
    static List<String> events() throws Exception {
        JSONArray a = new JSONArray(Lang.p(app()).getString("events", "[]"));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).getString("kind") + ": " + a.getJSONObject(i).getString("detail"));
        return out;
    }

    /** Telecom was answered for this call, and each answer lets it ring as usual (for a call going out telecom
     *  also answers itself). */
    void letRing(String id) {
        assertFalse(answers.isEmpty());
        for (Object[] a : answers) {
            assertEquals(id, a[0]);
            CallScreeningService.ParcelableCallResponse r = (CallScreeningService.ParcelableCallResponse) a[1];
            // Telecom's own answer carries no response, which lets the call through.
            assertFalse(r != null && (r.shouldDisallowCall() || r.shouldRejectCall() || r.shouldSilenceCall()
                    || r.shouldSkipCallLog()));
        }
    }

    @Test
    public void anIncomingCallRingsIsNotedAndShowsInCalls() throws Exception {
        Drive d = CheckerTest.paired();
        screen(d, "tc1", "+15555550144", Call.Details.DIRECTION_INCOMING);
        letRing("tc1");
        assertEquals(List.of("call: unknown, noted"), events());
        JobScheduler js = app().getSystemService(JobScheduler.class);
        assertNotNull("a check after 45 s", js.getPendingJob(2));
        assertNotNull("a check after 320 s", js.getPendingJob(3));
        assertTrue(Reporter.prefs(app()).getLong("screenTo", 0) >= Reporter.prefs(app()).getLong("screenFrom", 1));

        d.tap("Calls");
        assertTrue(d.screen(), d.shows("(555) 555-0144"));
    }

    @Test
    public void outgoingWithheldAndRefusedCalls() throws Exception {
        Drive d = CheckerTest.paired();
        screen(d, "out1", "+15555550145", Call.Details.DIRECTION_OUTGOING);
        letRing("out1"); // going out: allowed, nothing noted and no checks
        assertEquals(List.of(), events());
        assertNull(app().getSystemService(JobScheduler.class).getPendingJob(2));

        answers.clear();
        screen(d, "hid1", null, Call.Details.DIRECTION_INCOMING);
        letRing("hid1");
        assertEquals(List.of("call: withheld, noted"), events());

        Drive.server.newPairingCode(); // the phone was paired again elsewhere: this key is refused, with no retry
        answers.clear();
        screen(d, "tc2", "+15555550146", Call.Details.DIRECTION_INCOMING);
        letRing("tc2");
        assertEquals(List.of("call: withheld, noted", "call: unknown, not noted (http 401)"), events());
    }
}
