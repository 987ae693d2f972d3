/*
 * Copies the window's system-bar, cutout and keyboard insets into the activity's five inset
 * fields, asks the activity to repad, and then consumes the insets.
 */
package io.local.screener;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity owner;

    public InsetsListener(MainActivity mainActivity) {
        this.owner = mainActivity;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        MainActivity mainActivity = this.owner;
        // API 30+ reads typed insets; older versions use the system window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Querying the bar and cutout types together returns their union, so on each side the
            // larger of the two insets is stored.
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            mainActivity.insetLeft = insets.left;
            mainActivity.insetTop = insets.top;
            mainActivity.insetRight = insets.right;
            mainActivity.insetBottom = insets.bottom;
            // The keyboard height is stored apart from insetBottom.
            mainActivity.insetIme = windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
        } else {
            mainActivity.insetLeft = windowInsets.getSystemWindowInsetLeft();
            mainActivity.insetTop = windowInsets.getSystemWindowInsetTop();
            mainActivity.insetRight = windowInsets.getSystemWindowInsetRight();
            mainActivity.insetBottom = windowInsets.getSystemWindowInsetBottom();
            // Before API 30 the keyboard height is not read and is stored as 0.
            mainActivity.insetIme = 0;
        }
        // Runs only after all five inset fields are updated.
        mainActivity.padForInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return WindowInsets.CONSUMED;
        }
        // Pre-30 equivalent of returning CONSUMED.
        return windowInsets.consumeSystemWindowInsets();
    }
}
