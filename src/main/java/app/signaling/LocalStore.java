/*
 * A process-wide singleton over one private SharedPreferences file. Every write uses commit, which
 * blocks until the value is written. The instance's monitor guards the read, change and write of
 * list-valued keys. saveUnregistration holds it, and so do MilatroCall.saveStats and
 * CallTraceSuccessListener, which hold it around the stats entry.
 */
package app.signaling;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small key/value store kept in SharedPreferences: the push-token records and the call stats
 * that wait for the next connection.
 */
public class LocalStore {
    private static LocalStore instance;

    private final SharedPreferences preferences;

    private LocalStore(Context context) {
        preferences = context.getSharedPreferences("com.milatro.android.sdk.store", Context.MODE_PRIVATE);
    }

    public static synchronized LocalStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold an Activity alive.
            instance = new LocalStore(context.getApplicationContext());
        }
        return instance;
    }

    public String get(String key) {
        // Returns null for a key never written or already removed.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so a call on the main thread waits for the disk.
        preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    /**
     * Stores the push registration record {token, status} under key.
     */
    public void saveRegistration(String key, String token, String status) {
        try {
            JSONObject record = new JSONObject();
            record.put("token", token);
            record.put("status", status);
            putString(key, record.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an unregistration to "push_unregister", where it waits for the server's answer; key
     * names the package, project and user it belongs to.
     */
    public synchronized void saveUnregistration(String key, String token, String userId, int projectId) {
        try {
            String stored = get("push_unregister");
            // The read, append and write all happen under the instance lock, so two calls cannot
            // both read the old array and lose each other's record.
            JSONArray records = stored == null ? new JSONArray() : new JSONArray(stored);
            JSONObject record = new JSONObject();
            record.put("user_name", key);
            record.put("token", token);
            record.put("user_id", userId);
            record.put("project_id", projectId);
            records.put(record);
            putString("push_unregister", records.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
