package io.local.screener;

/**
 * kind 0 checks a link off the UI thread; any other value compares fingerprints. Both post
 * their result to the UI thread.
 */
public final class StringRunnable implements Runnable {
    public final int kind;
    public final String text;
    public final MainActivity owner;

    public StringRunnable(MainActivity owner, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        String str = this.text;
        MainActivity mainActivity = this.owner;
        switch (this.kind) {
            case 0: {
                Api.LinkReply connectLink = Api.connectLink("check", str);
                mainActivity.runOnUiThread(new ReportRunnable(mainActivity, str, connectLink, 3));
                return;
            }
            default: {
                Checker.reportAndAlert(mainActivity.getApplicationContext());
                // true when the current fingerprint no longer equals the str passed in.
                boolean changed = !str.equals(mainActivity.fingerprint());
                mainActivity.runOnUiThread(new MainActivityTask(mainActivity, changed, 1));
                return;
            }
        }
    }
}
