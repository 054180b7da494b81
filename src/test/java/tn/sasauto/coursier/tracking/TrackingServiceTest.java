/*
 * Runs TrackingService under Robolectric against CourierApiStub, a local HTTP server that accepts
 * one Bearer token. Each test starts the service with an intent, drives the main and worker
 * loopers by hand and feeds simulated GPS fixes. It then checks what reached the server, the store
 * and the notification.
 */
package tn.sasauto.coursier.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The start: TrackingService run as the OS runs it, against the courier API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    /**
     * Has two dots, so it passes looksLikeJwt.
     */
    private static final String TOKEN = "a.b.c";

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager gps = app.getSystemService(LocationManager.class);
    private CourierApiStub api;
    private int fixCount;

    @Before
    public void grantLocation() {
        // A keystore provider with no keys, installed before the service or a test builds a
        // TrackingStore.
        AndroidKeyStoreStub.install();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        int fine = Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
        // Sets the granted bit on the manifest's own FINE entry, which locationGranted reads;
        // indexOf gives -1 and this line fails if the manifest lacks that permission.
        info.requestedPermissionsFlags[fine] |= PackageInfo.REQUESTED_PERMISSION_GRANTED; // the user's answer
    }

    @After
    public void stopApi() {
        api.stop();
    }

    private ServiceController<TrackingService> start(String apiToken, String token) throws Exception {
        // Port 0 lets the OS choose a port. The server accepts apiToken and the service sends
        // token, so a mismatch gets 401.
        api = new CourierApiStub(0, apiToken);
        Intent intent = new Intent(app, TrackingService.class).putExtra("token", token)
                .putExtra("api_base_url", api.url() + "/").putExtra("regime", "onshift");
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, intent);
        // Runs onCreate, then onStartCommand with startId 1.
        service.create().startCommand(0, 1);
        // Holds even when the service then stops itself, since the foreground start comes first.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Runs the registerUpdates post on the worker looper.
        settle();
        return service;
    }

    private static void settle() {
        // Idles every looper, the main one and the worker's, so posted work, location callbacks
        // and flushes finish before the assertions.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(36.8 + fixCount / 100.0);
        // Fixes are 1000 ms apart, under the 5000 ms interval, but each moves 0.01 degree of
        // latitude, about 1.1 km. Each one is therefore kept by distance and flushed on its own.
        location.setTime(1_000_000 + 1000L * fixCount++);
        shadowOf(gps).simulateLocation(location);
        settle();
    }

    @Test
    public void fixesReachTheApiAndTheNotificationSaysSo() throws Exception {
        start(TOKEN, TOKEN);
        fix();
        fix();
        assertEquals(2, api.points.size());
        assertTrue(api.points.get(0).contains("\"regime\":\"onshift\""));
        assertEquals(0, new TrackingStore(app).count());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        String text = shown.extras.getString(Notification.EXTRA_TEXT);
        // The leading space keeps a count such as 10 en attente from matching.
        assertTrue(text, text.contains(" 0 en attente") && text.contains("réussi"));
    }

    @Test
    public void tokenThatIsNotJwtStopsTheServiceAndSendsNothing() throws Exception {
        // start returns the controller after the service has called stopSelf.
        assertTrue(shadowOf(start("pas-un-jwt", "pas-un-jwt").get()).isStoppedBySelf());
        fix();
        assertTrue(api.points.isEmpty());
    }

    @Test
    public void thirdRefusedFlushClearsTheTokenAndPointsStay() throws Exception {
        // The server expects a.b.d while the service sends a.b.c, so every flush gets 401.
        start("a.b.d", TOKEN);
        TrackingStore store = new TrackingStore(app);
        fix();
        fix();
        // Two refusals leave the token in place.
        assertEquals(TOKEN, store.getToken());
        fix();
        assertNull(store.getToken());
        // The third refusal clears the token, and none of the three points was deleted.
        assertEquals(3, store.count());
    }

    @Test
    public void stopEndsUpdatesAndShiftThenStickyRestartStops() throws Exception {
        ServiceController<TrackingService> service = start(TOKEN, TOKEN);
        assertFalse(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        service.destroy();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        assertFalse(new TrackingStore(app).isShiftOpen());
        TrackingService restarted = Robolectric.buildService(TrackingService.class).create().get();
        // A null intent is what a sticky restart delivers; with the shift closed, the service
        // stops itself.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
