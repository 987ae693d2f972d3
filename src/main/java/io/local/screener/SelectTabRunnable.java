package io.local.screener;

// Selects a tab of MainActivity.
final class SelectTabRunnable implements Runnable {
    private final MainActivity activity;
    private final int tabIndex;

    SelectTabRunnable(MainActivity activity, int tabIndex) {
        this.activity = activity;
        this.tabIndex = tabIndex;
    }

    @Override public final void run() {
        // Selects the tab index fixed when this runnable was built.
        activity.selectTab(tabIndex);
    }
}
