/*
 * Handles the response to loading pending chat requests, on the client's executor. With status 0
 * and a non-empty chatRequests array, it builds one ChatRequest per entry, stamps each with the
 * current user id and caches it in the client's chat request map under its conversation id. It
 * then passes the list to the callback. An empty or missing array reports error -3, and a non-zero
 * status reports an error carrying that status.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRequestLoadHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient milatroClient, ServicePacket servicePacket) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                servicePacket.parseJson();
                try {
                    int status = servicePacket.requireInt("r");
                    int requestId = servicePacket.requireInt("requestId");
                    CallbackListener<List<ChatRequest>> callbackListener = (CallbackListener<List<ChatRequest>>) milatroClient.getCallbacks().get(requestId);
                    List<ChatRequest> requests = new ArrayList<>();
                    if (status == 0) {
                        JSONArray chatRequests = servicePacket.getArray("chatRequests");
                        // A null array and a zero-length one are treated alike: both report -3
                        // rather than an empty success list.
                        if (chatRequests != null && chatRequests.length() > 0) {
                            for (int i = 0; i < chatRequests.length(); i++) {
                                JSONObject jsonObject = chatRequests.getJSONObject(i);
                                // optString yields an empty string for absent keys, so type is
                                // never null and the equals check below cannot throw.
                                String conversationId = jsonObject.optString("convId");
                                String customerId = jsonObject.optString("customerId");
                                String type = jsonObject.optString("type");
                                String customerName = jsonObject.optString("customerName");
                                ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(servicePacket.getInt("channelType"));
                                ChatRequest chatRequest = new ChatRequest();
                                chatRequest.setConvId(conversationId);
                                chatRequest.setCustomerId(customerId);
                                chatRequest.setUserId(milatroClient.getUserId());
                                chatRequest.setName(customerName);
                                chatRequest.setChannelType(channelType);
                                // Only the value transfer sets a request type; any other type
                                // leaves the ChatRequest's default in place.
                                if (type.equals("transfer")) {
                                    chatRequest.setRequestType(ChatRequest.RequestType.TRANSFER);
                                }
                                requests.add(chatRequest);
                                // Storing by conversation id means a later load with the same
                                // convId replaces the earlier object. TimeoutRouteToAgentHandler
                                // looks requests up in this same map.
                                milatroClient.getChatRequestMap().put(conversationId, chatRequest);
                            }
                            if (callbackListener != null) {
                                callbackListener.onSuccess(requests);
                            }
                        } else {
                            if (callbackListener != null) {
                                callbackListener.onError(new MilatroError(-3, "No chat request found."));
                            }
                        }
                    } else {
                        if (callbackListener != null) {
                            // The packet's own message text is not used here; only the status code
                            // comes from the server, and the text is fixed.
                            callbackListener.onError(new MilatroError(status, "Failed to load chat request"));
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    e.printStackTrace();
                }
            }
        });
    }
}
