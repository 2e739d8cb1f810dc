/*
 * Settles the server's reply to answering a chat transfer, on the client's executor. The handler
 * looks up a StatusListener in RequestRegistry.statusListeners and a CallbackListener in the
 * client's callbacks, both by requestId, and notifies whichever of them is present. On success the
 * callback is handed straight to getConversationFromServer with the packet's convId. That callback
 * therefore receives the fetched conversation rather than data from the packet.
 */
package a.b.e.event;

import app.signaling.RequestRegistry;
import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

/**
 * Completes a pending answer to a chat transfer. An r of 0 calls onSuccess; anything else calls onError with
 * the server code.
 */
public class AnswerTransferResponseHandler extends MessageHandler {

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
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                        // ChatRequest.accept of a transfer waits for the conversation in the callback map.
                        CallbackListener callback = client.getCallbacks().get(requestId);
                        if (callback != null) {
                            // convId is read only when a callback exists. If that field is then
                            // missing, the JSONException is caught after the status listener has
                            // already received onSuccess.
                            client.getConversationFromServer(packet.requireString("convId"), callback);
                        }
                    } else {
                        String message = "Error";
                        // Uses "Error" as the text when the JSON or its message field is
                        // absent.
                        if (packet.json != null) message = packet.json.optString("message", "Error");
                        MilatroError error = new MilatroError(r, message);
                        if (listener != null) {
                            listener.onError(error);
                        }
                        // ChatRequest.accept of a transfer waits in the callback map.
                        CallbackListener callback = client.getCallbacks().get(requestId);
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    // A missing r or requestId ends the handler here before any lookup, so neither
                    // listener is notified.
                    e.printStackTrace();
                }
            }
        });

    }
}
