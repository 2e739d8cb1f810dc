/*
 * Turns an incoming chat request packet into a ChatRequest on the client's executor. It stores the
 * request in the client's chat request map under its conversation id, then passes it to the live
 * chat listener if one is set.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListerner;

public class ChatRequestEventHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                String convId = packet.getString("convId");
                String customerId = packet.getString("customerId");
                String customerName = packet.getString("customerName");
                ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(packet.getInt("channelType"));
                ChatRequest chatRequest = new ChatRequest();
                chatRequest.setConvId(convId);
                chatRequest.setCustomerId(customerId);
                // The user id comes from the client, not from the packet.
                chatRequest.setUserId(client.getUserId());
                chatRequest.setName(customerName);
                chatRequest.setChannelType(channelType);
                // The request is stored before the listener runs, so the listener can already find
                // it by convId. A later request with the same convId replaces the earlier entry.
                client.getChatRequestMap().put(convId, chatRequest);
                LiveChatEventListerner listener;
                if ((listener = client.getLiveChatEventListener()) != null) {
                    listener.onReceiveChatRequest(chatRequest);
                }
            }
        });
    }
}
