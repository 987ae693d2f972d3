package io.local.screener;

import android.content.Context;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

/**
 * The voicemail audio player: play, pause, back 10 seconds, a scrubber, a speed choice and the
 * louder and earpiece switches.
 *
 * <p>The audio is fetched from the server into the cache when play is first pressed; stopping
 * deletes that copy.
 */
public final class Player {

    public final MainActivity a;
    public final String id;
    public final int seconds;
    public final int playWords;
    public final LinearLayout view;
    public final Button button;
    public final SeekBar bar;
    public final TextView status;
    public final Button back;
    /**
     * One Runnable instance is kept so that removeCallbacks(tick) matches the one that was posted.
     * A new method reference each time would never be removed.
     */
    public final Runnable tick = this::update;

    public MediaPlayer mp;
    public File file;
    public boolean loading;
    public boolean stopped;
    public boolean dragging;
    public boolean earpiece;
    public float speed;
    public boolean louder;
    public final LinearLayout speeds;
    public final Button louderButton;
    public final Button earButton;
    public final TextView earHint;
    /** The loudness-boost audio effect (kept here so it frees cleanly on a re-open). */
    public LoudnessEnhancer enhancer;
    /** Whether Android's communication audio device is in use (released again on pause and stop). */
    public boolean routed;
    public final TextView problem;

