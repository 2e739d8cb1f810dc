/*
 * Handles the server's acknowledgement of a sent message on the client's executor. On success it
 * notifies the request's StatusListener and records the client as having delivered and read up to
 * the new sequence. It then stamps the stored message, found by its local id, with the server id,
 * sequence and creation time. Finally it emits a change event for the message and, after a server
 * fetch, one for its conversation. A nonzero result code goes to onError, and a JSONException is
 * only printed.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

/**
 * The reply is handled in a task passed to client.getExecutor().execute, not inline in handle.
 */
public class SendMessageResponse extends MessageHandler {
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
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());

                        if (listener != null) {
                            // The listener hears of success before any of the fields below are
                            // read, so a later parse failure does not change what it was told.
                            listener.onSuccess();
                        }

                        String convId = packet.requireString("convId");
                        String localDbId = packet.requireString("localDbId");
                        String msgId = packet.requireString("msgId");
                        int seq = packet.requireInt("seq");
                        // Zero when the packet has no parsed JSON; getLong throws when created is
                        // missing.
                        long created = packet.json != null ? packet.json.getLong("created") : 0;
                        if (db.hasParticipant(convId, client.getUserId())) {
                            // Both the delivered and the read sequence for this client are set to
                            // the new message's sequence. The MEMBER role is used only when the
                            // participant row is new.
                            db.updateParticipant(convId, client.getUserId(), seq, seq);
                        } else {
                            db.insertParticipant(convId, client.getUserId(), seq, seq, User.Role.MEMBER);
                        }

                        // The stored message is matched by conversation, local id and user. If
                        // none exists the handler ends here with no change events and no
                        // conversation refresh, though the participant row is already written.
                        Message message = db.getMessage(convId, localDbId, client.getUserId(), true);
                        if (message == null) {
                            return;
                        }
                        message.setConversationId(convId);
                        message.setLocalId(localDbId);
                        message.setId(msgId);
                        message.setCreatedAt(created);
                        // created serves as both the creation and the update time.
                        message.setUpdateAt(created);
                        message.setSequence(seq);
                        message.setState(Message.State.SENT);
                        db.updateMessage(message);

                        ChangeEventListenter changeEventListener = client.getChangeEventListener();
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                        }

                        // The conversation is fetched again and its result emitted as a second
                        // UPDATE event, after the message event; only the success case is handled
                        // here.
                        client.getConversationFromServer(convId, new CallbackListener() {
                            @Override
                            public void onSuccess(Object obj) {
                                Conversation conversation = (Conversation) obj;
                                if (changeEventListener != null) {
                                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                    changeEventListener.onChangeEvent(change);
                                }
                            }
                        });

                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, "Failed to send a message"));
                        }
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });
    }

}
