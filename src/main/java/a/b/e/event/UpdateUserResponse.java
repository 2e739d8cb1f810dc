/*
 * Handles the reply to a user-update request by reporting its result code. Zero calls onSuccess,
 * and any other code calls onError with that code. A JSONException is only printed.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Resolves the StatusListener registered in RequestRegistry.statusListeners under requestId.
 */
public class UpdateUserResponse extends MessageHandler {

    @Override
    public void handle(MilatroClient client, final ServicePacket packet) {
        packet.parseJson();
        try {
            int r = packet.requireInt("r");
            int requestId = packet.requireInt("requestId");

            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            // The listener check wraps both branches, so a reply with no registered listener has
            // no effect.
            if (listener != null) {
                if (r == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(new MilatroError(r, "Failed to update user info."));
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
}
