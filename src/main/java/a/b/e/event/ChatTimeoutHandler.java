/*
 * Reports that a queued live chat timed out. It reads convId from the packet on the calling
 * thread, not the client executor, asks the server for that conversation, and hands a non-null
 * result to the live-chat listener's onTimeoutInQueue.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.LiveChatEventListerner;

import org.json.JSONException;

public class ChatTimeoutHandler extends MessageHandler{
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        packet.parseJson();
        try {
            final String convId = packet.requireString("convId");
            client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    // Nothing is reported when the lookup yields null or no listener is set.
                    if (conversation != null) {
                        LiveChatEventListerner listener = client.getLiveChatEventListener();
                        if (listener != null) {
                            listener.onTimeoutInQueue(conversation);
                        }
                    }
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
