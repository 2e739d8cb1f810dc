/*
 * Trims the stored stats after the server accepted one call's samples. Both ends of the startTime
 * to endTime range count as sent. The whole read, trim and write runs while holding the LocalStore
 * instance's monitor. MilatroCall.saveStats holds that same monitor, so a sample stored during the
 * trim is not overwritten.
 */
package app.signaling;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Once the server took a call trace upload, drops what it carried from LocalStore "stats": the
 * entries of that call stamped from startTime to endTime. A call left with no entries is dropped
 * too.
 */
public class CallTraceSuccessListener implements Response.Listener<JSONObject> {
    private final Context context;
    private final String callId;
    private final long endTime;
    private final long startTime;

    public CallTraceSuccessListener(Context context, String callId, long endTime, long startTime) {
        this.context = context;
        this.callId = callId;
        this.endTime = endTime;
        this.startTime = startTime;
    }

    @Override
    public void onResponse(JSONObject response) {
        LocalStore store = LocalStore.getInstance(context);
        try {
            synchronized (store) {
                JSONArray calls = new JSONArray(store.get("stats"));
                JSONArray kept = new JSONArray();
                for (int i = 0; i < calls.length(); i++) {
                    JSONObject call = calls.getJSONObject(i);
                    JSONArray samples = call.optJSONArray(callId);
                    if (samples != null) {
                        JSONArray left = new JSONArray();
                        for (int j = 0; j < samples.length(); j++) {
                            JSONObject sample = samples.getJSONObject(j);
                            // Each sample is an object with exactly one key, its time in
                            // milliseconds, so the first key is the time.
                            long time = Long.parseLong(sample.keys().next());
                            // Both ends are inclusive: with startTime 1000 and endTime 5000,
                            // samples at 1000 and 5000 are dropped, and samples at 999 and 5001
                            // are kept.
                            if (time < startTime || time > endTime) {
                                left.put(sample);
                            }
                        }
                        if (left.length() == 0) {
                            // An object whose samples were all sent is not copied into kept;
                            // objects for other calls pass through unchanged.
                            continue;
                        }
                        call.put(callId, left);
                    }
                    kept.put(call);
                }
                store.putString("stats", kept.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
