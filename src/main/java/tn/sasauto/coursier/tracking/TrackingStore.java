/*
 * Stores the GPS tracking state: scalar values (token, API base URL, shift flag, regime, last fix
 * and flush, dropped count, auth failures) go to encrypted SharedPreferences, and pending location
 * points go to a SQLite table keyed by client_point_id. Callers buffer points with insertPoint,
 * read the oldest with takeBatch, turn that batch into ids with idsOf, and pass those ids to
 * deleteIds once the points have been handled. The buffer holds at most 50000 rows; the oldest are
 * evicted and added to the dropped counter.
 */
package tn.sasauto.coursier.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistance du module GPS : token et état postés en SharedPreferences CHIFFRÉS
 * (clé maître Keystore), tampon de points en SQLite.
 */
final class TrackingStore {

    private static final String TAG = "SasTracking";
    private static final String PREFS = "sas_tracking";
    private static final String DB = "sas_tracking.db";

    private final SharedPreferences prefs;
    private final SQLiteDatabase db;

    /**
     * If the encrypted preferences cannot be opened, construction fails with IllegalStateException
     * before the database is touched.
     */
    TrackingStore(Context context) {
        try {
            prefs = EncryptedSharedPreferences.create(
                    PREFS, MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Impossible d'ouvrir le stockage chiffré GPS", e);
        }
        db = context.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null);
        // IF NOT EXISTS keeps buffered rows across restarts, and the primary key lets a repeated
        // client_point_id replace its row instead of duplicating it.
        db.execSQL("CREATE TABLE IF NOT EXISTS pending ("
                + "client_point_id TEXT PRIMARY KEY,"
                + "payload TEXT NOT NULL,"
                + "recorded_at INTEGER NOT NULL)");
    }

    // -- État scalaire ----------------------------------------------------

    String getToken() { return prefs.getString("token", null); }

    void setToken(String token) { prefs.edit().putString("token", token).apply(); }

    void clearToken() { prefs.edit().remove("token").apply(); }

    /**
     * A missing key yields an empty string, and trailing slashes are stripped, so a stored
     * "base//" comes back as "base".
     */
    String getApiBaseUrl() {
        String url = prefs.getString("api_base_url", "");
        return url == null ? "" : url.replaceAll("/+$", "");
    }

    void setApiBaseUrl(String url) { prefs.edit().putString("api_base_url", url).apply(); }

    boolean isShiftOpen() { return prefs.getBoolean("shift_open", false); }

    void setShiftOpen(boolean open) { prefs.edit().putBoolean("shift_open", open).apply(); }

    /**
     * Falls back to "offshift" until a regime has been stored.
     */
    String getRegime() { return prefs.getString("regime", "offshift"); }

    void setRegime(String regime) { prefs.edit().putString("regime", regime).apply(); }

    void setLastFixIso(String iso) { prefs.edit().putString("last_fix", iso).apply(); }

    String getLastFixIso() { return prefs.getString("last_fix", null); }

    void setLastFlush(String at, boolean ok) {
        prefs.edit().putString("last_flush_at", at).putBoolean("last_flush_ok", ok).apply();
    }

    String getLastFlushAt() { return prefs.getString("last_flush_at", null); }

    /**
     * Returns null when no flush has ever been recorded, so "never flushed" stays distinct from a
     * failed flush.
     */
    Boolean getLastFlushOk() {
        return prefs.contains("last_flush_ok") ? prefs.getBoolean("last_flush_ok", false) : null;
    }

    int getDropped() { return prefs.getInt("dropped", 0); }

    /**
     * Zero or negative counts are ignored; otherwise the count is added to the stored total.
     */
    void addDropped(int n) {
        if (n <= 0) return;
        prefs.edit().putInt("dropped", getDropped() + n).apply();
        Log.w(TAG, "tampon GPS plein, " + n + " plus anciens écartés");
    }

    int getAuthFailures() { return prefs.getInt("auth_failures", 0); }

    void setAuthFailures(int n) { prefs.edit().putInt("auth_failures", n).apply(); }

    // -- Tampon de points -------------------------------------------------

    void insertPoint(JSONObject point, long recordedAt) {
        // Because of OR REPLACE, a point whose id is already buffered overwrites that row's
        // payload and recorded_at, and the row count does not grow.
        db.execSQL(
                "INSERT OR REPLACE INTO pending (client_point_id, payload, recorded_at) VALUES (?,?,?)",
                new Object[] {point.optString("client_point_id"), point.toString(), recordedAt});
        // With 50003 rows after the insert, overflow is 3, so the three rows with the smallest
        // recorded_at are deleted and dropped grows by 3.
        int overflow = count() - 50000;
        if (overflow > 0) {
            db.execSQL(
                    "DELETE FROM pending WHERE client_point_id IN "
                            + "(SELECT client_point_id FROM pending ORDER BY recorded_at ASC LIMIT ?)",
                    new Object[] {overflow});
            addDropped(overflow);
        }
    }

    int count() {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM pending", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    JSONArray takeBatch(int limit) {
        JSONArray batch = new JSONArray();
        // Rows are read oldest first, and the limit is bound as a string parameter.
        try (Cursor c = db.rawQuery(
                "SELECT payload FROM pending ORDER BY recorded_at ASC LIMIT ?",
                new String[] {String.valueOf(limit)})) {
            while (c.moveToNext()) {
                try {
                    // A payload that fails to parse is skipped, so the batch can be shorter than
                    // the limit; that row stays buffered because idsOf only sees parsed points.
                    batch.put(new JSONObject(c.getString(0)));
                } catch (Exception ignored) {
                }
            }
        }
        return batch;
    }

    void deleteIds(List<String> ids) {
        if (ids.isEmpty()) return;
        // The deletes run in one transaction: if any of them throws, endTransaction runs without
        // success being set and none of the deletes commit.
        db.beginTransaction();
        try {
            for (String id : ids) {
                db.execSQL("DELETE FROM pending WHERE client_point_id = ?", new Object[] {id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Identifiants client_point_id du lot. */
    List<String> idsOf(JSONArray batch) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < batch.length(); i++) {
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // batch.
            JSONObject point = batch.optJSONObject(i);
            if (point != null) ids.add(point.optString("client_point_id"));
        }
        return ids;
    }
}
