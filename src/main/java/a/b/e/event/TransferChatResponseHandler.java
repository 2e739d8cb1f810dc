/*
 * Completes a chat-transfer request on the client's executor. The reply's r and requestId select
 * the StatusListener in RequestRegistry, which gets onSuccess for r = 0 and otherwise a
 * MilatroError carrying the server's message. After a success, the local copy of the conversation
 * named by convId, stored for the client's user id, is read from ChatDatabase, deleted and handed
 * to the change event listener.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

/**
 * Reports the transfer result to the requester, then on success removes the local conversation and
 * announces a DELETE change.
 */
public class TransferChatResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // Running on the executor keeps the database read and delete off the thread that called
        // handle.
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
                            // Success is reported before convId is read, so a packet without
                            // convId still reports success.
                            listener.onSuccess();
                        }
                        // A missing convId throws here: success has already been reported, but
                        // nothing is deleted and the exception is only printed.
                        String convId = packet.requireString("convId");
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                        // Read before deleting so the change event can carry the conversation; if
                        // none is stored, nothing is deleted or announced.
                        Conversation conversation = chatDatabase.getConversation(convId, client.getUserId());
                        if (conversation != null) {
                            // Deletes the row for this user only; other local users' copies of the
                            // same conversation are kept.
                            chatDatabase.deleteConversation(convId, client.getUserId());
                            MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, conversation);
                            ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                            // With no listener, the deletion still happens; it is just not
                            // announced.
                            if (changeEventListenter != null) {
                                changeEventListenter.onChangeEvent(change);
                            }
                        }
                    } else {
                        if (listener != null) {
                            // Uses "Error" when there is no JSON or no message.
                            MilatroError error = new MilatroError(r, packet.json != null ? packet.json.optString("message", "Error") : "Error");
                            listener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
