/*
 * Completes an unsubscribe request on the client's executor. After the packet is parsed, r and
 * requestId are read and the StatusListener registered under requestId in RequestRegistry is
 * looked up. Only that listener is told the outcome; no other state is changed.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Settles an unsubscribe-video request through the listener registered under requestId: onSuccess
 * when r is 0, otherwise onError.
 */
public class UnsubscribeTrackResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // handle returns before the listener is called; the callback runs on the executor's
        // thread.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {

                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");


                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        // A reply whose requestId has no listener is ignored.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            // The server message is used when present; the fixed text covers a
                            // missing field or missing JSON.
                            MilatroError err = new MilatroError(r, packet.json != null ? packet.json.optString("message", "Failed to subscribe the video track") : "Failed to subscribe the video track");
                            listener.onError(err);
                        }
                    }
                } catch (JSONException e) {
                    // A missing r or requestId leaves the requester without any callback; the
                    // error is only printed.
                    e.printStackTrace();
                }
            }
        });
    }

}
