/*
 * Handles the reply to an update-message request on the thread that calls handle. When r is 0 it
 * reports success to the StatusListener under requestId. It then takes the message the client kept
 * under that same requestId, stamps its update time, saves it, and sends an UPDATE change event.
 * Otherwise the listener gets an error with r and the server's message.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class UpdateMessageResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
                packet.parseJson();
                try {

                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");

                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);
                    if (r == 0) {

                        if (listener != null) {
                            listener.onSuccess();
                        }

                        // The pending message is keyed by requestId, so this reply finds the
                        // message sent with the request. If no message is kept under that id, only
                        // the success callback runs.
                        Message message = client.getMessages().get(requestId);
                        if (message != null) {
                            // The update time is the device clock at the moment the reply is
                            // handled, not a time taken from the packet.
                            message.setUpdateAt(System.currentTimeMillis());
                            ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                            chatDatabase.updateMessage(message);

                            MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, message);
                            ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                            if (changeEventListenter != null) {
                                changeEventListenter.onChangeEvent(change);
                            }
                        }

                    } else {
                        if (listener != null) {
                            // A missing message gives an empty text.
                            String message = packet.getString("message");
                            MilatroError error = new MilatroError(r, message);
                            listener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
    }

}
