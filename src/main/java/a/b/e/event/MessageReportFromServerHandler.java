/*
 * Applies a delivery or read report pushed by the server for a conversation, on the client's
 * executor. It marks this user's sent messages up to lastMsgSeq with the reported status and
 * advances the reporting participant's delivered or seen sequence. If the message at that sequence
 * is stored locally and its state moves forward, it emits an UPDATE change for it.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONException;

public class MessageReportFromServerHandler extends MessageHandler {
    @Override
    public void handle(MilatroClient milatroClient, ServicePacket servicePacket) {
        milatroClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                servicePacket.parseJson();
                try {
                    String conversationId = servicePacket.requireString("convId");
                    int status = servicePacket.requireInt("status");
                    // getLong is called on the JSON directly, so a missing lastMsgSeq raises
                    // JSONException. The fallback 0 applies only when the packet has no JSON at
                    // all.
                    long sequence = servicePacket.json != null ? servicePacket.json.getLong("lastMsgSeq") : 0;
                    ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.getContext());
                    // The message is read before updateMessagesState runs, so its state still
                    // holds the pre-report value and the comparison below can detect an advance.
                    Message message = chatDatabase.getMessage(conversationId, milatroClient.getUserId(), sequence);
                    // Runs for every status value, not only 1 and 2.
                    chatDatabase.updateMessagesState(status, sequence, conversationId, milatroClient.getUserId(), Message.MsgType.SEND.getValue());
                    String userId = servicePacket.requireString("from");
                    // Sequences change only for a known participant: status 1 moves the last
                    // delivered sequence, and status 2 writes last_msg_seen_seq through a direct
                    // SQL update. Other statuses change neither.
                    if (chatDatabase.hasParticipant(conversationId, userId)) {
                        if (status == 1) {
                            chatDatabase.updateLastMsgDelivered(conversationId, userId, sequence);
                        } else if (status == 2) {
                            chatDatabase.getWritableDatabase().execSQL("UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ",
                                    new String[]{String.valueOf(sequence), conversationId, userId});
                        }
                    }
                    if (message != null) {
                        // Any status other than 1 or 2 keeps INITIALIZE.
                        Message.State state = Message.State.INITIALIZE;
                        switch (status) {
                            case 1:
                                state = Message.State.DELIVERED;
                                break;
                            case 2:
                                state = Message.State.READ;
                                break;
                        }
                        // A change is reported only when the new state's value is greater than the
                        // stored one, so repeating the same status sends nothing. The in-memory
                        // state is set only when a change listener exists.
                        if (state.getValue() > message.getState().getValue()) {
                            ChangeEventListenter changeEventListenter = milatroClient.getChangeEventListener();
                            if (changeEventListenter != null) {
                                message.setState(state);
                                changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
