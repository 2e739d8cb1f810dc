/*
 * Handles the reply to this client's pin or unpin request, on the calling thread. The status
 * listener for the request id is told of success or failure. On success, the Message stored in the
 * client's message map under the same request id supplies the conversation and message id; the
 * conversation's pinned id is then set or cleared, saved and reported as an UPDATE change.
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
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class PinMessageResponseHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient milatroClient, ServicePacket servicePacket) {
        servicePacket.parseJson();
        try {
            int status = servicePacket.requireInt("r");
            int requestId = servicePacket.requireInt("requestId");
            boolean isPin = servicePacket.requireBoolean("isPin");
            // May be null; the success path still updates the conversation without it.
            StatusListener statusListener = RequestRegistry.statusListeners.get(requestId);
            if (status == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
                // The client's message map is keyed by request id, which is how this reply finds
                // the message it pins.
                Message message = milatroClient.getMessages().get(requestId);
                if (message != null) {
                    Conversation conversation = ChatDatabase.getInstance(milatroClient.getContext()).getConversation(message.getConversationId(), milatroClient.getUserId());
                    if (conversation != null) {
                        if (isPin){
                            conversation.setPinnedMsgId(message.getId());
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
                    // Removal happens once a message was found, even when its conversation is not
                    // stored locally.
                    milatroClient.getMessages().remove(requestId);
                }
            } else {
                if (statusListener != null) {
                    // On failure, the server's message text goes into the error together with the
                    // status code.
                    statusListener.onError(new MilatroError(status, servicePacket.requireString("message")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
