/*
 * Completes a pending end-typing request from the server's reply, on the client's executor. The
 * requestId picks the status listener, which is taken out of the registry. r chooses the callback:
 * 0 gives onSuccess, and anything else gives onError with r as the code and the reply's "message"
 * text. JSON errors are printed and the reply is dropped.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same reply shape as RoomSendMessageResponseHandler. Here both branches tolerate a missing listener, and the
 * fallback error text is "Error".
 */
public class EndTypingResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    // The listener is taken with remove, not get, so a second reply with the same
                    // requestId finds no listener and does nothing.
                    StatusListener listener = RequestRegistry.statusListeners.remove(requestId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            String message = "Error";
                            JSONObject json = packet.json;
                            if (json != null) {
                                message = json.optString("message", message);
                            }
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
