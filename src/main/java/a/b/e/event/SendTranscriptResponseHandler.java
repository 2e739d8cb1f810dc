/*
 * Runs the completion on the client's executor. It parses the reply, reads r and requestId, and
 * looks up the status listener by requestId in the registry. A reply whose r or requestId cannot
 * be read is printed and dropped, so the listener gets no callback. When no listener is
 * registered, either outcome does nothing.
 */
package a.b.e.event;

import app.signaling.RequestRegistry;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Completes a pending send-transcript request from its reply. An r of 0 calls onSuccess; any other
 * code calls onError.
 */
public class SendTranscriptResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    // get leaves the listener registered after this reply.
                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            // Falls back to "Error" when the packet has no JSON or no message
                            // field, so onError always receives some text.
                            String message = "Error";
                            if (packet.json != null) {
                                message = packet.json.optString("message", "Error");
                            }
                            // The error code is r exactly as received, so for example 403 stays
                            // 403.
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
