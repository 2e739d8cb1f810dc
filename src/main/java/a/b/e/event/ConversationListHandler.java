/*
 * Handles the reply to a request for the conversation list. A task on the client's executor builds
 * one Conversation per listConvs entry, in the same way as for a single conversation: it upserts
 * each participant's user and participant rows, derives the last message state from the
 * participants' highest sequences, and updates stored message states. Each conversation is then
 * inserted, or compared with the stored copy, and whichever copy is kept goes into the result. The
 * result is sorted newest first and handed to the callback registered under the request id. An
 * empty list or a nonzero result code gives an error instead.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // All parsing and database writes run inside the task given to client.getExecutor(), not in the
        // handle call itself.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();

                try {
                    // A JSONException here or inside the loop skips to the catch. Rows already
                    // written for earlier entries stay in the database, and no callback runs.
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");

                    CallbackListener callback = client.getCallbacks().get(requestId);
                    // Gets one element per server entry, either the newly built conversation or
                    // the stored copy, in server order until the sort.
                    List<Conversation> conversations = new ArrayList<>();
                    // Zero means success. Any other value becomes the error code passed to the
                    // callback.
                    if (r == 0) {
                        Conversation conversation;
                        ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());
                        JSONArray listConvs = packet.getArray("listConvs");
                        // A missing or empty list gives an error with code -3 rather than an empty
                        // success list.
                        if (listConvs != null && listConvs.length() > 0) {
                            for (int i = 0; i < listConvs.length(); i++) {
                                JSONObject jsConv = listConvs.getJSONObject(i);
                                String convId = jsConv.optString("convId");
                                String localDbId = jsConv.optString("localDbId");
                                long lastTimeNewMsg = jsConv.optLong("lastTimeNewMsg");
                                Message.Type lastMsgType = Message.Type.getType(jsConv.optInt("lastMsgType"));
                                int unread = jsConv.optInt("unread");
                                long lastUpdate = jsConv.optLong("lastUpdate");
                                long created = jsConv.optLong("created");

                                String creator = "";
                                String lastMsgContent = "";
                                // Without a lastMsg object both creator and text stay empty
                                // strings, so here the creator is read only when a last message
                                // exists.
                                JSONObject lastMsgObj = jsConv.optJSONObject("lastMsg");
                                if (lastMsgObj != null) {
                                    creator = jsConv.optString("creator");
                                    lastMsgContent = lastMsgObj.optString("content", "");
                                    // For a notification the text becomes the whole lastMsg JSON
                                    // instead of its content field; for example {"content":"hi"}
                                    // is stored as that full string.
                                    if (lastMsgType == Message.Type.NOTIFICATION) {
                                        lastMsgContent = lastMsgObj.toString();
                                    }
                                }

                                boolean isGroup = jsConv.optBoolean("isGroup", false);
                                boolean isDistinct;
                                // Non-group conversations are always distinct, and a group is
                                // distinct unless the entry explicitly says false.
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
                                Message.State msgState = Message.State.SENT;
                                String lastPinnedMsgId = jsConv.optString("pinMsgId", "");
                                // channelType: 0 = default, otherwise support
                                int channelType = jsConv.optInt("channelType", 0);
                                //ended:trang thai conversation
                                boolean ended = jsConv.optBoolean("ended");

                                // Declared inside the loop, so the maxima and state start fresh at
                                // 0 and LEFT for every conversation.
                                long maxLastMsgSeqRecOfOthers = 0;
                                long maxLastMsgSeqSeenOfOthers = 0;
                                Conversation.State state = Conversation.State.LEFT;
                                long maxLastMsgSeqRecOfMe = 0;
                                long maxLastMsgSeqSeenOfMe = 0;

                                conversation = new Conversation();
                                conversation.setId(convId);
                                conversation.setLocalId(localDbId);
                                conversation.setLastTimeNewMsg(lastTimeNewMsg);
                                conversation.setLastMsgType(lastMsgType);
                                conversation.setTotalUnread(unread);
                                conversation.setUpdateAt(lastUpdate);
                                conversation.setText(lastMsgContent);
                                conversation.setGroup(isGroup);
                                conversation.setDistinct(isDistinct);
                                conversation.setLastMsgSender(lastMsgSender);
                                conversation.setName(convName);
                                conversation.setSeq(convLastSeq);
                                conversation.setLastMsgId(lastMsgId);
                                conversation.setLastMsgSeqReceived(lastMsgSeqReceived);
                                conversation.setPinnedMsgId(lastPinnedMsgId);
                                conversation.setChannelType(Conversation.ChannelType.getType(channelType));
                                conversation.setType(channelType == 0 ? Conversation.Type.DEFAULT : Conversation.Type.SUPPORT);
                                conversation.setEnded(ended);

                                List<User> participants = new ArrayList<>();
                                if (jsParticipants != null && jsParticipants.length() > 0) {
                                    // Every participant is scanned. The current user's sequences
                                    // go to the "me" maxima, and everyone else's go to the
                                    // "others" maxima.
                                    for (int j = 0; j < jsParticipants.length(); j++) {
                                        JSONObject jsParticipant = jsParticipants.getJSONObject(j);
                                        String userId = jsParticipant.optString("user");
                                        // State becomes DEFAULT only if the current user is
                                        // listed. A conversation the user is absent from keeps
                                        // LEFT.
                                        if (userId.equals(client.getUserId())) {
                                            state = Conversation.State.DEFAULT;
                                        }
                                        long lastMsgSeqRec = jsParticipant.optLong("lastMsgSeqReceived");
                                        long lastMsgSeqSeen = jsParticipant.optLong("lastMsgSeqSeen");
                                        String role = jsParticipant.optString("role");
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
                                        // Upserts the user with the server's name, avatar and
                                        // role, so each reply overwrites these stored values, with
                                        // empty strings for missing names or avatars.
                                        u = chatDb.getUser(userId);
                                        if (u == null) {
                                            u = new User(userId);
                                            isExist = false;
                                        } else {
                                            isExist = true;
                                        }
                                        u.setName(participantName);
                                        u.setAvatarUrl(participantAvatar);
                                        u.setRole(User.Role.getRole(role));
                                        if (isExist) {
                                            chatDb.updateUser(u);
                                        } else {
                                            chatDb.insertUser(u);
                                        }

                                        // An existing participant row only gets new sequences. The
                                        // role is recorded only when the row is inserted.
                                        boolean hasParticipant = chatDb.hasParticipant(convId, userId);
                                        if (hasParticipant) {
                                            chatDb.updateParticipant(convId, userId, lastMsgSeqRec, lastMsgSeqSeen);
                                        } else {
                                            chatDb.insertParticipant(convId, userId, lastMsgSeqRec, lastMsgSeqSeen, User.Role.getRole(role));
                                        }

                                        participants.add(u);
                                    }
                                }

                                // When the last message came from someone else, or the sender is
                                // empty, it is DELIVERED, and READ once the user has seen
                                // convLastSeq. With convLastSeq 12, a seen value of 12 gives READ
                                // and 11 gives DELIVERED.
                                if (!lastMsgSender.equals(client.getUserId())) {
                                    msgState = Message.State.DELIVERED;
                                    if (convLastSeq <= maxLastMsgSeqSeenOfMe) {
                                        msgState = Message.State.READ;
                                    }
                                } else {
                                    // For the user's own message the state rises step by step:
                                    // with convLastSeq 12, others' received 12 gives DELIVERED,
                                    // and others' seen 12 then raises it to READ. Received 11
                                    // leaves SENT.
                                    if (convLastSeq <= maxLastMsgSeqRecOfOthers) {
                                        msgState = Message.State.DELIVERED;
                                    }
                                    if (convLastSeq <= maxLastMsgSeqSeenOfOthers) {
                                        msgState = Message.State.READ;
                                    }
                                }

                                // Called for every conversation, first with the others' highest
                                // received sequence and then with their highest seen one. Both are
                                // scoped to this conversation, the current user and SEND messages,
                                // and both values are 0 when no other participant is listed.
                                chatDb.updateMessagesState(1,
                                        maxLastMsgSeqRecOfOthers, convId, client.getUserId(), Message.MsgType.SEND.getValue());
                                chatDb.updateMessagesState(2,
                                        maxLastMsgSeqSeenOfOthers, convId, client.getUserId(), Message.MsgType.SEND.getValue());

                                conversation.setParticipants(participants);
                                conversation.setCreator(creator);
                                conversation.setCreateAt(created);
                                conversation.setClientId(client.getUserId());
                                conversation.setLastMsg(lastMsgObj != null ? lastMsgObj.toString() : "");
                                conversation.setLastMsgState(msgState);
                                conversation.setState(state);

                                // Looked up by conversation id and current user to choose between
                                // inserting and merging.
                                Conversation existConv = ChatDatabase.getInstance(client.getContext()).getConversation(convId, client.getUserId());
                                if (existConv == null) { //insert
                                    // The returned row id, narrowed to int, becomes the version of
                                    // the new conversation.
                                    int _id = (int) ChatDatabase.getInstance(client.getContext()).insertConversation(conversation);
                                    conversation.setVersion(_id);
                                    conversations.add(conversation);
                                } else { //update
                                    conversation.setVersion(existConv.getVersion());
                                    // The server copy wins ties and is written. When the stored
                                    // updateAt is greater, for example 3000 against 2500, the
                                    // stored object is returned unchanged and nothing is written
                                    // for this conversation except the local id below.
                                    if (existConv.getUpdateAt() <= conversation.getUpdateAt()) {
                                        ChatDatabase.getInstance(client.getContext()).updateConversation(conversation);
                                        conversations.add(conversation);
                                    } else {
                                        conversations.add(existConv);
                                    }
                                    // Uses the local id from the copy fetched before any write. It
                                    // is updated only when that id exists and differs from the
                                    // server's localDbId.
                                    String currentLocalDbId = existConv.getLocalId();
                                    if (currentLocalDbId != null && !localDbId.equals(currentLocalDbId)) {
                                        ChatDatabase.getInstance(client.getContext()).updateConversationLocalId(currentLocalDbId, localDbId);
                                    }
                                }
                            }

                            // Newest first by updateAt: with c1 at 100 and c2 at 200,
                            // Long.compare(200, 100) is positive, so c2 ends up ahead of c1.
                            // Collections.sort is stable, so equal times keep server order.
                            Collections.sort(conversations, new Comparator() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    Conversation c1 = (Conversation) o1;
                                    Conversation c2 = (Conversation) o2;
                                    return Long.compare(c2.getUpdateAt(), c1.getUpdateAt());
                                }
                            });

                            if (callback != null) {
                                // The listener receives the sorted list, which can mix new objects
                                // and stored copies.
                                callback.onSuccess(conversations);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(new MilatroError(-3, "No conversation found."));
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new MilatroError(r, "Failed to load conversations"));
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                    // Only the trace is printed, and no callback runs.
                    e.printStackTrace();
                }
            }
        });
    }
}
