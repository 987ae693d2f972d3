package io.local.screener;

import android.graphics.Rect;
import android.view.View;

/**
 * A Runnable bound to one view; the id given to the constructor picks what it does with it:
 * 5 brings the view on screen, 7 rebuilds a settings card.
 */
public final /* synthetic */ class Player$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ View f$0;

    public /* synthetic */ Player$$ExternalSyntheticLambda3(int i, View view) {
        this.$r8$classId = i;
        this.f$0 = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 5: {
                View view = this.f$0;
                // The whole view is asked for; a ScrollView above it scrolls just far enough to
                // show it.
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()));
                return;
            }
            default:
                // Kind 7: runs the action section() stored in the card's tag.
                SettingsScreen.redraw(this.f$0);
                return;
        }
    }
}
