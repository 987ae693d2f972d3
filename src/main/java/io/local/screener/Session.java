package io.local.screener;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The member session: the bearer token of the Member API and the cached member ("name", "email",
 * "has_password"), all in the "member" preferences file.
 */
public abstract class Session {
    /** Opened from the application context, so every caller reaches the same file. */
    public static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("member", Context.MODE_PRIVATE);
    }

    /** The bearer token, or "" when no one is signed in. */
    public static String token(Context context) {
        return preferences(context).getString("token", "");
    }

    /** Stores a sign-in result; commit writes it before the token is used. */
    public static void save(Context context, String token, String name, String email, boolean hasPassword) {
        preferences(context).edit()
                .putString("token", token)
                .putString("name", name)
                .putString("email", email)
                .putBoolean("has_password", hasPassword)
                .commit();
    }

    /** Forgets the token and the cached member. */
    public static void clear(Context context) {
        preferences(context).edit().clear().commit();
    }
}
