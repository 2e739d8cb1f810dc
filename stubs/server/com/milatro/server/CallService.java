// Stand-in for the Milatro server (tests only): one-to-one calls, the SIP trunk and its phones, and the call trace log.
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * Calls between users known to the server. The callee's connected devices all ring; the first
 * one to answer (200) takes the call, and its states, SDP and candidates go to the caller's
 * device, the caller's to it (to every callee device before the answer). What one callee device
 * does is told to the others as MSG_FROM_OTHER_DEVICE. A callee with no connected device can't take
 * the call: the caller gets the state 480.
 * <p>
 * The SIP trunk reaches the numbers in phoneNumbers: a call to one is external and not peer to
 * peer, and a Phone plays the far end (it rings, 183 then 180; tests make it answer, be busy or
 * hang up, and call a user). A call to any other number that is no known user fails with r 6.
 */
public class CallService {
    /** The deviceId under which the trunk's phones signal. */
    static final String PHONE_DEVICE = "sip-trunk";
    /** The state of a call to a user with no connected device. */
    static final int UNAVAILABLE = 480;

    private final StandInServer server;
    private final Map<String, Call> calls = new HashMap<>();
    /** Bodies received by /calltracelog, in order. */
    public final List<JSONObject> traceLogs = Collections.synchronizedList(new ArrayList<>());
    /** Setting: the phone numbers that the SIP trunk reaches. */
    public final Set<String> phoneNumbers = ConcurrentHashMap.newKeySet();

    static class Call {
        final String id;
        /** Null for a call from a phone. */
        final Connection caller;
        final String callee;
        Connection answered;
        boolean hold;
        String transferredTo;
        /** The far end of a call through the SIP trunk, else null. */
        Phone phone;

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

    /** r 4: no fromNumber; r 6: toNumber is neither a known user nor a number the SIP trunk reaches. */
    private synchronized void start(Connection from, ServicePacket packet) throws JSONException {
        String to = packet.getString("toNumber");
        boolean external = !server.users.containsKey(to) && phoneNumbers.contains(to);
        int r = packet.getString("fromNumber").isEmpty() ? 4 : server.users.containsKey(to) || external ? 0 : 6;
        ServicePacket answer = StandInServer.reply(packet, r);
        if (r != 0) {
            from.send(answer);
            return;
        }
        Call call = new Call("call-" + UUID.randomUUID(), from, to);
        calls.put(call.id, call);
        answer.put("callId", call.id);
        answer.put("toType", external ? "external" : "internal");
        answer.put("iceServers", server.iceServers);
        answer.put("peerToPeerCall", !external);
        from.send(answer);
        if (external) {
            call.phone = new Phone(call);
            phoneState(call.id, 183);
            phoneState(call.id, 180);
        } else if (server.connections(to).isEmpty()) {
            calls.remove(call.id);
            from.send(callState(call.id, UNAVAILABLE, ""));
        } else {
            server.sendToUser(to, incoming(call, packet.getString("fromNumber"),
                    server.users.get(from.userId).optString("display_name"), true, packet.getBoolean("video")), from);
        }
    }

    /** CALL_START_FROM_SERVER for the callee's devices; a call from the app of a user is internal and peer to peer. */
    private ServicePacket incoming(Call call, String fromNumber, String fromAlias, boolean internal, boolean video) {
        ServicePacket push = new ServicePacket(RequestType.CALL_START_FROM_SERVER);
        push.put("callId", call.id);
        push.put("fromNumber", fromNumber);
        push.put("toNumber", call.callee);
        push.put("fromInternal", internal);
        push.put("video", video);
        push.put("fromAlias", fromAlias);
        push.put("toAlias", server.users.get(call.callee).optString("display_name"));
        push.put("peerToPeerCall", internal);
        push.put("iceServers", server.iceServers);
        return push;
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
            end(call);
        }
        // A call from a phone has no caller's device to tell.
        if (call.caller != null) {
            call.caller.send(callState(callId, code, from.deviceId));
        }
        server.sendToUser(call.callee, otherDevice("CALL_STATE", callId, code), from);
    }

