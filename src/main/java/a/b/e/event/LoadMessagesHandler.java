/*
 * Turns a server reply carrying a page of conversation messages into stored Message objects and
 * hands them to the caller's callback. The reply's requestId picks the CallbackListener, and r
 * selects success or error. On success, the conversation's receipt and seen sequence numbers are
 * read from the local participants table. Each message in msgs is then parsed by type and inserted
 * or updated in ChatDatabase, with a derived SEND/RECEIVE direction and delivery state, and the
 * list is sorted by time. If the newest received message is past this user's stored received
 * sequence, a report is sent before the callback gets the list.
 */
package a.b.e.event;

import app.core.storage.ChatDatabase;
import app.protocol.ServicePacket;
import app.signaling.SignalingRequests;

import android.database.Cursor;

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

public class LoadMessagesHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // Everything below runs on client.getExecutor(), including the database reads and writes.
        // The callback is therefore invoked from that executor rather than from the caller of
        // handle.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    int r = packet.requireInt("r");
                    int requestId = packet.requireInt("requestId");
                    // The listener may be null. In that case messages are still parsed and stored,
                    // but nobody is notified.
                    CallbackListener callbackListener = client.getCallbacks().get(requestId);
                    if (r == 0) {
                        JSONArray messages = (JSONArray) packet.get("msgs");
                        // An absent or empty msgs array is reported as error -3 rather than as
                        // success with an empty list, and the database is not touched.
                        if (messages == null || messages.length() <= 0) {
                            if (callbackListener != null) {
                                MilatroError error = new MilatroError(-3, "No message found.");
                                callbackListener.onError(error);
                            }
                            return;
                        }
                        ChatDatabase db = ChatDatabase.getInstance(client.getContext());
                        List<Message> msgs = new ArrayList<>();
                        // convId is read only once messages exist. A reply with r = 0 and no
                        // messages never reads it.
                        String convId = packet.requireString("convId");
                        // If the conversation is not stored locally, the four sequences stay 0.
                        // Every own message with seq above 0 then ends as SENT, and every received
                        // message with seq above 0 ends as DELIVERED.
                        Conversation conv = db.getConversation(convId, client.getUserId());
                        long otherReceivedSeq = 0, otherSeenSeq = 0, myReceivedSeq = 0, mySeenSeq = 0;
                        if (conv != null) {
                            // highest sequences received / seen by the other participants and by this user
                            Cursor cursor = db.getReadableDatabase().rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC", new String[]{convId, client.getUserId()});
                            // An empty result leaves the value at 0. The cursor is closed whether
                            // or not a row was found.
                            if (cursor != null && cursor.moveToFirst()) {
                                otherReceivedSeq = cursor.getLong(0);
                            }
                            if (cursor != null) cursor.close();
                            cursor = db.getReadableDatabase().rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, client.getUserId()});
                            if (cursor != null && cursor.moveToFirst()) {
                                otherSeenSeq = cursor.getLong(0);
                            }
                            if (cursor != null) cursor.close();
                            // These are the same two columns for this user's own rows, again
                            // keeping the highest value.
                            cursor = db.getReadableDatabase().rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC", new String[]{convId, client.getUserId()});
                            if (cursor != null && cursor.moveToFirst()) {
                                myReceivedSeq = cursor.getLong(0);
                            }
                            if (cursor != null) cursor.close();
                            cursor = db.getReadableDatabase().rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, client.getUserId()});
                            if (cursor != null && cursor.moveToFirst()) {
                                mySeenSeq = cursor.getLong(0);
                            }
                            if (cursor != null) cursor.close();
                        }
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject msgObj = messages.getJSONObject(i);
                            // org.json's opt* reads return an empty string or 0 for missing
                            // fields. A message lacking id or seq is still processed, with an
                            // empty msgId or a seq of 0.
                            String localId = msgObj.optString("localDbId");
                            String msgId = msgObj.optString("id");
                            long createdAt = msgObj.optLong("created");
                            String senderId = msgObj.optString("user");
                            long seq = msgObj.optLong("seq");
                            String text = "", fileUrl = "", thumbnailUrl = "", contact = "";
                            boolean deleted = false;
                            long fileLength = 0;
                            int msgType;
                            double latitude = 0, longitude = 0;
                            int duration = 0;
                            float imageRatio = 0;
                            String fileName = "";
                            String stickerCategory = "";
                            String stickerName = "";
                            List<User> participants = new ArrayList<>();
                            JSONObject content = msgObj.optJSONObject("content");

                            // A message without a content object is skipped entirely: it is
                            // neither stored nor included in the list passed to onSuccess.
                            if (content != null) {
                                text = content.optString("content");
                                // The body is taken from content.content and falls back to
                                // content.text when that is empty or only whitespace. Example:
                                // content "  " with text "hi" yields "hi".
                                if (text.equals("") || text.trim().length() == 0) {
                                    text = content.optString("text");
                                }
                                // The numeric type comes from the message object, not from
                                // content. Message.Type.getType turns it into the enum the switch
                                // uses.
                                msgType = msgObj.optInt("type");
                                Message.Type type = Message.Type.getType(msgType);
                                // cases are Message.Type ordinals
                                switch (type) {
                                    case LOCATION:
                                        JSONObject locationObj = content.optJSONObject("location");
                                        if (locationObj != null) {
                                            // When the location object exists but lat or lon is
                                            // missing, optDouble yields NaN rather than 0.
                                            latitude = locationObj.optDouble("lat");
                                            longitude = locationObj.optDouble("lon");
                                        }
                                        break;
                                    case PHOTO:
                                        JSONObject photoObj = content.optJSONObject("photo");
                                        if (photoObj != null) {
                                            // ratio is narrowed from double to float. A missing
                                            // ratio arrives as optDouble's NaN.
                                            imageRatio = (float) photoObj.optDouble("ratio");
                                            fileUrl = photoObj.optString("filePath");
                                            thumbnailUrl = photoObj.optString("thumbnail");
                                        }
                                        break;
                                    case VIDEO:
                                        JSONObject videoObj = content.optJSONObject("video");
                                        if (videoObj != null) {
                                            imageRatio = (float) videoObj.optDouble("ratio");
                                            fileUrl = videoObj.optString("filePath");
                                            duration = videoObj.optInt("duration");
                                            thumbnailUrl = videoObj.optString("thumbnail");
                                        }
                                        break;
                                    case AUDIO:
                                        JSONObject audioObj = content.optJSONObject("audio");
                                        if (audioObj != null) {
                                            fileUrl = audioObj.optString("filePath");
                                            duration = audioObj.optInt("duration");
                                        }
                                        break;
                                    case FILE:
                                        JSONObject fileObj = content.optJSONObject("file");
                                        if (fileObj != null) {
                                            fileUrl = fileObj.optString("filePath");
                                            fileName = fileObj.optString("filename");
                                            fileLength = fileObj.optLong("length");
                                        }
                                        break;
                                    case CONTACT:
                                        JSONObject contactObj = content.optJSONObject("contact");
                                        if (contactObj != null) {
                                            contact = contactObj.optString("vcard");
                                        }
                                        break;
                                    case STICKER:
                                        JSONObject stickerObj = content.optJSONObject("sticker");
                                        if (stickerObj != null) {
                                            stickerCategory = stickerObj.optString("category");
                                            stickerName = stickerObj.optString("name");
                                        }
                                        break;
                                    case CREATE_CONVERSATION:
                                    case RENAME_CONVERSATION:
                                        // Participant ids are turned into User objects. The text
                                        // is then replaced by the whole content object serialized
                                        // as JSON, overwriting the body read above.
                                        JSONArray userArray = content.optJSONArray("participants");
                                        if (userArray != null && userArray.length() > 0) {
                                            for (int u = 0; u < userArray.length(); u++) {
                                                String userId = userArray.getString(u);
                                                User user = new User(userId);
                                                participants.add(user);
                                            }
                                        }
                                        text = content.toString();
                                        break;
                                    // Rating and notification messages also store their whole
                                    // content as JSON text. Types reaching the default case keep
                                    // the body read above.
                                    case RATING:
                                    case NOTIFICATION:
                                        text = content.toString();
                                        break;
                                    default:
                                        break;
                                }
                                int deletedStatus = packet.getInt("deletedStatus");
                                deleted = deletedStatus != 0;
                                // An existing stored message is looked up by conversation and id,
                                // so reloading the same page updates rows instead of duplicating
                                // them.
                                Message message = db.getMessage(convId, msgId, client.getUserId(), false);
                                boolean isNew = false;
                                if (message == null) {
                                    isNew = true;
                                    message = new Message();
                                }
                                // Every field is overwritten from the reply, including ones left
                                // at defaults because their sub-object was absent. A reload can
                                // therefore replace earlier stored values with empty ones.
                                message.setConversationId(convId);
                                message.setLocalId(localId);
                                message.setId(msgId);
                                message.setCreatedAt(createdAt);
                                message.setSenderId(senderId);
                                message.setSequence(seq);
                                message.setText(text);
                                message.setType(type);
                                message.setLatitude(latitude);
                                message.setLongitude(longitude);
                                message.setFileUrl(fileUrl);
                                message.setThumbnailUrl(thumbnailUrl);
                                message.setDuration(duration);
                                message.setImageRatio(imageRatio);
                                message.setContact(contact);
                                message.setFileName(fileName);
                                message.setFileLength(fileLength);
                                message.setClientId(client.getUserId());
                                message.setStickerCategory(stickerCategory);
                                message.setStickerName(stickerName);
                                // Direction is decided by comparing the sender with the current
                                // user: own messages become SEND, all others RECEIVE.
                                if (senderId.equals(client.getUserId())) {
                                    message.setMsgType(Message.MsgType.SEND);
                                    message.setState(Message.State.SENT);
                                    // The checks run in rising order, so the last one that holds
                                    // wins. Example: seq 7 with otherReceivedSeq 9 and
                                    // otherSeenSeq 5 gives DELIVERED; with otherSeenSeq 8 it gives
                                    // READ.
                                    if (seq <= otherReceivedSeq) {
                                        message.setState(Message.State.DELIVERED);
                                    }
                                    if (seq <= otherSeenSeq) {
                                        message.setState(Message.State.READ);
                                    }
                                } else {
                                    message.setMsgType(Message.MsgType.RECEIVE);
                                    // Received messages start at DELIVERED, never SENT.
                                    // myReceivedSeq plays no part here; only mySeenSeq can raise
                                    // them to READ.
                                    message.setState(Message.State.DELIVERED);
                                    if (seq <= mySeenSeq) {
                                        message.setState(Message.State.READ);
                                    }
                                }
                                // metadata is applied only when present. An existing message
                                // therefore keeps its earlier custom data when the reply has none.
                                JSONObject customDataObj = content.optJSONObject("metadata");
                                if (customDataObj != null) {
                                    message.setCustomData(customDataObj);
                                }
                                message.setDeleted(deleted);
                                // Insert or update follows the earlier lookup, and the message
                                // joins the result list in either case.
                                if (isNew) {
                                    db.insertMessage(message);
                                } else {
                                    db.updateMessage(message);
                                }
                                msgs.add(message);
                            }
                        }
                        // Sorts ascending by creation time; a zero createdAt falls back to getTimestamp().
                        // The explicit comparisons avoid casting a long difference to int.
                        // Example: times 1000 and 0 with getTimestamp() = 500 sort as 500, then 1000.
                        Collections.sort(msgs, new Comparator() {
                            @Override
                            public int compare(Object obj1, Object obj2) {
                                Message msg1 = (Message) obj1;
                                Message msg2 = (Message) obj2;
                                long time1, time2;
                                if ((time1 = msg1.getCreatedAt()) == 0) {
                                    time1 = msg1.getTimestamp();
                                }
                                if ((time2 = msg2.getCreatedAt()) == 0) {
                                    time2 = msg2.getTimestamp();
                                }
                                return time1 > time2 ? 1 : (time1 < time2 ? -1 : 0);
                            }
                        });
                        // msgs can be empty here when every entry lacked content. Then no report
                        // is sent and onSuccess gets an empty list.
                        if (msgs.size() > 0) {
                            Message lastMsg = null;
                            // Walking back from the end of the sorted list finds the newest
                            // message sent by someone else, skipping own messages.
                            for (int i = msgs.size() - 1; i >= 0; i--) {
                                Message message = msgs.get(i);
                                if (message.getMsgType() == Message.MsgType.RECEIVE) {
                                    lastMsg = msgs.get(i);
                                    break;
                                }
                            }
                            // A report goes out only when that message's sequence is above this
                            // user's stored received sequence. Example: myReceivedSeq 12 with a
                            // newest received seq of 15 sends a report; 12 or lower sends none.
                            if (lastMsg != null && lastMsg.getSequence() > myReceivedSeq) {
                                SignalingRequests.sendChatMessageReport(client, requestId, lastMsg, 1);
                            }
                        }
                        if (callbackListener != null) {
                            // The sorted list is passed to onSuccess as its result object.
                            callbackListener.onSuccess(msgs);
                        }
                    } else {
                        if (callbackListener != null) {
                            String message = "Failed to load messages";
                            // The server's r becomes the error code unchanged. Example: r = 4
                            // gives MilatroError(4, "Failed to load messages").
                            MilatroError error = new MilatroError(r, message);
                            callbackListener.onError(error);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error while reading the reply only prints the stack trace. The
                    // callback gets neither onSuccess nor onError, and messages already stored
                    // earlier in the loop stay stored.
                    e.printStackTrace();
                }
            }
        });
    }
}
