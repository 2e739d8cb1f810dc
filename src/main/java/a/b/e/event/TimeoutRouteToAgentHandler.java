/*
 * Marks the cached chat request for convId as timed out and passes it to the live chat listener's
 * onTimeoutAnswerChat. Only requests already in the client's chat request map are affected; an
 * unknown convId is ignored.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListerner;

import org.json.JSONException;

public class TimeoutRouteToAgentHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient milatroClient, ServicePacket servicePacket) {
        servicePacket.parseJson();
        try {
            String convId = servicePacket.requireString("convId");
            ChatRequest chatRequest = milatroClient.getChatRequestMap().get(convId);
            if (chatRequest != null) {
                chatRequest.setTimedOut(true);
                // The same object goes back under the same key, so the entry is unchanged apart
                // from the timed-out flag.
                milatroClient.getChatRequestMap().put(convId, chatRequest);
                LiveChatEventListerner listener = milatroClient.getLiveChatEventListener();
                if (listener != null) {
                    listener.onTimeoutAnswerChat(chatRequest);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