    /** SDP or a candidate, relayed with the sender's deviceId; in a call through the trunk, given to the phone. */
    private synchronized void signaling(Connection from, ServicePacket packet) {
        Call call = calls.get(packet.getString("callId"));
        from.send(StandInServer.reply(packet, call == null ? 1 : 0));
        if (call == null) {
            return;
        }
        if (call.phone != null) {
            call.phone.receive(packet.getString("type"), packet.getObject("data"));
            return;
        }
        ServicePacket push = signalingPush(call.id, packet.getString("type"), packet.getObject("data"), from.deviceId);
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
        end(call);
        ServicePacket push = new ServicePacket(RequestType.CALL_STOP_FROM_SERVER);
        push.put("callId", callId);
        if (from == call.caller) {
            server.sendToUser(call.callee, push, null);
        } else {
            if (call.caller != null) {
                call.caller.send(push);
            }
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

    /** TransferCallResponseHandler's codes: 1 no call, 5 no userId, 3 sender not in the call, 2 unknown user. */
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

    // ---- the SIP trunk's phones (test controls)

    /** A phone number calls the user through the SIP trunk; returns the callId. */
    public synchronized String callFromPhone(String number, String userId) {
        Call call = new Call("call-" + UUID.randomUUID(), null, userId);
        call.phone = new Phone(call);
        calls.put(call.id, call);
        server.sendToUser(userId, incoming(call, number, number, false, false), null);
        call.phone.offer();
        return call.id;
    }

    /** The called phone's progress (200 answers, 486 is busy), told to the caller; 400 or more ends the call. */
    public synchronized void phoneState(String callId, int code) {
        Call call = calls.get(callId);
        call.caller.send(callState(callId, code, PHONE_DEVICE));
        if (code >= 400) {
            end(call);
        }
    }

    /** The phone hangs up: the app's side gets CALL_STOP_FROM_SERVER. */
    public synchronized void phoneHangup(String callId) {
        Call call = calls.get(callId);
        ServicePacket push = new ServicePacket(RequestType.CALL_STOP_FROM_SERVER);
        push.put("callId", callId);
        for (Connection to : others(call, null)) {
            to.send(push);
        }
        end(call);
    }

    /** Whether the call goes on here (for a phone: its side has not ended). */
    public synchronized boolean hasCall(String callId) {
        return calls.containsKey(callId);
    }

    /**
     * The phone at the far end of a call through the SIP trunk, played with the WebRTC stand-in:
     * it answers the app's offer or, for a call from the phone, makes its own, and sends its SDP
     * and candidates to the app as the trunk's device.
     */
    class Phone extends RoomService.Observer {
        final Call call;
        final PeerConnection peer;

        Phone(Call call) {
            this.call = call;
            PeerConnectionFactory factory = server.rooms.factory;
            peer = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
            MediaStream voice = factory.createLocalMediaStream("phone");
            voice.addTrack(factory.createAudioTrack("phone-audio", factory.createAudioSource(new MediaConstraints())));
            peer.addStream(voice);
        }

        void offer() {
            peer.createOffer(new RoomService.Step() {
                @Override
                public void onCreateSuccess(SessionDescription offer) {
                    RoomService.setLocal(peer, offer, Phone.this::sendSdp);
                }
            }, new MediaConstraints());
        }

        /** What the app sends: its offer is answered; its answer and candidates are set. */
        void receive(String type, JSONObject data) {
            if (type.equals("candidate")) {
                peer.addIceCandidate(new IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate")));
            } else if (data.optString("type").equals("offer")) {
                RoomService.answer(peer, data.optString("sdp"), this::sendSdp);
            } else {
                peer.setRemoteDescription(new RoomService.Step() {
                }, new SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")));
            }
        }

        private void sendSdp(SessionDescription description) {
            try {
                toApp("sdp", new JSONObject().put("type", description.type.name().toLowerCase()).put("sdp", description.description));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            try {
                toApp("candidate", new JSONObject().put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void toApp(String type, JSONObject data) {
            ServicePacket push = signalingPush(call.id, type, data, PHONE_DEVICE);
            synchronized (CallService.this) {
                for (Connection to : others(call, null)) {
                    to.send(push);
                }
            }
        }
    }

    /** Forgets the call; a phone's side of it ends. */
    private void end(Call call) {
        calls.remove(call.id);
        if (call.phone != null) {
            call.phone.peer.dispose();
        }
    }

    private static ServicePacket callState(String callId, int code, String deviceId) {
        ServicePacket push = new ServicePacket(RequestType.CALL_STATE_FROM_SERVER);
        push.put("callId", callId);
        push.put("code", code);
        push.put("deviceId", deviceId);
        return push;
    }

    private static ServicePacket signalingPush(String callId, String type, JSONObject data, String deviceId) {
        ServicePacket push = new ServicePacket(RequestType.CALL_SDP_CANDIDATE_FROM_SERVER);
        push.put("callId", callId);
        push.put("type", type);
        push.put("data", data);
        push.put("deviceId", deviceId);
        return push;
    }

    /** The caller, the device that answered, or before the answer any device of the callee. */
    private static boolean isParty(Call call, Connection connection) {
        return connection == call.caller || connection == call.answered
                || call.answered == null && connection.userId.equals(call.callee);
    }

    /**
     * Where what a party (null: the phone) sends goes: the caller's device, or the callee's
     * answering device (all before the answer).
     */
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
