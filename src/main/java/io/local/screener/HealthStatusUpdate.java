package io.local.screener;

import android.widget.TextView;

// Shows the health check result on MainActivity.
final class HealthStatusUpdate implements Runnable {
    private final MainActivity activity;
    private final TextView view;
    private final boolean ok;
    private final boolean warnFlag;
    private final boolean forceShow;

    HealthStatusUpdate(MainActivity activity, TextView view, boolean ok, boolean warnFlag, boolean forceShow) {
        this.activity = activity;
        this.view = view;
        this.ok = ok;
        this.warnFlag = warnFlag;
        this.forceShow = forceShow;
    }

    @Override public final void run() {
        MainActivity a = this.activity;
        // The result may arrive after the activity is destroyed.
        if (a.isDestroyed()) return;
        view.setText((ok ? "✓ " : "! ")
                + a.getString(ok ? R.string.health_ok : R.string.health_down));
        view.setTextColor(a.getColor(ok ? R.color.nx_ok : R.color.nx_warn));
        view.setTypeface(Ui.sansBold(a));
        // Text and colour are set first. show then runs only if no language redraw happened and
        // warnFlag or forceShow is set.
        if (a.resumed) {
            if (a.redrawForLanguage()) return;
        }
        if (warnFlag || forceShow) a.show();
    }
}
