package io.local.screener;

import android.graphics.Rect;
import android.view.View;

/**
 * A Runnable bound to one view; the id given to the constructor picks what it does with it:
 * 5 brings the view on screen, 7 rebuilds a settings card.
 */
public final class ViewRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ViewRunnable(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 5: {
                View view = this.view;
                // The whole view is asked for; a ScrollView above it scrolls just far enough to
                // show it.
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
                return;
            }
            default:
                // Kind 7: runs the action section() stored in the card's tag.
                SettingsScreen.redraw(this.view);
                return;
        }
    }
}
