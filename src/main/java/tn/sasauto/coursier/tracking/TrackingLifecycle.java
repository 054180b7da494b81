package tn.sasauto.coursier.tracking;

import android.content.pm.PackageInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Pure functions extracted from {@code TrackingService} so the invariants are
 * unit-testable without an Android framework (the service itself can only be
 * instantiated by the OS).
 */
final class TrackingLifecycle {

    private TrackingLifecycle() {}

    /**
     * The bootstrap ordering invariant: {@code store} and
     * {@code locationManager} must both be recorded <b>before</b>
     * {@code handlerThread}. Missing events or a {@code null} array fail the
     * check.
     */
    static boolean isValidOnCreateOrder(String[] observedEvents) {
        if (observedEvents == null) return false;
        int store = -1;
        int locationManager = -1;
        int handlerThread = -1;
        // Each match overwrites its index, so for a repeated event the last occurrence is the one
        // compared.
        for (int i = 0; i < observedEvents.length; i++) {
            String e = observedEvents[i];
            if ("store".equals(e)) {
                store = i;
            } else if ("locationManager".equals(e)) {
                locationManager = i;
            } else if ("handlerThread".equals(e)) {
                handlerThread = i;
            }
        }
        return store >= 0
                && locationManager >= 0
                && handlerThread >= 0
                && store < handlerThread
                && locationManager < handlerThread;
    }

    /**
     * The foreground-startup invariant: {@code startForeground} must be
     * recorded before any event whose name starts with {@code exit}. A missing
     * {@code startForeground}, a {@code null} or an empty array fail the check.
     */
    static boolean foregroundStartedBeforeAnyExit(String[] observedEvents) {
        if (observedEvents == null || observedEvents.length == 0) return false;
        // The first decisive entry wins: anything after startForeground is not inspected. Null
        // entries are skipped rather than failing the check.
        for (String e : observedEvents) {
            if ("startForeground".equals(e)) {
                return true;
            }
            if (e != null && e.startsWith("exit")) {
                return false;
            }
        }
        return false;
    }

    /**
     * Whether the stored token should be purged: always when
     * {@code forcePurge} is set, otherwise only for an auth failure once the
     * consecutive failure count has reached {@code debounceLimit}.
     */
    static boolean shouldPurgeToken(
            int statusCode, boolean forcePurge, int consecutiveAuthFailures, int debounceLimit) {
        if (forcePurge) return true;
        // The excluded flag is always false here, so only 401 can lead to a purge. A 403 never
        // does, whatever the count.
        if (!countsAsAuthFailure(statusCode, false)) return false;
        // With debounceLimit 3, the third consecutive 401 purges. A limit of 0 or below purges on
        // the first 401.
        return consecutiveAuthFailures >= debounceLimit;
    }

    /**
     * A correctly-formed JWT has exactly two {@code '.'} separators; this
     * predicate counts the dot-separated parts directly and rejects
     * {@code null}, {@code "x.y.z.w"} and {@code "eyJ."}.
     */
    static boolean looksLikeJwt(String token) {
        if (token == null) return false;
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < token.length(); i++) {
            if (token.charAt(i) == '.') {
                parts.add(token.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last dot is always added. A token with no dots, including the empty
        // string, gives one part.
        parts.add(token.substring(start));
        // Empty segments count, so only the number of dots matters: "a.b.c" and ".." both give 3
        // parts.
        return parts.size() == 3;
    }

    /**
     * Whether {@code permission} is marked as granted in
     * the parallel requested-permissions / flags arrays.
     */
    static boolean grantedFromPackageFlags(
            String[] requestedPermissions, int[] requestedPermissionsFlags, String permission) {
        if (requestedPermissions != null && requestedPermissionsFlags != null && permission != null) {
            // Entries beyond the shorter array are ignored.
            int count = Math.min(requestedPermissions.length, requestedPermissionsFlags.length);
            for (int i = 0; i < count; i++) {
                // Only the first matching entry is checked; a later duplicate of the same
                // permission never changes the result.
                if (permission.equals(requestedPermissions[i])) {
                    return (requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                }
            }
        }
        return false;
    }

    /** All bootstrap fields must be set before the worker counts as ready. */
    static boolean bootstrapFieldsReady(
            boolean storeReady, boolean locationManagerReady, boolean handlerReady) {
        return storeReady && locationManagerReady && handlerReady;
    }

    /**
     * Whether a status code counts as an auth failure: only {@code 401}, and
     * never when {@code excluded} is set.
     */
    static boolean countsAsAuthFailure(int statusCode, boolean excluded) {
        if (excluded) return false;
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /**
     * A fix is kept when there is no previous fix, when the minimum interval
     * has elapsed, or when a positive minimum distance has been covered.
     */
    static boolean shouldKeepFix(
            long now, long lastFixAt, long minIntervalMs, double distanceM, float minDistanceM) {
        // A zero or negative timestamp means no fix has been kept yet.
        if (lastFixAt <= 0) return true;
        // With lastFixAt 1000, now 6000 and minIntervalMs 5000, the difference is 5000, so the fix
        // is kept.
        if (now - lastFixAt >= minIntervalMs) return true;
        // A minimum distance of 0 or less turns the distance check off, leaving only the interval.
        return minDistanceM > 0f && distanceM >= minDistanceM;
    }

    static boolean shouldRecreateThread(boolean recreateThreadNow, boolean threadAlive) {
        return recreateThreadNow || !threadAlive;
    }

    /** A start failure is never fatal. */
    static boolean startFailureIsFatal() {
        return false;
    }

    /** Running means started and the worker thread is alive. */
    static boolean statusRunning(boolean started, boolean threadAlive) {
        return started && threadAlive;
    }

    /** A worker crash never kills the process. */
    static boolean workerCrashKillsProcess() {
        return false;
    }

    /**
     * The replace-the-looper rule for the service-scoped worker.
     */
    static boolean canRegisterOnLooper(boolean stopped, boolean looperAvailable) {
        return !stopped && looperAvailable;
    }

    /** A bootstrap can be posted only when both conditions hold. */
    static boolean canPostBootstrap(boolean started, boolean handlerReady) {
        return started && handlerReady;
    }

    /**
     * Whether {@code tryStartForeground(false)} should run at all: only when the
     * caller explicitly requested a promotion or when the notification channel is
     * ready.
     */
    static boolean canStartForegroundService(boolean promoteToForeground, boolean channelReady) {
        return promoteToForeground || channelReady;
    }
}
