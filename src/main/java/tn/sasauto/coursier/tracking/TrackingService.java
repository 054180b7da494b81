/*
 * Runs GPS tracking as a location-type foreground service that buffers kept fixes and posts them
 * to the courier API in batches. onStartCommand saves the token, API URL and regime from the start
 * intent into TrackingStore and marks the shift open; on a null-intent restart it goes on only if
 * a shift is still open. Location updates are registered on a worker HandlerThread, so
 * onLocationChanged, the buffer insert and the HTTP flush all run there, one after another. Each
 * flush refreshes the notification with id 1, and onDestroy closes the shift.
 */
package tn.sasauto.coursier.tracking;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Service de premier plan du suivi GPS : fixes retenus mis en tampon, envoyés par lots. */
public final class TrackingService extends Service implements LocationListener {

    private static final String TAG = "SasTracking";
    private static final String CHANNEL = "sas_tracking";
    /**
     * Thresholds handed to shouldKeepFix: per TrackingLifecycleTest, a fix 5000 ms after the last
     * kept one (6000 against 1000) is kept at any distance, while one only 1000 ms later is kept
     * only if it moved at least 10 m.
     */
    private static final long MIN_INTERVAL_MS = 5000;
    private static final float MIN_DISTANCE_M = 10f;

    /**
     * Persistent state shared with later starts of the service: token, API URL, regime, shift
     * flag, refused-flush count, pending points and the last fix and flush.
     */
    private TrackingStore store;
    private LocationManager locationManager;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Written on the main thread in onStartCommand and onDestroy and read on the worker in
     * registerUpdates, hence volatile.
     */
    private volatile boolean started;
    /**
     * Last fix that passed the filter, read and written only in onLocationChanged on the worker;
     * null until the first kept fix.
     */
    private Location lastKept;

    @Override
    public void onCreate() {
        super.onCreate();
        // In the order of TrackingLifecycle.isValidOnCreateOrder.
        store = new TrackingStore(this);
        locationManager = getSystemService(LocationManager.class);
        // Started here so that handler exists before onStartCommand posts to it.
        startWorker();
    }

    private void startWorker() {
        thread = new HandlerThread("SasTrackingWorker");
        thread.setUncaughtExceptionHandler((t, e) -> {
            Log.e(TAG, "erreur du worker GPS", e);
            // Logs an uncaught worker error; whether the whole process is then killed is left to
            // TrackingLifecycle.
            if (TrackingLifecycle.workerCrashKillsProcess()) Process.killProcess(Process.myPid());
        });
        thread.start();
        // getLooper waits until the started thread has created its looper, so start must come
        // first.
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        tryStartForeground(); // before any exit (foregroundStartedBeforeAnyExit)
        // A non-null intent is an explicit start from the app; because of START_STICKY, the system
        // restarts the service with a null intent after its process is killed.
        if (intent != null) {
            String token = intent.getStringExtra("token");
            if (!TrackingLifecycle.looksLikeJwt(token)) return exit("token refusé : pas un JWT");
            store.setToken(token);
            store.setApiBaseUrl(intent.getStringExtra("api_base_url"));
            String regime = intent.getStringExtra("regime");
            // Without a regime extra the stored one is kept; TrackingStoreTest shows its default
            // is offshift.
            if (regime != null) store.setRegime(regime);
            store.setShiftOpen(true);
            // A new token gets a fresh count of refused flushes.
            store.setAuthFailures(0);
        } else if (!store.isShiftOpen()) {
            return exit("redémarrage sans service ouvert");
        }
        // Checked on every start, sticky restarts included, so a permission revoked in between
        // stops the service.
        if (!locationGranted()) return exit("permission de localisation absente");
        // Depending on TrackingLifecycle and on whether the worker thread is still alive, a new
        // worker and handler replace the old ones.
        if (TrackingLifecycle.shouldRecreateThread(false, thread.isAlive())) startWorker();
        // Set before the post so that registerUpdates, which runs later on the worker, sees the
        // service as started.
        started = true;
        if (TrackingLifecycle.canPostBootstrap(started, handler != null)
                && TrackingLifecycle.bootstrapFieldsReady(
                        store != null, locationManager != null, handler != null)) {
            // Registration runs on the worker so that its looper is the one passed to
            // requestLocationUpdates; a second start posts it again, and Android replaces an
            // existing registration of the same listener.
            handler.post(this::registerUpdates);
        }
        return START_STICKY;
    }

    /**
     * START_NOT_STICKY keeps the system from restarting a service that stopped itself.
     */
    private int exit(String why) {
        Log.w(TAG, why);
        stopSelf();
        return START_NOT_STICKY;
    }

