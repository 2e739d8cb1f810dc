/*
 * Processes an incoming chat message packet off the caller's thread. It records or refreshes the
 * sender in the local ChatDatabase and makes sure both the sender and the local user have
 * participant rows for the conversation. It then turns the type-specific part of the message JSON
 * into one Message. A received message is reported back through SignalingRequests, using an id
 * from the RequestRegistry counter, before the message is saved. After saving, the conversation is
 * fetched from the server so an insert or update event can be raised, and the message itself is
 * raised as an insert on the client's change listener.
 */
package a.b.e.event;

import app.signaling.SignalingRequests;
import app.core.storage.ChatDatabase;
import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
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
 * Sent when a new message is arrived.
 */
public class NewMessageHandler extends MessageHandler {

    /**
     * Runs on the runnable passed to client.getExecutor().execute rather than on the caller's thread. It
     * stores the sender, updates participant rows, builds and saves a Message, then notifies the
     * change listener. A JSONException anywhere abandons the rest of the packet, and the trace is
     * only printed.
     */
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    ChatDatabase chatDb = ChatDatabase.getInstance(client.getContext());
                    String from = packet.getString("from");
                    String displayName = packet.getString("displayName");
                    String avatarUrl = packet.getString("avatarUrl");
                    // update starts true and becomes false only when no stored user exists for
                    // from, so it decides between insert and update below.
                    boolean update = true;
                    User user = chatDb.getUser(from);
                    if (user == null) {
                        user = new User(from);
                        update = false;
                    }
                    user.setName(displayName);
                    user.setAvatarUrl(avatarUrl);
                    // A new user is inserted with whatever name and avatar came in, blank ones
                    // included.
                    if (!update) {
                        chatDb.insertUser(user);
                    } else {
                        // An existing user is rewritten only when at least one of the two values
                        // has non-blank text. If both are blank, for example " " and "", the
                        // setters above still change the in-memory object but nothing is saved, so
                        // the stored name and avatar stay.
                        if (displayName.trim().length() > 0 || avatarUrl.trim().length() > 0) {
                            chatDb.updateUser(user);
                        }
                    }

                    String convId = packet.getString("convId");
                    String msgId = packet.getString("msgId");
                    long createdTime = packet.getLong("createdTime");
                    long seq = packet.getLong("seq");
                    JSONObject messageJson = packet.getObject("message");
                    Message.MsgType msgType = Message.MsgType.RECEIVE;
                    // A packet whose sender is the local user id is taken as the user's own
                    // message and marked SEND. Any other sender gives RECEIVE.
                    if (from.equals(client.getUserId())) {
                        msgType = Message.MsgType.SEND;
                    }

                    // Read before the rows below are added: it picks the change event.
                    final boolean newConversation = !chatDb.hasParticipant(convId, client.getUserId());
                    // The sender gets a row only if none exists, with seq passed in both numeric
                    // arguments. An existing sender row is left unchanged.
                    if (!chatDb.hasParticipant(convId, from)) {
                        chatDb.insertParticipant(convId, from, seq, seq, User.Role.MEMBER);
                    }

