package com.milatro.server;

// Stand-in for the Milatro server's chat: conversations, messages and reports kept in memory.

import app.protocol.RequestType;
import app.protocol.ServicePacket;

import com.milatro.messaging.Message;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat side of the stand-in. Every conversation has its participants with their roles and the
 * sequences each has received and seen; every message a sequence number within its conversation.
 * Replies travel under the request's code; the other participants learn of a change through the
 * _FROM_SERVER pushes, or through a push under the request's code with requestId 0 where the SDK
 * has no other (no request of the SDK takes id 0, so no callback is matched).
 * Handlers run on the connections' threads and hold this object's lock; LiveChatService shares it.
 */
public class ChatService {
    /** r of a request on a conversation or message the user cannot reach. */
    static final int NOT_FOUND = 1;
    /** r of a request the rules forbid. */
    static final int NOT_ALLOWED = 4;

    final StandInServer server;
    /** Runs a CHAT_CREATE_CONVERSATION sent by a live chat visitor (set by LiveChatService). */
    StandInServer.PacketHandler liveChatCreate;
    final Map<String, Conv> conversations = new LinkedHashMap<>();
    /** userId -> users that user blocked (blockUser), and users who may not add that user to a group. */
    final Map<String, Set<String>> blocked = new HashMap<>();
    final Map<String, Set<String>> groupInviteBlocked = new HashMap<>();
    /** Files received by /upload, by the name in their URL. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger uploads = new AtomicInteger();
    private int lastId;
    private long lastTime;

    /** A conversation as the server keeps it. */
    static class Conv {
        String id, localDbId, name, creator;
        String pinMsgId = "";
        boolean group, distinct, ended;
        /** 0 normal, 1 live chat (Conversation.ChannelType). */
        int channelType;
        long created, lastUpdate;
        final Map<String, Member> members = new LinkedHashMap<>();
        /** Removed participants keep their record: they still read the conversation, as LEFT. */
        final Map<String, Member> former = new HashMap<>();
        final List<Msg> messages = new ArrayList<>();

