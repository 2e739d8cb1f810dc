/*
 * Handles the server's reply to a conversation request. It reads the result code and request id,
 * then walks the returned conversations and stores the first non-group one in ChatDatabase, along
 * with its participants and users. It merges that conversation with any stored copy and hands it
 * to the CallbackListener registered under the request id. Participant read and delivery sequences
 * feed both the conversation's last-message state and a bulk update of sent messages. A nonzero
 * result code or an empty list goes to the same callback's onError, while a JSONException is only
 * printed.
 */
package a.b.e.event;

import app.protocol.ServicePacket;
import app.core.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConversationsResponse extends MessageHandler {

    @Override
    public void handle(MilatroClient client, final ServicePacket packet) {
        // The JSON body is parsed before any requireInt or getArray call reads fields from it.
        packet.parseJson();
        try {
            int requestId = packet.requireInt("requestId");
            int r = packet.requireInt("r");
            // The callback may be null, so each use below is guarded. It is looked up before the
            // result code is checked so that both the success and error paths can reach it.
            CallbackListener callback = client.getCallbacks().get(requestId);
            // Zero is success; any other value is passed unchanged as the error code at the end.
            if (r == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                JSONArray arrconversation = packet.getArray("conversations");
                // A missing or empty array, or one of group conversations only, is answered with
                // error -3 and nothing is stored.
                if (arrconversation != null && arrconversation.length() > 0) {
                    // Group conversations are skipped; only the first other conversation is stored and returned.
                    for (int i = 0; i < arrconversation.length(); i++) {
                        JSONObject conversationObject = arrconversation.getJSONObject(i);
                        // optBoolean yields false when the key is absent, so an entry without
                        // isGroup is treated as a one-to-one conversation.
                        boolean isGroup = conversationObject.optBoolean("isGroup");
                        if (isGroup) continue;

                        String convId = conversationObject.optString("convId");

                        String localDbId = conversationObject.optString("localDbId");
                        long lastTimeNewMsg = conversationObject.optLong("lastTimeNewMsg");
                        Message.Type lastMsgType = Message.Type.getType(conversationObject.optInt("lastMsgType"));
                        int unreadCount = conversationObject.optInt("unread");
                        long lastUpdate = conversationObject.optLong("lastUpdate");
                        JSONObject lastMsg = conversationObject.optJSONObject("lastMsg");
                        // Stays empty when lastMsg is missing; optString also yields an empty
                        // string when the content key is absent.
                        String lastMsgText = "";
                        if (lastMsg != null) {
                            lastMsgText = lastMsg.optString("content");
                        }
                        String creator = conversationObject.optString("creator");
                        long created = conversationObject.optLong("created");
                        String lastMsgSender = conversationObject.optString("lastMsgSender");
                        String convName = conversationObject.optString("convName");
                        JSONArray participants = conversationObject.optJSONArray("participants");
                        long lastMsgSeq = conversationObject.optLong("convLastSeq");
                        String lastMsgId = conversationObject.optString("lastMsgId");
                        long seqDelivery = conversationObject.optLong("lastMsgSeqReceived");

                        // Starting state for the last message, refined after the participant loop.
                        Message.State state = Message.State.SENT;
                        Conversation.ChannelType channelType = Conversation.ChannelType.getType(conversationObject.optInt("channelType"));

                        Conversation conversation = new Conversation();
                        conversation.setId(convId);
                        conversation.setLocalId(localDbId);
                        conversation.setLastTimeNewMsg(lastTimeNewMsg);
                        conversation.setLastMsgType(lastMsgType);
                        conversation.setTotalUnread(unreadCount);
                        conversation.setUpdateAt(lastUpdate);
                        conversation.setText(lastMsgText);
                        // isGroup is always false at this point, since group entries were skipped
                        // above.
                        conversation.setGroup(isGroup);
                        conversation.setDistinct(true);
                        conversation.setLastMsgSender(lastMsgSender);
                        conversation.setName(convName);
                        conversation.setSeq(lastMsgSeq);
                        conversation.setLastMsgId(lastMsgId);
                        conversation.setLastMsgSeqReceived(seqDelivery);
                        List<User> participantsList = new ArrayList<>();

                        // Running maxima of the sequences seen for this client's own entry and for
                        // all other participants. Because they start at zero, a conversation with
                        // no participants leaves all four at zero.
                        long selfSeqDelivery = 0;
                        long selfSeqRead = 0;
                        long otherSeqDelivery = 0;
                        long otherSeqRead = 0;

                        // Stays LEFT unless this client's user id appears among the participants,
                        // which switches it to DEFAULT; an absent or empty participants array
                        // keeps LEFT.
                        Conversation.State newState = Conversation.State.LEFT;
                        if (participants != null && participants.length() > 0) {
                            for (int j = 0; j < participants.length(); j++) {
                                JSONObject participant = participants.getJSONObject(j);
                                String userId = participant.optString("user");
                                if (userId.equals(client.getUserId())) {
                                    newState = Conversation.State.DEFAULT;
                                }
                                // getLong throws JSONException when either key is missing. The
                                // outer catch only prints it, so the callback is then never called
                                // and any rows written earlier stay stored.
                                long deliveredSeq = participant.getLong("lastMsgSeqReceived");
                                long readSeq = participant.getLong("lastMsgSeqSeen");
                                // Example: other participants with delivered 7 and 9 give
                                // otherSeqDelivery 9, and the client's own entry updates only the
                                // self values.
                                if (!userId.equals(client.getUserId())) {
                                    if (deliveredSeq > otherSeqDelivery) {
                                        otherSeqDelivery = deliveredSeq;
                                    }

                                    if (readSeq > otherSeqRead) {
                                        otherSeqRead = readSeq;
                                    }
                                } else {
                                    if (deliveredSeq > selfSeqDelivery) {
                                        selfSeqDelivery = deliveredSeq;
                                    }

                                    if (readSeq > selfSeqRead) {
                                        selfSeqRead = readSeq;
                                    }
                                }

                                String displayName = participant.optString("displayName", "");
                                String avatarUrl = participant.optString("avatarUrl", "");
                                String role = participant.optString("role");

                                // The user row is updated if it exists and inserted otherwise.
                                // Either way its name and avatar are overwritten with the server's
                                // values, which are empty strings when absent.
                                boolean isExist = true;
                                User user = db.getUser(userId);
                                if (user == null) {
                                    isExist = false;
                                    user = new User(userId);
                                }

                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                if (isExist) {
                                    db.updateUser(user);
                                } else {
                                    db.insertUser(user);
                                }

                                // Same upsert for the participant row, keyed by conversation and
                                // user; the role is written only on insert.
                                if (db.hasParticipant(convId, userId)) {
                                    db.updateParticipant(convId, userId, deliveredSeq, readSeq);
                                } else {
                                    db.insertParticipant(convId, userId, deliveredSeq, readSeq, User.Role.getRole(role));
                                }

                                participantsList.add(user);
                            }
                        }

                        // Example: if someone else sent lastMsgSeq 10 and selfSeqRead is 8, the
                        // state is DELIVERED, and with 12 it is READ. If this client sent it with
                        // otherSeqDelivery 10 and otherSeqRead 7, seq 9 gives DELIVERED and seq 11
                        // stays SENT.
                        if (!lastMsgSender.equals(client.getUserId())) {
                            state = Message.State.DELIVERED;
                            if (lastMsgSeq <= selfSeqRead) {
                                state = Message.State.READ;
                            }
                        } else {
                            if (lastMsgSeq <= otherSeqDelivery) {
                                state = Message.State.DELIVERED;
                            }
                            if (lastMsgSeq <= otherSeqRead) {
                                state = Message.State.READ;
                            }
                        }

                        // Two bulk updates on this client's sent messages in the conversation: the
                        // first uses the highest sequence delivered to others, the second the
                        // highest they read. The leading 1 and 2 select which update is made.
                        db.updateMessagesState(1, otherSeqDelivery, convId, client.getUserId(), Message.MsgType.SEND.getValue());
                        db.updateMessagesState(2, otherSeqRead, convId, client.getUserId(), Message.MsgType.SEND.getValue());

                        conversation.setParticipants(participantsList);
                        conversation.setCreator(creator);
                        conversation.setCreateAt(created);
                        conversation.setClientId(client.getUserId());
                        conversation.setLastMsg(lastMsg != null ? lastMsg.toString() : "");
                        conversation.setLastMsgState(state);
                        conversation.setChannelType(channelType);
                        // Any channel type other than NORMAL marks the conversation as SUPPORT.
                        conversation.setType(channelType != Conversation.ChannelType.NORMAL ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT);
                        conversation.setState(newState);

                        // The stored copy decides between insert and update and supplies the
                        // version.
                        Conversation dbConv = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                        if (dbConv == null) {
                            // The id returned by the insert, cast to int, becomes the version.
                            int insertId = (int) ChatDatabase.getInstance(client.getContext()).insertConversation(conversation);
                            conversation.setVersion(insertId);
                        } else {
                            conversation.setVersion(dbConv.getVersion());
                            // Example: a stored updateAt of 500 against a server updateAt of 400
                            // keeps 500, along with the stored last message type and time.
                            // Otherwise the server values win.
                            if (dbConv.getUpdateAt() > conversation.getUpdateAt()) {
                                conversation.setUpdateAt(dbConv.getUpdateAt());
                                conversation.setLastMsgType(dbConv.getLastMsgType());
                                conversation.setLastTimeNewMsg(dbConv.getLastTimeNewMsg());
                            }
                            ChatDatabase.getInstance(client.getContext()).updateConversation(conversation);
                            String localId = dbConv.getLocalId();
                            // When the stored local id differs from the server's localDbId, the
                            // stored id is rewritten to the server's value.
                            if (localId != null && !localDbId.equals(localId)) {
                                ChatDatabase.getInstance(client.getContext()).updateConversationLocalId(localId, localDbId);
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(conversation);
                        }
                        // Returns after the first non-group entry, so later entries are neither
                        // stored nor reported.
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(new MilatroError(-3, "No conversation found."));
                }
                // Reached only when no non-group entry was found, and keeps the error path below
                // from running as well.
                return;
            } else {
                if (callback != null) {
                    callback.onError(new MilatroError(r, "Failed to get conversations."));
                }
            }
        } catch (JSONException jsonException) {
            // Parse failures are only printed; the callback gets neither success nor error.
            jsonException.printStackTrace();
        }
    }
}
