/*
 * Handles the reply to a request for one conversation's details. A task on the client's executor
 * reads the result code and request id and finds the pending callback. On success it builds a
 * Conversation from the first entry of listConvs and upserts each participant as a user row and a
 * participant row. It gathers the highest received and seen sequences for the current user and for
 * the others, then derives the last message's state and updates stored message states. The
 * conversation is then inserted or merged with the stored copy before the callback gets it or an
 * error.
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

/**
 * Holds no fields. Each handle call schedules one task and returns at once, so parsing, database
 * writes and the callback all happen inside that task.
 */
public class ConversationInfoHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Parsing and storage happen inside the task given to client.getExecutor().
                packet.parseJson();

                try {
                    // A JSONException from these reads, or from the array accesses below, jumps to
                    // the catch at the end, and then the callback is never invoked.
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");

                    // No callback may be registered under this request id, so each of the three
                    // outcomes below checks it for null before calling it.
                    CallbackListener callback = client.getCallbacks().get(requestId);
                    // Zero means success. Any other result is passed on unchanged as the error
                    // code of the failure callback.
                    if (r == 0) {
                        JSONObject jsConv;
                        Conversation conv;
                        ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());
                        JSONArray listConvs = packet.getArray("listConvs");
                        // A missing or empty list gives an error with code -3. When several
                        // entries arrive, only the first is read.
                        if (listConvs != null && listConvs.length() > 0) {
                            jsConv = listConvs.getJSONObject(0);
                            // The opt getters do not throw on a missing key: strings fall back to
                            // an empty string, numbers to 0 and booleans to false unless a default
                            // is given, so a sparse entry still builds a conversation.
                            String convId = jsConv.optString("convId");
                            String localDbId = jsConv.optString("localDbId");
                            long lastTimeNewMsg = jsConv.optLong("lastTimeNewMsg");
                            Message.Type lastMsgType = Message.Type.getType(jsConv.optInt("lastMsgType"));
                            int unread = jsConv.optInt("unread");
                            long lastUpdate = jsConv.optLong("lastUpdate");
                            // Stays empty when there is no lastMsg object; that same object is
                            // later stored whole as the last message.
                            String lastMsgContent = "";
                            JSONObject lastMsgObj = jsConv.optJSONObject("lastMsg");
                            if (lastMsgObj != null) {
                                lastMsgContent = lastMsgObj.optString("content");
                            }

                            String creator = jsConv.optString("creator");
                            long created = jsConv.optLong("created");
                            boolean isGroup = jsConv.optBoolean("isGroup", false);
                            boolean isDistinct;
                            // A non-group conversation is always distinct. A group is distinct
                            // unless the entry says isDistinct false, so a group without the key
                            // counts as distinct.
                            if (!isGroup) {
                                isDistinct = true;
                            } else {
                                isDistinct = jsConv.optBoolean("isDistinct", true);
                            }
                            String lastMsgSender = jsConv.optString("lastMsgSender");

                            String convName = jsConv.optString("convName");
                            JSONArray jsParticipants = jsConv.optJSONArray("participants");
                            long convLastSeq = jsConv.optLong("convLastSeq");
                            String lastMsgId = jsConv.optString("lastMsgId");
                            long lastMsgSeqReceived = jsConv.optLong("lastMsgSeqReceived");
                            // Starts at SENT and can only be raised to DELIVERED or READ once the
                            // participants have been scanned.
                            Message.State msgState = Message.State.SENT;
                            String lastPinnedMessageId = jsConv.optString("pinMsgId", "");
                            // channelType: 0 = default, otherwise support
                            int channelType = jsConv.optInt("channelType");
                            //ended:trang thai conversation
                            boolean ended = jsConv.optBoolean("ended");

                            // The maxima start at 0, so a participant whose sequences are missing
                            // (read as 0) never changes them.
                            long maxLastMsgSeqRecOfOthers = 0;
                            long maxLastMsgSeqSeenOfOthers = 0;
                            // Stays LEFT unless the current user appears among the participants.
                            Conversation.State state = Conversation.State.LEFT;
                            long maxLastMsgSeqRecOfMe = 0;
                            long maxLastMsgSeqSeenOfMe = 0;

                            conv = new Conversation();
                            conv.setId(convId);
                            conv.setLocalId(localDbId);
                            conv.setLastTimeNewMsg(lastTimeNewMsg);
                            conv.setLastMsgType(lastMsgType);
                            conv.setTotalUnread(unread);
                            conv.setUpdateAt(lastUpdate);
                            conv.setText(lastMsgContent);
                            conv.setGroup(isGroup);
                            conv.setDistinct(isDistinct);
                            conv.setLastMsgSender(lastMsgSender);
                            conv.setName(convName);
                            conv.setSeq(convLastSeq);
                            conv.setLastMsgId(lastMsgId);
                            conv.setLastMsgSeqReceived(lastMsgSeqReceived);
                            conv.setPinnedMsgId(lastPinnedMessageId);
                            conv.setChannelType(Conversation.ChannelType.getType(channelType));
                            // Example: channelType 0 gives type DEFAULT, while 1 or any other
                            // value gives SUPPORT. The raw number is also mapped on its own to a
                            // channel type.
                            conv.setType(channelType == 0 ? Conversation.Type.DEFAULT : Conversation.Type.SUPPORT);
                            conv.setEnded(ended);

                            List<User> participants = new ArrayList<>();
                            if (jsParticipants != null && jsParticipants.length() > 0) {
                                // Each participant feeds either the current user's maxima or the
                                // others' maxima, and its user and participant rows are written
                                // before the next one is read.
                                for (int j = 0; j < jsParticipants.length(); j++) {
                                    JSONObject jsParticipant = jsParticipants.getJSONObject(j);
                                    String userId = jsParticipant.optString("user");
                                    if (userId.equals(client.getUserId())) {
                                        state = Conversation.State.DEFAULT;
                                    }
                                    long lastMsgSeqRec = jsParticipant.optLong("lastMsgSeqReceived");
                                    long lastMsgSeqSeen = jsParticipant.optLong("lastMsgSeqSeen");
                                    String role = jsParticipant.optString("role");
                                    // Example: two others with received 7 and 9 and seen 5 and 8
                                    // leave the others' maxima at 9 and 8.
                                    if (!userId.equals(client.getUserId())) {
                                        if (lastMsgSeqRec > maxLastMsgSeqRecOfOthers) {
                                            maxLastMsgSeqRecOfOthers = lastMsgSeqRec;
                                        }
                                        if (lastMsgSeqSeen > maxLastMsgSeqSeenOfOthers) {
                                            maxLastMsgSeqSeenOfOthers = lastMsgSeqSeen;
                                        }
                                    } else {
                                        if (lastMsgSeqRec > maxLastMsgSeqRecOfMe) {
                                            maxLastMsgSeqRecOfMe = lastMsgSeqRec;
                                        }
                                        if (lastMsgSeqSeen > maxLastMsgSeqSeenOfMe) {
                                            maxLastMsgSeqSeenOfMe = lastMsgSeqSeen;
                                        }
                                    }

                                    String participantName = jsParticipant.optString("displayName", "");
                                    String participantAvatar = jsParticipant.optString("avatarUrl", "");

                                    User u;
                                    boolean isExist;
                                    // Upserts the user. The stored row, or a new User, takes the
                                    // server's name and avatar, which are empty strings when
                                    // absent.
                                    u = chatDb.getUser(userId);
                                    if (u == null) {
                                        u = new User(userId);
                                        isExist = false;
                                    } else {
                                        isExist = true;
                                    }
                                    u.setName(participantName);
                                    u.setAvatarUrl(participantAvatar);
                                    if (isExist) {
                                        chatDb.updateUser(u);
                                    } else {
                                        chatDb.insertUser(u);
                                    }

                                    // Updates an existing row's sequences. The role is written
                                    // only when the row is first inserted.
                                    boolean hasParticipant = chatDb.hasParticipant(convId, userId);
                                    if (hasParticipant) {
                                        chatDb.updateParticipant(convId, userId, lastMsgSeqRec, lastMsgSeqSeen);
                                    } else {
                                        chatDb.insertParticipant(convId, userId, lastMsgSeqRec, lastMsgSeqSeen, User.Role.getRole(role));
                                    }

                                    participants.add(u);
                                }
                            }

                            // A sender that is empty or someone else takes this branch. The
                            // message is at least DELIVERED and becomes READ once the user's
                            // highest seen sequence reaches convLastSeq: convLastSeq 10 with seen
                            // 10 gives READ, and with seen 9 it gives DELIVERED.
                            if (!lastMsgSender.equals(client.getUserId())) {
                                msgState = Message.State.DELIVERED;
                                if (convLastSeq <= maxLastMsgSeqSeenOfMe) {
                                    msgState = Message.State.READ;
                                }
                            } else {
                                // For the user's own last message: with convLastSeq 10, others'
                                // received 10 and seen 8 give DELIVERED, seen 10 gives READ, and
                                // received 9 leaves SENT.
                                if (convLastSeq <= maxLastMsgSeqRecOfOthers) {
                                    msgState = Message.State.DELIVERED;
                                }
                                if (convLastSeq <= maxLastMsgSeqSeenOfOthers) {
                                    msgState = Message.State.READ;
                                }
                            }

                            // Both calls run on every successful reply, first with the others'
                            // highest received sequence and then with their highest seen one. Each
                            // is limited to this conversation, the current user and SEND messages.
                            // With no other participants both values are 0.
                            chatDb.updateMessagesState(1,
                                    maxLastMsgSeqRecOfOthers, convId, client.getUserId(), Message.MsgType.SEND.getValue());
                            chatDb.updateMessagesState(2,
                                    maxLastMsgSeqSeenOfOthers, convId, client.getUserId(), Message.MsgType.SEND.getValue());

                            conv.setParticipants(participants);
                            conv.setCreator(creator);
                            conv.setCreateAt(created);
                            conv.setClientId(client.getUserId());
                            conv.setLastMsg(lastMsgObj != null ? lastMsgObj.toString() : "");
                            conv.setLastMsgState(msgState);
                            conv.setState(state);

                            // Keyed by conversation id and the current user, the same user set as
                            // client id just above.
                            Conversation existConv = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                            if (existConv == null) { //insert
                                // The id returned for the new row, narrowed to int, becomes the
                                // conversation's version.
                                int _id = (int) ChatDatabase.getInstance(client.getContext()).insertConversation(conv);
                                conv.setVersion(_id);
                            } else { //update
                                conv.setVersion(existConv.getVersion());
                                // Only these three fields come from the stored copy when it is
                                // newer. For example, a stored updateAt of 2000 against 1500 from
                                // the server keeps 2000, while every other field still takes the
                                // server value.
                                if (existConv.getUpdateAt() > conv.getUpdateAt()) {
                                    conv.setUpdateAt(existConv.getUpdateAt());
                                    conv.setLastMsgType(existConv.getLastMsgType());
                                    conv.setLastTimeNewMsg(existConv.getLastTimeNewMsg());
                                }
                                ChatDatabase.getInstance(client.getContext()).updateConversation(conv);
                                // Read from the copy fetched before the update, so the old local
                                // id is still known. It is rewritten only when it exists and
                                // differs from the server's localDbId.
                                String currentLocalDbId = existConv.getLocalId();
                                if (currentLocalDbId != null && !localDbId.equals(currentLocalDbId)) {
                                    ChatDatabase.getInstance(client.getContext()).updateConversationLocalId(currentLocalDbId, localDbId);
                                }
                            }

                            if (callback != null) {
                                // Receives the merged object that was just written.
                                callback.onSuccess(conv);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(new MilatroError(-3, "No conversation found."));
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new MilatroError(r, "Fail to get the conversation info."));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed, and no callback runs.
                    e.printStackTrace();
                }
            }
        });
    }
}
