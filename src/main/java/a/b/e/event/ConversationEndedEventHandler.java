/*
 * Applies a server notice that a conversation was ended. On the client's executor it marks the
 * stored conversation as ended, saves it, and tells the live-chat listener who ended it.
 * EndConversationResponseHandler performs the same update after a successful end request.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListerner;

import org.json.JSONException;

public class ConversationEndedEventHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    String convId = packet.requireString("convId");
                    String endedby = packet.requireString("endedby");
                    ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                    Conversation conversation = chatDatabase.getConversation(convId, client.getUserId());
                    // A conversation that is not in the local database for this user is ignored.
                    if (conversation != null) {
                        // The ended flag makes the update happen once per conversation. If it is
                        // already set, for example by an earlier end response, nothing is saved
                        // and no listener is called.
                        if (!conversation.isEnded()) {
                            conversation.setEnded(true);
                            chatDatabase.updateConversation(conversation);
                            User user = chatDatabase.getUser(endedby);
                            LiveChatEventListerner listener = client.getLiveChatEventListener();
                            if (listener != null) {
                                listener.onConversationEnded(conversation, user);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