    /** @param playWords string resource for the play button's label. */
    public Player(MainActivity a, String id, int seconds, int playWords) {
        this.a = a;
        this.id = id;
        this.seconds = seconds;
        this.playWords = playWords;

        view = new LinearLayout(a);
        view.setOrientation(LinearLayout.VERTICAL);

        /* The play handler reaches the views assigned after it through this reference. */
        final Player player = this;
        button = Ui.button(a, a.getString(playWords), 1, true, view -> {
            // Presses during the fetch are ignored, and the button is also disabled until the
            // result arrives.
            if (loading) {
                return;
            }
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.pause();
                    // The earpiece route is given back on every pause, and play() takes it again.
                    unroute();
                    player.button.setText(a.getString(playWords));
                } else {
                    play();
                    player.button.setText(a.getString(R.string.pause));
                    update();
                }
                return;
            }
            loading = true;
            // A stop left over from an earlier listen must not discard this new fetch.
            stopped = false;
            player.problem.setVisibility(View.GONE);
            player.status.setText(a.getString(R.string.getting_voicemail));
            player.button.setEnabled(false);
            /* Downloaded to a cache file, which MediaPlayer then reads. */
            final File target = new File(a.getCacheDir(), "voicemail-" + System.nanoTime() + ".audio");
            MemberApi.run(a, () -> {
                MemberApi.id(id);
                String path = "voicemails/" + id + "/audio";
                String token = MemberApi.token(a);
                try {
                    MemberApi.audioOnce(a, path, token, target);
                } catch (MemberApi.Problem e) {
                    /* A rejected token is forgotten and the fetch tried once more with a fresh one. */
                    if (e.status != 401) {
                        // Only a 401 is retried, and only once. A failure on the second try goes
                        // to the failure callback as it stands.
                        throw e;
                    }
                    MemberApi.forget(a, token);
                    MemberApi.audioOnce(a, path, MemberApi.token(a), target);
                }
                return target;
            }, (saved, failure) -> {
                loading = false;
                player.button.setEnabled(true);
                // stopped is checked before failure, so a stop or a pause during the fetch wins
                // over any error. The downloaded file is thrown away rather than left in the
                // cache.
                if (stopped) {
                    /* Stopped while the audio was still arriving: no player, no file. */
                    target.delete();
                    player.status.setText(idle());
                    return;
                }
                if (failure != null) {
                    player.problem.setText(failure.getMessage());
                    player.problem.setVisibility(View.VISIBLE);
                    player.status.setText(idle());
                    return;
                }
                // The file is kept only on success, so that stop() can delete it later.
                file = (File) saved;
                open((File) saved, 0, true);
            });
        });
        view.addView(button);

        bar = new SeekBar(a);
        bar.setMax(1000);
        bar.setMinimumHeight(Ui.dp(a, 48.0F));
        /* Tinted to the accent, with the track in the edge colour. */
        bar.setProgressTintList(ColorStateList.valueOf(a.getColor(R.color.nx_accent)));
        bar.setThumbTintList(ColorStateList.valueOf(a.getColor(R.color.nx_accent)));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(a.getColor(R.color.nx_edge)));
        bar.setContentDescription(a.getString(R.string.voicemail_position));
        bar.setEnabled(false);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // update() sets the progress itself, and that calls this listener with fromUser
                // false. Without this check every tick would seek to where playback already is.
                if (!fromUser || mp == null) {
                    return;
                }
                /* Progress runs from 0 to 1000 over the whole duration. */
                try {
                    int duration = mp.getDuration();
                    if (duration > 0) {
                        // The long cast keeps duration * progress from overflowing int. For
                        // example, a 90,000 ms track at progress 250 seeks to 22,500 ms.
                        mp.seekTo((int) ((long) duration * progress / 1000));
                        update();
                    }
                } catch (IllegalStateException e) {
                    /* Not prepared yet. */
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is held, update() leaves the bar alone so it does not jump under
                // the finger.
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                update();
            }
        });
        Ui.add(view, bar, 8);

        status = Ui.mute(a, idle());
        Ui.add(view, status, 0);

        back = Ui.button(a, a.getString(R.string.back_10_seconds), 2, true, view -> {
            if (mp != null) {
                try {
                    // The position is clamped at the start. Four seconds in, going back lands at
                    // 0.
                    mp.seekTo(Math.max(0, mp.getCurrentPosition() - 10_000));
                    update();
                } catch (IllegalStateException e) {
                    /* Not prepared yet. */
                }
            }
        });
        back.setEnabled(false);
        Ui.add(view, back, 10);

        /* A stored speed that is not one of Rules.SPEEDS falls back to normal speed. */
        speed = a.getSharedPreferences("player", Context.MODE_PRIVATE).getFloat("speed", 1f);
        {
            boolean known = false;
            // Floats are compared exactly. The stored value is only ever written from
            // Rules.SPEEDS, so a match is exact.
            for (float s : Rules.SPEEDS) {
                if (s == speed) {
                    known = true;
                }
            }
            if (!known) {
                speed = 1f;
            }
        }
        louder = a.getSharedPreferences("player", Context.MODE_PRIVATE).getBoolean("louder", false);

        Ui.add(view, Ui.label(a, a.getString(R.string.speed)), 14);
        speeds = new LinearLayout(a);
        speeds.setOrientation(LinearLayout.HORIZONTAL);
        Ui.add(view, speeds, 6);
        drawSpeeds();

        /* The louder and earpiece switches, side by side or stacked as the adaptive row decides. */
        {
            LinearLayout row = Ui.adaptiveRow(a);
            boolean vertical = row.getOrientation() == LinearLayout.VERTICAL;
            louderButton = Ui.button(a, "", 2, false, view -> {
                boolean next = !louder;
                louder = next;
                a.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putBoolean("louder", next).apply();
                drawToggles();
                applyLouder();
            });
            earButton = Ui.button(a, "", 2, false, view -> {
                /* The route is chosen when a track opens, so switching mid-listen re-opens it at
                 * the same spot. */
                earpiece = !earpiece;
                drawToggles();
                if (mp != null && file != null) {
                    int where = 0;
                    boolean was = false;
                    try {
                        where = mp.getCurrentPosition();
                        was = mp.isPlaying();
                    } catch (IllegalStateException e) {
                        /* Not prepared; open fresh. */
                    }
                    // This is the same teardown as stop(), but it keeps the file, the stopped flag
                    // and the UI. The same copy is then reopened.
                    this.view.removeCallbacks(tick);
                    if (enhancer != null) {
                        try {
                            enhancer.release();
                        } catch (RuntimeException e) {
                            /* Already freed. */
                        }
                        enhancer = null;
                    }
                    if (mp != null) {
                        try {
                            mp.release();
                        } catch (RuntimeException e) {
                        }
                        mp = null;
                    }
                    unroute();
                    // The reopen resumes at the saved position and plays only if the track was
                    // playing before.
                    open(file, where, was);
                }
            });
            /* Equal weights side by side; full width when stacked. */
            for (Button b : new Button[] { louderButton, earButton }) {
                LinearLayout.LayoutParams lp = vertical
                        ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                if (b == louderButton) {
                    int gap = Ui.dp(a, 8);
                    if (vertical) {
                        lp.bottomMargin = gap;
                    } else {
                        lp.rightMargin = gap;
                    }
                }
                row.addView(b, lp);
            }
            Ui.add(view, row, 10);
            earHint = Ui.mute(a, a.getString(R.string.earpiece_hint));
            earHint.setVisibility(View.GONE);
            Ui.add(view, earHint, 6);
            drawToggles();
        }

        problem = Ui.text(a, "", 17, Ui.sansBold(a), R.color.nx_bad);
        problem.setVisibility(View.GONE);
        Ui.add(view, problem, 6);
    }

    /** Pauses playback. */
    public final void pause() {
        if (loading) {
            // Pausing during the fetch cancels it. The result is deleted when it arrives, and the
            // next press downloads again.
            stopped = true;
            return;
        }
        if (mp != null && mp.isPlaying()) {
            mp.pause();
            button.setText(a.getString(playWords));
        }
        // This is called even when nothing is playing, since unroute() does nothing unless a route
        // is held.
        unroute();
    }

    public final String idle() {
        return Screen.length(0) + " / " + Screen.length(seconds);
    }

    public final void open(File file, int from, boolean playing) {
        try {
            // Callers release and null the previous player before this, so only one MediaPlayer
            // exists at a time.
            mp = new MediaPlayer();
            /* The earpiece route plays as voice communication, the speaker route as media. */
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(earpiece ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                            : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mp.setDataSource(file.getAbsolutePath());
            mp.setOnCompletionListener(completed -> {
                view.removeCallbacks(tick);
                unroute();
                button.setText(a.getString(playWords));
                bar.setProgress(1000);
                // When the player reports no duration, the stated length in seconds is shown
                // instead.
                int total = completed.getDuration() > 0 ? completed.getDuration() / 1000 : seconds;
                status.setText(Screen.length(total) + " / " + Screen.length(total));
                // This rewinds so the next press of play starts from the beginning. The tick was
                // already cancelled, so the full bar stays as it is.
                completed.seekTo(0);
            });
            mp.setOnErrorListener((failed, what, extra) -> {
                /* The report names the cause by its error code. */
                String kind = extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED ? "Unsupported"
                        : extra == MediaPlayer.MEDIA_ERROR_MALFORMED ? "Malformed"
                        : extra == MediaPlayer.MEDIA_ERROR_IO ? "IO"
                        : extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT ? "TimedOut"
                        : what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "ServerDied"
                        : "Unknown";
                Reporter.problem(a, "MediaPlayerError_" + kind, "activity", true);
                // stop() resets the status and the buttons, so the error message is shown after it
                // rather than before.
                stop();
                problem.setText(a.getString(R.string.cant_play));
                problem.setVisibility(View.VISIBLE);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener for this failure.
                return true;
            });
            mp.prepare();
            // This runs after prepare so the boost attaches to this player's audio session. Any
            // older enhancer was released with the older player.
            applyLouder();
            if (from > 0) {
                mp.seekTo(from);
            }
            bar.setEnabled(true);
            back.setEnabled(true);
            if (playing) {
                play();
                button.setText(a.getString(R.string.pause));
            } else {
                button.setText(a.getString(playWords));
            }
            update();
        } catch (Exception e) {
            /* Any failure to open or start shows the can't-play message instead. */
            Reporter.problem(a, "MediaPlayerStart_" + Reporter.kind(e), "activity", true);
            stop();
            problem.setText(a.getString(R.string.cant_play));
            problem.setVisibility(View.VISIBLE);
        }
    }

    /** Starts or resumes playback. */
    public final void play() {
        /* Earpiece playback needs communication mode; unroute() gives it back, and releases the
         * communication device, when playback pauses, ends or stops. */
        if (earpiece) {
            try {
                AudioManager audio = a.getSystemService(AudioManager.class);
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // routed is set right after the mode change, so unroute() restores normal mode
                // even if choosing the device throws.
                routed = true;
                /* On 31+ the earpiece is picked as the communication device; older versions
                 * turn the speakerphone off. */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    for (AudioDeviceInfo candidate : audio.getAvailableCommunicationDevices()) {
                        if (candidate.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            audio.setCommunicationDevice(candidate);
                            break;
                        }
                    }
                } else {
                    audio.setSpeakerphoneOn(false);
                }
            } catch (RuntimeException e) {
                /* A driver that refuses the route must still let the voicemail play. */
                Reporter.problem(a, "PlayerEarpiece_" + Reporter.kind(e), "activity", true);
            }
        }
        // Playback starts whether or not the earpiece route was granted.
        mp.start();
        // Speed is only applied while playing, so it has to follow start().
        applySpeed();
    }

    /** Returns the audio route and mode the earpiece override borrowed. Idempotent. */
    public final void unroute() {
        if (!routed) {
            return;
        }
        // The flag is cleared before the audio calls, so a refusal is not retried on every pause.
        routed = false;
        try {
            AudioManager audio = a.getSystemService(AudioManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice();
            }
            audio.setMode(AudioManager.MODE_NORMAL);
        } catch (RuntimeException e) {
            /* The audio service refused; nothing more to give back. */
        }
    }

    /**
     * Changes the speed with the pitch held, so voices keep their sound. Only applied while
     * playing; play() applies it again on start.
     */
    public final void applySpeed() {
        if (mp == null) {
            return;
        }
        try {
            // A nonzero speed set on a paused MediaPlayer starts playback, so a speed change while
            // paused is left for play() to apply.
            if (mp.isPlaying()) {
                mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed).setPitch(1f));
            }
        } catch (RuntimeException e) {
            /* Reported; playback goes on at its current speed. */
            Reporter.problem(a, "PlayerSpeed_" + Reporter.kind(e), "activity", true);
        }
    }

    /** One button per rate in Rules.SPEEDS. */
    public final void drawSpeeds() {
        speeds.removeAllViews();
        for (int i = 0; i < Rules.SPEEDS.length; i++) {
            final float option = Rules.SPEEDS[i];
            final boolean chosen = option == speed;
            Button choice = Ui.button(a, Rules.speedName(option),
                    chosen ? 1 : 2, false, view -> {
                speed = option;
                a.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putFloat("speed", speed).apply();
                drawSpeeds();
                applySpeed();
            });
            /* Marks the current rate. */
            choice.setSelected(chosen);
            /* The choice is spoken too, not only shown by colour. */
            choice.setContentDescription(a.getString(R.string.speed_choice,
                    Rules.speedName(option)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // There is no margin after the last rate, so the row ends flush.
            if (i < Rules.SPEEDS.length - 1) {
                lp.rightMargin = Ui.dp(a, 8);
            }
            speeds.addView(choice, lp);
        }
    }

    /** Labels both switches by their state, and shows the earpiece hint while the earpiece is on. */
    public final void drawToggles() {
        String louderWords = a.getString(R.string.louder);
        // The check mark shows the state on screen, and the content description speaks it.
        louderButton.setText((louder ? "\u2713 " : "") + louderWords);
        louderButton.setContentDescription(a.getString(R.string.louder_state,
                a.getString(louder ? R.string.state_on : R.string.state_off)));
        louderButton.setSelected(louder);
        style(louderButton, louder);
        earButton.setText(a.getString(earpiece ? R.string.use_speaker : R.string.use_earpiece));
        style(earButton, earpiece);
        earHint.setVisibility(earpiece ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps a toggle between the two Ui.button styles, sharing their background and text-colour
     * state lists instead of restating the colour resources.
     */
    public final void style(Button button, boolean lit) {
        // This throwaway button is built only to lend its background and text colours. It uses the
        // same style arguments the speed buttons use for chosen and unchosen.
        Button role = Ui.button(a, "", lit ? 1 : 2, false, null);
        button.setBackground(role.getBackground());
        button.setTextColor(role.getTextColors());
    }

    public final void applyLouder() {
        // Nothing is done with no player, or with the boost off and never created. Once an
        // enhancer exists, switching off sets its gain to 0 and disables it, and it is kept rather
        // than freed.
        if (mp == null || (!louder && enhancer == null)) {
            return;
        }
        try {
            if (enhancer == null) {
                enhancer = new LoudnessEnhancer(mp.getAudioSessionId());
            }
            // LoudnessEnhancer takes its gain in millibels, so 1000 is a 10 dB boost.
            enhancer.setTargetGain(louder ? 1000 : 0);
            enhancer.setEnabled(louder);
        } catch (RuntimeException e) {
            /* No boost on this device: the failure is reported and playback goes on without it. */
            Reporter.problem(a, "PlayerLouder_" + Reporter.kind(e), "activity", true);
            if (enhancer != null) {
                try {
                    enhancer.release();
                } catch (RuntimeException ignored) {
                }
                // Clearing the enhancer lets the next call try to create one again.
                enhancer = null;
            }
        }
    }

    /** Stops the audio and deletes the fetched copy. */
    public final void stop() {
        // This is set first so that a download still arriving is discarded.
        stopped = true;
        view.removeCallbacks(tick);
        if (enhancer != null) {
            try {
                enhancer.release();
            } catch (RuntimeException e) {
                /* Already freed. */
            }
            enhancer = null;
        }
        if (mp != null) {
            try {
                mp.release();
            } catch (RuntimeException e) {
                /* Released already; the file below still has to go. */
            }
            mp = null;
        }
        unroute();
        if (file != null) {
            file.delete();
            // Clearing the field makes a second stop() harmless.
            file = null;
        }
        button.setText(a.getString(playWords));
        bar.setProgress(0);
        bar.setEnabled(false);
        back.setEnabled(false);
        status.setText(idle());
    }

    public final void update() {
        // Any pending tick is removed first, so at most one is ever queued.
        view.removeCallbacks(tick);
        if (mp == null) {
            return;
        }
        try {
            int at = mp.getCurrentPosition();
            int total = mp.getDuration();
            if (total > 0 && !dragging) {
                // This is the reverse of the seek scale, done in long for the same reason. At
                // 30,000 ms of 120,000 ms the bar shows 250.
                bar.setProgress((int) ((long) at * 1000 / total));
            }
            // Before the duration is known, the stated length in seconds stands in as the total.
            status.setText(Screen.length(at / 1000) + " / " + Screen.length(total > 0 ? total / 1000 : seconds));
            if (mp.isPlaying()) {
                // Four refreshes a second while playing. A paused or finished player stops
                // rescheduling.
                view.postDelayed(tick, 250);
            }
        } catch (IllegalStateException e) {
            /* Released meanwhile; the next press starts over. */
        }
    }
}
