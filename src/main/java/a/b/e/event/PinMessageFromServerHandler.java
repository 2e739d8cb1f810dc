/*
 * Applies a pin or unpin pushed by the server on the calling thread, not the client's executor.
 * The conversation's pinned message id becomes msgId when isPin is true and an empty string
 * otherwise. The conversation is then saved and an UPDATE change is emitted. A conversation not
 * stored locally is left alone.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class PinMessageFromServerHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient milatroClient, ServicePacket servicePacket) {
        servicePacket.parseJson();
        try {
            String messageId = servicePacket.requireString("msgId");
            String conversationId = servicePacket.requireString("convId");
            boolean isPin = servicePacket.requireBoolean("isPin");
            Conversation conversation = ChatDatabase.getInstance(milatroClient.getContext()).getConversation(conversationId, milatroClient.getUserId());
            if (conversation != null) {
                // An empty string, not null, marks that no message is pinned.
                if (isPin){
                    conversation.setPinnedMsgId(messageId);
                }else {
                    conversation.setPinnedMsgId("");
                }
                ChatDatabase.getInstance(milatroClient.getContext()).updateConversation(conversation);
                ChangeEventListenter changeEventListenter = milatroClient.getChangeEventListener();
                if (changeEventListenter != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                    changeEventListenter.onChangeEvent(change);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
