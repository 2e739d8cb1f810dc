// Stand-in for the Milatro server's video rooms and room calls (tests only).
package com.milatro.server;

import app.protocol.RequestType;
import app.protocol.ServicePacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Video rooms, the forwarding unit behind them, and the calls made in them.
 * <p>
 * A room token is an access token of this server (StandInServer.createToken) with a "roomId"
 * claim: it is checked as a login token is, and the first join with it makes the room. Tests make
 * one with {@code server.createToken(userId, new JSONObject().put("roomId", id))}; a room call gets
 * one made for its caller.
 * <p>
 * Every track a client publishes or subscribes to has a peer connection on each side. The
 * server's side is a WebRTC (stand-in) peer connection that answers the client's offer: a
 * publishing one receives the client's media, a subscribing one sends the publisher's media. It
 * takes the client's own id for that connection (localPcId) as its id (serverPcId), because the
 * SDK keys a published track by localPcId and a subscribed one by serverPcId, and the answer and
 * candidates it is sent (localTrackId) must find both. A track is announced to the room, the
 * publisher included, once its media is in, that is once the publisher's offer is set here.
 * <p>
 * Handlers run on the connections' threads and the peer connections' callbacks on the factory's
 * thread; rooms, tracks and calls are touched only under this object's lock.
 */
public class RoomService {
    /** r of a request on a room, track, peer connection or call the sender cannot reach. */
    static final int NOT_FOUND = 1;
    /** r of a join with a valid token that names no room (as StandInServer.checkToken's missing claim). */
    static final int NO_ROOM = 7;
    /** r of a call to a user with no connected device. */
    static final int UNAVAILABLE = 480;

    final StandInServer server;
    final PeerConnectionFactory factory;
    final Map<String, Room> rooms = new HashMap<>();
    final Map<String, Call> calls = new HashMap<>();
    private int lastId;

    static class Room {
        final String id;
        final Set<Connection> members = new LinkedHashSet<>();
        final Map<String, Track> tracks = new LinkedHashMap<>();
        final Map<String, Pc> pcs = new HashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    static class Track {
        String id;
        Connection owner;
        boolean audio, video, screen;
        /** The publisher's media; null until its offer is set, and the track is not announced till then. */
        MediaStream stream;

        JSONObject json() throws JSONException {
            return new JSONObject().put("serverId", id).put("audio", audio).put("video", video).put("screen", screen)
                    .put("userPublish", owner.userId);
        }
    }

    static class Call {
        String id, roomId, roomToken, callee;
        Connection caller;
        /** The callee's device that answered (200), null before. */
        Connection answeredBy;
    }

    public RoomService(StandInServer server) {
        this.server = server;
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        server.on(RequestType.VIDEO_ENDPOINT_JOIN_ROOM, this::join);
        server.on(RequestType.VIDEO_PUBLISH_TRACK, this::publish);
        server.on(RequestType.VIDEO_SUBSCRIBE_TRACK, this::subscribe);
        server.on(RequestType.VIDEO_UNPUBLISH_TRACK, this::unpublish);
        server.on(RequestType.VIDEO_ENDPOINT_SDP, this::sdp);
        server.on(RequestType.VIDEO_ENDPOINT_CANDIDATE, this::candidate);
        server.on(RequestType.VIDEO_LEFT_ROOM, this::leave);
        server.on(RequestType.VIDEO_ROOM_SEND_MSG, this::sendMessage);
        server.on(RequestType.VIDEO_ROOM_MAKE_CALL, this::makeCall);
        server.on(RequestType.VIDEO_ROOM_CALL_STATE, this::callState);
        server.on(RequestType.VIDEO_ROOM_END_CALL, this::endCall);
    }

    // ---- rooms

