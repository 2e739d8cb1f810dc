package com.milatro.server;

// Stand-in for the Milatro server's live chat: chat profiles, visitor tokens, tickets and the routing of chat requests.

import app.protocol.RequestType;
import app.protocol.ServicePacket;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visitor (a token with {"visitor":true}, issued by /livechat/token) opens a live chat: a
 * conversation of ChatService with channelType 1. The server offers it to one connected agent of
 * the profile's queues at a time (CHAT_ROUTE_TO_AGENT); an agent who lets agentAnswerMs pass gets
 * TIMEOUT_ROUTE_TO_AGENT and the next agent is tried; with no agent left the request waits in the
 * queue, listed to the queue's agents, and after queueWaitMs the visitor gets TIMEOUT_ROUTE_TO_QUEUE.
 * State is guarded by the ChatService's lock.
 */
public class LiveChatService {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in live chat timer");
        t.setDaemon(true);
        return t;
    });

    final StandInServer server;
    final ChatService chat;
    /** How long an agent has to answer a request, and how long a request waits in the queue. */
    public long agentAnswerMs = 15000;
    public long queueWaitMs = 15000;
    /** Tickets (createLiveChatTicket) and transcripts (sendChatTranscriptTo) received, in order. */
    public final List<JSONObject> tickets = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> transcripts = Collections.synchronizedList(new ArrayList<>());
    /** profileId -> {"chatProfile": {...}, "queues": [{"id","name"}]}. */
    final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    /** queueId -> its agents' user ids, in the order they are tried. */
    final Map<String, List<String>> agents = new HashMap<>();
    /** convId -> profileId of every live chat. */
    final Map<String, String> profileOf = new HashMap<>();
    /** convId -> the request waiting for an agent's answer, or in the queue. */
    final Map<String, Request> requests = new LinkedHashMap<>();

    static class Request {
        String convId, customerId, customerName;
        /** The agent it is offered to; null while it waits in the queue. */
        String agent;
        boolean transfer;
        final Set<String> tried = new HashSet<>();
        ScheduledFuture<?> timer;
    }

    public LiveChatService(StandInServer server) {
        this.server = server;
        this.chat = server.chat;
        chat.liveChatCreate = this::createLiveChat;
        server.on(RequestType.CHAT_REQUEST_LOAD, this::loadRequests);
        server.on(RequestType.CHAT_AGENT_RESPONSE, (from, p) -> answer(from, p, false));
        server.on(RequestType.CHAT_TRANSFER_RESPONSE, (from, p) -> answer(from, p, true));
        server.on(RequestType.CHAT_TRANSFER, this::transfer);
        server.on(RequestType.END_CHAT, this::endChat);
        server.on(RequestType.CHAT_SEND_TRANSCRIPT, this::transcript);
        server.http("/chatprofile", this::chatProfile);
        server.http("/livechat/token", this::token);
        server.http("/livechat/ticket", this::ticket);
    }

    // ---- test controls

    /** Adds a chat profile with default settings and the given queues. */
    public void addProfile(String profileId, String... queueIds) throws JSONException {
        JSONObject profile = new JSONObject().put("id", profileId).put("portal", "portal-" + profileId)
                .put("project_id", 1).put("language", "en").put("background", "#ffffff")
                .put("auto_create_ticket", 1).put("popup_answer_url", "").put("agent_max_serve", 3)
                .put("enabled", 0).put("business_hour_id", "").put("hour", "")
                .put("facebook_as_livechat", 0).put("zalo_as_livechat", 0).put("logo_url", "");
        JSONArray queues = new JSONArray();
        for (String id : queueIds) {
            queues.put(new JSONObject().put("id", id).put("name", "Queue " + id));
        }
        profiles.put(profileId, new JSONObject().put("chatProfile", profile).put("queues", queues));
    }

    /** Makes userId an agent of the queue (it takes requests while connected with {"chatAgent":true}). */
    public void addAgent(String queueId, String userId) {
        synchronized (chat) {
            agents.computeIfAbsent(queueId, k -> new ArrayList<>()).add(userId);
        }
    }

    // ---- HTTP

    void chatProfile(HttpExchange exchange) throws IOException {
        respond(exchange, profiles.get(query(exchange).get("id")));
    }

    /** Issues a visitor token for the userId the SDK made up, and keeps the visitor's name and email. */
    void token(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        try {
            if (!profiles.containsKey(q.get("profileId"))) {
                respond(exchange, null);
                return;
            }
            server.users.put(q.get("userId"), new JSONObject().put("userId", q.get("userId"))
                    .put("display_name", q.get("username")).put("email", q.get("email")));
            String token = server.createToken(q.get("userId"),
                    new JSONObject().put("visitor", true).put("profileId", q.get("profileId")));
            respond(exchange, new JSONObject().put("access_token", token));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void ticket(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        if (!profiles.containsKey(q.get("profileId"))) {
            respond(exchange, null);
            return;
        }
        tickets.add(new JSONObject(q));
        respond(exchange, new JSONObject());
    }

    /** Answers {"r":0, ...json} or, for a null json, {"r":1,"msg":...}. */
    static void respond(HttpExchange exchange, JSONObject json) throws IOException {
        try {
            JSONObject body = json == null ? new JSONObject().put("r", 1).put("msg", "Chat profile not found")
                    : new JSONObject(json.toString()).put("r", 0);
            ChatService.respond(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- requests

    /** createLiveChat: the conversation's name field carries the profile id. */
    void createLiveChat(Connection from, ServicePacket p) throws Exception {
        String profileId = p.getString("name");
        if (!profiles.containsKey(profileId)) {
            from.send(ChatService.error(p, ChatService.NOT_FOUND, "Chat profile not found"));
            return;
        }
        String name = chat.user(from.userId).optString("displayName");
        ChatService.Conv c = chat.newConv(from.userId, p.getString("localDbId"), name, true, false, 1,
                Collections.singleton(from.userId));
        profileOf.put(c.id, profileId);
        from.send(chat.created(StandInServer.reply(p, 0), c));
        Request request = new Request();
        request.convId = c.id;
        request.customerId = from.userId;
        request.customerName = name;
        requests.put(c.id, request);
        route(request);
    }

    /** Offers the request to the next connected agent not tried yet, or leaves it in the queue. */
    void route(Request request) throws JSONException {
        request.agent = null;
        request.transfer = false;
        JSONArray queues = profiles.get(profileOf.get(request.convId)).getJSONArray("queues");
        for (int i = 0; i < queues.length() && request.agent == null; i++) {
            for (String agent : agents.getOrDefault(queues.getJSONObject(i).getString("id"), Collections.emptyList())) {
                if (!request.tried.contains(agent) && online(agent)) {
                    request.agent = agent;
                    break;
                }
            }
        }
        if (request.agent == null) {
            request.timer = TIMER.schedule(() -> timeout(request, null), queueWaitMs, TimeUnit.MILLISECONDS);
            return;
        }
        ServicePacket offer = new ServicePacket(RequestType.CHAT_ROUTE_TO_AGENT);
        offer.put("convId", request.convId);
        offer.put("customerId", request.customerId);
        offer.put("customerName", request.customerName);
        offer.put("channelType", 1);
        server.sendToUser(request.agent, offer, null);
        offerTimer(request);
    }

    void offerTimer(Request request) {
        String agent = request.agent;
        request.timer = TIMER.schedule(() -> timeout(request, agent), agentAnswerMs, TimeUnit.MILLISECONDS);
    }

    /** The agent's (or, for null, the queue's) wait is over, unless the request has moved on meanwhile. */
    void timeout(Request request, String agent) {
        synchronized (chat) {
            if (requests.get(request.convId) != request || !Objects.equals(agent, request.agent)) {
                return;
            }
            ServicePacket packet = new ServicePacket(agent != null ? RequestType.TIMEOUT_ROUTE_TO_AGENT : RequestType.TIMEOUT_ROUTE_TO_QUEUE);
            packet.put("convId", request.convId);
            if (agent != null) {
                server.sendToUser(agent, packet, null);
                request.tried.add(agent);
                try {
                    route(request);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                requests.remove(request.convId);
                server.sendToUser(request.customerId, packet, null);
            }
        }
    }

    boolean online(String userId) {
        for (Connection c : server.connections(userId)) {
            if (c.claims.optBoolean("chatAgent")) {
                return true;
            }
        }
        return false;
    }

    /** An agent of one of the request's queues, or the agent it is offered to. */
    boolean mayAnswer(String userId, Request request) throws JSONException {
        if (request.agent != null) {
            return request.agent.equals(userId);
        }
        JSONArray queues = profiles.get(profileOf.get(request.convId)).getJSONArray("queues");
        for (int i = 0; i < queues.length(); i++) {
            if (agents.getOrDefault(queues.getJSONObject(i).getString("id"), Collections.emptyList()).contains(userId)) {
                return true;
            }
        }
        return false;
    }

    /** The requests an agent may answer: those offered to it and those waiting in its queues. */
    void loadRequests(Connection from, ServicePacket p) throws Exception {
        synchronized (chat) {
            if (!from.claims.optBoolean("chatAgent")) {
                from.send(ChatService.error(p, ChatService.NOT_ALLOWED, "Not a chat agent"));
                return;
            }
            JSONArray list = new JSONArray();
            for (Request request : requests.values()) {
                if (mayAnswer(from.userId, request)) {
                    list.put(new JSONObject().put("convId", request.convId).put("customerId", request.customerId)
                            .put("customerName", request.customerName).put("type", request.transfer ? "transfer" : "normal"));
                }
            }
            ServicePacket reply = StandInServer.reply(p, 0);
            reply.put("chatRequests", list);
            reply.put("channelType", 1);
            from.send(reply);
        }
    }

    /** CHAT_AGENT_RESPONSE / CHAT_TRANSFER_RESPONSE: accepting joins the agent; rejecting offers the request on. */
    void answer(Connection from, ServicePacket p, boolean transfer) throws Exception {
        synchronized (chat) {
            Request request = requests.get(p.getString("convId"));
            boolean accept = p.getBoolean("answer");
            if (request == null || request.transfer != transfer || !mayAnswer(from.userId, request)) {
                from.send(ChatService.error(p, ChatService.NOT_FOUND, "No chat request found"));
                return;
            }
            request.timer.cancel(false);
            if (accept) {
                requests.remove(request.convId);
                ChatService.Conv c = chat.conversations.get(request.convId);
                ChatService.Member agent = new ChatService.Member("member");
                c.members.put(from.userId, agent);
                c.former.remove(from.userId);
                c.lastUpdate = chat.now();
                ServicePacket push = ChatService.push(RequestType.ADD_PARTICIPANTS);
                push.put("convId", c.id);
                push.put("added", new JSONArray().put(chat.user(from.userId).put("user", from.userId)));
                for (String id : c.members.keySet()) {
                    server.sendToUser(id, push, from);
                }
            } else {
                request.tried.add(from.userId);
                route(request);
            }
            ServicePacket reply = StandInServer.reply(p, 0);
            reply.put("convId", request.convId);
            reply.put("answer", accept);
            from.send(reply);
        }
    }

    /** Hands the live chat to another connected agent: the sender leaves it, the other gets CHAT_TRANSFER_FROM_SERVER. */
    void transfer(Connection from, ServicePacket p) throws Exception {
        synchronized (chat) {
            ChatService.Conv c = chat.reachable(from, p);
            if (c == null) {
                return;
            }
            String to = p.getString("toUserId");
            if (c.channelType == 0 || requests.containsKey(c.id) || !online(to)) {
                from.send(ChatService.error(p, ChatService.NOT_ALLOWED, "The agent is not available"));
                return;
            }
            c.former.put(from.userId, c.members.remove(from.userId));
            ServicePacket left = ChatService.push(RequestType.REMOVE_PARTICIPANTS);
            left.put("convId", c.id);
            left.put("removed", new JSONArray().put(chat.user(from.userId).put("user", from.userId)));
            for (String id : c.members.keySet()) {
                server.sendToUser(id, left, null);
            }
            Request request = new Request();
            request.convId = c.id;
            request.customerId = p.getString("customerId");
            request.customerName = p.getString("customerName");
            request.agent = to;
            request.transfer = true;
            requests.put(c.id, request);
            JSONObject sender = chat.user(from.userId);
            ServicePacket offer = new ServicePacket(RequestType.CHAT_TRANSFER_FROM_SERVER);
            offer.put("convId", c.id);
            offer.put("customerId", request.customerId);
            offer.put("customerName", request.customerName);
            offer.put("channelType", c.channelType);
            offer.put("from", from.userId);
            offer.put("fromUsername", sender.getString("displayName"));
            offer.put("fromAvatar", sender.getString("avatarUrl"));
            server.sendToUser(to, offer, null);
            offerTimer(request);
            ServicePacket reply = StandInServer.reply(p, 0);
            reply.put("convId", c.id);
            from.send(reply);
        }
    }

    /** Ends a live chat for everyone in it; a request still waiting for an agent is dropped. */
    void endChat(Connection from, ServicePacket p) {
        synchronized (chat) {
            ChatService.Conv c = chat.reachable(from, p);
            if (c == null) {
                return;
            }
            if (c.channelType == 0 || c.ended) {
                from.send(ChatService.error(p, ChatService.NOT_ALLOWED, "Not an open live chat"));
                return;
            }
            c.ended = true;
            c.lastUpdate = chat.now();
            Request request = requests.remove(c.id);
            if (request != null) {
                request.timer.cancel(false);
            }
            ServicePacket reply = StandInServer.reply(p, 0);
            reply.put("convId", c.id);
            reply.put("endedby", from.userId);
            from.send(reply);
            ServicePacket push = new ServicePacket(RequestType.CHAT_CONVERSATION_ENDED_NOTIFICATION);
            push.put("convId", c.id);
            push.put("endedby", from.userId);
            for (String id : c.members.keySet()) {
                server.sendToUser(id, push, from);
            }
        }
    }

    /** Keeps the transcript (the texts of the messages) with the addresses it is for. */
    void transcript(Connection from, ServicePacket p) throws Exception {
        synchronized (chat) {
            ChatService.Conv c = chat.reachable(from, p);
            if (c == null) {
                return;
            }
            JSONArray texts = new JSONArray();
            for (ChatService.Msg m : c.messages) {
                if (!m.revoked && m.content.has("text")) {
                    texts.put(m.content.getString("text"));
                }
            }
            transcripts.add(new JSONObject().put("convId", c.id).put("email", p.getString("email"))
                    .put("bcc", p.getString("domain")).put("messages", texts));
            from.send(StandInServer.reply(p, 0));
        }
    }
}
