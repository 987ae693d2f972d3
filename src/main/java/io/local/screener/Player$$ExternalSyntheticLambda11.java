package io.local.screener;

import android.media.MediaPlayer;

/**
 * Kind 1: a voice sample played to its end. The sample bar is stopped and its Runnable redraws the
 * Hear button.
 */
public final /* synthetic */ class Player$$ExternalSyntheticLambda11 implements MediaPlayer.OnCompletionListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ UndoBar f$0;

    public /* synthetic */ Player$$ExternalSyntheticLambda11(int i, UndoBar undoBar) {
        this.$r8$classId = i;
        this.f$0 = undoBar;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        UndoBar bar = this.f$0;
        // stop() releases the player and deletes the file, so the button reads "Hear it" again.
        bar.stop();
        bar.onUndone.run();
    }
}
