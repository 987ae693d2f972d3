package io.local.screener;

import android.Manifest;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.FirebaseInstallationsException;
import com.google.firebase.installations.local.AutoValue_PersistedInstallationEntry;

import java.io.IOException;
import java.util.Iterator;

// Work posted by MainActivity: kind 0 asks for notifications, kind 1 redraws the screen,
// any other kind refreshes a Firebase installation.
final class MainActivityTask implements Runnable {
    private final int kind;
    private final Object target;
    private final boolean flag;

    /**
     * This constructor always builds the installation refresh kind, with force off.
     */
    MainActivityTask(FirebaseInstallations target) {
        this.kind = 2;
        this.target = target;
        this.flag = false;
    }

    MainActivityTask(MainActivity target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
            MainActivity m = (MainActivity) target;
            Lang.markAsked(m, Manifest.permission.POST_NOTIFICATIONS);
            m.askingPermission = Manifest.permission.POST_NOTIFICATIONS;
            m.askingWhy = m.getString(R.string.alerts_why);
            m.couldExplainBefore = flag;
            // elapsedRealtime ignores wall-clock changes, so the time since asking can be
            // measured.
            m.askedAt = SystemClock.elapsedRealtime();
            // Request code 2 is also used by PermissionOrLinkRunnable, so results from both arrive
            // under one code.
            m.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
            break;
        }
            case 1: {
            MainActivity m = (MainActivity) target;
            // Posted work can run after the activity is destroyed and then does nothing.
            if (m.isDestroyed()) break;
            // When resumed and a language redraw happened, show is skipped even if flag is set.
            if (m.resumed && m.redrawForLanguage()) break;
            if (flag) m.show();
            break;
        }
            default: {
            FirebaseInstallations f = (FirebaseInstallations) target;
            boolean force = flag;
            Object lock = FirebaseInstallations.lockGenerateFid;
            AutoValue_PersistedInstallationEntry prefs;
            // The read and the write below hold lockGenerateFid, but the server call between them
            // runs without it.
            synchronized (lock) {
                FirebaseApp app = f.firebaseApp;
                // Stops here if the Firebase app was deleted, before storage is touched.
                app.checkNotDeleted();
                Ui.Page page = Ui.Page.acquire(app.applicationContext);
                try {
                    prefs = f.persistedInstallation.readPersistedInstallationEntryValue();
                } finally {
                    // acquire can give null, so the page is released only when one was obtained.
                    if (page != null) {
                        page.releaseAndClose();
                    }
                }
            }
            AutoValue_PersistedInstallationEntry updatedPrefs;
            try {
                // Statuses 5 and 3 register again; otherwise the token is refreshed when forced or expired.
                if (prefs.registrationStatus == 5 || prefs.registrationStatus == 3) {
                    updatedPrefs = f.registerFidWithServer(prefs);
                } else if (force || f.utils.isAuthTokenExpired(prefs)) {
                    updatedPrefs = f.fetchAuthTokenFromServer(prefs);
                } else {
                    // Nothing to refresh: nothing is stored and no listener is called.
                    return;
                }
            } catch (FirebaseInstallationsException e) {
                // A server failure goes to the listeners and the stored entry stays unchanged.
                f.triggerOnException(e);
                return;
            }
            synchronized (lock) {
                FirebaseApp app = f.firebaseApp;
                app.checkNotDeleted();
                Ui.Page page = Ui.Page.acquire(app.applicationContext);
                try {
                    f.persistedInstallation.insertOrUpdatePersistedInstallationEntry(updatedPrefs);
                } finally {
                    if (page != null) {
                        page.releaseAndClose();
                    }
                }
            }
            synchronized (f) {
                if (f.fidListeners.size() != 0
                        && !TextUtils.equals(prefs.firebaseInstallationId, updatedPrefs.firebaseInstallationId)) {
                    Iterator iterator = f.fidListeners.iterator();
                    if (iterator.hasNext()) {
                        Helpers.requireNull(iterator.next());
                        throw null;
                    }
                }
            }
            // Only status 4 caches the installation ID.
            if (updatedPrefs.registrationStatus == 4) {
                String cachedFid = updatedPrefs.firebaseInstallationId;
                synchronized (f) {
                    f.cachedFid = cachedFid;
                }
            }
            // Status 5 reports a FirebaseInstallationsException, 1 and 2 an IOException asking to
            // retry, and any other status reaches listeners as a state.
            int status = updatedPrefs.registrationStatus;
            if (status == 5) {
                f.triggerOnException(new FirebaseInstallationsException());
            } else if (status != 2 && status != 1) {
                f.triggerOnStateReached(updatedPrefs);
            } else {
                f.triggerOnException(new IOException("Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."));
            }
            break;
        }
        }
    }
}
