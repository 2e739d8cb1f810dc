/*
 * Handles the reply to a conversation update request. A task on the client's executor reads the
 * result code and request id. On success it tells the status listener registered under that id in
 * RequestRegistry, writes the conversation kept under the same id to ChatDatabase, and sends an
 * UPDATE change event to the client's change listener if one is set. On failure only the listener
 * is told, with the result code as the error code.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class ConversationUpdateHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();

                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    StatusListener callback = RequestRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        // The listener hears of success before the local write and the change
                        // event happen.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        // Found by the same request id as the listener, so the sending side must
                        // register both under it.
                        Conversation conv = RequestRegistry.conversationsByRequestId.get(requestId);
                        ChatDatabase.getInstance(client.getContext()).updateConversation(conv);

                        ChangeEventListenter listener = client.getChangeEventListener();
                        if (listener != null) {
                            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new MilatroError(r, "Failed to update the conversation."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
