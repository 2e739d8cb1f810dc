/*
 * Completes a pending message-revoke request from its reply, on the calling thread. The requestId
 * picks the status listener from the registry. An r of 0 gives onSuccess, and any other r gives
 * onError with r and the reply's required message. Parse errors are printed and the listener is
 * not called.
 */
package a.b.e.event;

import app.signaling.RequestRegistry;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class RevokeMessageResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // Unlike most handlers here, this runs on the caller's thread instead of being passed to
        // execute.
        packet.parseJson();
        try {
            int r = packet.requireInt("r");
            int requestId = packet.requireInt("requestId");
            // The listener is read with get, so it stays registered after this reply.
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    // A missing message throws, and the listener then gets no callback at all.
                    listener.onError(new MilatroError(r, packet.requireString("message")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
