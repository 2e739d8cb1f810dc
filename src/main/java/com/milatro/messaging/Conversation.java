/*
 * Models one chat conversation and the requests a client makes on it. Plain fields hold the
 * conversation's summary (last message, sender, times, counts, state), and the nested enums turn
 * integer codes into named values, falling back to their first constant for unknown codes.
 * Operation methods either read or write ChatDatabase directly, or build a ServicePacket (or call
 * a SignalingRequests helper) tagged with a fresh request id. delete, sendMessage,
 * getLocalMessages and deleteMessages do their work on the client's executor, so their checks and
 * any listener calls they make directly happen on that executor. The other operations build and
 * send on the calling thread.
 */
package com.milatro.messaging;

import app.signaling.RequestRegistry;
import app.signaling.SignalingRequests;
import internal.core.chat.FileUploadTask;
import app.core.storage.ChatDatabase;
import app.protocol.ServicePacket;
import app.protocol.RequestType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A chat conversation. Most operations take a new request id, register the listener under it, and
 * send a packet over the client's connection. When the connection is null, the packet is not sent
 * and no error is raised here. StatusListener callbacks are kept in
 * RequestRegistry.statusListeners, and CallbackListener callbacks in the client's callback map.
 */
public class Conversation implements Serializable, MilatroObject {

    /**
     * Server-side conversation id. Every packet built here sends it as "convId", and together with
     * clientId it keys the ChatDatabase lookups in delete, getLocalMessages and getLastMessage.
     */
    public String id;
    /**
     * Copied into each message sent through sendMessage as its conversation local id.
     */
    public String localId;
    /**
     * Second key, with id, for ChatDatabase reads and for saveConversation; sendMessage also
     * stamps it onto every outgoing message.
     */
    public String clientId;
    public String name;
    /**
     * May be null; getParticipants hides that from readers, and addParticipant creates the list on
     * first use.
     */
    public List<User> participants;
    public boolean distinct;
    /**
     * Chooses the delete path: group conversations are only removed locally, and others are
     * deleted through a server request.
     */
    public boolean group;
    public String lastMsgSender;
    /**
     * sendMessage overwrites this with the preview text of the message being sent ("Photo",
     * "Video", the file name, or the message's own text), so it holds the latest outgoing
     * message's preview.
     */
    public String text;
    public long createAt;
    public long updateAt;
    /**
     * sendMessage sets this, and updateAt, to the sent message's creation time.
     */
    public long lastTimeNewMsg;
    public Message.Type lastMsgType;
    public int totalUnread;
    public String creator;
    /**
     * sendMessage sets this to SENDING before the message reaches the server; nothing in this
     * class moves it on.
     */
    public Message.State lastMsgState;
    public State state;
    public Type type;
    /**
     * In delete this is a floor for the sequence sent to the server: the larger of this and the
     * database's last sequence is used.
     */
    public long seq;
    public int version;
    public String lastMsgId;
    public String lastMsg;
    public long lastMsgSeqReceived;
    public String pinnedMsgId;
    /**
     * transferTo proceeds only when this is not NORMAL.
     */
    public ChannelType channelType;
    public boolean ended;

    /**
     * Every field keeps its Java default (null, false or zero) until it is set.
     */
    public Conversation() {
    }

    public enum State {
        DEFAULT(0), LEFT(1);

        public final short value;

        /**
         * The int code is narrowed to short; every code declared here fits.
         */
        State(int code) {
            this.value = (short) code;
        }

        public short getValue() {
            return value;
        }

        /**
         * Maps 1 to LEFT and every other value, including unknown codes such as 7 or -1, to
         * DEFAULT, so an unrecognised code is read as DEFAULT instead of failing.
         */
        public static State getState(int value) {
            switch (value) {
                case 1:
                    return LEFT;
            }
            return DEFAULT;
        }
    }

    public enum Type {
        DEFAULT(0), SUPPORT(1);

        public final short value;

        Type(int code) {
            this.value = (short) code;
        }

        public short getValue() {
            return value;
        }

        /**
         * Same fallback rule as State.getState: only 1 gives SUPPORT, and anything else gives
         * DEFAULT.
         */
        public static Type getType(int value) {
            switch (value) {
                case 1:
                    return SUPPORT;
            }
            return DEFAULT;
        }
    }

