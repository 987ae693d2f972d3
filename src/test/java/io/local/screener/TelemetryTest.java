package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Push registration, usage events, crash and error reports, and the app config. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    @Before
    public void fresh() {
        Drive.server();
        Drive.freshProcess();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the server got under this name so far. */
    static JSONArray received(String what) throws Exception {
        return new JSONArray(Drive.server.received(what));
    }

    /** Waits for the app's own threads (sends run on them) to finish. */
    static void quiet() throws InterruptedException {
        Thread.sleep(50);
        while (Drive.working()) Thread.sleep(20);
    }

    /** The usage events in the batches the server got from index from on. */
    static int eventsSince(int from) throws Exception {
        JSONArray batches = received("usage");
        int n = 0;
        for (int i = from; i < batches.length(); i++) n += batches.getJSONObject(i).getJSONArray("events").length();
        return n;
    }

    @Test
    public void pushIsRegisteredOnceTheConfigTurnsItOn() {
        CheckerTest.paired(); // the start fetched the config, which has push on
        assertTrue(AppConfig.prefs(app()).getBoolean("fcmOn", false));
        Drive.freshProcess();
        new Drive(); // the next start registers this phone's token
        assertFalse(Drive.server.pushToken().isEmpty());
    }

    @Test
    public void usageIsSentOnlyOnceTheServerSwitchesItOn() throws Exception {
        Drive d = new Drive();
        d.tap("Sign in"); // screens before pairing are not counted: usage is off
        d.back();
        assertFalse(app().getSharedPreferences("usage", 0).getBoolean("on", false));
        d.type(null, Drive.server.newPairingCode());
        d.tap("Connect"); // the report switches usage on
        int before = received("usage").length();
        d.tap("Calls");
        d.tap("Voicemail");
        assertEquals(before, received("usage").length()); // a few events wait for a batch
        d.controller.pause().stop(); // leaving the app sends what waits
        quiet();
        JSONArray batches = received("usage");
        assertEquals(before + 1, batches.length());
        JSONObject batch = batches.getJSONObject(before);
        assertEquals("android", batch.getString("platform"));
        assertEquals(1, batch.getInt("app_version"));
        String events = batch.getJSONArray("events").toString();
        assertTrue(events, events.contains("{\"name\":\"screen\",\"screen\":\"calls\"}"));
        assertTrue(events, events.contains("{\"name\":\"screen\",\"screen\":\"voicemail\"}"));
        assertFalse(events, events.contains("website"));
    }

    @Test
    public void usageBatchesHoldFiftyAndGoWhenFullOrOldAndSpacedApart() throws Exception {
        Usage.setOn(app(), true); // not paired: sends are six minutes apart
        int from = received("usage").length();
        for (int i = 0; i < 49; i++) Usage.add(app(), Usage.event("forward_on", null, null, null));
        quiet();
        assertEquals(0, eventsSince(from));
        Usage.add(app(), Usage.event("forward_on", null, null, null)); // the 50th fills a batch
        quiet();
        assertEquals(50, eventsSince(from));

        for (int i = 0; i < 51; i++) Usage.add(app(), Usage.event("forward_off", null, null, null));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        Usage.add(app(), Usage.event("forward_off", null, null, null));
        quiet();
        assertEquals(50, eventsSince(from)); // full, but the last send was five minutes ago
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Usage.add(app(), Usage.event("forward_off", null, null, null));
        quiet();
        assertEquals(100, eventsSince(from)); // one batch of fifty; three wait
        assertEquals(3, Usage.queue.size());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        Usage.add(app(), Usage.event("not_a_name", null, null, null)); // nothing outside the vocabulary
        Usage.send(app(), false); // three minutes old: they go
        quiet();
        assertEquals(103, eventsSince(from));

        Usage.add(app(), Usage.event("forward_on", null, null, null));
        Usage.setOn(app(), false); // off clears the queue and stops recording
        Usage.add(app(), Usage.event("forward_on", null, null, null));
        assertEquals(0, Usage.queue.size());
    }

    @Test
    public void aCrashIsRecordedAndSentAtTheNextStart() throws Exception {
        CheckerTest.paired();
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "check");
        crash.start();
        crash.join();
        JSONArray pending = Reporter.pending(app());
        assertEquals(1, pending.length());
        assertEquals("checker", pending.getJSONObject(0).getString("component"));
        assertTrue(Lang.p(app()).getString("events", "").contains("\"kind\":\"crash\""));

        int from = received("errors").length();
        Drive.freshProcess();
        new Drive(); // the next start sends it
        JSONArray sent = received("errors");
        assertEquals(from + 1, sent.length());
        JSONObject body = sent.getJSONObject(from);
        assertEquals("android", body.getString("platform"));
        JSONObject r = body.getJSONArray("reports").getJSONObject(0);
        assertEquals("IllegalStateException", r.getString("kind"));
        assertFalse(r.getBoolean("handled"));
        assertEquals("site", r.getString("flavor"));
        assertEquals("1.23", r.getString("dist"));
        assertFalse(r.has("at")); // the local stamp stays on the phone
        assertTrue(r.toString(), r.getJSONArray("frames").getJSONObject(0).getString("function").startsWith("TelemetryTest."));
        assertEquals(0, Reporter.pending(app()).length());
    }

    @Test
    public void onlyGatewayErrorsAreReported() throws Exception {
        int from = received("errors").length();
        for (int code : new int[] {400, 401, 404, 429, 500, 502, 503, 504}) Reporter.httpStatus(app(), code);
        quiet();
        Set<String> kinds = new HashSet<>();
        JSONArray sent = received("errors");
        for (int i = from; i < sent.length(); i++) {
            JSONArray reports = sent.getJSONObject(i).getJSONArray("reports");
            for (int j = 0; j < reports.length(); j++) kinds.add(reports.getJSONObject(j).getString("kind"));
        }
        JSONArray pending = Reporter.pending(app());
        for (int i = 0; i < pending.length(); i++) kinds.add(pending.getJSONObject(i).getString("kind"));
        assertEquals(Set.of("Http_502", "Http_503", "Http_504"), kinds);
    }

    @Test
    public void theConfigIsKeptAndRefreshedInItsUnchangedForm() throws Exception {
        int from = received("config").length();
        Drive d = new Drive(); // the start fetches it in full
        assertEquals(from + 1, received("config").length());
        assertEquals("", received("config").getString(from));
        String version = AppConfig.get(app()).getString("version");
        String stored = AppConfig.prefs(app()).getString("answer", "");
        assertTrue(d.screen(), d.shows("We answer within a day."));

        d.controller.pause().resume(); // fresh: not asked again
        d.settle();
        assertEquals(from + 1, received("config").length());

        long at = AppConfig.prefs(app()).getLong("at", 0);
        AppConfig.prefs(app()).edit().putLong("at", at - 3_601_000).commit(); // an hour later
        Drive.freshProcess();
        d.controller.pause().resume();
        d.settle();
        assertEquals(from + 2, received("config").length());
        assertEquals(version, received("config").getString(from + 1)); // asked with the kept version
        assertEquals(stored, AppConfig.prefs(app()).getString("answer", "")); // the unchanged answer keeps it
        assertTrue(AppConfig.prefs(app()).getLong("at", 0) >= at);
        assertEquals(version, AppConfig.get(app()).getString("version"));
    }
}
