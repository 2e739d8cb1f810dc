/*
 * Handles the reply to a delete-conversation request on the client's executor. When r is 0 it
 * removes the conversation for the current user, then its messages and participants, using the
 * convId from the packet. It then reports success to the StatusListener registered under
 * requestId; otherwise that listener gets a MilatroError with r.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public class DeleteConversationResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {

                    // r and requestId are read first, so a reply that lacks either reaches no
                    // listener.
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");

                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);

                    if (r == 0) {

                        // convId is only required on success, so a failure reply need not carry
                        // it.
                        String convId = packet.requireString("convId");
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                        chatDatabase.deleteConversation(convId, client.getUserId());

                        // Delete all messages that has conversationId is convId
                        chatDatabase.getWritableDatabase().execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});

                        // Delete all participants that has conversationId is convId
                        chatDatabase.getWritableDatabase().execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});

                        // The listener is told only after all three deletions have run.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            MilatroError error = new MilatroError(r, "Failed to delete the conversation");
                            listener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
