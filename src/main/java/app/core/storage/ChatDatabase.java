/*
 * Keeps chats on the device in an SQLite database of four tables: conversations, messages,
 * participants and users. Reads go through queryConversations and queryMessages, which run a
 * selection and copy each cursor column by name into a Conversation or Message. Writes go through
 * the matching toValues methods, so the two mappings and the CREATE TABLE statements must name the
 * same columns. Save methods look a row up first and then update or insert it, because the
 * conversations and messages tables carry no unique key of their own. Aggregates read a single
 * number through queryLong, and id lists are bound through placeholders and concat.
 */
package app.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local chat store, one per process. Conversations and messages are kept per local user (the
 * user_id column holds the conversation's or message's clientId), so several clients in one
 * process each see their own rows. Participants (keyed by conversation and user) and users (keyed
 * by user id) are shared. Enums are stored as their numeric values.
 */
public class ChatDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "chat.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, which drops
     * every table and so loses all stored chats.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static ChatDatabase instance;

    /**
     * Private, so every caller shares the helper from getInstance.
     */
    private ChatDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The process's one helper, opened on the application context on first use.
     */
    public static synchronized ChatDatabase getInstance(Context context) {
        // Because the method is synchronized, two threads arriving on first use cannot create two
        // helpers.
        if (instance == null) {
            // The application context is kept rather than the one passed in, so the singleton does
            // not hold on to a shorter-lived context such as an Activity.
            instance = new ChatDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs once, when the database file is first created. Apart from the participants' UNIQUE pair
     * and the users' primary key, no table has a unique constraint, so duplicate conversation or
     * message rows are avoided only by callers using the save methods.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A conversation's row id is its version (see insertConversation).
        db.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT, local_id TEXT, user_id TEXT,"
                + " name TEXT, is_distinct INTEGER, is_group INTEGER, last_msg_sender TEXT, text TEXT, created_at INTEGER, updated_at INTEGER,"
                + " last_time_new_msg INTEGER, last_msg_type INTEGER, total_unread INTEGER, creator TEXT, last_msg_state INTEGER, state INTEGER,"
                + " type INTEGER, seq INTEGER, last_msg_id TEXT, last_msg TEXT, last_msg_seq_received INTEGER, pinned_msg_id TEXT,"
                + " channel_type INTEGER, ended INTEGER)");
        // Each message records both conversation ids, which lets updateConversationLocalId rewrite
        // the local one without touching conversation_id.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, local_id TEXT, conversation_id TEXT,"
                + " conversation_local_id TEXT, user_id TEXT, sender_id TEXT, timestamp INTEGER, server_created_at INTEGER, updated_at INTEGER,"
                + " state INTEGER, seq INTEGER, type INTEGER, text TEXT, file_path TEXT, thumbnail TEXT, latitude REAL, longitude REAL,"
                + " address TEXT, msg_type INTEGER, file_url TEXT, thumbnail_url TEXT, file_length INTEGER, contact TEXT, duration INTEGER,"
                + " image_ratio REAL, file_name TEXT, sticker_name TEXT, sticker_category TEXT, custom_data TEXT, deleted INTEGER)");
        // The UNIQUE pair is what makes insertParticipant's CONFLICT_IGNORE keep an existing row
        // instead of adding a second one.
        db.execSQL("CREATE TABLE participants (conversation_id TEXT, user_id TEXT, last_msg_received_seq INTEGER, last_msg_seen_seq INTEGER,"
                + " role INTEGER, UNIQUE (conversation_id, user_id))");
        // The primary key plays the same part for insertUser.
        db.execSQL("CREATE TABLE users (id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT)");
    }

    /**
     * No data is migrated: any version change drops all four tables and rebuilds them empty
     * through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS conversations");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS participants");
        db.execSQL("DROP TABLE IF EXISTS users");
        onCreate(db);
    }

    // ---- conversations ----

    /**
     * Returns the new row id, which callers keep as the conversation's version.
     */
    public long insertConversation(Conversation conversation) {
        // SQLiteDatabase.insert returns -1 when the row could not be written, so a failed insert
        // yields -1 as the version. Nothing checks for an existing row, so a second call adds a
        // duplicate.
        return getWritableDatabase().insert("conversations", null, toValues(conversation));
    }

    /**
     * Rewrites the row of conversation.id owned by conversation.clientId.
     */
    public void updateConversation(Conversation conversation) {
        // toValues leaves out _id, so the version is kept; when no row matches, nothing is
        // written.
        getWritableDatabase().update("conversations", toValues(conversation), "conversation_id = ? AND user_id = ?",
                new String[]{conversation.id, conversation.clientId});
    }

    /**
     * Stores the conversation under clientId: the existing row is rewritten, otherwise one is
     * inserted and its row id becomes the version.
     */
    public void saveConversation(Conversation conversation, String clientId) {
        ContentValues values = toValues(conversation);
        // Overrides the user_id taken from conversation.clientId, so the row is filed under the
        // given clientId.
        values.put("user_id", clientId);
        // Goes through getConversation, which also loads participants, only to test whether a row
        // exists.
        if (getConversation(conversation.id, clientId) != null) {
            // Filtered by the given clientId, the same owner the lookup used.
            getWritableDatabase().update("conversations", values, "conversation_id = ? AND user_id = ?", new String[]{conversation.id, clientId});
        } else {
            // The version changes only on insert; on update, the caller's version is left as it
            // was. For example, the third conversation row ever inserted gets version 3.
            conversation.version = (int) getWritableDatabase().insert("conversations", null, values);
        }
    }

    /**
     * The conversation with the server id convId stored for userId, with its participants, or
     * null.
     */
    public Conversation getConversation(String convId, String userId) {
        // If more than one row matches, the most recently updated one is returned.
        List<Conversation> list = queryConversations("conversation_id = ? AND user_id = ?", new String[]{convId, userId});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * All conversations stored for userId, most recently updated first.
     */
    public List<Conversation> getConversations(String userId) {
        return queryConversations("user_id = ?", new String[]{userId});
    }

    /**
     * The live chat (non-NORMAL channel) conversations of userId, most recently updated first:
     * the open ones when isActive, the ended ones otherwise.
     */
    public List<Conversation> getLiveChat(String userId, boolean isActive) {
        // A row whose channel_type is NULL fails the <> test and is never listed. Booleans are
        // stored as 1 and 0, matching the "0" and "1" passed here, and the string arguments
        // compare as numbers because of the columns' INTEGER affinity.
        return queryConversations("user_id = ? AND channel_type <> ? AND ended = ?",
                new String[]{userId, String.valueOf(Conversation.ChannelType.NORMAL.value), isActive ? "0" : "1"});
    }

    /**
     * Removes the conversation row only; its messages and participants stay.
     */
    public void deleteConversation(String convId, String userId) {
        getWritableDatabase().delete("conversations", "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    /**
     * Replaces a conversation local id, in the conversation rows and in their messages.
     */
    public void updateConversationLocalId(String oldLocalId, String newLocalId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("local_id", newLocalId);
        // There is no user_id filter: every owner's rows with the old local id are changed,
        // conversations first and then their messages.
        db.update("conversations", values, "local_id = ?", new String[]{oldLocalId});
        // A fresh ContentValues is needed because the messages table names the column
        // conversation_local_id.
        values = new ContentValues();
        values.put("conversation_local_id", newLocalId);
        db.update("messages", values, "conversation_local_id = ?", new String[]{oldLocalId});
    }

    // ---- messages ----

    public void insertMessage(Message message) {
        // Always adds a row; saveMessage avoids a duplicate for a known server id.
        getWritableDatabase().insert("messages", null, toValues(message));
    }

    /**
     * Stores a message that came from the server: the row with its server id is rewritten,
     * otherwise one is inserted.
     */
    public void saveMessage(Message message) {
        // Looks the message up by server id only (isLocalId false), with the message's own
        // clientId as owner.
        if (getMessage(message.conversationId, message.id, message.clientId, false) != null) {
            updateMessage(message);
        } else {
            insertMessage(message);
        }
    }

    /**
     * Rewrites the clientId's row with the message's server id or, when there is none, the row
     * with its local id: a message stored while sending has no server id yet.
     */
    public void updateMessage(Message message) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = toValues(message);
        int rows = 0;
        // A null or empty server id skips this lookup rather than matching rows whose id is empty.
        if (message.id != null && message.id.length() > 0) {
            rows = db.update("messages", values, "conversation_id = ? AND user_id = ? AND id = ?",
                    new String[]{message.conversationId, message.clientId, message.id});
        }
        // Falls back to the local id only when the server id matched nothing. Example: a row is
        // stored with local_id L1 and no id. Updating a message with id S9 and localId L1 finds no
        // row by S9, then rewrites the L1 row, which now also stores S9.
        if (rows == 0 && message.localId != null && message.localId.length() > 0) {
            db.update("messages", values, "conversation_id = ? AND user_id = ? AND local_id = ?",
                    new String[]{message.conversationId, message.clientId, message.localId});
        }
    }

    /**
     * The userId's message in convId whose local id (isLocalId) or server id is id, or null.
     */
    public Message getMessage(String convId, String id, String userId, boolean isLocalId) {
        // Only the column name is built into the SQL, from two fixed choices; the id itself is
        // bound.
        List<Message> list = queryMessages("conversation_id = ? AND user_id = ? AND " + (isLocalId ? "local_id" : "id") + " = ?",
                new String[]{convId, userId, id}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The userId's message in convId with the sequence seq, or null.
     */
    public Message getMessage(String convId, String userId, long seq) {
        List<Message> list = queryMessages("conversation_id = ? AND user_id = ? AND seq = ?",
                new String[]{convId, userId, String.valueOf(seq)}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The count newest messages of convId stored for userId, oldest first (by creation time, as
     * a page loaded from the server is sorted). Empty when there are none.
     */
    public List<Message> getMessages(int count, String convId, String userId) {
        // queryMessages yields newest first under LIMIT count, so the reverse is what makes the
        // order oldest first. SQLite reads a negative LIMIT as no limit, so a negative count
        // returns every message.
        List<Message> list = queryMessages("conversation_id = ? AND user_id = ?", new String[]{convId, userId}, String.valueOf(count));
        Collections.reverse(list);
        return list;
    }

    /**
     * The newest message of convId stored for userId, or null.
     */
    public Message getLastMessage(String convId, String userId) {
        // A LIMIT of 1 on the newest-first order picks the latest message by server_created_at,
        // then by row.
        List<Message> list = queryMessages("conversation_id = ? AND user_id = ?", new String[]{convId, userId}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The highest message sequence of convId stored for userId, 0 with no messages.
     */
    public long getLastSeq(String convId, String userId) {
        return queryLong("SELECT MAX(seq) FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    /**
     * The newest server_created_at among the given server ids, 0 when none is stored.
     */
    public long getLatestServerCreatedAt(String convId, String userId, String[] msgIds) {
        // There is one placeholder per id, and concat lists convId, userId and then the ids, the
        // same order as the ?s. With ids {a, b}, the clause is id IN (?,?) and there are four
        // arguments.
        return queryLong("SELECT MAX(server_created_at) FROM messages WHERE conversation_id = ? AND user_id = ? AND id IN ("
                + placeholders(msgIds.length) + ")", concat(new String[]{convId, userId}, msgIds));
    }

    /**
     * Deletes the userId's messages of convId with the given server ids.
     */
    public void deleteMessages(String convId, String userId, String[] msgIds) {
        // Bound the same way as in getLatestServerCreatedAt.
        getWritableDatabase().delete("messages", "conversation_id = ? AND user_id = ? AND id IN (" + placeholders(msgIds.length) + ")",
                concat(new String[]{convId, userId}, msgIds));
    }

    /**
     * A delivery (status 1) or read (status 2) report up to seq: the userId's messages of convId
     * with that msgType and a sequence from 1 to seq become DELIVERED or READ. States only move
     * forward, and messages not yet given a sequence are left alone.
     */
    public void updateMessagesState(int status, long seq, String convId, String userId, short msgType) {
        // Any status other than 2 is treated as a delivery report.
        short state = (status == 2 ? Message.State.READ : Message.State.DELIVERED).value;
        ContentValues values = new ContentValues();
        values.put("state", state);
        // For status 2 and seq 10, rows with seq 1 to 10 and a state value below READ's are set to
        // READ. Rows already at READ's value or above are untouched, which relies on higher State
        // values meaning later states.
        getWritableDatabase().update("messages", values,
                "conversation_id = ? AND user_id = ? AND msg_type = ? AND seq > 0 AND seq <= ? AND state < ?",
                new String[]{convId, userId, String.valueOf(msgType), String.valueOf(seq), String.valueOf(state)});
    }

    /**
     * Stores a report the local user sent: its messages move as in updateMessagesState, and its
     * participant row's received (status 1) or seen (status 2) sequence becomes seq.
     */
    public void insertMessageReport(int status, long seq, String convId, String userId, short msgType) {
        // The messages are updated before the participant row; if no row exists for convId and
        // userId, only the messages change.
        updateMessagesState(status, seq, convId, userId, msgType);
        ContentValues values = new ContentValues();
        values.put(status == 2 ? "last_msg_seen_seq" : "last_msg_received_seq", seq);
        getWritableDatabase().update("participants", values, "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    // ---- participants ----

    public boolean hasParticipant(String convId, String userId) {
        // Counts rows in the shared participants table; the conversation's owner is not part of
        // the key.
        return queryLong("SELECT COUNT(*) FROM participants WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId}) > 0;
    }

    /**
     * Adds a participant row; an existing row for the same conversation and user is kept as it is.
     */
    public void insertParticipant(String convId, String userId, long lastMsgSeqReceived, long lastMsgSeqSeen, User.Role role) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", convId);
        values.put("user_id", userId);
        values.put("last_msg_received_seq", lastMsgSeqReceived);
        values.put("last_msg_seen_seq", lastMsgSeqSeen);
        // role.value is read, so role must be given.
        values.put("role", role.value);
        // A row with the same conversation and user makes the insert do nothing, keeping the
        // stored sequences as well as the role.
        getWritableDatabase().insertWithOnConflict("participants", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Sets both sequences of a participant row; the role is left as stored.
     */
    public void updateParticipant(String convId, String userId, long lastMsgSeqReceived, long lastMsgSeqSeen) {
        ContentValues values = new ContentValues();
        values.put("last_msg_received_seq", lastMsgSeqReceived);
        values.put("last_msg_seen_seq", lastMsgSeqSeen);
        // Updates nothing when no such row exists.
        getWritableDatabase().update("participants", values, "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    /**
     * Sets the highest sequence the participant has received.
     */
    public void updateLastMsgDelivered(String convId, String userId, long seq) {
        ContentValues values = new ContentValues();
        values.put("last_msg_received_seq", seq);
        // The seen sequence is left alone.
        getWritableDatabase().update("participants", values, "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    /**
     * Upserts a participant row for each {"user", "lastMsgSeqReceived", "lastMsgSeqSeen", "role"}
     * entry; as elsewhere, the role is written only on insert. A null array stores nothing.
     */
    public void saveParticipants(String convId, JSONArray participants) {
        if (participants == null) {
            return;
        }
        for (int i = 0; i < participants.length(); i++) {
            JSONObject json = participants.optJSONObject(i);
            String userId = json.optString("user");
            // optLong gives 0 for a missing or unparsable field, so absent sequences are stored as
            // 0.
            long received = json.optLong("lastMsgSeqReceived");
            long seen = json.optLong("lastMsgSeqSeen");
            // Each entry costs a count query and then a write; entries that repeat a user update
            // the same row.
            if (hasParticipant(convId, userId)) {
                updateParticipant(convId, userId, received, seen);
            } else {
                insertParticipant(convId, userId, received, seen, User.Role.getRole(json.optString("role")));
            }
        }
    }

    public void removeParticipants(String convId, String[] userIds) {
        // Deletes only from participants; the users rows and the conversation stay.
        getWritableDatabase().delete("participants", "conversation_id = ? AND user_id IN (" + placeholders(userIds.length) + ")",
                concat(new String[]{convId}, userIds));
    }

    // ---- users ----

    /**
     * The stored user (id, name, avatar; no role), or null.
     */
    public User getUser(String userId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, avatar_url FROM users WHERE id = ?", new String[]{userId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User(userId);
            user.name = cursor.getString(0);
            user.avatarUrl = cursor.getString(1);
            return user;
        } finally {
            // Closed in finally, so the cursor is released on the null return too.
            cursor.close();
        }
    }

    /**
     * Adds a user; an existing row with the same id is kept as it is.
     */
    public void insertUser(User user) {
        ContentValues values = new ContentValues();
        values.put("id", user.userId);
        values.put("name", user.name);
        values.put("avatar_url", user.avatarUrl);
        // An existing user keeps its old name and avatar; updateUser is what changes them.
        getWritableDatabase().insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateUser(User user) {
        ContentValues values = new ContentValues();
        values.put("name", user.name);
        values.put("avatar_url", user.avatarUrl);
        // Has no effect for an id that has not been inserted.
        getWritableDatabase().update("users", values, "id = ?", new String[]{user.userId});
    }

    // ---- cursor <-> object ----

    private List<Conversation> queryConversations(String selection, String[] args) {
        List<Conversation> list = new ArrayList<>();
        // A null column list reads every column; equal updated_at values fall back to the newest
        // row id first.
        Cursor c = getReadableDatabase().query("conversations", null, selection, args, null, null, "updated_at DESC, _id DESC");
        try {
            while (c.moveToNext()) {
                Conversation conv = new Conversation();
                // The row id becomes the version, narrowed to int.
                conv.version = (int) getLong(c, "_id");
                conv.id = getString(c, "conversation_id");
                conv.localId = getString(c, "local_id");
                conv.clientId = getString(c, "user_id");
                conv.name = getString(c, "name");
                // Booleans come back from the 1 and 0 that toValues stores.
                conv.distinct = getLong(c, "is_distinct") != 0;
                conv.group = getLong(c, "is_group") != 0;
                conv.lastMsgSender = getString(c, "last_msg_sender");
                conv.text = getString(c, "text");
                conv.createAt = getLong(c, "created_at");
                conv.updateAt = getLong(c, "updated_at");
                conv.lastTimeNewMsg = getLong(c, "last_time_new_msg");
                // getLong reads NULL as 0, so NULL is checked first to keep an unset type null
                // rather than whatever getType(0) returns.
                conv.lastMsgType = isNull(c, "last_msg_type") ? null : Message.Type.getType((int) getLong(c, "last_msg_type"));
                conv.totalUnread = (int) getLong(c, "total_unread");
                conv.creator = getString(c, "creator");
                conv.lastMsgState = isNull(c, "last_msg_state") ? null : Message.State.getState((int) getLong(c, "last_msg_state"));
                conv.state = isNull(c, "state") ? null : Conversation.State.getState((int) getLong(c, "state"));
                conv.type = isNull(c, "type") ? null : Conversation.Type.getType((int) getLong(c, "type"));
                conv.seq = getLong(c, "seq");
                conv.lastMsgId = getString(c, "last_msg_id");
                conv.lastMsg = getString(c, "last_msg");
                conv.lastMsgSeqReceived = getLong(c, "last_msg_seq_received");
                conv.pinnedMsgId = getString(c, "pinned_msg_id");
                conv.channelType = isNull(c, "channel_type") ? null : Conversation.ChannelType.getType((int) getLong(c, "channel_type"));
                conv.ended = getLong(c, "ended") != 0;
                list.add(conv);
            }
        } finally {
            c.close();
        }
        // Participants are loaded after the cursor is closed, one query per conversation. They are
        // keyed by conversation id alone, so every owner's copy of a conversation gets the same
        // list.
        for (Conversation conv : list) {
            conv.participants = getParticipants(conv.id);
        }
        return list;
    }

    /**
     * The conversation's participants in the order they were stored, with name and avatar from the
     * users table and the role from the participant row.
     */
    private List<User> getParticipants(String convId) {
        List<User> users = new ArrayList<>();
        // The LEFT JOIN keeps participants with no users row; their name and avatar come back
        // null.
        Cursor c = getReadableDatabase().rawQuery("SELECT p.user_id, u.name, u.avatar_url, p.role FROM participants p"
                + " LEFT JOIN users u ON u.id = p.user_id WHERE p.conversation_id = ? ORDER BY p.rowid", new String[]{convId});
        try {
            while (c.moveToNext()) {
                User user = new User(c.getString(0));
                user.name = c.getString(1);
                user.avatarUrl = c.getString(2);
                // Only ADMIN's value maps to ADMIN; any other stored role, including an unknown
                // one, becomes MEMBER.
                user.role = c.getInt(3) == User.Role.ADMIN.value ? User.Role.ADMIN : User.Role.MEMBER;
                users.add(user);
            }
        } finally {
            c.close();
        }
        return users;
    }

    /**
     * _id is not written, so inserts take a fresh row id and updates keep the old one. Enum fields
     * are stored as their value, or as NULL when unset, which the isNull checks in
     * queryConversations turn back into null.
     */
    private static ContentValues toValues(Conversation conv) {
        ContentValues v = new ContentValues();
        v.put("conversation_id", conv.id);
        v.put("local_id", conv.localId);
        v.put("user_id", conv.clientId);
        v.put("name", conv.name);
        v.put("is_distinct", conv.distinct);
        v.put("is_group", conv.group);
        v.put("last_msg_sender", conv.lastMsgSender);
        v.put("text", conv.text);
        v.put("created_at", conv.createAt);
        v.put("updated_at", conv.updateAt);
        v.put("last_time_new_msg", conv.lastTimeNewMsg);
        v.put("last_msg_type", conv.lastMsgType == null ? null : conv.lastMsgType.value);
        v.put("total_unread", conv.totalUnread);
        v.put("creator", conv.creator);
        v.put("last_msg_state", conv.lastMsgState == null ? null : conv.lastMsgState.value);
        v.put("state", conv.state == null ? null : conv.state.value);
        v.put("type", conv.type == null ? null : conv.type.value);
        v.put("seq", conv.seq);
        v.put("last_msg_id", conv.lastMsgId);
        v.put("last_msg", conv.lastMsg);
        v.put("last_msg_seq_received", conv.lastMsgSeqReceived);
        v.put("pinned_msg_id", conv.pinnedMsgId);
        v.put("channel_type", conv.channelType == null ? null : conv.channelType.value);
        v.put("ended", conv.ended);
        return v;
    }

    /**
     * Messages are listed newest first (by creation time, then by row).
     */
    private List<Message> queryMessages(String selection, String[] args, String limit) {
        List<Message> list = new ArrayList<>();
        // limit is passed straight to LIMIT as text; null returns every matching row.
        Cursor c = getReadableDatabase().query("messages", null, selection, args, null, null, "server_created_at DESC, _id DESC", limit);
        try {
            while (c.moveToNext()) {
                Message m = new Message();
                m.id = getString(c, "id");
                m.localId = getString(c, "local_id");
                m.conversationId = getString(c, "conversation_id");
                m.conversationLocalId = getString(c, "conversation_local_id");
                m.clientId = getString(c, "user_id");
                m.senderId = getString(c, "sender_id");
                m.timestamp = getLong(c, "timestamp");
                // server_created_at fills createdAt, and it is also the column every message list
                // is ordered by.
                m.createdAt = getLong(c, "server_created_at");
                m.updateAt = getLong(c, "updated_at");
                // state and msg_type are mapped without a NULL check, unlike type; toValues always
                // writes them.
                m.state = Message.State.getState((int) getLong(c, "state"));
                m.sequence = getLong(c, "seq");
                m.type = isNull(c, "type") ? null : Message.Type.getType((int) getLong(c, "type"));
                m.text = getString(c, "text");
                m.filePath = getString(c, "file_path");
                m.thumbnail = getString(c, "thumbnail");
                // Latitude, longitude and image_ratio are REAL columns, read as double and float
                // rather than through getLong.
                m.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
                m.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
                m.address = getString(c, "address");
                m.msgType = Message.MsgType.getType((int) getLong(c, "msg_type"));
                m.fileUrl = getString(c, "file_url");
                m.thumbnailUrl = getString(c, "thumbnail_url");
                m.fileLength = getLong(c, "file_length");
                m.contact = getString(c, "contact");
                m.duration = (int) getLong(c, "duration");
                m.imageRatio = c.getFloat(c.getColumnIndexOrThrow("image_ratio"));
                m.fileName = getString(c, "file_name");
                m.stickerName = getString(c, "sticker_name");
                m.stickerCategory = getString(c, "sticker_category");
                m.customData = getString(c, "custom_data");
                m.deleted = getLong(c, "deleted") != 0;
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static ContentValues toValues(Message m) {
        ContentValues v = new ContentValues();
        v.put("id", m.id);
        v.put("local_id", m.localId);
        v.put("conversation_id", m.conversationId);
        v.put("conversation_local_id", m.conversationLocalId);
        v.put("user_id", m.clientId);
        v.put("sender_id", m.senderId);
        v.put("timestamp", m.timestamp);
        v.put("server_created_at", m.createdAt);
        v.put("updated_at", m.updateAt);
        // state and msgType are dereferenced, so both must be set on any message that is inserted
        // or updated.
        v.put("state", m.state.value);
        v.put("seq", m.sequence);
        v.put("type", m.type == null ? null : m.type.value);
        v.put("text", m.text);
        v.put("file_path", m.filePath);
        v.put("thumbnail", m.thumbnail);
        v.put("latitude", m.latitude);
        v.put("longitude", m.longitude);
        v.put("address", m.address);
        v.put("msg_type", m.msgType.value);
        v.put("file_url", m.fileUrl);
        v.put("thumbnail_url", m.thumbnailUrl);
        v.put("file_length", m.fileLength);
        v.put("contact", m.contact);
        v.put("duration", m.duration);
        v.put("image_ratio", m.imageRatio);
        v.put("file_name", m.fileName);
        v.put("sticker_name", m.stickerName);
        v.put("sticker_category", m.stickerCategory);
        v.put("custom_data", m.customData);
        // Stored as 1 or 0 and read back with != 0.
        v.put("deleted", m.deleted);
        return v;
    }

    private static String getString(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing, so a
        // name that differs from the schema fails at read time.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    private static boolean isNull(Cursor c, String column) {
        return c.isNull(c.getColumnIndexOrThrow(column));
    }

    /**
     * The first column of the first row as a long; 0 when it is NULL (an aggregate over no rows).
     */
    private long queryLong(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // An empty result also gives 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // A count of 3 gives ?,?,? with no trailing comma.
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static String[] concat(String[] first, String[] ids) {
        String[] args = new String[first.length + ids.length];
        System.arraycopy(first, 0, args, 0, first.length);
        // The ids follow the leading arguments, so their positions match the placeholders after
        // the fixed ?s.
        System.arraycopy(ids, 0, args, first.length, ids.length);
        return args;
    }
}