    public enum ChannelType {
        NORMAL(0), LIVECHAT(1), FACEBOOK(2), ZALO(3);

        public final short value;

        ChannelType(int code) {
            this.value = (short) code;
        }

        public short getValue() {
            return value;
        }

        /**
         * Codes 1 to 3 map to LIVECHAT, FACEBOOK and ZALO, and 0 or any other value falls back to
         * NORMAL. For example, getType(2) gives FACEBOOK and getType(9) gives NORMAL.
         */
        public static ChannelType getType(int value) {
            switch (value) {
                case 1:
                    return LIVECHAT;
                case 2:
                    return FACEBOOK;
                case 3:
                    return ZALO;
            }
            return NORMAL;
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    /**
     * When no list has been set, a fresh empty list is returned but not stored, so items added to
     * it are lost. When a list is set, the live field is returned, and changes the caller makes
     * alter this conversation.
     */
    public List<User> getParticipants() {
        if (participants == null) {
            return new ArrayList<>();
        }
        return this.participants;
    }

    /**
     * Creates the list lazily, so adding works on a conversation whose participants were never
     * set. Duplicates are not checked.
     */
    public void addParticipant(User user) {
        if (this.participants == null) {
            this.participants = new ArrayList<>();
        }
        this.participants.add(user);
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isGroup() {
        return group;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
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

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getLastMsgSender() {
        return lastMsgSender;
    }

    public void setLastMsgSender(String lastMsgSender) {
        this.lastMsgSender = lastMsgSender;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public void setLastTimeNewMsg(long lastTimeNewMsg) {
        this.lastTimeNewMsg = lastTimeNewMsg;
    }

    public Message.Type getLastMsgType() {
        return lastMsgType;
    }

    public void setLastMsgType(Message.Type lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public int getTotalUnread() {
        return totalUnread;
    }

    public void setTotalUnread(int totalUnread) {
        this.totalUnread = totalUnread;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Message.State getLastMsgState() {
        return lastMsgState;
    }

    public void setLastMsgState(Message.State lastMsgState) {
        this.lastMsgState = lastMsgState;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public void setLastMsgSeqReceived(long lastMsgSeqReceived) {
        this.lastMsgSeqReceived = lastMsgSeqReceived;
    }

    public String getPinnedMsgId() {
        return pinnedMsgId;
    }

    public void setPinnedMsgId(String pinnedMsgId) {
        this.pinnedMsgId = pinnedMsgId;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    /**
     * For group conversations the current user must already be absent from the participant list.
     * If the user's id is still present, the listener gets error -3 and nothing is removed.
     * Otherwise the row is deleted from ChatDatabase for this user and onSuccess is called, with
     * no packet sent. Non-group conversations instead send a delete request to the server and
     * leave the local database untouched here. A null client throws MilatroException on the
     * caller's thread before anything is queued.
     */
    public void delete(final MilatroClient client, final StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (Conversation.this.isGroup()) {
                        List<String> userIds = new ArrayList<>();
                        // Collects the id of everyone in the list. An unset participant list
                        // yields no ids, so the user counts as having left.
                        for (User user : getParticipants()) {
                            userIds.add(user.getUserId());
                        }
                        if (userIds.contains(client.getUserId())) {
                            if (listener != null) {
                                listener.onError(new MilatroError(-3, "Delete conversation failed. The conversation is group and User has not yet left the room."));
                            }
                        } else {
                            ChatDatabase.getInstance(client.getContext()).deleteConversation(Conversation.this.id, client.getUserId());
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }
                    } else {
                        // The sequence sent is the higher of the stored last sequence and this
                        // object's seq. For example, a database value of 42 and a field of 40 send
                        // 42, while a database value of 42 and a field of 50 send 50.
                        long seq = ChatDatabase.getInstance(client.getContext()).getLastSeq(Conversation.this.id, Conversation.this.clientId);
                        if (seq < Conversation.this.seq) {
                            seq = Conversation.this.seq;
                        }
                        int requestId;
                        // Request ids come from one shared counter. Every method increments it
                        // while holding the lock on RequestRegistry.requestLock, so
                        // concurrent callers get distinct ids.
                        synchronized (RequestRegistry.requestLock) {
                            requestId = ++RequestRegistry.requestCounter;
                        }
                        // The listener is stored under this id before the packet is built and
                        // sent.
                        RequestRegistry.statusListeners.put(requestId, listener);
                        ServicePacket packet = new ServicePacket(RequestType.CHAT_DELETE_CONVERSATION);
                        packet.put("requestId", requestId);
                        packet.put("seq", seq);
                        packet.put("convId", Conversation.this.id);
                        if (client.getConnectionWorker() != null) {
                            client.getConnectionWorker().send(packet);
                        }
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Prepares and sends one message on the client's executor, in a fixed order. First the message
     * is stamped with this conversation's keys, a local id and the current time, and marked
     * SENDING. Next, media is prepared and a preview text is chosen. The message is then stored
     * and announced as INSERT, and this conversation's summary fields are updated and saved. Only
     * after that is a request id taken and the message uploaded or sent, so the local copy exists
     * before any network work. A null client throws MilatroException on the caller's thread.
     */
    public void sendMessage(final MilatroClient client, final Message message, final StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Inside the Runnable, clientId, id, localId and text refer to this
                    // conversation's fields.
                    message.setClientId(clientId);
                    message.setConversationId(id);
                    message.setConversationLocalId(localId);
                    message.setState(Message.State.SENDING);
                    // The local id is the device id, then "-message-", then the current
                    // millisecond count; device "d1" at 1000 gives "d1-message-1000".
                    message.setLocalId(client.getDeviceId() + "-message-" + System.currentTimeMillis());
                    message.setSenderId(client.getUserId());
                    message.setTimestamp(System.currentTimeMillis());
                    // The creation time copies the timestamp just set, so both hold the same
                    // value.
                    message.setCreatedAt(message.getTimestamp());
                    // Writes the conversation's own text field, not a local variable; the switch
                    // below may replace it with a type label.
                    text = message.getText();
                    Message.Type type = message.getType();
                    switch (type) {
                        case PHOTO:
                            text = "Photo";
                            if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                                String path = message.getFilePath();

                                // Compress image
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // With inJustDecodeBounds set, the next decodeFile only fills
                                // outWidth and outHeight, allocating no pixels and returning no
                                // bitmap.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(path, options);
                                int imageHeight = options.outHeight;
                                int imageWidth = options.outWidth;

                                int reqHeight;
                                int reqWidth;
                                // Images over 1280 px on either side are scaled so the longer side
                                // becomes 1280 with the aspect ratio kept. A 4000x3000 photo gives
                                // a ratio of 1.333, reqWidth 1280 and reqHeight (int)(1280/1.333)
                                // = 960, and a 3000x4000 photo gives reqHeight 1280 and reqWidth
                                // 960. A square 2000x2000 image takes the else branch and becomes
                                // 1280x1280, while an 800x600 image keeps its size.
                                if (imageWidth > 1280 || imageHeight > 1280) {
                                    float ratio = (float) imageWidth / imageHeight;
                                    if (imageWidth > imageHeight) {
                                        reqWidth = 1280;
                                        reqHeight = (int) (1280 / ratio);
                                    } else {
                                        reqHeight = 1280;
                                        reqWidth = (int) (1280 * ratio);
                                    }
                                } else {
                                    reqHeight = imageHeight;
                                    reqWidth = imageWidth;
                                }

                                Bitmap bitmap = BitmapFactory.decodeFile(path);
                                // A file that can't be read as an image is not sent.
                                if (bitmap == null) {
                                    if (listener != null) {
                                        listener.onError(new MilatroError(-1, "The photo can not be decoded."));
                                    }
                                    return;
                                }
                                // Scaling happens before the rotation below, so reqWidth and
                                // reqHeight are in the file's stored orientation; a 90 or 270
                                // degree turn then swaps them.
                                bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);

                                // Apply the EXIF orientation, if any
                                try {
                                    // EXIF orientation is read from the file at path before that
                                    // file is overwritten below. Any failure while reading EXIF or
                                    // transforming is printed, and the scaled bitmap is kept as it
                                    // is.
                                    ExifInterface exif = new ExifInterface(path);
                                    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                    Matrix matrix = new Matrix();
                                    boolean transform = true;
                                    // Each EXIF case becomes a matrix. The 90, 180 and 270 cases
                                    // are plain rotations, and flip-horizontal is a mirror via
                                    // scale(-1, 1). Flip-vertical, transverse and transpose rotate
                                    // and then mirror. Undefined or normal orientation sets
                                    // transform to false and leaves the bitmap untouched.
                                    switch (rotation) {
                                        case ExifInterface.ORIENTATION_ROTATE_90:
                                            matrix.setRotate(90);
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_180:
                                            matrix.setRotate(180);
                                            break;
                                        case ExifInterface.ORIENTATION_ROTATE_270:
                                            matrix.setRotate(-90);
                                            break;
                                        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                            matrix.setRotate(180);
                                            matrix.postScale(-1, 1);
                                            break;
                                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                            matrix.setScale(-1, 1);
                                            break;
                                        case ExifInterface.ORIENTATION_TRANSVERSE:
                                            matrix.setRotate(-90);
                                            matrix.postScale(-1, 1);
                                            break;
                                        case ExifInterface.ORIENTATION_TRANSPOSE:
                                            matrix.setRotate(90);
                                            matrix.postScale(-1, 1);
                                            break;
                                        default:
                                            transform = false;
                                            break;
                                    }

                                    if (transform) {
                                        Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        // The scaled bitmap is released once the transformed copy
                                        // exists, since only the copy is used from here on.
                                        bitmap.recycle();
                                        bitmap = transformed;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                FileOutputStream out = null;
                                try {
                                    // The file at path is replaced with the scaled, rotated JPEG
                                    // at quality 75, so later reads of that path, including the
                                    // ratio and thumbnail below, see the reduced image. A
                                    // FileNotFoundException is only printed, and the stream is
                                    // closed in finally whether or not compression succeeded.
                                    out = new FileOutputStream(path);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The ratio and thumbnail are computed from the rewritten file, so
                                // they reflect its size and orientation after the steps above.
                                message.setImageRatio(SignalingRequests.getImageAspectRatio(message.getFilePath()));
                                message.setThumbnail(SignalingRequests.createThumbnail(message.getFilePath(), Message.Type.PHOTO));
                            }
                            break;
                        case VIDEO:
                            text = "Video";
                            if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                                message.setThumbnail(SignalingRequests.createThumbnail(message.getFilePath(), Message.Type.VIDEO));
                                // For video, the aspect ratio is taken from the generated
                                // thumbnail, not from the video file.
                                message.setImageRatio(SignalingRequests.getImageAspectRatio(message.getThumbnail()));
                            }
                            break;
                        case AUDIO:
                            // Audio only gets a label; no file processing is done for it here.
                            text = "Audio";
                            break;
                        case FILE:
                            if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                                // The file name is the part after the last slash, so
                                // "/sdcard/docs/report.pdf" gives "report.pdf", and a path with no
                                // slash is used whole. The name becomes both the preview text and
                                // the message's file name, and the file's size in bytes is
                                // recorded.
                                String[] strs = message.getFilePath().split("/");
                                text = strs[strs.length - 1];
                                message.setFileName(text);
                                File file = new File(message.getFilePath());
                                message.setFileLength(file.length());
                            }
                            break;
                        // Location, contact and sticker messages replace the text with a fixed
                        // label. Types not listed in this switch keep their own text.
                        case LOCATION:
                            text = "Location";
                            break;
                        case CONTACT:
                            text = "Contact";
                            break;
                        case STICKER:
                            text = "Sticker";
                            break;
                    }
                    // The message now carries the preview chosen above. For FILE without a path
                    // and for unlisted types, this is the original text unchanged.
                    message.setText(text);

                    // Storing and announcing the message happen before any network call, so
                    // observers see it in the SENDING state even if the send later fails.
                    ChatDatabase.getInstance(client.getContext()).insertMessage(message);
                    ChangeEventListenter changeListener = client.getChangeEventListener();
                    if (changeListener != null) {
                        changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
                    }
                    // These lines copy the new message's type, sender and time into the
                    // conversation, and saveConversation persists them under this conversation's
                    // clientId.
                    Conversation.this.lastMsgType = message.getType();
                    Conversation.this.lastMsgSender = message.getSenderId();
                    Conversation.this.updateAt = message.getCreatedAt();
                    Conversation.this.lastTimeNewMsg = Conversation.this.updateAt;
                    Conversation.this.lastMsgState = Message.State.SENDING;
                    ChatDatabase.getInstance(client.getContext()).saveConversation(Conversation.this, Conversation.this.clientId);

                    int requestId;
                    synchronized (RequestRegistry.requestLock) {
                        requestId = ++RequestRegistry.requestCounter;
                    }
                    // The listener is stored before the upload or send starts, under the one id
                    // used by both paths.
                    RequestRegistry.statusListeners.put(requestId, listener);
                    // Media messages without a remote URL are uploaded first
                    if (type == Message.Type.PHOTO || type == Message.Type.AUDIO || type == Message.Type.VIDEO || type == Message.Type.FILE) {
                        // A URL that is null, empty or only whitespace counts as missing, so the
                        // file goes to FileUploadTask, which receives the same request id. A
                        // message that already has a URL is sent straight away.
                        if (message.getFileUrl() == null || message.getFileUrl().trim().length() <= 0) {
                            AsyncTask task = new FileUploadTask(client, requestId, message);
                            // From API 11, plain execute runs AsyncTasks one at a time; the thread
                            // pool executor used here runs them in parallel. Older versions fall
                            // back to execute.
                            if (Build.VERSION.SDK_INT >= 11) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Message[0]);
                            } else {
                                task.execute(new Message[0]);
                            }
                        } else {
                            SignalingRequests.sendChatMessage(client, requestId, message);
                        }
                    } else {
                        // Text, location, contact, sticker and other non-file types go straight to
                        // sendChatMessage.
                        SignalingRequests.sendChatMessage(client, requestId, message);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Reads up to count stored messages for this conversation from ChatDatabase on the executor;
     * no request id or packet is involved. An empty result is reported as error -3 rather than as
     * an empty success list.
     */
    public void getLocalMessages(final MilatroClient client, final int count, final CallbackListener<List<Message>> listener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client != null) {
                    List<Message> messages = ChatDatabase.getInstance(client.getContext()).getMessages(count, Conversation.this.id, Conversation.this.clientId);
                    if (messages.size() > 0) {
                        if (listener != null) {
                            listener.onSuccess(messages);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(-3, "No message found."));
                        }
                    }
                } else {
                    throw new MilatroException("MilatroClient is not initialized");
                }
            }
        });
    }

    /**
     * Asks the server for the newest messages. The sequence range spans 0 to Long.MAX_VALUE in
     * DESC order, so the first count results are the most recent. Both deleted-message flags are
     * sent as 0 and modAdmin as false. Runs on the caller's thread.
     */
    public void getLastMessages(final MilatroClient client, final int count, final CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            client.getCallbacks().put(requestId, listener);
            SignalingRequests.sendChatMessageLoad(requestId, client, this.id, 0, Long.MAX_VALUE, count, "DESC", 0, 0, false);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Same request as the shorter getLastMessages, but each deleted-message boolean is sent as 1
     * or 0 and modAdmin is passed through.
     */
    public void getLastMessages(final MilatroClient client, final int count, boolean loadDeletedMessage, boolean loadDeletedMessageContent, boolean modAdmin, final CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            client.getCallbacks().put(requestId, listener);
            SignalingRequests.sendChatMessageLoad(requestId, client, this.id, 0, Long.MAX_VALUE, count, "DESC", loadDeletedMessage ? 1 : 0, loadDeletedMessageContent ? 1 : 0, modAdmin);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Loads messages upward from seq: seq is the lower bound, Long.MAX_VALUE the upper bound, and
     * the order is ASC. Results therefore start nearest seq and move to newer ones, up to count.
     */
    public void getMessagesAfter(final MilatroClient client, long seq, final int count, final CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            client.getCallbacks().put(requestId, listener);
            SignalingRequests.sendChatMessageLoad(requestId, client, this.id, seq, Long.MAX_VALUE, count, "ASC", 0, 0, false);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Variant of getMessagesAfter with the deleted-message flags sent as 1 or 0 and modAdmin
     * passed through.
     */
    public void getMessagesAfter(final MilatroClient client, long seq, final int count, boolean loadDeletedMessage, boolean loadDeletedMessageContent, boolean modAdmin, final CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            client.getCallbacks().put(requestId, listener);
            SignalingRequests.sendChatMessageLoad(requestId, client, this.id, seq, Long.MAX_VALUE, count, "ASC", loadDeletedMessage ? 1 : 0, loadDeletedMessageContent ? 1 : 0, modAdmin);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Loads messages below seq: the range is 0 to seq in DESC order, so the count messages closest
     * to seq come first and the list moves to older ones.
     */
    public void getMessagesBefore(final MilatroClient client, long seq, final int count, final CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            client.getCallbacks().put(requestId, listener);
            SignalingRequests.sendChatMessageLoad(requestId, client, this.id, 0, seq, count, "DESC", 0, 0, false);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Variant of getMessagesBefore with the deleted-message flags sent as 1 or 0 and modAdmin
     * passed through.
     */
    public void getMessagesBefore(final MilatroClient client, long seq, final int count, boolean loadDeletedMessage, boolean loadDeletedMessageContent, boolean modAdmin, final CallbackListener<List<Message>> listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            client.getCallbacks().put(requestId, listener);
            SignalingRequests.sendChatMessageLoad(requestId, client, this.id, 0, seq, count, "DESC", loadDeletedMessage ? 1 : 0, loadDeletedMessageContent ? 1 : 0, modAdmin);
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Reads the last stored message for this conversation directly from ChatDatabase on the
     * calling thread, with no network request.
     */
    public Message getLastMessage(Context context) {
        return ChatDatabase.getInstance(context).getLastMessage(this.id, this.clientId);
    }

    /**
     * Only each user's id is sent, as a JSON array under "userIds", and an empty list sends an
     * empty array. The local participants list is not changed here, and the result goes to the
     * callback map rather than to a StatusListener.
     */
    public void addParticipants(MilatroClient client, List<User> userIds, CallbackListener<List<User>> listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            client.getCallbacks().put(requestId, listener);
            ServicePacket packet = new ServicePacket(RequestType.ADD_PARTICIPANTS);
            packet.put("requestId", requestId);
            packet.put("convId", this.id);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < userIds.size(); i++) {
                jsonArray.put(userIds.get(i).getUserId());
            }
            packet.put("userIds", jsonArray);
            if (client.getConnectionWorker() != null) {
                client.getConnectionWorker().send(packet);
            }
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Mirror of addParticipants using REMOVE_PARTICIPANTS; the local participants list is likewise
     * left as it is.
     */
    public void removeParticipants(MilatroClient client, List<User> userIds, CallbackListener<List<User>> listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            client.getCallbacks().put(requestId, listener);
            ServicePacket packet = new ServicePacket(RequestType.REMOVE_PARTICIPANTS);
            packet.put("requestId", requestId);
            packet.put("convId", this.id);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < userIds.size(); i++) {
                jsonArray.put(userIds.get(i).getUserId());
            }
            packet.put("userIds", jsonArray);
            if (client.getConnectionWorker() != null) {
                client.getConnectionWorker().send(packet);
            }
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Builds the request on the executor. Each message contributes the value of its getId, in list
     * order, under "messageIds". Local copies are not removed here.
     */
    public void deleteMessages(final MilatroClient client, final List<Message> messages, final StatusListener listener) {
        if (client != null) {
            client.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int requestId;
                    synchronized (RequestRegistry.requestLock) {
                        requestId = ++RequestRegistry.requestCounter;
                    }
                    RequestRegistry.statusListeners.put(requestId, listener);
                    ServicePacket packet = new ServicePacket(RequestType.DELETE_MESSAGES);
                    packet.put("requestId", requestId);
                    packet.put("convId", Conversation.this.id);
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < messages.size(); i++) {
                        jsonArray.put(messages.get(i).getId());
                    }
                    packet.put("messageIds", jsonArray);
                    if (client.getConnectionWorker() != null) {
                        client.getConnectionWorker().send(packet);
                    }
                }
            });
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * The local name is set at once, before any reply, and this conversation is stored under the
     * request id in conversationsByRequestId next to the listener. A null name or imageUrl is left
     * out of the packet, though setName still stores a null name locally.
     */
    public void updateConversation(final MilatroClient client,
                                   final String name,
                                   final String imageUrl,
                                   final StatusListener listener) {
        if (client != null) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            RequestRegistry.statusListeners.put(requestId, listener);
            this.setName(name);
            RequestRegistry.conversationsByRequestId.put(requestId, this);
            ServicePacket packet = new ServicePacket(RequestType.UPDATE_CONVERSATION);
            packet.put("requestId", requestId);
            packet.put("convId", this.id);
            if (name != null) {
                packet.put("groupName", name);
            }
            if (imageUrl != null) {
                packet.put("imageUrl", imageUrl);
            }
            if (client.getConnectionWorker() != null) {
                client.getConnectionWorker().send(packet);
            }
        } else {
            throw new MilatroException("MilatroClient is not initialized");
        }
    }

    /**
     * Sends END_CHAT on the calling thread; the ended flag is not changed here.
     */
    public void endChat(MilatroClient client, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.END_CHAT);
        packet.put("requestId", requestId);
        packet.put("convId", this.id);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    /**
     * The role change goes through sendChatSetRole with ADMIN.
     */
    public void setAsAdmin(MilatroClient client, String userId, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        SignalingRequests.sendChatSetRole(client, requestId, this.id, userId, User.Role.ADMIN);
    }

    /**
     * Same as setAsAdmin, with role MEMBER.
     */
    public void setAsMember(MilatroClient client, String userId, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        SignalingRequests.sendChatSetRole(client, requestId, this.id, userId, User.Role.MEMBER);
    }

    /**
     * The messages array holds message ids, not Message objects; the reply goes to the callback
     * map.
     */
    public void getMessages(MilatroClient client, String[] messages, CallbackListener<List<Message>> listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        client.getCallbacks().put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.GET_MESSAGES_INFO);
        packet.put("requestId", requestId);
        packet.put("convId", this.id);
        // Comma-separated list of message ids
        String msgIds = "";
        // Each id is followed by a comma, and the final comma is then cut off, so {"a","b","c"}
        // becomes "a,b,c". With no ids the loop adds nothing and the length check skips the cut.
        for (int i = 0; i < messages.length; i++) {
            msgIds = msgIds + messages[i] + ",";
        }
        if (msgIds.length() > 0) {
            msgIds = msgIds.substring(0, msgIds.length() - 1);
        }
        packet.put("msgIds", msgIds);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    /**
     * Any channel type other than NORMAL, including an unset one, sends the transfer. A NORMAL
     * conversation gets error -1 at once on the calling thread, and no request id is taken.
     */
    public void transferTo(MilatroClient client, String userId, String customId, String customName, StatusListener listener) {
        if (channelType != ChannelType.NORMAL) {
            int requestId;
            synchronized (RequestRegistry.requestLock) {
                requestId = ++RequestRegistry.requestCounter;
            }
            RequestRegistry.statusListeners.put(requestId, listener);
            ServicePacket packet = new ServicePacket(RequestType.CHAT_TRANSFER);
            packet.put("requestId", requestId);
            packet.put("convId", this.id);
            // userId is the target user; customId and customName go under "customerId" and
            // "customerName".
            packet.put("toUserId", userId);
            packet.put("customerId", customId);
            packet.put("customerName", customName);
            if (client.getConnectionWorker() != null) {
                client.getConnectionWorker().send(packet);
            }
        } else {
            listener.onError(new MilatroError(-1, "This conversation cannot transfer"));
        }
    }

    /**
     * The packet carries the client's current user id as well as the conversation id.
     */
    public void beginTyping(MilatroClient client, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.CHAT_USER_BEGIN_TYPING);
        packet.put("requestId", requestId);
        packet.put("convId", this.id);
        packet.put("userId", client.getUserId());
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    /**
     * Counterpart of beginTyping, using CHAT_USER_END_TYPING with the same fields.
     */
    public void endTyping(MilatroClient client, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.CHAT_USER_END_TYPING);
        packet.put("requestId", requestId);
        packet.put("convId", this.id);
        packet.put("userId", client.getUserId());
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    /**
     * The to argument is sent under "email" and bcc under "domain".
     */
    public void sendChatTranscriptTo(MilatroClient client, String to, String bcc, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.CHAT_SEND_TRANSCRIPT);
        packet.put("requestId", requestId);
        packet.put("convId", this.id);
        packet.put("email", to);
        packet.put("domain", bcc);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }
}
