/*
 * Handles the reply to a hold or unhold call request by reporting the outcome to the
 * StatusListener registered under the request id in RequestRegistry. A zero result code calls
 * onSuccess, and any other code calls onError with that code. With no listener, or on a
 * JSONException, nothing is reported.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class HoldCallResponse extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // The work runs in a task passed to client.getExecutor().execute, not inline.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");

                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else if (listener != null) {
                        listener.onError(new MilatroError(r, "Failed to hold/unhold the call."));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });
    }
}
