/*
 * Settles the server's reply to an answer on a chat request, on the client's executor. The handler
 * parses the packet's JSON and reads requestId and r. With that requestId it looks up two pending
 * entries: a CallbackListener in the client's callback map and a StatusListener in
 * RequestRegistry.statusListeners. An accepted answer starts a conversation fetch, and the fetch's
 * outcome is forwarded to the callback. A declined answer or a failure code goes to the status
 * listener, and a failure code also goes to the callback.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

/**
 * Handles the reply to an answer to a chat request: on success with answer true, fetches the full conversation
 * from the server and relays the result to the callback registered under requestId.
 */
public class AnswerChatRequestResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // Parsing and dispatch run as one task on the client's executor. A missing required field
        // ends that task in the JSONException catch below.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int requestId = packet.requireInt("requestId");
                    int r = packet.requireInt("r");

                    // This is final so that the anonymous fetch callback below can reach it. It
                    // may be null, and each use checks for that.
                    final CallbackListener callbackListener = client.getCallbacks().get(requestId);
                    if (r == 0) {
                        // answer is required on success only.
                        boolean answer = packet.requireBoolean("answer");
                        String convId = packet.requireString("convId");
                        // When answer is false, this answers ChatRequest.reject, whose listener is in the status map.
                        if (answer) {
                            // The conversation is not built from the packet. convId is passed to
                            // getConversationFromServer, and the fetched Conversation, or its
                            // error, is relayed to the waiting callback.
                            client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                                @Override
                                public void onSuccess(final Conversation conversation) {
                                    if (callbackListener != null) {
                                        callbackListener.onSuccess(conversation);
                                    }
                                }

                                @Override
                                public void onError(MilatroError error) {
                                    if (callbackListener != null) {
                                        callbackListener.onError(error);
                                    }
                                }
                            });
                        } else {
                            StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }
                    } else {
                        // Empty text when the packet has no JSON or no message.
                        MilatroError error = new MilatroError(r, packet.json != null ? packet.json.optString("message", "") : "");
                        // A failure goes to both maps, because the pending entry for this
                        // requestId may sit in either one.
                        if (callbackListener != null) {
                            callbackListener.onError(error);
                        }
                        // ChatRequest.reject waits in the status map.
                        StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    // A missing or mistyped requestId, r, answer or convId lands here and is only
                    // printed. No listener in either map is told.
                    e.printStackTrace();
                }
            }
        });
    }

}
