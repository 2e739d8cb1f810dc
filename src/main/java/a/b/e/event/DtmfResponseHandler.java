/*
 * Finishes a DTMF send. On the executor it looks up the StatusListener stored in
 * RequestRegistry.statusListeners under the packet's requestId. It calls onSuccess for r == 0 or
 * onError carrying r otherwise, and then removes that entry.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class DtmfResponseHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int requestId = packet.requireInt("requestId");
                    int r = packet.requireInt("r");
                    StatusListener callback = RequestRegistry.statusListeners.get(requestId);
                    // A reply whose requestId has no waiting listener is ignored and leaves the
                    // map unchanged.
                    if (callback != null) {
                        if (r == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onError(new MilatroError(r, "Failed to send a DTMF"));
                        }
                        // Removing the entry after the callback means a repeated reply for the
                        // same id finds nothing.
                        RequestRegistry.statusListeners.remove(requestId);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
