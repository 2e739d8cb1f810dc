/*
 * Handles the reply to a message-list request by turning each entry of the listMsgs array into a
 * Message and passing the whole list to the CallbackListener registered under the request id. Each
 * Message gets the fields that fit its type, and nothing is written to storage here. An empty or
 * absent list gives error -100. A nonzero result code gives an error carrying the server's
 * message, and a JSONException gives error -1.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesResponse extends MessageHandler {
    @Override
    public void handle(MilatroClient client, ServicePacket packet) {
        // The body must be parsed before the fields below are read.
        packet.parseJson();

        try {
            int r = packet.requireInt("r");
            int requestId = packet.requireInt("requestId");
            CallbackListener callback = client.getCallbacks().get(requestId);
            // Zero means success; any other code is forwarded in the error below.
            if (r == 0) {
                JSONArray messagesArray = packet.getArray("listMsgs");
                if (messagesArray != null && messagesArray.length() > 0) {
                    // Raw list of Message objects in the server's order, handed to onSuccess as it
                    // is.
                    ArrayList messages = new ArrayList();

                    for (int i = 0; i < messagesArray.length(); ++i) {
                        JSONObject messageObject = messagesArray.getJSONObject(i);
                        String convId = messageObject.optString("convId");
                        String localDbId = messageObject.optString("localDbId");
                        String msgId = messageObject.optString("id");
                        long created = messageObject.optLong("created");
                        String sender = messageObject.optString("user");
                        long seq = messageObject.optLong("seq");
                        // Defaults for every type-specific field, so a message whose type or
                        // attachment lacks a field keeps zero or empty values.
                        double latitude = 0.0D;
                        double longitude = 0.0D;
                        String fileUrl = "";
                        String fileName = "";
                        long fileLength = 0L;
                        String thumbnailUrl = "";
                        int duration = 0;
                        float imageRatio = 0.0F;
                        String stickerName = "";
                        String stickerCategory = "";
                        ArrayList participants = new ArrayList();
                        String contact = "";
                        JSONObject contentObject = messageObject.optJSONObject("content");
                        // An entry without a content object is skipped and does not appear in the
                        // returned list.
                        if (contentObject != null) {
                            // Empty string when the inner content key is absent.
                            String content = contentObject.optString("content", "");
                            // The type comes from the outer entry, not from the content object.
                            Message.Type type = Message.Type.getType(messageObject.optInt("type"));
                            JSONObject attachment;
                            // TEXT and LINK fall to default and keep the plain content text.
                            switch (type) {
                                case PHOTO:
                                    attachment = contentObject.optJSONObject("photo");
                                    if (attachment != null) {
                                        // optDouble returns NaN when ratio is missing, so
                                        // imageRatio becomes NaN rather than zero. The video case
                                        // behaves the same way.
                                        imageRatio = (float) attachment.optDouble("ratio");
                                        fileUrl = attachment.optString("filePath");
                                        thumbnailUrl = attachment.optString("thumbnail");
                                    }
                                    break;
                                case VIDEO:
                                    attachment = contentObject.optJSONObject("video");
                                    if (attachment != null) {
                                        imageRatio = (float) attachment.optDouble("ratio");
                                        fileUrl = attachment.optString("filePath");
                                        duration = attachment.optInt("duration");
                                        thumbnailUrl = attachment.optString("thumbnail");
                                    }
                                    break;
                                case AUDIO:
                                    attachment = contentObject.optJSONObject("audio");
                                    if (attachment != null) {
                                        fileUrl = attachment.optString("filePath");
                                        duration = attachment.optInt("duration");
                                    }
                                    break;
                                case FILE:
                                    attachment = contentObject.optJSONObject("file");
                                    if (attachment != null) {
                                        fileUrl = attachment.optString("filePath");
                                        fileName = attachment.optString("filename");
                                        fileLength = attachment.optLong("length");
                                    }
                                    break;
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                    JSONArray participantsArray = contentObject.optJSONArray("participants");
                                    if (participantsArray != null && participantsArray.length() > 0) {
                                        for (int j = 0; j < participantsArray.length(); ++j) {
                                            // getString throws JSONException on a non-string
                                            // element, which ends the whole handler through the
                                            // catch below.
                                            String participantId = participantsArray.getString(j);
                                            participants.add(new User(participantId));
                                        }
                                    }

                                    // For create and rename events, the text holds the whole
                                    // content object as JSON rather than the plain content string.
                                    content = contentObject.toString();
                                    break;
                                case LOCATION:
                                    attachment = contentObject.optJSONObject("location");
                                    if (attachment != null) {
                                        // When the location object exists, a missing lat or lon
                                        // gives NaN, not the 0.0 default.
                                        latitude = attachment.optDouble("lat");
                                        longitude = attachment.optDouble("lon");
                                    }
                                    break;
                                case CONTACT:
                                    attachment = contentObject.optJSONObject("contact");
                                    if (attachment != null) {
                                        contact = attachment.optString("vcard");
                                    }
                                    break;
                                case STICKER:
                                    attachment = contentObject.optJSONObject("sticker");
                                    if (attachment != null) {
                                        stickerCategory = attachment.optString("category");
                                        stickerName = attachment.optString("name");
                                    }
                                    break;
                                case RATING:
                                case NOTIFICATION:
                                    // Rating and notification messages also keep the whole content
                                    // object as JSON text.
                                    content = contentObject.toString();
                                    break;
                                default:
                                    break;
                            }

                            int deletedStatus = 0;
                            // deletedStatus is read from each entry, since one reply can hold
                            // deleted and other messages. Any nonzero value counts as deleted.
                            deletedStatus = messageObject.optInt("deletedStatus", deletedStatus);

                            // Example: a deletedStatus of 0 or an absent key gives false, while 1
                            // or 2 gives true.
                            boolean deleted = deletedStatus != 0;
                            Message message = new Message();
                            message.setConversationId(convId);
                            message.setLocalId(localDbId);
                            message.setId(msgId);
                            message.setCreatedAt(created);
                            message.setSenderId(sender);
                            message.setSequence(seq);
                            message.setText(content);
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
                            // Messages from this client's user id are marked as sent, and all
                            // others as received and delivered; no read state is set here.
                            if (sender.equals(client.getUserId())) {
                                message.setMsgType(Message.MsgType.SEND);
                                message.setState(Message.State.SENT);
                            } else {
                                message.setMsgType(Message.MsgType.RECEIVE);
                                message.setState(Message.State.DELIVERED);
                            }

                            JSONObject metadata;
                            // Custom data is set only when a metadata object is present; otherwise
                            // the Message keeps whatever its constructor sets.
                            if ((metadata = contentObject.optJSONObject("metadata")) != null) {
                                message.setCustomData(metadata);
                            }

                            message.setDeleted(deleted);
                            messages.add(message);
                        }
                    }

                    // An array whose entries all lack content still reaches onSuccess with an
                    // empty list, not the -100 error.
                    if (callback != null) {
                        callback.onSuccess(messages);
                    }

                } else {
                    if (callback != null) {
                        // Reached for an absent or zero-length listMsgs array.
                        callback.onError(new MilatroError(-100, "No message found."));
                    }

                }
            } else {
                if (callback != null) {
                    String errorMessage = "Error";
                    // packet.json may be null, and the text then stays "Error"; it also stays
                    // "Error" when the message key is absent.
                    if (packet.json != null) {
                        errorMessage = packet.json.optString("message", errorMessage);
                    }

                    MilatroError error = new MilatroError(r, errorMessage);
                    callback.onError(error);
                }

            }
        } catch (JSONException e) {
            // A parse error reaches the callback as error -1.
            e.printStackTrace();
            // The callback from the try block is out of scope here, so it is looked up again by
            // request id.
            CallbackListener callback = client.getCallbacks().get(packet.getInt("requestId"));
            if (callback != null) {
                callback.onError(new MilatroError(-1, "Error"));
            }
        }
    }
}
