package io.local.screener;

import android.view.View;

// Tab button of MainActivity.
final class TabClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int tabIndex;

    TabClickListener(MainActivity activity, int tabIndex) {
        this.activity = activity;
        this.tabIndex = tabIndex;
    }

    @Override public final void onClick(View v) {
        MainActivity a = this.activity;
        // The tab change is passed to askBeforeLeaving as a Runnable, not done here.
        a.askBeforeLeaving(new SelectTabRunnable(a, tabIndex));
    }
}
