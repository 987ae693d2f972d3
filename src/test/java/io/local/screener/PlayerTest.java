/*
 * Tests the voicemail player: playback and seeking, speed and the Louder effect, routing to the
 * earpiece, and removal of the cached audio file. Robolectric's media player is replaced by Speeds
 * so the speed a Player sets can be read back. voicemailPage builds a member with one voicemail
 * whose shadowed media reports a one-minute length and opens its page. player, speed and cached
 * read the Player on tab 2, its speed and the cache files, and play advances the main looper so
 * the player's scheduled updates run.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The voicemail player, and its speed and cache rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.Speeds.class)
public class PlayerTest {
    /**
     * Unlike the other pairing tests, this one does not call Drive.server() here.
     */
    @Before
    public void fresh() {
        Drive.freshProcess();
    }

    /** The device's player, which also keeps the playback speed it is given. */
    @Implements(MediaPlayer.class)
    public static class Speeds extends ShadowMediaPlayer {
        /**
         * Starts at speed 1, so reading the speed before anything sets it gives 1×.
         */
        PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() { return params; }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) { params = p; }
    }

    /** A paired phone with one voicemail of a minute, its page open. */
    static Drive voicemailPage() {
        Drive d = CallsTest.member(1);
        // MediaInfo(60_000, 0) reports 60,000 ms of audio, which shows as 1:00, and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return d.tap("Voicemail").tap("(555) 301-0000");
    }

    static Player player(Drive d) {
        // Index 2 is the voicemail tab, the same index LaunchTest checks for VoicemailScreen.
        return ((VoicemailScreen) d.activity.screen(2)).player;
    }

    static float speed(Player p) {
        // Shadow.extract gets the Speeds shadow behind the player's MediaPlayer, whose params hold
        // the last speed set.
        return ((Speeds) Shadow.extract(p.mp)).params.getSpeed();
    }

    static File[] cached(Drive d) {
        return d.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("voicemail-"));
    }

    static void play(long ms) {
        // Moves the main looper's clock forward, so playback time passes and the player's posted
        // position updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playAVoicemail() {
        Drive d = CallsTest.member(1);
        AudioManager audio = d.activity.getSystemService(AudioManager.class);
        // With an earpiece among the communication devices, the player has a device it can switch
        // to.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        d.tap("Voicemail").tap("(555) 301-0000").tap("Play");
        Player p = player(d);
        File file = p.file;
        assertTrue(file.getName(), file.exists() && file.getName().matches("voicemail-\\d+\\.audio"));
        assertTrue(p.mp.isPlaying() && d.shows("Pause"));
        play(15_000);
        assertTrue(d.screen(), d.shows("0:15 / 1:00"));
        // Going back 10 seconds from 0:15 lands on 0:05.
        d.tap("Back 10 seconds");
        play(250);
        assertTrue(d.screen(), d.shows("0:05 / 1:00"));
        // A user-made bar change to 500 reads back as 0:30 of 1:00, halfway through the track.
        shadowOf(p.bar).getOnSeekBarChangeListener().onProgressChanged(p.bar, 500, true);
        play(250);
        assertTrue(d.screen(), d.shows("0:30 / 1:00"));
        d.tap("1.5\u00d7").tap("Louder");
        assertEquals(1.5f, speed(p), 0f);
        assertTrue(d.shows("\u2713 Louder") && p.enhancer.getEnabled());
        d.tap("Use earpiece");
        play(250);
        // Switching to the earpiece keeps playback running at the same position.
        assertTrue(d.screen(), p.mp.isPlaying() && d.shows("Use speaker") && d.shows("0:30 / 1:00"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        d.tap("Pause");
        // Pausing returns the audio mode to normal while the earpiece is still chosen.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(p.mp.isPlaying());
        d.tap("Back to voicemail");
        // Leaving the page deletes the cached file and releases the player, so its mp is null.
        assertFalse(file.exists());
        assertNull(p.mp);
        // Speed and louder are kept for the next voicemail; the earpiece is not.
        d.tap("(555) 301-0000");
        assertTrue(d.screen(), d.find("1.5\u00d7").isSelected() && d.shows("\u2713 Louder") && d.shows("Use earpiece"));
    }

    @Test
    public void speedOutsideTheListFallsBackAndWaitsForPlay() {
        Drive d = voicemailPage();
        // A saved speed of 3 is not one the page offers, so the page falls back to 1×.
        d.activity.getSharedPreferences("player", 0).edit().putFloat("speed", 3f).commit();
        d.tap("Back to voicemail").tap("(555) 301-0000");
        assertTrue(d.find("1\u00d7").isSelected());
        d.tap("Play").tap("Pause").tap("2\u00d7");
        Player p = player(d);
        // Set on a paused player, a speed would start it; it is applied when play is pressed.
        assertFalse(p.mp.isPlaying());
        // The player is paused at this point and still runs at 1×; the chosen 2× is held back
        // until Play.
        assertEquals(1f, speed(p), 0f);
        d.tap("Play");
        assertEquals(2f, speed(p), 0f);
    }

    @Test
    public void cachedAudioGoesWhenItCannotPlayOrTheFetchIsLeft() {
        Drive d = voicemailPage();
        // Audio the device cannot decode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        d.tap("Play");
        assertTrue(d.screen(), d.shows("Couldn't play this message."));
        assertEquals(0, cached(d).length);
        // Leaving the tab while the audio is still arriving throws the download away.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // performClick without settling leaves the fetch unfinished when Calls is tapped, so
        // leaving the tab happens while the audio is still arriving.
        d.find("Play").performClick();
        d.tap("Calls");
        assertEquals(0, cached(d).length);
        assertNull(player(d).mp);
        assertFalse(player(d).loading);
    }
}
