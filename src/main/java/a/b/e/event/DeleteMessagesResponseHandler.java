/*
 * Handles the reply to a delete-messages request on the client's executor. On success it reads the
 * deleted ids and compares the newest server time among them with the newest time in the whole
 * conversation. It then deletes the rows and, if the newest message was removed, rewrites the
 * conversation's last-message type and text and sends an UPDATE change event. Finally the
 * StatusListener registered under requestId gets success, or an error with r and the server's
 * message.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.core.storage.ChatDatabase;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteMessagesResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");

                    StatusListener listener = RequestRegistry.statusListeners.get(requestId);

                    if (r == 0) {
                        ChatDatabase chatDatabase = ChatDatabase.getInstance(client.getContext());
                        String convId = packet.requireString("convId");

                        // Copies the JSON id list into a String array for the database calls; an
                        // empty list gives a zero-length array.
                        JSONArray msgIdsJsonArray = (JSONArray) packet.get("messageIds");
                        String[] messageIds = new String[msgIdsJsonArray.length()];
                        for (int i = 0; i < msgIdsJsonArray.length(); i++) {
                            messageIds[i] = msgIdsJsonArray.getString(i);
                        }

                        // Both times must be read before deleteMessages runs, because once the
                        // rows are deleted they no longer count toward the conversation's newest
                        // time.
                        long time = chatDatabase.getLatestServerCreatedAt(convId, client.getUserId(), messageIds);

                        Cursor cursor = chatDatabase.getReadableDatabase().rawQuery("SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1", new String[]{convId, client.getUserId()});
                        // Stays 0 when the query finds no message in the conversation for this
                        // user.
                        long currentTime = 0;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                currentTime = cursor.getLong(0);
                            }
                            cursor.close();
                        }

                        chatDatabase.deleteMessages(convId, client.getUserId(), messageIds);

                        // The newest message was among the deleted ones: refresh the conversation's last message
                        if (time == currentTime) {
                            // Example: deleting ids whose newest time is 500 from a conversation
                            // whose newest message is also at 500 refreshes the summary from the
                            // remaining messages. If the conversation's newest were at 700
                            // instead, the summary would be left as it is.
                            Message message = chatDatabase.getLastMessage(convId, client.getUserId());
                            Conversation conversation = chatDatabase.getConversation(convId, client.getUserId());
                            if (conversation != null) {
                                if (message != null) {
                                    conversation.setLastMsgType(message.getType());
                                    conversation.setText(message.getText());
                                    chatDatabase.updateConversation(conversation);
                                } else {
                                    // With no message left, the summary becomes an empty
                                    // NOTIFICATION entry.
                                    conversation.setLastMsgType(Message.Type.NOTIFICATION);
                                    conversation.setText("");
                                    chatDatabase.updateConversation(conversation);
                                }
                                // The change event is sent whether or not a message remains, but
                                // only when the conversation is found.
                                MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                                if (changeEventListenter != null) {
                                    changeEventListenter.onChangeEvent(change);
                                }
                            }
                        }
                        // Success is reported after the deletion and any summary update have run.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        // A failure packet without message gives an empty text.
                        String message = packet.getString("message");

                        if (listener != null) {
                            MilatroError error = new MilatroError(r, message);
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
