// Stand-in for the Milatro server (tests only): one-to-one calls and the call trace log.
package com.milatro.server;

import app.protocol.RequestType;
import app.protocol.ServicePacket;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls between users known to the server. The callee's connected devices all ring; the first
 * one to answer (200) takes the call, and its states, SDP and candidates go to the caller's
 * device, the caller's to it (to every callee device before the answer). What one callee device
 * does is told to the others as MSG_FROM_OTHER_DEVICE. There are no SIP trunks here, so a call to
 * anyone who is not a known user fails with r 6.
 */
public class CallService {
    private final StandInServer server;
    private final Map<String, Call> calls = new HashMap<>();
    /** Bodies received by /calltracelog, in order. */
    public final List<JSONObject> traceLogs = Collections.synchronizedList(new ArrayList<>());

    static class Call {
        final String id;
        final Connection caller;
        final String callee;
        Connection answered;
        boolean hold;
        String transferredTo;

        Call(String id, Connection caller, String callee) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
        }
    }

    public CallService(StandInServer server) {
        this.server = server;
        server.on(RequestType.CALL_START, this::start);
        server.on(RequestType.CALL_STATE, this::state);
        server.on(RequestType.CALL_SDP_CANDIDATE, this::signaling);
        server.on(RequestType.CALL_STOP, this::stop);
        server.on(RequestType.CALL_DTMF, this::dtmf);
        server.on(RequestType.CALL_INFO, this::info);
        server.on(RequestType.HOLD, this::hold);
        server.on(RequestType.TRANSFER_CALL, this::transfer);
        server.http("/calltracelog", this::traceLog);
    }

    /** r 4: no fromNumber; r 6: toNumber is no known user, and there is no SIP trunk. */
    private synchronized void start(Connection from, ServicePacket packet) throws JSONException {
        String to = packet.getString("toNumber");
        int r = packet.getString("fromNumber").isEmpty() ? 4 : server.users.containsKey(to) ? 0 : 6;
        ServicePacket answer = StandInServer.reply(packet, r);
        if (r != 0) {
            from.send(answer);
            return;
        }
        Call call = new Call("call-" + UUID.randomUUID(), from, to);
        calls.put(call.id, call);
        answer.put("callId", call.id);
        answer.put("toType", "internal");
        answer.put("iceServers", server.iceServers);
        answer.put("peerToPeerCall", true);
        from.send(answer);

        ServicePacket push = new ServicePacket(RequestType.CALL_START_FROM_SERVER);
        push.put("callId", call.id);
        push.put("fromNumber", packet.getString("fromNumber"));
        push.put("toNumber", to);
        push.put("fromInternal", true);
        push.put("video", packet.getBoolean("video"));
        push.put("fromAlias", server.users.get(from.userId).optString("display_name"));
        push.put("toAlias", server.users.get(to).optString("display_name"));
        push.put("peerToPeerCall", true);
        push.put("iceServers", server.iceServers);
        server.sendToUser(to, push, from);
    }

    /**
     * A callee device's progress code, relayed to the caller with the device's id and told to
     * the callee's other devices. r 1: no such call of the sender's; r 2: another device answered.
     */
    private synchronized void state(Connection from, ServicePacket packet) {
        String callId = packet.getString("callId");
        int code = packet.getInt("code");
        Call call = calls.get(callId);
        int r = call == null || !from.userId.equals(call.callee) ? 1 : call.answered != null && call.answered != from ? 2 : 0;
        ServicePacket answer = StandInServer.reply(packet, r);
        answer.put("callId", callId);
        from.send(answer);
        if (r != 0) {
            return;
        }
        if (code == 200) {
            call.answered = from;
        } else if (code >= 400) {
            calls.remove(callId);
        }
        ServicePacket push = new ServicePacket(RequestType.CALL_STATE_FROM_SERVER);
        push.put("callId", callId);
        push.put("code", code);
        push.put("deviceId", from.deviceId);
        call.caller.send(push);
        server.sendToUser(call.callee, otherDevice("CALL_STATE", callId, code), from);
    }

    /** SDP or a candidate, relayed with the sender's deviceId. */
    private synchronized void signaling(Connection from, ServicePacket packet) {
        Call call = calls.get(packet.getString("callId"));
        from.send(StandInServer.reply(packet, call == null ? 1 : 0));
        if (call == null) {
            return;
        }
        ServicePacket push = new ServicePacket(RequestType.CALL_SDP_CANDIDATE_FROM_SERVER);
        push.put("callId", call.id);
        push.put("type", packet.getString("type"));
        push.put("data", packet.getObject("data"));
        push.put("deviceId", from.deviceId);
        for (Connection to : others(call, from)) {
            to.send(push);
        }
    }

    /** Ends the call for the other party; a callee device's stop is told to its other devices. */
    private synchronized void stop(Connection from, ServicePacket packet) {
        String callId = packet.getString("callId");
        Call call = calls.get(callId);
        boolean party = call != null && isParty(call, from);
        ServicePacket answer = StandInServer.reply(packet, party ? 0 : 1);
        answer.put("callId", callId);
        from.send(answer);
        if (!party) {
            return;
        }
        calls.remove(callId);
        ServicePacket push = new ServicePacket(RequestType.CALL_STOP_FROM_SERVER);
        push.put("callId", callId);
        if (from == call.caller) {
            server.sendToUser(call.callee, push, null);
        } else {
            call.caller.send(push);
            server.sendToUser(call.callee, otherDevice("CALL_END", callId, null), from);
        }
    }

    /** r 1: no such call of the sender's. */
    private synchronized void dtmf(Connection from, ServicePacket packet) {
        Call call = calls.get(packet.getString("callId"));
        from.send(StandInServer.reply(packet, call != null && isParty(call, from) ? 0 : 1));
    }

    /** Delivered to the other party as CALL_INFO_FROM_SERVER; r 1: no such call of the sender's. */
    private synchronized void info(Connection from, ServicePacket packet) {
        Call call = calls.get(packet.getString("callId"));
        boolean party = call != null && isParty(call, from);
        from.send(StandInServer.reply(packet, party ? 0 : 1));
        if (party) {
            ServicePacket push = new ServicePacket(RequestType.CALL_INFO_FROM_SERVER);
            push.put("callId", call.id);
            push.put("info", packet.getObject("info"));
            for (Connection to : others(call, from)) {
                to.send(push);
            }
        }
    }

    /** r 1: no answered call of the sender's. */
    private synchronized void hold(Connection from, ServicePacket packet) {
        Call call = calls.get(packet.getString("callId"));
        boolean ok = call != null && call.answered != null && isParty(call, from);
        if (ok) {
            call.hold = packet.getBoolean("hold");
        }
        from.send(StandInServer.reply(packet, ok ? 0 : 1));
    }

    /** RequestResultHandler's codes: 1 no call, 5 no userId, 3 sender not in the call, 2 unknown user. */
    private synchronized void transfer(Connection from, ServicePacket packet) {
        Call call = calls.get(packet.getString("callId"));
        String userId = packet.getString("userId");
        int r = call == null ? 1 : userId.isEmpty() ? 5 : !isParty(call, from) ? 3 : !server.users.containsKey(userId) ? 2 : 0;
        if (r == 0) {
            call.transferredTo = userId;
        }
        from.send(StandInServer.reply(packet, r));
    }

    /** Keeps a POST whose bearer token this server accepts, answering {"r":0}; 401 otherwise. */
    private void traceLog(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod()) || server.checkToken(token) != 0) {
            ChatService.respond(exchange, 401, new byte[0]);
            return;
        }
        try {
            traceLogs.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            ChatService.respond(exchange, 400, new byte[0]);
            return;
        }
        ChatService.respond(exchange, 200, "{\"r\":0}".getBytes(StandardCharsets.UTF_8));
    }

    /** The caller, the device that answered, or before the answer any device of the callee. */
    private static boolean isParty(Call call, Connection connection) {
        return connection == call.caller || connection == call.answered
                || call.answered == null && connection.userId.equals(call.callee);
    }

    /** Where what a party sends goes: the caller's device, or the callee's answering device (all before the answer). */
    private List<Connection> others(Call call, Connection from) {
        List<Connection> to = new ArrayList<>();
        if (from != call.caller) {
            to.add(call.caller);
        } else if (call.answered != null) {
            to.add(call.answered);
        } else {
            to.addAll(server.connections(call.callee));
        }
        return to;
    }

    private static ServicePacket otherDevice(String type, String callId, Integer code) {
        ServicePacket push = new ServicePacket(RequestType.MSG_FROM_OTHER_DEVICE);
        push.put("type", type);
        JSONObject data = new JSONObject();
        try {
            data.put("callId", callId);
            if (code != null) {
                data.put("code", code);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        push.put("data", data);
        return push;
    }
}
