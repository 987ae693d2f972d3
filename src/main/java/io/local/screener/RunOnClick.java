package io.local.screener;

import android.view.View;

/** Runs one bound Runnable when its view is tapped; {@code kind} only tells
 *  the call sites apart.
 */
public final class RunOnClick implements View.OnClickListener {
    private final int kind;
    private final Runnable go;

    public RunOnClick(int kind, Runnable go) {
        this.kind = kind;
        this.go = go;
    }

    @Override
    public void onClick(View v) {
        // Every kind takes this same path; only `go` decides what happens.
        go.run();
    }
}