        long lastSeq() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).seq;
        }
    }

    static class Member {
        String role;
        long received, seen;
        /** Messages up to this sequence are hidden from the member (joined later, or deleted the conversation). */
        long historyFrom;
        /** Deleted by the member: left out of the lists until a new message arrives. */
        boolean hidden;

        Member(String role) {
            this.role = role;
        }
    }

    static class Msg {
        String id, localDbId, sender;
        long seq, created;
        int type;
        JSONObject content;
        boolean revoked;
        final Set<String> deletedFor = new HashSet<>();
    }

    public ChatService(StandInServer server) {
        this.server = server;
        server.on(RequestType.CHAT_CREATE_CONVERSATION, this::create);
        server.on(RequestType.CHAT_DELETE_CONVERSATION, this::deleteConversation);
        server.on(RequestType.CHAT_CONVERSATION_LOAD, this::loadConversations);
        server.on(RequestType.CHAT_MESSAGE, this::message);
        server.on(RequestType.CHAT_MESSAGE_LOAD, this::loadMessages);
        server.on(RequestType.CHAT_MESSAGE_REPORT, this::report);
        server.on(RequestType.GET_CONVERSATION, this::getConversation);
        server.on(RequestType.ADD_PARTICIPANTS, this::addParticipants);
        server.on(RequestType.REMOVE_PARTICIPANTS, this::removeParticipants);
        server.on(RequestType.DELETE_MESSAGES, this::deleteMessages);
        server.on(RequestType.UPDATE_CONVERSATION, this::updateConversation);
        server.on(RequestType.CHAT_BLOCK_USER, this::block);
        server.on(RequestType.CHAT_CONVERSATION_FOR_USERS, this::conversationsForUsers);
        server.on(RequestType.CHAT_UNREAD_CONVERSATION_COUNT, this::unreadCount);
        server.on(RequestType.CHAT_PIN_MESSAGE, this::pin);
        server.on(RequestType.CHAT_EDIT_MESSAGE, this::edit);
        server.on(RequestType.CHAT_REVOKE_MESSAGE, this::revoke);
        server.on(RequestType.CHAT_SET_ROLE, this::setRole);
        server.on(RequestType.GET_MESSAGES_INFO, this::messagesInfo);
        server.on(RequestType.CHAT_USER_BEGIN_TYPING, (from, p) -> typing(from, p, RequestType.CHAT_USER_BEGIN_TYPING_NOTIFICATION));
        server.on(RequestType.CHAT_USER_END_TYPING, (from, p) -> typing(from, p, RequestType.CHAT_USER_END_TYPING_NOTIFICATION));
        server.on(RequestType.CHAT_USER_UPDATE_INFO, this::updateUser);
        server.http("/upload", this::upload);
        server.http("/files/", this::download);
    }

    // ---- conversations

    synchronized void create(Connection from, ServicePacket p) throws Exception {
        if (from.claims.optBoolean("visitor")) {
            liveChatCreate.handle(from, p);
            return;
        }
        Set<String> ids = new LinkedHashSet<>();
        ids.add(from.userId);
        JSONArray others = p.getArray("participants");
        for (int i = 0; i < others.length(); i++) {
            ids.add(others.getString(i));
        }
        boolean group = p.getBoolean("isGroup");
        boolean distinct = p.getBoolean("distinct");
        // A distinct conversation of the same users is answered with r 2 and the existing one.
        if (distinct) {
            for (Conv c : conversations.values()) {
                if (c.distinct && c.group == group && c.channelType == 0 && c.members.keySet().equals(ids)) {
                    from.send(existing(StandInServer.reply(p, 2), c));
                    return;
                }
            }
        }
        if (group) {
            ids.removeIf(id -> blocks(groupInviteBlocked, id, from.userId));
        }
        Conv c = newConv(from.userId, p.getString("localDbId"), p.getString("name"), group, distinct, 0, ids);
        from.send(created(StandInServer.reply(p, 0), c));
        ServicePacket push = created(push(RequestType.CHAT_CREATE_CONVERSATION), c);
        for (String id : ids) {
            server.sendToUser(id, push, from);
        }
    }

    /** Makes a conversation whose first message (seq 1) tells of its creation. */
    Conv newConv(String creator, String localDbId, String name, boolean group, boolean distinct, int channelType,
                 Set<String> ids) throws JSONException {
        Conv c = new Conv();
        c.id = "conv-" + (++lastId);
        c.localDbId = localDbId;
        c.name = name;
        c.creator = creator;
        c.group = group;
        c.distinct = distinct;
        c.channelType = channelType;
        c.created = now();
        for (String id : ids) {
            c.members.put(id, new Member(id.equals(creator) ? "admin" : "member"));
        }
        conversations.put(c.id, c);
        JSONObject content = new JSONObject().put("creator", creator).put("groupName", name)
                .put("participants", new JSONArray(ids));
        addMessage(c, creator, "", Message.Type.CREATE_CONVERSATION.getValue(), content);
        return c;
    }

    /** The r 0 layout of CreateConversationResponseHandler: the creation message carries creator and name. */
    ServicePacket created(ServicePacket p, Conv c) throws JSONException {
        Msg first = c.messages.get(0);
        p.put("convId", c.id);
        p.put("localDbId", c.localDbId);
        p.put("isGroup", c.group);
        p.put("distinct", c.distinct);
        p.put("channelType", c.channelType);
        p.put("lastMsgSender", first.sender);
        p.put("lastUpdate", c.lastUpdate);
        p.put("participants", participants(c));
        p.put("lastMsg", record(first, first.content));
        return p;
    }

    /** The r 2 layout of CreateConversationResponseHandler: an existing conversation under "group" and "info". */
    ServicePacket existing(ServicePacket p, Conv c) throws JSONException {
        Msg last = c.messages.get(c.messages.size() - 1);
        p.put("group", c.id);
        p.put("localDbId", c.localDbId);
        p.put("distinct", c.distinct);
        p.put("channelType", c.channelType);
        p.put("lastMsgType", last.type);
        p.put("lastMsgSender", last.sender);
        p.put("lastMsgId", last.id);
        p.put("seq", last.seq);
        p.put("lastMsg", record(last, last.content));
        p.put("info", new JSONObject().put("lastUpdate", c.lastUpdate).put("creator", c.creator)
                .put("created", c.created).put("name", c.name).put("isGroup", c.group).put("participants", participants(c)));
        return p;
    }

    synchronized void loadConversations(Connection from, ServicePacket p) throws Exception {
        long after = p.getLong("lastUpdateGreater");
        long before = p.getLong("lastUpdateSmaller");
        List<Conv> found = new ArrayList<>();
        for (Conv c : conversations.values()) {
            Member m = member(c, from.userId);
            if (m == null || (m.hidden && !p.getBoolean("loadAllConversations"))
                    || c.lastUpdate <= after || c.lastUpdate >= before
                    || (p.getBoolean("unread") && unread(c, from.userId) == 0)) {
                continue;
            }
            found.add(c);
        }
        // Next to the given time first: the oldest after it, otherwise the newest.
        found.sort(Comparator.comparingLong(c -> c.lastUpdate));
        if (after == 0) {
            Collections.reverse(found);
        }
        JSONArray list = new JSONArray();
        for (Conv c : found.subList(0, Math.min(p.getInt("limit"), found.size()))) {
            list.put(info(c, from.userId));
        }
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("listConvs", list);
        from.send(reply);
    }

    synchronized void getConversation(Connection from, ServicePacket p) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : p.getString("convIds").split(",")) {
            Conv c = conversations.get(id);
            if (c != null && member(c, from.userId) != null) {
                list.put(info(c, from.userId));
            }
        }
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("listConvs", list);
        from.send(reply);
    }

    /** The conversations of exactly the users named. */
    synchronized void conversationsForUsers(Connection from, ServicePacket p) throws Exception {
        Set<String> ids = new HashSet<>();
        JSONArray users = p.getArray("participants");
        for (int i = 0; i < users.length(); i++) {
            ids.add(users.getString(i));
        }
        JSONArray list = new JSONArray();
        for (Conv c : conversations.values()) {
            if (c.members.keySet().equals(ids)) {
                list.put(info(c, from.userId));
            }
        }
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("conversations", list);
        from.send(reply);
    }

    /** Counts the conversations with messages the user has not seen. */
    synchronized void unreadCount(Connection from, ServicePacket p) {
        int count = 0;
        for (Conv c : conversations.values()) {
            Member m = c.members.get(from.userId);
            if (m != null && !m.hidden && unread(c, from.userId) > 0) {
                count++;
            }
        }
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("count", count);
        from.send(reply);
    }

    /** A one-to-one conversation deleted by a user leaves that user's lists and hides its messages up to seq. */
    synchronized void deleteConversation(Connection from, ServicePacket p) {
        Conv c = conversations.get(p.getString("convId"));
        Member m = c == null ? null : c.members.get(from.userId);
        if (m == null) {
            from.send(error(p, NOT_FOUND, "Conversation not found"));
            return;
        }
        m.historyFrom = Math.max(m.historyFrom, p.getLong("seq"));
        m.hidden = true;
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("convId", c.id);
        from.send(reply);
    }

    /** Renames the conversation; a RENAME_CONVERSATION message tells the participants. */
    synchronized void updateConversation(Connection from, ServicePacket p) throws Exception {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        from.send(StandInServer.reply(p, 0));
        if (p.json.has("groupName")) {
            c.name = p.getString("groupName");
            JSONObject content = new JSONObject().put("creator", from.userId).put("groupName", c.name)
                    .put("participants", new JSONArray(c.members.keySet()));
            pushMessage(c, addMessage(c, from.userId, "", Message.Type.RENAME_CONVERSATION.getValue(), content), from);
        }
    }

    synchronized void addParticipants(Connection from, ServicePacket p) throws Exception {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        if (!c.group) {
            from.send(error(p, NOT_ALLOWED, "Participants can be added to a group only"));
            return;
        }
        Set<String> before = new HashSet<>(c.members.keySet());
        JSONArray ids = p.getArray("userIds");
        JSONArray added = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            if (c.members.containsKey(id) || blocks(groupInviteBlocked, id, from.userId)) {
                continue;
            }
            // A new participant reads from the next message on (allowToLoadHistory reads the earlier ones).
            Member m = new Member("member");
            m.received = m.seen = m.historyFrom = c.lastSeq();
            c.members.put(id, m);
            c.former.remove(id);
            added.put(user(id).put("user", id));
        }
        c.lastUpdate = now();
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("convId", c.id);
        reply.put("added", added);
        from.send(reply);
        ServicePacket push = push(RequestType.ADD_PARTICIPANTS);
        push.put("convId", c.id);
        push.put("added", added);
        for (String id : before) {
            server.sendToUser(id, push, from);
        }
        // The new participants get the conversation as an existing one (r 2).
        ServicePacket invite = existing(push(RequestType.CHAT_CREATE_CONVERSATION), c);
        invite.put("r", 2);
        for (int i = 0; i < added.length(); i++) {
            server.sendToUser(added.getJSONObject(i).getString("user"), invite, null);
        }
    }

    /** A member may remove itself (leave); an admin may remove anyone. */
    synchronized void removeParticipants(Connection from, ServicePacket p) throws Exception {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        JSONArray ids = p.getArray("userIds");
        for (int i = 0; i < ids.length(); i++) {
            if (!c.group || !(ids.getString(i).equals(from.userId) || "admin".equals(c.members.get(from.userId).role))) {
                from.send(error(p, NOT_ALLOWED, "Only an admin of a group can remove other participants"));
                return;
            }
        }
        Set<String> told = new HashSet<>(c.members.keySet());
        JSONArray removed = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            Member m = c.members.remove(id);
            if (m != null) {
                c.former.put(id, m);
                removed.put(user(id).put("user", id));
            }
        }
        c.lastUpdate = now();
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("convId", c.id);
        reply.put("removed", removed);
        from.send(reply);
        ServicePacket push = push(RequestType.REMOVE_PARTICIPANTS);
        push.put("convId", c.id);
        push.put("removed", removed);
        for (String id : told) {
            server.sendToUser(id, push, from);
        }
    }

    /** Only an admin sets roles (1 admin, 0 member). */
    synchronized void setRole(Connection from, ServicePacket p) {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        Member target = c.members.get(p.getString("userId"));
        if (!"admin".equals(c.members.get(from.userId).role) || target == null) {
            from.send(error(p, NOT_ALLOWED, "Only an admin sets the role of a participant"));
            return;
        }
        target.role = p.getInt("role") == 1 ? "admin" : "member";
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("convId", c.id);
        from.send(reply);
    }

    // ---- messages

    /** Stores a message under the conversation's next sequence; the sender has received and seen it. */
    Msg addMessage(Conv c, String sender, String localDbId, int type, JSONObject content) {
        Msg m = new Msg();
        m.id = "msg-" + (++lastId);
        m.localDbId = localDbId;
        m.sender = sender;
        m.seq = c.lastSeq() + 1;
        m.created = c.lastUpdate = now();
        m.type = type;
        m.content = content;
        c.messages.add(m);
        Member s = c.members.get(sender);
        s.received = s.seen = m.seq;
        for (Member member : c.members.values()) {
            member.hidden = false;
        }
        return m;
    }

    /**
     * A message goes into an open conversation of the sender; in a one-to-one conversation not when
     * the other participant blocked the sender.
     */
    synchronized void message(Connection from, ServicePacket p) throws Exception {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        boolean blockedByOther = false;
        for (String id : c.members.keySet()) {
            blockedByOther |= !c.group && blocks(blocked, id, from.userId);
        }
        if (c.ended || blockedByOther) {
            from.send(error(p, NOT_ALLOWED, c.ended ? "The chat has ended" : "The user blocked you"));
            return;
        }
        Msg m = addMessage(c, from.userId, p.getString("localDbId"), p.getInt("type"), p.getObject("message"));
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("convId", c.id);
        reply.put("localDbId", m.localDbId);
        reply.put("msgId", m.id);
        reply.put("seq", m.seq);
        reply.put("created", m.created);
        from.send(reply);
        pushMessage(c, m, from);
    }

    /** CHAT_MESSAGE_FROM_SERVER to every participant's devices, except the one that sent it. */
    void pushMessage(Conv c, Msg m, Connection except) throws JSONException {
        JSONObject sender = user(m.sender);
        ServicePacket push = new ServicePacket(RequestType.CHAT_MESSAGE_FROM_SERVER);
        push.put("from", m.sender);
        push.put("displayName", sender.optString("displayName"));
        push.put("avatarUrl", sender.optString("avatarUrl"));
        push.put("convId", c.id);
        push.put("convName", c.name);
        push.put("msgId", m.id);
        push.put("createdTime", m.created);
        push.put("seq", m.seq);
        push.put("type", m.type);
        push.put("message", m.content);
        for (String id : c.members.keySet()) {
            server.sendToUser(id, push, except);
        }
    }

    /**
     * Messages between the two sequences, ASC or DESC, at most limit. loadDeletedMessage 1 loads the
     * messages deleted for the user instead (deletedStatus 1), their content only with
     * loadDeletedMessageContent 1; allowToLoadHistory adds those before the user's history start.
     */
    synchronized void loadMessages(Connection from, ServicePacket p) throws Exception {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        Member me = c.members.get(from.userId);
        boolean deleted = p.getInt("loadDeletedMessage") == 1;
        boolean withContent = !deleted || p.getInt("loadDeletedMessageContent") == 1;
        List<Msg> found = new ArrayList<>();
        for (Msg m : c.messages) {
            if (m.seq > p.getLong("seqGreater") && m.seq < p.getLong("seqSmaller")
                    && (m.seq > me.historyFrom || p.getBoolean("allowToLoadHistory"))
                    && (m.revoked || m.deletedFor.contains(from.userId)) == deleted) {
                found.add(m);
            }
        }
        if ("DESC".equals(p.getString("sort"))) {
            Collections.reverse(found);
        }
        JSONArray msgs = new JSONArray();
        for (Msg m : found.subList(0, Math.min(p.getInt("limit"), found.size()))) {
            msgs.put(record(m, withContent ? m.content : new JSONObject()));
        }
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("convId", c.id);
        reply.put("msgs", msgs);
        reply.put("deletedStatus", deleted ? 1 : 0);
        from.send(reply);
    }

    /**
     * The messages named by id ("a,b,c") in the user's history; those deleted for the user come
     * with deletedStatus 1 and no content.
     */
    synchronized void messagesInfo(Connection from, ServicePacket p) throws Exception {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (String id : p.getString("msgIds").split(",")) {
            Msg m = find(c, id);
            Member me = c.members.get(from.userId);
            if (m != null && m.seq > me.historyFrom) {
                boolean deleted = !visible(me, m, from.userId);
                list.put(record(m, deleted ? new JSONObject() : m.content).put("convId", c.id)
                        .put("deletedStatus", deleted ? 1 : 0));
            }
        }
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("listMsgs", list);
        from.send(reply);
    }

    /**
     * Status 1 (delivered) or 2 (read, which is delivered too) up to lastMsgSeq; the other
     * participants are told when the user's sequence moves forward.
     */
    synchronized void report(Connection from, ServicePacket p) {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        Member me = c.members.get(from.userId);
        long seq = Math.min(p.getLong("lastMsgSeq"), c.lastSeq());
        int status = p.getInt("status");
        boolean moved = status == 2 ? seq > me.seen : seq > me.received;
        me.received = Math.max(me.received, seq);
        if (status == 2) {
            me.seen = Math.max(me.seen, seq);
        }
        from.send(StandInServer.reply(p, 0));
        if (moved) {
            ServicePacket push = new ServicePacket(RequestType.CHAT_MESSAGE_REPORT_FROM_SERVER);
            push.put("convId", c.id);
            push.put("from", from.userId);
            push.put("status", status);
            push.put("lastMsgSeq", seq);
            for (String id : c.members.keySet()) {
                if (!id.equals(from.userId)) {
                    server.sendToUser(id, push, null);
                }
            }
        }
    }

    /** Deletes messages for the user alone; the user's other devices are told. */
    synchronized void deleteMessages(Connection from, ServicePacket p) throws Exception {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        JSONArray ids = p.getArray("messageIds");
        for (int i = 0; i < ids.length(); i++) {
            Msg m = find(c, ids.getString(i));
            if (m != null) {
                m.deletedFor.add(from.userId);
            }
        }
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("convId", c.id);
        reply.put("messageIds", ids);
        from.send(reply);
        server.sendToUser(from.userId, revoked(c, ids), from);
    }

    /** delete 1 revokes the sender's own messages for everyone; 0 deletes them for the user alone. */
    synchronized void revoke(Connection from, ServicePacket p) throws Exception {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        boolean forAll = p.getInt("delete") == 1;
        JSONArray ids = p.getArray("msgIds");
        List<Msg> found = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            Msg m = find(c, ids.getString(i));
            if (m == null || (forAll && !m.sender.equals(from.userId))) {
                from.send(error(p, NOT_ALLOWED, "Only the sender revokes a message for everyone"));
                return;
            }
            found.add(m);
        }
        for (Msg m : found) {
            m.revoked |= forAll;
            m.deletedFor.add(from.userId);
        }
        from.send(StandInServer.reply(p, 0));
        // The revoking device too: its local store is updated by this push.
        for (String id : forAll ? c.members.keySet() : Collections.singleton(from.userId)) {
            server.sendToUser(id, revoked(c, ids), null);
        }
    }

    ServicePacket revoked(Conv c, JSONArray ids) {
        ServicePacket push = new ServicePacket(RequestType.CHAT_REVOKE_MESSAGE_FROM_SERVER);
        push.put("convId", c.id);
        push.put("msgIds", ids);
        return push;
    }

    synchronized void pin(Connection from, ServicePacket p) {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        boolean isPin = p.getBoolean("isPin");
        if (find(c, p.getString("msgId")) == null) {
            ServicePacket error = error(p, NOT_FOUND, "Message not found");
            error.put("isPin", isPin);
            from.send(error);
            return;
        }
        c.pinMsgId = isPin ? p.getString("msgId") : "";
        ServicePacket reply = StandInServer.reply(p, 0);
        reply.put("isPin", isPin);
        from.send(reply);
        ServicePacket push = new ServicePacket(RequestType.CHAT_PIN_MESSAGE_FROM_SERVER);
        push.put("convId", c.id);
        push.put("msgId", p.getString("msgId"));
        push.put("isPin", isPin);
        for (String id : c.members.keySet()) {
            server.sendToUser(id, push, from);
        }
    }

    /** Only the sender edits a message; newContent is {"content": text}. */
    synchronized void edit(Connection from, ServicePacket p) throws Exception {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        Msg m = find(c, p.getString("msgId"));
        if (m == null || !m.sender.equals(from.userId)) {
            from.send(error(p, NOT_ALLOWED, "Only the sender edits a message"));
            return;
        }
        JSONObject newContent = p.getObject("newContent");
        m.content.put("content", newContent.getString("content")).put("text", newContent.getString("content"));
        from.send(StandInServer.reply(p, 0));
        ServicePacket push = new ServicePacket(RequestType.CHAT_EDIT_MESSAGE_FROM_SERVER);
        push.put("convId", c.id);
        push.put("msgId", m.id);
        push.put("newContent", newContent.toString());
        for (String id : c.members.keySet()) {
            server.sendToUser(id, push, from);
        }
    }

    synchronized void typing(Connection from, ServicePacket p, RequestType notification) throws JSONException {
        Conv c = reachable(from, p);
        if (c == null) {
            return;
        }
        from.send(StandInServer.reply(p, 0));
        ServicePacket push = new ServicePacket(notification);
        push.put("convId", c.id);
        push.put("userId", from.userId);
        push.put("displayName", user(from.userId).optString("displayName"));
        for (String id : c.members.keySet()) {
            if (!id.equals(from.userId)) {
                server.sendToUser(id, push, null);
            }
        }
    }

    // ---- users

    /** blockUser: the blocked user's messages stop in one-to-one chats; block_group_invite: no adding to groups. */
    synchronized void block(Connection from, ServicePacket p) {
        if (p.json.has("blockUser")) {
            blocked.computeIfAbsent(from.userId, k -> new HashSet<>()).add(p.getString("blockUser"));
        }
        if (p.json.has("block_group_invite")) {
            groupInviteBlocked.computeIfAbsent(from.userId, k -> new HashSet<>()).add(p.getString("block_group_invite"));
        }
        from.send(StandInServer.reply(p, 0));
    }

    /** Keeps the user's new info and sends it (GET_USER_INFO) to everyone who shares a conversation with the user. */
    synchronized void updateUser(Connection from, ServicePacket p) throws Exception {
        JSONObject u = server.users.computeIfAbsent(from.userId, id -> new JSONObject());
        u.put("userId", from.userId);
        for (String key : new String[]{"display_name", "email", "avatar_url"}) {
            if (p.json.has(key)) {
                u.put(key, p.getString(key));
            }
        }
        from.send(StandInServer.reply(p, 0));
        ServicePacket push = new ServicePacket(RequestType.GET_USER_INFO);
        push.put("r", 0);
        push.put("users", new JSONArray().put(user(from.userId).put("userId", from.userId)));
        Set<String> told = new HashSet<>();
        for (Conv c : conversations.values()) {
            if (c.members.containsKey(from.userId)) {
                told.addAll(c.members.keySet());
            }
        }
        for (String id : told) {
            server.sendToUser(id, push, from);
        }
    }

    // ---- files

    /**
     * Stores the parts of a multipart/form-data upload ("file", and "thumbnail" when sent) and
     * answers {"r":0,"url":...,"thumbnailUrl":...}, the URLs they are served at.
     */
    void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        // One char per byte, so the indexes in text are offsets in body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JSONObject answer = new JSONObject();
        try {
            answer.put("r", 0);
            for (int at = text.indexOf(delimiter); text.startsWith("\r\n", at + delimiter.length()); ) {
                int data = text.indexOf("\r\n\r\n", at) + 4;
                int end = text.indexOf("\r\n" + delimiter, data);
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(text.substring(at, data));
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(at, data));
                name.find();
                fileName.find();
                String stored = "file-" + uploads.incrementAndGet() + "-" + fileName.group(1);
                files.put(stored, Arrays.copyOfRange(body, data, end));
                answer.put(name.group(1).equals("file") ? "url" : "thumbnailUrl", server.getBaseApiUrl() + "files/" + stored);
                at = end + 2;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    void download(HttpExchange exchange) throws IOException {
        byte[] data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        respond(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- state helpers

    /** The conversation of the packet's convId when the sender is in it; otherwise answers NOT_FOUND. */
    Conv reachable(Connection from, ServicePacket p) {
        Conv c = conversations.get(p.getString("convId"));
        if (c == null || !c.members.containsKey(from.userId)) {
            from.send(error(p, NOT_FOUND, "Conversation not found"));
            return null;
        }
        return c;
    }

    static Member member(Conv c, String userId) {
        Member m = c.members.get(userId);
        return m != null ? m : c.former.get(userId);
    }

    static Msg find(Conv c, String msgId) {
        for (Msg m : c.messages) {
            if (m.id.equals(msgId)) {
                return m;
            }
        }
        return null;
    }

    static boolean visible(Member m, Msg msg, String userId) {
        return msg.seq > m.historyFrom && !msg.revoked && !msg.deletedFor.contains(userId);
    }

    static boolean blocks(Map<String, Set<String>> lists, String owner, String other) {
        return lists.getOrDefault(owner, Collections.emptySet()).contains(other);
    }

    /** Messages of others the user can read but has not seen. */
    static int unread(Conv c, String userId) {
        Member m = c.members.get(userId);
        int count = 0;
        for (Msg msg : c.messages) {
            if (m != null && msg.seq > m.seen && !msg.sender.equals(userId) && visible(m, msg, userId)) {
                count++;
            }
        }
        return count;
    }

    /** The conversation as the list handlers read it, seen by userId. */
    JSONObject info(Conv c, String userId) throws JSONException {
        Member me = member(c, userId);
        JSONObject json = new JSONObject().put("convId", c.id).put("localDbId", c.localDbId).put("convName", c.name)
                .put("creator", c.creator).put("created", c.created).put("lastUpdate", c.lastUpdate)
                .put("isGroup", c.group).put("isDistinct", c.distinct).put("channelType", c.channelType)
                .put("ended", c.ended).put("pinMsgId", c.pinMsgId).put("unread", unread(c, userId))
                .put("lastMsgSeqReceived", me.received).put("participants", participants(c));
        for (int i = c.messages.size() - 1; i >= 0; i--) {
            Msg last = c.messages.get(i);
            if (visible(me, last, userId)) {
                return json.put("lastMsg", last.content).put("lastMsgId", last.id).put("lastMsgType", last.type)
                        .put("lastMsgSender", last.sender).put("lastTimeNewMsg", last.created).put("convLastSeq", last.seq);
            }
        }
        return json;
    }

    JSONArray participants(Conv c) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Member> e : c.members.entrySet()) {
            list.put(user(e.getKey()).put("user", e.getKey()).put("role", e.getValue().role)
                    .put("lastMsgSeqReceived", e.getValue().received).put("lastMsgSeqSeen", e.getValue().seen));
        }
        return list;
    }

    static JSONObject record(Msg m, JSONObject content) throws JSONException {
        return new JSONObject().put("id", m.id).put("localDbId", m.localDbId).put("user", m.sender)
                .put("seq", m.seq).put("type", m.type).put("created", m.created).put("content", content);
    }

    /** A new object with the user's displayName and avatarUrl as the server knows them. */
    JSONObject user(String userId) throws JSONException {
        JSONObject known = server.users.getOrDefault(userId, new JSONObject());
        return new JSONObject().put("displayName", known.optString("display_name"))
                .put("avatarUrl", known.optString("avatar_url"));
    }

    /** A push under a request's code: r 0 and requestId 0, which matches no request of the SDK. */
    static ServicePacket push(RequestType type) {
        ServicePacket p = new ServicePacket(type);
        p.put("r", 0);
        p.put("requestId", 0);
        return p;
    }

    /** A failed reply: r, the server's message, and the request's convId (some handlers read it first). */
    static ServicePacket error(ServicePacket request, int r, String message) {
        ServicePacket reply = StandInServer.reply(request, r);
        reply.put("message", message);
        if (request.json.has("convId")) {
            reply.put("convId", request.getString("convId"));
        }
        return reply;
    }

    /** Strictly increasing milliseconds, so times order the changes. */
    long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }
}
