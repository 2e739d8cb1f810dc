/*
 * Settles a set-role request when the server's reply arrives. The packet's JSON is parsed, the
 * result code r and requestId are read, and the StatusListener registered under that id in
 * RequestRegistry is told whether the request succeeded or failed. On success, the conversation
 * named by convId is fetched through the client, and the fetched copy goes to the client's change
 * event listener as an UPDATE. A missing required field ends the handling with a printed stack
 * trace.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the other handlers, this runs on the calling thread rather than client.getExecutor(). On success it
 * completes the request, then refetches the conversation and emits an UPDATE change.
 */
public class SetRoleResponseHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        packet.parseJson();
        try {
            int r = packet.requireInt("r");
            int requestId = packet.requireInt("requestId");
            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
            if (r == 0) {
                // The requester is notified before the refetch, so onSuccess always comes before
                // the change event.
                if (listener != null) {
                    listener.onSuccess();
                }
                // Read after onSuccess, so a reply without convId still reports success but skips
                // the refetch.
                String convId = packet.requireString("convId");
                client.getConversation(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        final ChangeEventListenter changeEventListener = client.getChangeEventListener();
                        // Read when the fetch completes; with no listener set, the fetched
                        // conversation is dropped.
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }
                    }
                });
            } else {
                if (listener != null) {
                    // Fallback for a reply with no JSON or no message field.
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
}
