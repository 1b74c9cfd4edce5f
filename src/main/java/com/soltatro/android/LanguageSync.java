/*
 * Keeps the app language and the account's server-side language in step, running at most one
 * request at a time on a single background thread. If a local change is pending, a request pushes
 * the chosen locale; otherwise it pulls the server's locale. The answer is applied on the main
 * thread: a confirmed push marks the account synchronized, and a pull returning a differing
 * explicit choice switches the app language and recreates the activity. Static state guarded by
 * the class lock limits unforced checks for the same account to one per minute. It also records a
 * forced call made during a run, so that call is replayed afterwards.
 */
package com.soltatro.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class LanguageSync {
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static boolean running;
    private static boolean rerun;
    private static long checkedAt;
    /**
     * Most recent activity to call, held weakly so a finished activity can be collected; replays
     * and toasts prefer it over the requesting one.
     */
    private static WeakReference<MainActivity> latestOwner = new WeakReference<>(null);
    private static String checkedAccount = "";
    /**
     * Account-and-locale token of the last failed push already toasted, so repeat failures for the
     * same pair toast once.
     */
    private static String reportedFailure = "";

    static synchronized void request(MainActivity activity, boolean force) {
        latestOwner = new WeakReference<>(activity);
        if (activity.api == null || !activity.api.canResumeSession()) return;
        if (running) {
            // Unforced calls made during a run are dropped, not queued.
            if (force) rerun = true;
            return;
        }
        Api api = activity.api;
        Context context = activity.getApplicationContext();
        String account = api.accountKey();
        String expected = AppLanguage.current();
        boolean pending = AppLanguage.pending(context);
        // Throttle example: after a check at 100000 ms, an unforced call for the same account at
        // 150000 is skipped, and one at 160000 proceeds.
        if (!force && account.equals(checkedAccount)
                && SystemClock.elapsedRealtime() - checkedAt < 60_000L) return;
        // Account, expected locale and pending flag are captured now, so the answer is judged
        // against the state at request time.
        running = true;
        WeakReference<MainActivity> owner = new WeakReference<>(activity);
        WORK.execute(() -> {
            JSONObject response = null;
            Exception failure = null;
            try {
                response = pending
                        ? api.post("/api/miniapp/v1/account/language", Api.obj("locale", expected))
                        : api.get("/api/miniapp/v1/account/language");
            } catch (Exception error) {
                failure = error;
            }
            JSONObject body = response;
            Exception error = failure;
            UI.post(() -> {
                boolean replay;
                synchronized (LanguageSync.class) {
                    running = false;
                    // checkedAt records when the answer arrived, not when the request was sent.
                    checkedAt = SystemClock.elapsedRealtime();
                    checkedAccount = account;
                    // A forced request queued behind a pull or a failed push is replayed here; one
                    // behind a push that answered is replayed below.
                    replay = rerun && (error != null || !pending);
                    if (replay) rerun = false;
                }
                MainActivity latest = latestOwner.get();
                if (latest == null) latest = owner.get();
                if (replay && latest != null && !latest.isDestroyed() && latest.started)
                    request(latest, true);
                // Results are dropped if the account changed or the session can no longer resume;
                // this runs after running is cleared, so later requests still start.
                if (!account.equals(api.accountKey()) || !api.canResumeSession()) return;
                if (error != null) {
                    String token = account + ":" + expected;
                    // Only failed pushes are reported; failed pulls stay silent.
                    if (pending && !token.equals(reportedFailure) && latest != null
                            && !latest.isDestroyed() && latest.started) {
                        reportedFailure = token;
                        latest.toast(I18n.text(R.string.kaa_language_failed));
                    }
                    return;
                }
                if (body == null) return;
                String remote = LocaleIds.normalize(body.optString("locale"));
                if (remote.isEmpty()) return;
                if (pending) {
                    // Marks synchronized only if the local choice is unchanged and the server
                    // echoed the same locale.
                    if (expected.equals(AppLanguage.current()) && expected.equals(remote))
                        AppLanguage.synchronizedAccount(context);
                    // Pushes again if the language changed during the push or a forced call
                    // arrived meanwhile.
                    if (rerun || !expected.equals(AppLanguage.current())) {
                        rerun = false;
                        if (latest != null && !latest.isDestroyed() && latest.started)
                            request(latest, true);
                    }
                } else if (!AppLanguage.pending(context) && body.optBoolean("explicit")
                        && !remote.equals(AppLanguage.current())) {
                    AppLanguage.select(context, remote, false);
                    if (latest != null && !latest.isDestroyed() && latest.started)
                        latest.recreate();
                }
            });
        });
    }
}
