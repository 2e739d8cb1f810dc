/*
 * Completes a pending status request on the client's executor. The response's "requestId" selects
 * a StatusListener from RequestRegistry.statusListeners, and the result code "r" chooses between
 * onSuccess and onError.
 */
package a.b.e.event;

import app.signaling.RequestRegistry;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class CallInfoResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                    // An r of 0 means success. Any other value, such as 3, becomes the code of the
                    // MilatroError given to onError. With no registered listener the response has
                    // no effect.
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else if (listener != null) {
                        listener.onError(new MilatroError(r, "Failed to send call info."));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
