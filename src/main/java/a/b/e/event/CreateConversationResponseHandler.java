/*
 * Stores a newly created conversation reported by the server and hands it back to the caller.
 * Running on the client's executor, the handler reads r and requestId and fills a Conversation
 * from one of two packet layouts. It upserts the users, participants and conversation row through
 * ChatDatabase, then calls the CallbackListener under requestId and the client's
 * ChangeEventListenter with an INSERT change. For r 2, the last message's state is derived from
 * the participants' received and seen sequence numbers.
 */
package a.b.e.event;

import app.core.storage.ChatDatabase;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Xử lý kết quả tạo conversation (Insert)
 *
 */
public class CreateConversationResponseHandler extends MessageHandler {

    /**
     * Handles the reply to a conversation create. Both r == 0 and r == 2 are success, but the
     * layouts differ. For 0, the id comes from "convId" and participants from the top level. For
     * 2, the id comes from "group" and the details from "info".
     */
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // The whole task runs on the client's executor, including every database write, so the
        // listeners are called from that task.
        client.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                packet.parseJson();

                try {
                    // Only r and requestId use require-style reads. The other top-level fields use
                    // the packet's get methods, and only the JSON calls inside the layouts can
                    // throw into the catch.
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    // The listener may be null. The database work below runs either way.
                    CallbackListener listener = client.getCallbacks().get(requestId);
                    if (r == 0 || r == 2) {
                        // The database instance comes from the client's context, and every user,
                        // participant and conversation write below goes through it.
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        String convId = null;
                        if (r == 0) {
                            // convId keys the participant rows, the conversation row lookup and
                            // the id set on conv further down.
                            convId = packet.getString("convId");
                        } else {
                            convId = packet.getString("group");
                        }
                        String localDbId = packet.getString("localDbId");
                        // A conversation created locally is reused by localDbId, so the caller's
                        // object receives the server fields. Otherwise a new one is made that
                        // carries that id.
                        Conversation conv = client.getConversations().get(localDbId);
                        if (conv == null) {
                            conv = new Conversation();
                            conv.setLocalId(localDbId);
                        }
                        // These defaults are what the conversation keeps for any field that the
                        // chosen layout does not supply.
                        long seq = 0;
                        long updateAt = 0;
                        long createAt = 0;
                        String text = "";
                        String lastMsg = "";
                        // These start from top-level values or defaults. For r == 0, lastMsgType
                        // is replaced by the type inside lastMsg.
                        Message.Type lastMsgType = Message.Type.getType(packet.getInt("lastMsgType"));
                        String lastMsgSender = packet.getString("lastMsgSender");
                        String creator = "";
                        String name = "";
                        List<User> users = new ArrayList<>();
                        String lastMsgId = null;
                        Message.State lastMsgState = Message.State.SENT;
                        // channelType, isGroup and distinct come from the top level in both
                        // layouts. For r 2, isGroup may be replaced later from info.
                        Conversation.ChannelType channelType = Conversation.ChannelType.getType(packet.getInt("channelType"));
                        // State stays LEFT unless the current user appears among the participants.
                        Conversation.State state = Conversation.State.LEFT;
                        boolean isGroup = packet.getBoolean("isGroup");
                        boolean isDistinct = packet.getBoolean("distinct");

                        // Without lastMsg, seq, the timestamps, creator, name and users keep their
                        // defaults.
                        JSONObject lastMsgJson = packet.getObject("lastMsg");
                        if (lastMsgJson != null) {
                            if (r == 0) {
                                // optString returns content as text whether it is a string or an
                                // object. When it is an object, lastMsg gets the same serialized
                                // form, and creator and groupName are read from it below.
                                text = lastMsgJson.optString("content");
                                JSONObject content = lastMsgJson.optJSONObject("content");
                                if (content != null) {
                                    lastMsg = content.toString();
                                }
                                seq = lastMsgJson.optLong("seq");
                                lastMsgId = lastMsgJson.optString("id");
                                lastMsgType = Message.Type.getType(lastMsgJson.optInt("type"));
                                // For r == 0, participants is read from the packet's top level,
                                // not from lastMsg.
                                JSONArray participants = packet.getArray("participants");
                                // For r 0, updateAt comes from the top-level lastUpdate, not from
                                // the lastMsg object.
                                updateAt = packet.getLong("lastUpdate");
                                JSONObject contentJson = lastMsgJson.optJSONObject("content");
                                if (contentJson != null) {
                                    creator = contentJson.optString("creator");
                                    name = contentJson.optString("groupName");
                                }
                                // An empty or missing participants array leaves users empty and
                                // state LEFT.
                                if (participants != null && participants.length() > 0) {
                                    for (int i = 0; i < participants.length(); i++) {
                                        // getJSONObject throws if an entry is not an object. The
                                        // handler then ends in the catch, and users written before
                                        // that entry stay in the database.
                                        JSONObject json = participants.getJSONObject(i);
                                        String userId = json.optString("user");
                                        // optString returns "" for a missing user, so equals never
                                        // sees null here.
                                        if (userId.equals(client.getUserId())) {
                                            state = Conversation.State.DEFAULT;
                                        }
                                        String displayName = json.optString("displayName");
                                        String avatarUrl = json.optString("avatarUrl");
                                        User user = new User(userId);
                                        user.setName(displayName);
                                        user.setAvatarUrl(avatarUrl);
                                        users.add(user);
                                        // Each participant is inserted into or updated in the user
                                        // table by id.
                                        if (db.getUser(userId) == null) {
                                            db.insertUser(user);
                                        } else {
                                            db.updateUser(user);
                                        }
                                    }
                                }
                                // This call runs even when participants is empty or absent. Only
                                // the r 2 path writes per-participant rows with roles and sequence
                                // numbers.
                                db.saveParticipants(convId, participants);
                                // Thời điểm tạo lấy theo lastUpdate
                                createAt = updateAt;
                            }

                            if (r == 2) {
                                // For r 2, lastMsg stores the whole lastMsg object as JSON text,
                                // and text stays empty.
                                lastMsg = lastMsgJson.toString();
                                if (packet.json != null) {
                                    // lastMsgId stays null when the packet has none.
                                    lastMsgId = packet.json.optString("lastMsgId", null);
                                }
                                // For r 2, seq is the packet's top-level seq, not a field inside
                                // lastMsg.
                                seq = packet.getLong("seq");
                                JSONObject infoJson = packet.getObject("info");
                                // These hold the highest received and seen sequence numbers, one
                                // pair for the current user and one for everyone else. All four
                                // stay 0 without info or participants.
                                long othersReceived = 0;
                                long othersSeen = 0;
                                long myReceived = 0;
                                long mySeen = 0;
                                // Without info, the timestamps and users stay empty and
                                // lastMsgState stays SENT.
                                if (infoJson != null) {
                                    updateAt = infoJson.optLong("lastUpdate");
                                    creator = infoJson.optString("creator");
                                    createAt = infoJson.optLong("created");
                                    name = infoJson.optString("name");
                                    JSONArray participants = infoJson.optJSONArray("participants");
                                    // This isGroup replaces the top-level value read earlier, and
                                    // optBoolean gives false when info has no such field.
                                    isGroup = infoJson.optBoolean("isGroup");
                                    if (participants != null && participants.length() > 0) {
                                        for (int i = 0; i < participants.length(); i++) {
                                            JSONObject json = participants.getJSONObject(i);
                                            String userId = json.optString("user");
                                            if (userId.equals(client.getUserId())) {
                                                state = Conversation.State.DEFAULT;
                                            }
                                            String displayName = json.optString("displayName");
                                            String avatarUrl = json.optString("avatarUrl");
                                            long lastMsgSeqReceived = json.optLong("lastMsgSeqReceived");
                                            long lastMsgSeqSeen = json.optLong("lastMsgSeqSeen");
                                            String role = json.optString("role");
                                            // Participant rows are upserted per convId and userId.
                                            // The role is written only on insert.
                                            if (db.hasParticipant(convId, userId)) {
                                                db.updateParticipant(convId, userId, lastMsgSeqReceived, lastMsgSeqSeen);
                                            } else {
                                                db.insertParticipant(convId, userId, lastMsgSeqReceived, lastMsgSeqSeen, User.Role.getRole(role));
                                            }

                                            User user = new User(userId);
                                            user.setName(displayName);
                                            user.setAvatarUrl(avatarUrl);
                                            users.add(user);
                                            if (db.getUser(userId) == null) {
                                                db.insertUser(user);
                                            } else {
                                                db.updateUser(user);
                                            }
                                            // Giữ seq lớn nhất của người khác và của chính mình
                                            if (!userId.equals(client.getUserId())) {
                                                // Example: other participants with received values 5
                                                // and 9 leave othersReceived at 9.
                                                othersReceived = lastMsgSeqReceived > othersReceived ? lastMsgSeqReceived : othersReceived;
                                                othersSeen = lastMsgSeqSeen > othersSeen ? lastMsgSeqSeen : othersSeen;
                                            } else {
                                                myReceived = lastMsgSeqReceived > myReceived ? lastMsgSeqReceived : myReceived;
                                                mySeen = lastMsgSeqSeen > mySeen ? lastMsgSeqSeen : mySeen;
                                            }
                                        }
                                    }

                                    // If someone else sent the last message, it is DELIVERED, or
                                    // READ once seq <= mySeen. If the current user sent it,
                                    // it starts at SENT, becomes DELIVERED once seq <= othersReceived, and
                                    // READ once seq <= othersSeen. Example: seq 10, othersReceived 12,
                                    // othersSeen 8 gives DELIVERED.
                                    if (!lastMsgSender.equals(client.getUserId())) {
                                        // Example: another user sent message 7. mySeen 7 makes it
                                        // READ, while mySeen 6 leaves it DELIVERED.
                                        lastMsgState = Message.State.DELIVERED;
                                        if (seq <= mySeen) {
                                            lastMsgState = Message.State.READ;
                                        }
                                    } else {
                                        if (seq <= othersReceived) {
                                            lastMsgState = Message.State.DELIVERED;
                                        }
                                        // Checked after othersReceived, so READ wins when both conditions
                                        // hold.
                                        if (seq <= othersSeen) {
                                            lastMsgState = Message.State.READ;
                                        }
                                    }
                                }

                            }
                        }

                        // Every field is written onto conv. A reused local object therefore has
                        // its earlier values replaced, including by the empty defaults above.
                        conv.setId(convId);
                        conv.setClientId(client.getUserId());
                        conv.setLastMsgType(lastMsgType);
                        conv.setCreator(creator);
                        conv.setCreateAt(createAt);
                        conv.setText(text);
                        conv.setUpdateAt(updateAt);
                        conv.setLastMsgSender(lastMsgSender);
                        conv.setName(name);
                        conv.setGroup(isGroup);
                        conv.setDistinct(isDistinct);
                        conv.setParticipants(users);
                        conv.setSeq(seq);
                        conv.setLastMsgId(lastMsgId);
                        conv.setLastMsg(lastMsg);
                        // lastMsgSeqReceived is set to the conversation's seq itself, not to any
                        // participant's received value.
                        conv.setLastMsgSeqReceived(seq);
                        conv.setLastMsgState(lastMsgState);
                        conv.setChannelType(channelType);
                        Conversation.Type type = Conversation.Type.DEFAULT;
                        // Any channel type other than NORMAL makes the conversation SUPPORT.
                        if (channelType != Conversation.ChannelType.NORMAL) type = Conversation.Type.SUPPORT;
                        conv.setType(type);
                        conv.setState(state);

                        // Upsert keyed by convId and the current user. A new row takes
                        // insertConversation's long result, narrowed to int. An existing row keeps
                        // its stored value.
                        Conversation dbConv = db.getConversation(convId, client.getUserId());
                        if (dbConv == null) {
                            long version = db.insertConversation(conv);
                            conv.setVersion((int) version);
                        } else {
                            conv.setVersion(dbConv.getVersion());
                            db.updateConversation(conv);
                        }

                        // onSuccess runs before the INSERT change event, and both receive the same
                        // conv.
                        if (listener != null) {
                            listener.onSuccess(conv);
                        }

                        // The change event is sent even when no callback was waiting under
                        // requestId.
                        ChangeEventListenter changeEventListenter = client.getChangeEventListener();
                        if (changeEventListenter != null) {
                            changeEventListenter.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conv));
                        }
                    } else {
                        // Any other r reaches onError with r as the code, and nothing is written
                        // to the database.
                        if (listener != null) {
                            listener.onError(new MilatroError(r, "Failed to create a conversation"));
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException stops the handler and the listener gets error -1. Database
                    // writes already made by then remain.
                    e.printStackTrace();
                    // requestId is read again because the variable declared in the try block is
                    // out of scope here.
                    CallbackListener listener = client.getCallbacks().get(packet.getInt("requestId"));
                    if (listener != null) {
                        listener.onError(new MilatroError(-1, "Failed to create a conversation"));
                    }
                }
            }
        });
    }
}
