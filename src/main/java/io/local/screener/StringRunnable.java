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
        String text = this.text;
        MainActivity mainActivity = this.owner;
        switch (this.kind) {
            case 0: {
                Api.LinkReply connectLink = Api.connectLink("check", text);
                mainActivity.runOnUiThread(new ReportRunnable(mainActivity, text, connectLink, 3));
                return;
            }
            default: {
                Checker.reportAndAlert(mainActivity.getApplicationContext());
                // true when the current fingerprint no longer equals the text passed in.
                boolean changed = !text.equals(mainActivity.fingerprint());
                mainActivity.runOnUiThread(new MainActivityTask(mainActivity, changed, 1));
                return;
            }
        }
    }
}
