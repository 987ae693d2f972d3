package io.local.screener;

import android.content.Context;

/** Push registration; Api.registerFcm does the sending, by appconfig "fcmOn". */
public abstract class Push {
    /** At every start: refreshes the token with the server while push is on. */
    public static void register(Context context) {
        if (AppConfig.prefs(context).getBoolean("fcmOn", false)) Api.registerFcm(context);
    }

    /** Brings the server in line with the push setting, on or off. */
    public static void sync(Context context) {
        Api.registerFcm(context);
    }
}
