package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListerner;

/**
 * Turns an incoming chat request packet into a ChatRequest, stores it, then passes it to the live
 * chat listener.
 */
public class ChatRequestEventHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.q().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                String convId = packet.getString("convId");
                String customerId = packet.getString("customerId");
                String customerName = packet.getString("customerName");
                ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(packet.getInt("channelType"));
                ChatRequest chatRequest = new ChatRequest();
                chatRequest.a(convId);
                chatRequest.b(customerId);
                chatRequest.d(client.getUserId());
                chatRequest.c(customerName);
                chatRequest.a(channelType);
                // It is stored under convId before the listener runs, so the request can already
                // be looked up when the callback fires.
                client.j().put(convId, chatRequest);
                LiveChatEventListerner listener;
                if ((listener = client.r()) != null) {
                    listener.onReceiveChatRequest(chatRequest);
                }
            }
        });
    }
}
