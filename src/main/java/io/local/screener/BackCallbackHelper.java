package io.local.screener;

import android.window.OnBackInvokedDispatcher;

/**
 * Abstract with only a static method, so it is used without creating an instance.
 */
public abstract class BackCallbackHelper {
    // Registers the back callback at the default priority.
    public static void registerBackCallback(OnBackInvokedDispatcher d,
                                            BackInvokedCallback cb) {
        d.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
    }
}
