/*
 * Handles the reply to an end-conversation request on the client's executor. The StatusListener
 * under requestId hears the result first. On success, the stored conversation is then marked ended
 * and saved, and the live-chat listener is told who ended it, the same steps
 * ConversationEndedEventHandler takes for a server event.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListerner;

import org.json.JSONException;

public class EndConversationResponseHandler extends MessageHandler {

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
                            // Success is reported before convId and endedby are read. So a reply
                            // missing them still reaches onSuccess, and the JSONException that
                            // follows skips the local update.
                            listener.onSuccess();
                        }
                        String convId = packet.requireString("convId");
                        String endedby = packet.requireString("endedby");
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                        Conversation conversation = chatDatabase.getConversation(convId, client.getUserId());
                        if (conversation != null) {
                            // Skipping an already-ended conversation keeps the live-chat listener
                            // from hearing the same end twice when both this reply and the end
                            // event arrive.
                            if (!conversation.isEnded()) {
                                conversation.setEnded(true);
                                chatDatabase.updateConversation(conversation);
                                User user = chatDatabase.getUser(endedby);
                                LiveChatEventListerner liveChatListener = client.getLiveChatEventListener();
                                if (liveChatListener != null) {
                                    liveChatListener.onConversationEnded(conversation, user);
                                }
                            }
                        }
                    } else {
                        if (listener != null) {
                            // The error text is the packet's message, or empty when the JSON or
                            // that field is absent.
                            MilatroError error = new MilatroError(r, packet.json != null ? packet.json.optString("message", "") : "");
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
