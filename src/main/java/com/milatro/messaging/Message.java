/*
 * Models one chat message as a serializable bean and offers the requests that act on an existing
 * message: marking it read, pinning or unpinning, and editing its text. Each request takes a new
 * id from the shared RequestRegistry counter under its lock. It files the listener in
 * statusListeners and the message itself in the client's message map under that same id, then
 * sends a packet, so a reply can be traced back to both. Nested enums turn numeric codes for
 * state, content type and direction into enum values, with a fallback for unknown codes.
 */
package com.milatro.messaging;

import app.protocol.RequestType;
import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.signaling.SignalingRequests;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable, MilatroObject {
    public enum State {
        INITIALIZE(0),
        SENDING(1),
        SENT(2),
        DELIVERED(3),
        READ(4);

        public final short value;

        State(int value) {
            this.value = (short) value;
        }

        /**
         * Unknown codes, including 0, 5 or -1, map to INITIALIZE.
         */
        public static State getState(int i) {
            switch (i) {
                case 1:
                    return SENDING;
                case 2:
                    return SENT;
                case 3:
                    return DELIVERED;
                case 4:
                    return READ;
                default:
                    return INITIALIZE;
            }
        }

        public short getValue() {
            return value;
        }
    }

    // Message object type
    public enum Type {
        // Text message
        TEXT(1),
        // Image message
        PHOTO(2),
        // Video message
        VIDEO(3),
        // Audio message
        AUDIO(4),
        // File message
        FILE(5),
        // Link message
        LINK(6),
        // Create conversation message
        CREATE_CONVERSATION(7),
        // Rename conversation message
        RENAME_CONVERSATION(8),
        // Location message
        LOCATION(9),
        // Contact message
        CONTACT(10),
        // Sticker message
        STICKER(11),

        RATING(14),

        // Notification message
        NOTIFICATION(100),

        // Temp date message
        TEMP_DATE(1000);

        public final short value;

        Type(int value) {
            this.value = (short) value;
        }

        /**
         * Codes 12 and 13 and any other unlisted value fall back to TEXT, so getType(1) and
         * getType(12) both give TEXT.
         */
        public static Type getType(int i) {
            switch (i) {
                case 2:
                    return PHOTO;
                case 3:
                    return VIDEO;
                case 4:
                    return AUDIO;
                case 5:
                    return FILE;
                case 6:
                    return LINK;
                case 7:
                    return CREATE_CONVERSATION;
                case 8:
                    return RENAME_CONVERSATION;
                case 9:
                    return LOCATION;
                case 10:
                    return CONTACT;
                case 11:
                    return STICKER;
                case 14:
                    return RATING;
                case 100:
                    return NOTIFICATION;
                case 1000:
                    return TEMP_DATE;
                default:
                    return TEXT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public enum MsgType {
        // Send message
        SEND(0),

        // Received message
        RECEIVE(1);

        public final short value;

        MsgType(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 gives RECEIVE; every other code gives SEND.
         */
        public static MsgType getType(int i) {
            switch (i) {
                case 1:
                    return RECEIVE;
                default:
                    return SEND;
            }
        }

        public short getValue() {
            return value;
        }
    }

    // Common fields
    public String id;
    /**
     * localId and conversationLocalId sit beside the server-side id and conversationId; pinOrUnpin
     * and edit put only id and conversationId into their packets.
     */
    public String localId;
    public String conversationId;
    public String conversationLocalId;
    public String senderId;
    public long timestamp;
    public long createdAt;
    public long updateAt;
    /**
     * Starts as INITIALIZE, and the constructors set it again to the same value.
     */
    public State state = State.INITIALIZE;
    /**
     * markAsRead treats 0 as an undefined sequence and refuses to send, so a message must get its
     * sequence before it can be marked read.
     */
    public long sequence;
    public Type type;

    /**
     * Message content.
     */
    public String text;

    public String filePath;
    public String thumbnail;


    // Fields for location messages.
    public double latitude;
    public double longitude;
    public String address;


    /**
     * Defaults to SEND until set otherwise.
     */
    public MsgType msgType = MsgType.SEND;

    // File url
    public String fileUrl;
    // File thumbnail url
    public String thumbnailUrl;
    // File length
    public long fileLength;


    public String contact;

    // Audio/video duration
    public int duration;

    // Image ratio.
    public float imageRatio;

    public String fileName;


    // Client Id
    public String clientId;

    public String stickerName;
    public String stickerCategory;

    /**
     * Kept as JSON text; getCustomData and setCustomData convert to and from JSONObject.
     */
    public String customData;

    public boolean deleted;

    /**
     * Leaves timestamp at 0 and type null; only the typed constructors stamp the current time.
     */
    public Message() {
        this.state = State.INITIALIZE;
    }

    public Message(Type type) {
        this.state = State.INITIALIZE;
        // The time comes from System.currentTimeMillis, so it is milliseconds since the Unix epoch
        // on this device's clock.
        this.timestamp = System.currentTimeMillis();
        this.type = type;
    }

    public Message(String text) {
        // Delegates so a text message gets the TEXT type and a timestamp before its text is set.
        this(Type.TEXT);
        this.text = text;
    }

    public void placeholder(int length) {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationLocalId() {
        return conversationLocalId;
    }

    public void setConversationLocalId(String conversationLocalId) {
        this.conversationLocalId = conversationLocalId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgType msgType) {
        this.msgType = msgType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Parses the stored text anew on each call, so edits to the returned object do not change the
     * message. A null field gives null, and text that fails to parse prints the stack trace and
     * also gives null.
     */
    public JSONObject getCustomData() {
        if (customData != null) {
            try {
                return new JSONObject(customData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null argument leaves the current value as it was, so this setter cannot clear the field; a
     * non-null object is stored as its string form.
     */
    public void setCustomData(JSONObject customData) {
        if (customData != null) {
            this.customData = customData.toString();
        }
    }

    public void markAsRead(final MilatroClient client, final StatusListener listener) {
        // A null client throws at once, while the bad inputs below are reported to the listener
        // instead, so listener must be non-null.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        if (conversationId == null || sequence == 0) {
            listener.onError(new MilatroError(-1, "Conversation's id is null or message sequence is undefined."));
            return;
        }
        // The request is built and sent on the client's executor, so markAsRead returns before
        // anything is registered or sent.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int tempRequestId;
                synchronized (RequestRegistry.requestLock) {
                    tempRequestId = ++RequestRegistry.requestCounter;
                }
                // The listener and this message are filed under the same id so the reply handler
                // can find both the message to update and the listener to notify.
                RequestRegistry.statusListeners.put(tempRequestId, listener);
                client.getMessages().put(tempRequestId, Message.this);

                SignalingRequests.sendChatMessageReport(client, tempRequestId, Message.this, 2);
            }
        });
    }

    public void pinOrUnpin(MilatroClient client, boolean isPin, StatusListener listener) {
        // No input is checked here: client, listener, conversation id and message id go into the
        // registry and the packet as they are.
        int tempRequestId;
        synchronized (RequestRegistry.requestLock) {
            tempRequestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(tempRequestId, listener);
        client.getMessages().put(tempRequestId, this);

        // The packet carries requestId, convId, msgId and isPin; requestId is the same id the
        // listener and message were filed under.
        ServicePacket packet = new ServicePacket(RequestType.CHAT_PIN_MESSAGE);
        packet.put("requestId", tempRequestId);
        packet.put("convId", getConversationId());
        packet.put("msgId", getId());
        packet.put("isPin", isPin);

        // The packet is sent only when the client has a connection worker; the registrations above
        // are made either way.
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    public void edit(MilatroClient client, String content, StatusListener listener) {
        // A null content is reported as error -1 when a listener is given and otherwise ignored;
        // nothing is registered or sent.
        if (content == null) {
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Content can not be null."));
            }
            return;
        }
        // The local text changes before the request goes out, so this object shows the new content
        // whatever the reply is.
        this.text = content;
        int tempRequestId;
        synchronized (RequestRegistry.requestLock) {
            tempRequestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(tempRequestId, listener);
        client.getMessages().put(tempRequestId, this);

        ServicePacket packet = new ServicePacket(RequestType.CHAT_EDIT_MESSAGE);
        packet.put("requestId", tempRequestId);
        packet.put("convId", getConversationId());
        packet.put("msgId", getId());

        // The new text travels nested as a content field inside newContent. If putting it fails,
        // the trace is printed and the object is still sent without it.
        JSONObject newContent = new JSONObject();
        try {
            newContent.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        packet.put("newContent", newContent);

        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }
}
