/*
 * Handles a server event that offers this user a transferred chat. On the client's executor it
 * builds a ChatRequest of type TRANSFER from the packet's conversation, customer and channel
 * fields. It stores that request in the client's chat-request map under convId and passes it to
 * the live-chat listener.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListerner;

public class TransferChatRequestEventHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                // optString with a null default leaves each field null when the field or the
                // parsed JSON is missing, so these reads do not throw for absent fields.
                String convId = packet.json != null ? packet.json.optString("convId", null) : null;
                String customerId = packet.json != null ? packet.json.optString("customerId", null) : null;
                String customerName = packet.json != null ? packet.json.optString("customerName", null) : null;
                ChatRequest.ChannelType type = ChatRequest.ChannelType.getType(packet.getInt("channelType"));
                String from = packet.json != null ? packet.json.optString("from", null) : null;
                String fromUsername = packet.json != null ? packet.json.optString("fromUsername", null) : null;
                String fromAvatar = packet.json != null ? packet.json.optString("fromAvatar", null) : null;

                ChatRequest chatRequest = new ChatRequest();
                chatRequest.setConvId(convId);
                chatRequest.setCustomerId(customerId);
                chatRequest.setUserId(client.getUserId());
                chatRequest.setName(customerName);
                chatRequest.setChannelType(type);
                chatRequest.setRequestType(ChatRequest.RequestType.TRANSFER);
                // A later request for the same convId replaces the earlier one in the map.
                client.getChatRequestMap().put(convId, chatRequest);

                LiveChatEventListerner listener = client.getLiveChatEventListener();
                if (listener != null) {
                    listener.onReceiveTransferChatRequest(chatRequest);
                }
            }
        });
    }

}
