/*
 * Checks TrackingStore under Robolectric: settings survive a new instance and are not written in
 * plain text, and the pending-point table dedups by id, hands out the oldest readable points first
 * and evicts the oldest past its cap.
 */
package tn.sasauto.coursier.tracking;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingStoreTest {

    private Context context;
    private TrackingStore store;
    private SQLiteDatabase db;

    @Before
    public void openStore() {
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
        store = new TrackingStore(context);
        // Opens the store's own database file directly to plant rows that insertPoint would not
        // write, with columns in the order id, payload, recorded_at.
        db = context.openOrCreateDatabase("sas_tracking.db", Context.MODE_PRIVATE, null);
    }

    private static JSONObject point(String id) throws Exception {
        return new JSONObject().put("client_point_id", id);
    }

    private void row(String id, String payload, long recordedAt) {
        db.execSQL("INSERT INTO pending VALUES (?,?,?)", new Object[] {id, payload, recordedAt});
    }

    @Test
    public void settingsAreKeptEncryptedAcrossRestarts() throws Exception {
        // Defaults before anything is saved.
        assertEquals("", store.getApiBaseUrl());
        assertEquals("offshift", store.getRegime());
        assertNull(store.getLastFlushOk());
        store.setToken("h.secret.s");
        store.setApiBaseUrl("https://api.test/v1//");
        store.setShiftOpen(true);
        store.setRegime("onshift");
        store.setLastFlush("t1", false);

        TrackingStore again = new TrackingStore(context);
        assertEquals("h.secret.s", again.getToken());
        // Trailing slashes are removed on save.
        assertEquals("https://api.test/v1", again.getApiBaseUrl());
        assertTrue(again.isShiftOpen());
        assertEquals("onshift", again.getRegime());
        assertEquals(false, again.getLastFlushOk());
        File file = new File(context.getDataDir(), "shared_prefs/sas_tracking.xml");
        // The token text does not appear in the preferences file.
        assertFalse(Files.readString(file.toPath()).contains("secret"));
        again.clearToken();
        assertNull(new TrackingStore(context).getToken());
    }

    @Test
    public void bufferKeepsOneRowPerIdAndHandsOutOldestReadableFirst() throws Exception {
        row("bad", "pas du JSON", 500);
        store.insertPoint(point("b"), 2000);
        store.insertPoint(point("a"), 1000);
        // Inserting b again keeps a single b row, so the count is 4: bad, a, b and c.
        store.insertPoint(point("b"), 3000);
        store.insertPoint(point("c"), 4000);
        assertEquals(4, store.count());
        List<String> first = store.idsOf(store.takeBatch(3));
        // The limit of 3 takes the three oldest rows, bad, a and b. The unreadable row is left out
        // of the batch but stays in the table, as the count of 2 after deleting a and b shows.
        assertEquals(List.of("a", "b"), first);
        store.deleteIds(first);
        assertEquals(2, store.count());
    }

    @Test
    public void capEvictsOldestAndCountsThemDropped() throws Exception {
        // One transaction keeps the 50001 inserts fast.
        db.beginTransaction();
        for (int i = 0; i < 50001; i++) row("p" + i, point("p" + i).toString(), i);
        db.setTransactionSuccessful();
        db.endTransaction();
        store.insertPoint(point("new"), 1_000_000);
        assertEquals(50000, store.count());
        // The 50001 planted rows plus new make 50002, two over 50000, so p0 and p1 were evicted
        // and p2 is now the oldest.
        assertEquals(List.of("p2"), store.idsOf(store.takeBatch(1)));
        store.insertPoint(point("newer"), 1_000_001);
        // newer evicts one more row, for 3 dropped in total.
        assertEquals(3, store.getDropped());
    }
}