    private void tryStartForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel must exist before startForeground on Android 8 and later; creating it again
        // on later starts keeps the existing channel.
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Suivi GPS", NotificationManager.IMPORTANCE_LOW));
        boolean channelReady = manager.getNotificationChannel(CHANNEL) != null;
        if (!TrackingLifecycle.canStartForegroundService(false, channelReady)) return;
        try {
            // Id 1 is also the id flush passes to notify, so the shown notification is updated in
            // place.
            startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } catch (RuntimeException e) {
            Log.e(TAG, "passage au premier plan impossible", e);
            // TrackingLifecycle decides whether the failure ends onStartCommand or is only logged.
            if (TrackingLifecycle.startFailureIsFatal()) throw e;
        }
    }

    private boolean locationGranted() {
        try {
            PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            // Reads the granted state from the package's requested-permission flags;
            // TrackingLifecycleTest shows that only the flag of the first matching entry counts,
            // and that an entry past the end of the flags array gives false.
            return TrackingLifecycle.grantedFromPackageFlags(info.requestedPermissions,
                    info.requestedPermissionsFlags, Manifest.permission.ACCESS_FINE_LOCATION);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the result is false and the service stops.
            return false;
        }
    }

    private void registerUpdates() {
        Looper looper = Looper.myLooper();
        // Returns without registering if onDestroy cleared started before this post ran, or if
        // there is no looper on this thread.
        if (!TrackingLifecycle.canRegisterOnLooper(!started, looper != null)) return;
        // shouldKeepFix filters every fix.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this, looper);
    }

    @Override
    public void onLocationChanged(Location fix) {
        double distance = lastKept == null ? 0 : fix.distanceTo(lastKept);
        // For the first fix both values are 0, so at a real epoch time the interval rule keeps it.
        long lastAt = lastKept == null ? 0 : lastKept.getTime();
        if (!TrackingLifecycle.shouldKeepFix(
                fix.getTime(), lastAt, MIN_INTERVAL_MS, distance, MIN_DISTANCE_M)) return;
        // Only kept fixes move the reference. With fixes 4 m and 3 s apart, the second is dropped,
        // and the third, 8 m and 6 s from the kept one, passes on the interval.
        lastKept = fix;
        String iso = Instant.ofEpochMilli(fix.getTime()).toString();
        // Each point gets a random client_point_id, which the store uses to keep one row per point
        // and to delete sent ones. The fix time is the ordering key. Map.of throws on a null
        // value, so getRegime must not return null.
        store.insertPoint(new JSONObject(Map.of("client_point_id", UUID.randomUUID().toString(),
                "lat", fix.getLatitude(), "lng", fix.getLongitude(), "accuracy", fix.getAccuracy(),
                "regime", store.getRegime(), "recorded_at", iso)), fix.getTime());
        store.setLastFixIso(iso);
        flush(); // already on the worker
    }

    private void flush() {
        String token = store.getToken();
        String url = store.getApiBaseUrl();
        // Up to 100 of the oldest buffered points, read without removing them; they leave the
        // buffer only after a 2xx answer.
        JSONArray batch = store.takeBatch(100);
        // Nothing is sent when the token was cleared or never set, the stored URL is empty, or the
        // buffer is empty; the notification is then not refreshed.
        if (token == null || url.isEmpty() || batch.length() == 0) return;
        boolean ok = false;
        try {
            // The store strips trailing slashes from the base URL, so a base ending in // still
            // gives a single slash before tracking.
            HttpURLConnection c = (HttpURLConnection) new URL(url + "/tracking/points").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Sends the body and blocks on the worker thread until the status arrives.
            int status = c.getResponseCode();
            // Any status from 200 to 299 counts as success.
            ok = status / 100 == 2;
            if (ok) {
                // Deletes exactly the client_point_ids that were sent.
                store.deleteIds(store.idsOf(batch));
                store.setAuthFailures(0);
            } else if (TrackingLifecycle.countsAsAuthFailure(status, false)) {
                int failures = store.getAuthFailures() + 1;
                store.setAuthFailures(failures);
                // With the limit of 3, the third refusal in a row clears the token. The points
                // stay buffered, and later flushes return early until a new start supplies a
                // token.
                if (TrackingLifecycle.shouldPurgeToken(status, false, failures, 3)) {
                    Log.w(TAG, "token effacé après " + failures + " refus");
                    store.clearToken();
                }
            }
        } catch (IOException e) {
            // A network failure leaves the batch in the buffer, and the next kept fix tries to
            // send it again.
            Log.w(TAG, "envoi GPS échoué, points gardés", e);
        }
        // Recorded whether or not the send worked, for the notification text.
        store.setLastFlush(Instant.now().toString(), ok);
        getSystemService(NotificationManager.class).notify(1, notification());
    }

    /**
     * Builds the text from the store, such as Suivi actif · 0 en attente · dernier fix <ISO time>
     * · dernier envoi <ISO time> réussi · 0 écartés; a null flush result, meaning no flush yet,
     * adds no suffix.
     */
    private Notification notification() {
        boolean running = TrackingLifecycle.statusRunning(started, thread.isAlive());
        Boolean ok = store.getLastFlushOk();
        String text = (running ? "Suivi actif" : "Suivi arrêté")
                + " · " + store.count() + " en attente"
                + " · dernier fix " + Objects.toString(store.getLastFixIso(), "aucun")
                + " · dernier envoi " + Objects.toString(store.getLastFlushAt(), "aucun")
                + (ok == null ? "" : ok ? " réussi" : " échoué")
                + " · " + store.getDropped() + " écartés";
        return new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Suivi GPS").setContentText(text).setOngoing(true).build();
    }

    @Override
    public void onDestroy() {
        // Cleared first so that a registerUpdates still queued on the worker returns without
        // registering.
        started = false;
        locationManager.removeUpdates(this);
        // quitSafely lets messages that are already due run before the looper stops.
        thread.quitSafely();
        // A sticky restart with a null intent then stops itself.
        store.setShiftOpen(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
