package io.local.screener;

import android.media.MediaPlayer;

/**
 * Kind 1: a voice sample played to its end. The sample bar is stopped and its Runnable redraws the
 * Hear button.
 */
public final class SampleEndListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final UndoBar sample;

    public SampleEndListener(int kind, UndoBar sample) {
        this.kind = kind;
        this.sample = sample;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        UndoBar bar = this.sample;
        // stop() releases the player and deletes the file, so the button reads "Hear it" again.
        bar.stop();
        bar.onUndone.run();
    }
}
