/*
 * Only prints the Volley error's stack trace and changes no stored state, so the stats stay where
 * they were.
 */
package app.signaling;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A failed call trace upload leaves the stats in LocalStore, so the next connect sends them again.
 */
public class CallTraceErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