    /**
     * Every participant may publish, subscribe and control the room; no room is recorded. The
     * reply lists the other participants and the announced tracks.
     */
    synchronized void join(Connection from, ServicePacket packet) throws JSONException {
        String token = packet.getString("roomToken");
        int r = server.checkToken(token);
        String roomId = r == 0 ? new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                StandardCharsets.UTF_8)).optString("roomId") : "";
        if (r == 0 && roomId.isEmpty()) {
            r = NO_ROOM;
        }
        if (r != 0) {
            from.send(StandInServer.reply(packet, r));
            return;
        }
        Room room = rooms.computeIfAbsent(roomId, Room::new);
        JSONArray users = new JSONArray();
        Set<String> listed = new LinkedHashSet<>();
        for (Connection member : room.members) {
            if (member != from && listed.add(member.userId)) {
                users.put(new JSONObject().put("userId", member.userId));
            }
        }
        JSONArray tracks = new JSONArray();
        for (Track track : room.tracks.values()) {
            if (track.stream != null) {
                tracks.put(track.json());
            }
        }
        ServicePacket answer = StandInServer.reply(packet, 0);
        answer.put("roomId", roomId);
        answer.put("permissionControlRoom", true);
        answer.put("permissionPublish", true);
        answer.put("permissionSubscribe", true);
        answer.put("record", false);
        answer.put("users", users);
        answer.put("tracks", tracks);
        from.send(answer);
        if (room.members.add(from)) {
            ServicePacket joined = new ServicePacket(RequestType.VIDEO_ROOM_JOINED_FROM_SERVER);
            joined.put("roomId", roomId);
            joined.put("user", new JSONObject().put("userId", from.userId));
            sendToOthers(room, joined, from);
        }
    }

    synchronized void publish(Connection from, ServicePacket packet) {
        Room room = roomOf(from, packet);
        if (room == null) {
            from.send(StandInServer.reply(packet, NOT_FOUND));
            return;
        }
        Track track = new Track();
        track.id = "track-" + ++lastId;
        track.owner = from;
        track.audio = packet.getBoolean("audio");
        track.video = packet.getBoolean("video");
        track.screen = packet.getBoolean("screen");
        room.tracks.put(track.id, track);
        Pc pc = new Pc(packet.getString("localPcId"), room, from, track, true);
        ServicePacket answer = StandInServer.reply(packet, 0);
        answer.put("serverTrackId", track.id);
        answer.put("roomId", room.id);
        answer.put("serverPcId", pc.id);
        from.send(answer);
    }

    /** Only an announced track, so the subscriber's connection has the publisher's media to send. */
    synchronized void subscribe(Connection from, ServicePacket packet) {
        Room room = roomOf(from, packet);
        Track track = room == null ? null : room.tracks.get(packet.getString("subscribeTrackId"));
        if (track == null || track.stream == null) {
            from.send(StandInServer.reply(packet, NOT_FOUND));
            return;
        }
        Pc pc = new Pc(packet.getString("localPcId"), room, from, track, false);
        pc.peer.addStream(track.stream);
        ServicePacket answer = StandInServer.reply(packet, 0);
        answer.put("serverTrackId", track.id);
        answer.put("serverPcId", pc.id);
        answer.put("roomId", room.id);
        from.send(answer);
    }

    /**
     * The SDK sends both unpublish and unsubscribe under this code; an unsubscribe names the
     * subscribing connection (serverPcId) and closes it alone. An unpublish removes the sender's
     * own track and every connection to it.
     */
    synchronized void unpublish(Connection from, ServicePacket packet) throws JSONException {
        Room room = roomOf(from, packet);
        if (packet.json.has("serverPcId")) {
            Pc pc = room == null ? null : room.pcs.get(packet.getString("serverPcId"));
            boolean found = pc != null && pc.client == from && !pc.publish;
            if (found) {
                pc.close();
            }
            from.send(StandInServer.reply(packet, found ? 0 : NOT_FOUND));
            return;
        }
        Track track = room == null ? null : room.tracks.get(packet.getString("serverTrackId"));
        if (track == null || track.owner != from) {
            from.send(StandInServer.reply(packet, NOT_FOUND));
            return;
        }
        from.send(StandInServer.reply(packet, 0));
        removeTrack(room, track);
    }

    /** The client's offer for one of its connections, answered by this side's peer connection. */
    synchronized void sdp(Connection from, ServicePacket packet) {
        Pc pc = pcOf(from, packet);
        if (pc != null) {
            pc.answer(packet.getObject("data").optString("sdp"));
        }
    }

    synchronized void candidate(Connection from, ServicePacket packet) {
        Pc pc = pcOf(from, packet);
        if (pc != null) {
            JSONObject data = packet.getObject("data");
            pc.peer.addIceCandidate(new IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate")));
        }
    }

    /**
     * The reply names the room even when the sender was not in it (a call's room is closed when
     * the call ends, before its parties leave).
     */
    synchronized void leave(Connection from, ServicePacket packet) throws JSONException {
        Room room = roomOf(from, packet);
        ServicePacket answer = StandInServer.reply(packet, room == null ? NOT_FOUND : 0);
        answer.put("roomId", packet.getString("roomId"));
        from.send(answer);
        if (room == null) {
            return;
        }
        room.members.remove(from);
        for (Track track : new ArrayList<>(room.tracks.values())) {
            if (track.owner == from) {
                removeTrack(room, track);
            }
        }
        for (Pc pc : new ArrayList<>(room.pcs.values())) {
            if (pc.client == from) {
                pc.close();
            }
        }
        ServicePacket left = new ServicePacket(RequestType.VIDEO_ROOM_LEFT_FROM_SERVER);
        left.put("roomId", room.id);
        left.put("user", new JSONObject().put("userId", from.userId));
        sendToOthers(room, left, from);
        if (room.members.isEmpty()) {
            rooms.remove(room.id);
        }
    }

    synchronized void sendMessage(Connection from, ServicePacket packet) throws JSONException {
        Room room = roomOf(from, packet);
        from.send(StandInServer.reply(packet, room == null ? NOT_FOUND : 0));
        if (room != null) {
            ServicePacket message = new ServicePacket(RequestType.VIDEO_ROOM_MSG_FROM_SERVER);
            message.put("roomId", room.id);
            message.put("msg", packet.getObject("msg"));
            message.put("fromUser", new JSONObject().put("userId", from.userId));
            sendToOthers(room, message, from);
        }
    }

    /** The room named by the packet's roomId, if the sender is in it. */
    private Room roomOf(Connection from, ServicePacket packet) {
        Room room = rooms.get(packet.getString("roomId"));
        return room != null && room.members.contains(from) ? room : null;
    }

    private Pc pcOf(Connection from, ServicePacket packet) {
        Room room = roomOf(from, packet);
        Pc pc = room == null ? null : room.pcs.get(packet.getString("serverPcId"));
        return pc != null && pc.client == from ? pc : null;
    }

    private void removeTrack(Room room, Track track) throws JSONException {
        room.tracks.remove(track.id);
        for (Pc pc : new ArrayList<>(room.pcs.values())) {
            if (pc.track == track) {
                pc.close();
            }
        }
        if (track.stream != null) {
            ServicePacket removed = new ServicePacket(RequestType.VIDEO_TRACK_REMOVED_FROM_SERVER);
            removed.put("roomId", room.id);
            removed.put("track", track.json());
            sendToOthers(room, removed, null);
        }
    }

    private void sendToOthers(Room room, ServicePacket packet, Connection except) {
        for (Connection member : room.members) {
            if (member != except) {
                member.send(packet);
            }
        }
    }

    /**
     * This side of one client connection (a published track, or one subscriber of a track). The
     * client's offer is set, answered and the answer sent back; candidates go both ways.
     */
    class Pc extends Observer {
        final String id;
        final Room room;
        final Connection client;
        final Track track;
        final boolean publish;
        final PeerConnection peer;

        Pc(String id, Room room, Connection client, Track track, boolean publish) {
            this.id = id;
            this.room = room;
            this.client = client;
            this.track = track;
            this.publish = publish;
            this.peer = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
            room.pcs.put(id, this);
        }

        void answer(String offer) {
            RoomService.answer(peer, offer, answer -> sendAnswer(answer.description));
        }

        private void sendAnswer(String sdp) {
            ServicePacket packet = new ServicePacket(RequestType.VIDEO_ENDPOINT_SDP_FROM_SERVER);
            packet.put("localTrackId", id);
            packet.put("roomId", room.id);
            packet.put("serverPeerConnectionId", id);
            try {
                packet.put("data", new JSONObject().put("type", "answer").put("sdp", sdp));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            client.send(packet);
        }

        void close() {
            room.pcs.remove(id);
            peer.dispose();
        }

        /** Sent as a JSON string, as IceCandidateHandler reads it. */
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            ServicePacket packet = new ServicePacket(RequestType.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER);
            packet.put("localTrackId", id);
            packet.put("roomId", room.id);
            try {
                packet.put("data", new JSONObject().put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            client.send(packet);
        }

        /** The publisher's media is in: the track is announced to the whole room. */
        @Override
        public void onAddStream(MediaStream stream) {
            synchronized (RoomService.this) {
                if (publish && track.stream == null && room.tracks.get(track.id) == track) {
                    track.stream = stream;
                    ServicePacket added = new ServicePacket(RequestType.VIDEO_TRACK_ADDED_FROM_SERVER);
                    added.put("roomId", room.id);
                    try {
                        added.put("track", track.json());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    sendToOthers(room, added, null);
                }
            }
        }
    }

    /** A peer connection's observer that ignores all but its candidates and what a subclass overrides. */
    abstract static class Observer implements PeerConnection.Observer {
        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /** Sets the remote offer and answers it; done gets the answer once it is the local description. */
    static void answer(PeerConnection peer, String offer, Consumer<SessionDescription> done) {
        peer.setRemoteDescription(new Step() {
            @Override
            public void onSetSuccess() {
                peer.createAnswer(new Step() {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        setLocal(peer, answer, done);
                    }
                }, new MediaConstraints());
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, offer));
    }

    /** Sets the local description; done gets it once set. */
    static void setLocal(PeerConnection peer, SessionDescription description, Consumer<SessionDescription> done) {
        peer.setLocalDescription(new Step() {
            @Override
            public void onSetSuccess() {
                done.accept(description);
            }
        }, description);
    }

    /** One step of the offer/answer exchange; a failure is printed. */
    abstract static class Step implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            System.err.println("RoomService: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            System.err.println("RoomService: " + error);
        }
    }

    // ---- room calls

    /**
     * The call gets a room of its own and a token for it; the callee's devices are invited. A
     * callee with no connected device is refused (UNAVAILABLE).
     */
    synchronized void makeCall(Connection from, ServicePacket packet) throws JSONException {
        String callee = packet.getString("toNumber");
        if (server.connections(callee).isEmpty()) {
            ServicePacket refused = StandInServer.reply(packet, UNAVAILABLE);
            refused.put("message", callee + " is not connected");
            from.send(refused);
            return;
        }
        Call call = new Call();
        call.id = "call-" + ++lastId;
        call.roomId = "room-" + lastId;
        call.roomToken = server.createToken(from.userId, new JSONObject().put("roomId", call.roomId));
        call.caller = from;
        call.callee = callee;
        calls.put(call.id, call);
        ServicePacket answer = StandInServer.reply(packet, 0);
        answer.put("callId", call.id);
        answer.put("roomId", call.roomId);
        answer.put("roomToken", call.roomToken);
        from.send(answer);

        ServicePacket invite = new ServicePacket(RequestType.VIDEO_ROOM_CALL_INVITE);
        invite.put("callId", call.id);
        invite.put("fromNumber", packet.getString("fromNumber"));
        invite.put("toNumber", callee);
        invite.put("video", packet.getBoolean("video"));
        invite.put("fromAlias", packet.getString("fromAlias"));
        invite.put("toAlias", packet.getString("toAlias"));
        invite.put("customDataFromYourServer", packet.getString("customDataFromYourServer"));
        invite.put("roomId", call.roomId);
        invite.put("roomToken", call.roomToken);
        server.sendToUser(callee, invite, from);
    }

    /**
     * A state sent by a callee's device goes to the caller, and to the callee's other devices so
     * they stop ringing; 200 fixes the answering device, and a code of 400 or more ends the call.
     */
    synchronized void callState(Connection from, ServicePacket packet) throws JSONException {
        Call call = calls.get(packet.getString("callId"));
        if (call == null || !from.userId.equals(call.callee)) {
            from.send(StandInServer.reply(packet, NOT_FOUND));
            return;
        }
        int code = packet.getInt("code");
        if (code == 200) {
            call.answeredBy = from;
        }
        from.send(StandInServer.reply(packet, 0));
        ServicePacket state = new ServicePacket(RequestType.VIDEO_ROOM_CALL_STATE_FROM_SERVER);
        state.put("callId", call.id);
        state.put("code", code);
        call.caller.send(state);
        otherDevices(from, "CALL2_STATE", new JSONObject().put("callId", call.id).put("code", code));
        if (code >= 400) {
            close(call);
        }
    }

    /**
     * The caller ending a call nobody answered cancels the invite on the callee's devices;
     * otherwise the other party is told the call ended, and a callee's other devices too.
     */
    synchronized void endCall(Connection from, ServicePacket packet) throws JSONException {
        Call call = calls.get(packet.getString("callId"));
        if (call == null) {
            return;
        }
        if (from == call.caller && call.answeredBy == null) {
            ServicePacket cancel = new ServicePacket(RequestType.VIDEO_ROOM_CALL_INVITE_CANCEL);
            cancel.put("callId", call.id);
            cancel.put("roomId", call.roomId);
            server.sendToUser(call.callee, cancel, null);
        } else {
            ServicePacket ended = new ServicePacket(RequestType.VIDEO_ROOM_END_CALL_FROM_SERVER);
            ended.put("callId", call.id);
            if (from == call.caller) {
                call.answeredBy.send(ended);
            } else {
                call.caller.send(ended);
                otherDevices(from, "CALL2_END", new JSONObject().put("callId", call.id));
            }
        }
        close(call);
    }

    /** Tells the sender's other devices what it did (CallStateSyncHandler). */
    private void otherDevices(Connection from, String type, JSONObject data) {
        ServicePacket sync = new ServicePacket(RequestType.MSG_FROM_OTHER_DEVICE);
        sync.put("type", type);
        sync.put("data", data);
        server.sendToUser(from.userId, sync, from);
    }

    /** The call is over: it and its room go, with every connection in the room. */
    private void close(Call call) {
        calls.remove(call.id);
        Room room = rooms.remove(call.roomId);
        if (room != null) {
            for (Pc pc : new ArrayList<>(room.pcs.values())) {
                pc.close();
            }
        }
    }
}
