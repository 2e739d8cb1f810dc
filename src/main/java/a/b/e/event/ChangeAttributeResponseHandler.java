/*
 * Completes a pending change-attribute request on the client's executor, using the listener in
 * RequestRegistry.statusListeners keyed by requestId. Other handlers here fall back to a default
 * error text, but a failure here requires the message field.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Settles a pending status request: the listener stored under requestId gets onSuccess when r is
 * 0, otherwise onError with r and the server message.
 */
public class ChangeAttributeResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");


                    // The lookup happens before the branch, and a null listener means the reply is
                    // consumed silently.
                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        // Without a message field this throws, and the listener is never called.
                        String message = packet.requireString("message");

                        if (listener != null) {
                            listener.onError(new MilatroError(r, message));
                        }

                    }
                } catch (JSONException e) {
                    // A missing r or requestId, or a missing message on failure, lands here and is
                    // only printed.
                    e.printStackTrace();
                }
            }
        });
    }

}