                    // A new row for the local user gets seq and 0. An existing row is advanced
                    // through updateLastMsgDelivered only for received messages, so the user's
                    // own sends never move it.
                    if (!chatDb.hasParticipant(convId, client.getUserId())) {
                        chatDb.insertParticipant(convId, client.getUserId(), seq, 0, User.Role.MEMBER);
                    } else {
                        if (msgType == Message.MsgType.RECEIVE) {
                            chatDb.updateLastMsgDelivered(convId, client.getUserId(), seq);
                        }
                    }
                    //Parse message json
                    if (messageJson != null) {
                        // The type comes from the top level of the packet, not from the message
                        // object. The switch below uses it to choose which nested object to read.
                        Message.Type msgTypeValue = Message.Type.getType(packet.getInt("type"));
                        // A missing content key becomes an empty string. Only the creation,
                        // rename, rating and notification cases replace it.
                        String content = messageJson.optString("content", "");
                        // These are defaults for every field a case may fill. A type that does not
                        // touch a field keeps its default; for example, a STICKER message keeps
                        // duration 0 and an empty filePath.
                        double longitude = 0.0;
                        double latitude = 0.0;
                        String filePath = "";
                        String fileName = "";
                        long fileLength = 0;
                        String thumbnail = "";
                        int duration = 0;
                        float ratio = 0;
                        String stickerName = "";
                        String stickerCategory = "";
                        List<User> participants = new ArrayList<>();
                        String contact = "";
                        switch (msgTypeValue) {
                            case PHOTO: {
                                JSONObject photoJson = messageJson.optJSONObject("photo");
                                if (photoJson != null) {
                                    // optDouble yields NaN when ratio is absent, so a photo object
                                    // without a ratio stores NaN rather than 0.
                                    ratio = (float) photoJson.optDouble("ratio");
                                    filePath = photoJson.optString("filePath");
                                    thumbnail = photoJson.optString("thumbnail");
                                }
                                break;
                            }
                            case VIDEO: {
                                JSONObject videoJson = messageJson.optJSONObject("video");
                                if (videoJson != null) {
                                    ratio = (float) videoJson.optDouble("ratio");
                                    filePath = videoJson.optString("filePath");
                                    // optInt gives 0 when duration is absent, the same as the
                                    // default.
                                    duration = videoJson.optInt("duration");
                                    thumbnail = videoJson.optString("thumbnail");
                                }
                                break;
                            }
                            case AUDIO: {
                                JSONObject audioJson = messageJson.optJSONObject("audio");
                                if (audioJson != null) {
                                    filePath = audioJson.optString("filePath");
                                    duration = audioJson.optInt("duration");
                                }
                                break;
                            }
                            case FILE: {
                                JSONObject fileJson = messageJson.optJSONObject("file");
                                if (fileJson != null) {
                                    filePath = fileJson.optString("filePath");
                                    // The key read here is the lower-case filename, not fileName.
                                    fileName = fileJson.optString("filename");
                                    fileLength = fileJson.optLong("length");
                                }
                                break;
                            }
                            case CREATE_CONVERSATION:
                            case RENAME_CONVERSATION: {
                                JSONArray participantsArray = messageJson.optJSONArray("participants");
                                // One User is collected per id. An absent or empty array leaves
                                // the list empty.
                                if (participantsArray != null && participantsArray.length() > 0) {
                                    for (int i = 0; i < participantsArray.length(); i++) {
                                        // A JSONException from getString here abandons the whole
                                        // packet, not just this list.
                                        String userId = participantsArray.getString(i);
                                        User u = new User(userId);
                                        participants.add(u);
                                    }
                                }
                                // For these types the full message JSON, participants
                                // included, replaces the "content" text.
                                content = messageJson.toString();
                                break;
                            }
                            case LOCATION: {
                                JSONObject locationJson = messageJson.optJSONObject("location");
                                if (locationJson != null) {
                                    // When lat or lon is absent, optDouble returns NaN, which
                                    // replaces the 0.0 default.
                                    latitude = locationJson.optDouble("lat");
                                    longitude = locationJson.optDouble("lon");
                                }
                                break;
                            }
                            case CONTACT: {
                                JSONObject contactJson = messageJson.optJSONObject("contact");
                                if (contactJson != null) {
                                    // optString returns an empty string when vcard is absent.
                                    contact = contactJson.optString("vcard");
                                }
                                break;
                            }
                            case STICKER: {
                                JSONObject stickerJson = messageJson.optJSONObject("sticker");
                                if (stickerJson != null) {
                                    stickerCategory = stickerJson.optString("category");
                                    stickerName = stickerJson.optString("name");
                                }
                                break;
                            }
                            case RATING:
                            case NOTIFICATION: {
                                // For these types the whole message object is kept as the
                                // content.
                                content = messageJson.toString();
                                break;
                            }
                            // Any type not listed keeps only the content string and the defaults
                            // set above.
                            default:
                                break;
                        }

                        // Every field is set whatever the type, so fields the type does not use
                        // get their defaults.
                        final Message msg = new Message();
                        msg.setConversationId(convId);
                        msg.setId(msgId);
                        msg.setCreatedAt(createdTime);
                        msg.setSenderId(from);
                        msg.setSequence(seq);
                        msg.setText(content);
                        msg.setType(msgTypeValue);
                        msg.setMsgType(msgType);
                        // State follows direction: a received message is marked DELIVERED and the
                        // user's own message SENT.
                        if (msgType == Message.MsgType.RECEIVE) {
                            msg.setState(Message.State.DELIVERED);
                        } else {
                            msg.setState(Message.State.SENT);
                        }
                        msg.setLatitude(latitude);
                        msg.setLongitude(longitude);
                        msg.setFileUrl(filePath);
                        msg.setThumbnailUrl(thumbnail);
                        msg.setDuration(duration);
                        msg.setImageRatio(ratio);
                        msg.setContact(contact);
                        msg.setFileName(fileName);
                        msg.setFileLength(fileLength);
                        // The client id is set to the local user id, not to the sender's id.
                        msg.setClientId(client.getUserId());
                        msg.setStickerCategory(stickerCategory);
                        msg.setStickerName(stickerName);
                        JSONObject metadata = messageJson.optJSONObject("metadata");
                        // Custom data is set only when metadata is a JSON object.
                        if (metadata != null) {
                            msg.setCustomData(metadata);
                        }

                        // Only received messages are reported, and the report goes out before the
                        // message is saved locally.
                        if (msgType == Message.MsgType.RECEIVE) {
                            final int reqId;
                            // The counter lives in RequestRegistry and is incremented under
                            // requestLock, so two handlers taking an id under this lock cannot get
                            // the same one. For example, a counter at 41 gives this report id 42.
                            synchronized (RequestRegistry.requestLock) {
                                reqId = ++RequestRegistry.requestCounter;
                            }
                            SignalingRequests.sendChatMessageReport(client, reqId, msg, 1);
                        }
                        ChatDatabase.getInstance(client.getContext()).saveMessage(msg);
                        // The listener is read once and captured by both callbacks, so they do not
                        // see a listener set later. Each use checks it for null.
                        final ChangeEventListenter listener = client.getChangeEventListener();
                        // A participant row for the local user stored before this message leads to
                        // an UPDATE event for the conversation, otherwise an INSERT event. Either
                        // way the conversation is fetched from the server asynchronously.
                        if (!newConversation) {
                            client.getConversationFromServer(convId, new CallbackListener() {
                                @Override
                                public void onSuccess(Object result) {
                                    // The cast expects the callback to deliver a Conversation. A
                                    // null result raises no event.
                                    Conversation conv = (Conversation) result;
                                    if (conv != null && listener != null) {
                                        listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conv));
                                    }
                                }
                            });
                        } else {
                            client.getConversationFromServer(convId, new CallbackListener() {
                                @Override
                                public void onSuccess(Object result) {
                                    Conversation conv = (Conversation) result;
                                    if (conv != null && listener != null) {
                                        listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conv));
                                    }
                                }
                            });
                        }

                        // The message insert event is raised at once on this thread without
                        // waiting for the server fetch, so it may reach the listener before the
                        // conversation event.
                        if (listener != null) {
                            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, msg));
                        }
                    }
                } catch (JSONException e) {
                    // Only the trace is printed. User and participant rows written before the
                    // failure remain.
                    e.printStackTrace();
                }
            }
        });
    }
}
