/*
 * Holds one room-based call's identity, signaling state and media, and sends its signaling through
 * the client. makeCall and sendCallState each draw a request id from the shared RequestRegistry
 * counter. makeCall stores the call under that id in the client's numeric map, while sendCallState
 * stores the caller's StatusListener under it. The client's string map, keyed by callId, is filled
 * by the constructor for incoming calls and emptied by release, which reject and hangup both end
 * with. Track work (republishing and stats) is queued on the client's executor and reads the room
 * and track fields when it runs, not when it is called.
 */
package com.milatro.call;

import app.protocol.RequestType;
import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.signaling.SignalingRequests;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import java.math.BigInteger;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * A call carried by a video room: the server gives the call a room and a room token, both parties
 * join that room, publish their own track and subscribe to the other's. The caller creates the call
 * and runs makeCall; the callee gets it from MilatroConnectionListener.onIncomingCall2 and answers
 * or rejects it. Either side ends it with hangup.
 */
public class MilatroCall2 {
    /**
     * Source of the call maps, the connection worker, the executor and the context that the
     * methods here use.
     */
    public MilatroClient client;
    public MilatroCallListener listener;
    /**
     * Null until set; hangup, release and republishLocalTrack each check it before use.
     */
    public MilatroRoom room;
    /**
     * The track this side publishes in the room.
     */
    public MilatroVideoTrack localVideoTrack;
    /**
     * The other side's track shown as the call's remote stream.
     */
    public MilatroVideoTrack remoteVideoTrack;
    public boolean muted;

    /**
     * Null for an outgoing call until setCallId is called; until then release has no string-map
     * entry to remove, and hangup sends the value as it stands.
     */
    public String callId;
    public String from;
    public String to;
    public String fromAlias;
    public String toAlias;
    public String customData;
    public String roomId;
    public String roomToken;
    public boolean videoCall;
    /**
     * Set to true only by makeCall and never cleared here, so it stays false on the callee's side.
     */
    public boolean outgoingCall;
    public boolean handledOnAnotherDevice;
    /**
     * Null until set; answer sets ANSWERED itself, and every other value comes through setState.
     */
    public SignalingState state;
    /**
     * Zero until setCallStatus is first called.
     */
    public int callStatus;

    /**
     * An incoming call (callId given) is kept by the client under its id from here on, so a repeated
     * invite is dropped and the call's later packets find it. An outgoing call is created with a
     * null callId and kept once the server has given it one.
     */
    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        if (callId != null) {
            // Map.put replaces any call already stored under the same id, so a second call built
            // with that id takes the first one's place.
            client.getCalls2ByStringId().put(callId, this);
        }
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomToken() {
        return roomToken;
    }

    public void setRoomToken(String roomToken) {
        this.roomToken = roomToken;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isOutgoingCall() {
        return outgoingCall;
    }

    public void setHandledOnAnotherDevice(boolean handledOnAnotherDevice) {
        this.handledOnAnotherDevice = handledOnAnotherDevice;
    }

    public SignalingState getState() {
        return state;
    }

    public void setState(SignalingState state) {
        this.state = state;
    }

    /**
     * The last signaling code reported for the call (180, 200, 486, ...), 487 once it ended.
     */
    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public MilatroCallListener getListener() {
        return listener;
    }

    public void setListener(MilatroCallListener listener) {
        this.listener = listener;
    }

    public MilatroRoom getVideoRoom() {
        return room;
    }

    public void setVideoRoom(MilatroRoom room) {
        this.room = room;
    }

    public MilatroVideoTrack getLocalTrack() {
        return localVideoTrack;
    }

    public void setLocalTrack(MilatroVideoTrack localVideoTrack) {
        this.localVideoTrack = localVideoTrack;
    }

    public MilatroVideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }

    public void setRemoteVideoTrack(MilatroVideoTrack remoteVideoTrack) {
        this.remoteVideoTrack = remoteVideoTrack;
    }

    /**
     * Asks the server for a call from this call's from to its to. The reply (CallCreateHandler)
     * gives the call its id, room and room token and joins the room; a refusal reaches
     * listener.onError with the server's code.
     */
    public void makeCall() {
        outgoingCall = true;
        int requestId;
        // The counter is static and shared with every other request, so it is incremented under
        // its lock and no two requests get the same id; with the counter at 7, this request gets
        // 8.
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        // The call has no callId yet, so it is stored under this request id, the same value the
        // packet carries, and not in the string map.
        client.getCalls2ById().put(requestId, this);
        ServicePacket packet = new ServicePacket(RequestType.VIDEO_ROOM_MAKE_CALL);
        packet.put("requestId", requestId);
        packet.put("fromNumber", from);
        packet.put("toNumber", to);
        packet.put("video", videoCall);
        packet.put("fromAlias", fromAlias);
        packet.put("toAlias", toAlias);
        packet.put("customDataFromYourServer", customData);
        // The packet leaves only while the client has a connection worker; otherwise nothing is
        // sent and the call stays in the numeric map.
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    /**
     * Tells the caller that this device is ringing (180).
     */
    public void ringing(StatusListener statusListener) {
        sendCallState(180, statusListener);
    }

    /**
     * Tells the caller that the call is answered (200) and joins the call's room. The state is
     * ANSWERED before the room is joined, so the caller's tracks that arrive later are subscribed.
     */
    public void answer(StatusListener statusListener) {
        sendCallState(200, statusListener);
        state = SignalingState.ANSWERED;
        MilatroVideo.joinVideoRoom(client, this);
    }

    /**
     * Tells the caller that the call is refused (486) and drops it here.
     */
    public void reject(StatusListener statusListener) {
        sendCallState(486, statusListener);
        // release runs as soon as the 486 request has been handed to SignalingRequests, without
        // waiting for statusListener to be told the outcome.
        release();
    }

    /**
     * Ends the call for both sides: the server tells the other side, and this side leaves the room
     * it joined and drops the call.
     */
    public void hangup() {
        // The end request goes out before the room is left, using callId as it stands.
        SignalingRequests.sendVideoRoomEndCall(client, callId);
        if (room != null) {
            room.leave(true, new IgnoredResult());
        }
        // release runs even when there was no room, so a call ended before joining is still
        // removed from the client's map.
        release();
    }

    /**
     * Turns the microphone of the local track off or on. The flag stays with the call, so a track
     * published later in its place (republishLocalTrack) keeps it.
     */
    public void mute(boolean mute) {
        muted = mute;
        // Without a local track, only the flag changes.
        if (localVideoTrack != null) {
            localVideoTrack.mute(mute);
        }
    }

    /**
     * Publishes a new camera and microphone track in place of the call's local track (for example
     * to turn an audio call into a video call, or to come back from a screen share). Runs on the
     * client's executor; listener.onLocalStream follows the publish. Nothing happens while the call
     * has no room.
     */
    public void republishLocalTrack() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The room is read when the task runs, so a room set after republishLocalTrack was
                // called is still used.
                if (room != null) {
                    // Drop the previously published local track before publishing a new one
                    if (localVideoTrack != null) {
                        // The unpublish result is neither used nor awaited; the new track is
                        // created and published straight after.
                        room.unpublish(localVideoTrack, new StatusListener() {
                            @Override
                            public void onSuccess() {
                            }
                        });
                    }
                    // Audio and video are always on and screen off here, whatever videoCall holds.
                    final MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                    options.audio(true);
                    options.video(true);
                    options.screen(false);
                    // The field points at the new track before publish starts, so getLocalTrack
                    // returns it even when publishing then fails.
                    localVideoTrack = MilatroVideo.createLocalVideoTrack(client.getContext(), options);
                    // The new track takes the call's current mute flag before publishing, so a muted call
                    // stays muted after the swap.
                    localVideoTrack.mute(muted);
                    room.publish(localVideoTrack, new StatusListener() {
                        @Override
                        public void onSuccess() {
                            // With no listener attached, the result is dropped.
                            if (listener != null) {
                                listener.onLocalStream(MilatroCall2.this);
                            }
                        }

                        @Override
                        public void onError(final MilatroError milatroError) {
                            if (listener != null) {
                                // -1 is the local code for a failed publish; the MilatroError from
                                // the room is not passed on.
                                listener.onError(MilatroCall2.this, -1, "Can not publish the local video track");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the received bytes and packets of the remote stream. Runs on the client's executor;
     * nothing is reported while the call has no remote track.
     */
    public void getStats(CallStatsListener statsListener) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                PeerConnection peerConnection;
                // The peer connection is taken from the remote track at run time; if it is
                // missing, statsListener is never called.
                if (remoteVideoTrack != null && (peerConnection = remoteVideoTrack.getPeerConnection()) != null) {
                    peerConnection.getStats(new RTCStatsCollectorCallback() {
                        @Override
                        public void onStatsDelivered(final RTCStatsReport rtcStatsReport) {
                            // Without a stats map the listener is never called.
                            if (rtcStatsReport.getStatsMap() == null) {
                                return;
                            }
                            final MilatroCallStats stats = new MilatroCallStats();
                            // The timestamp is taken from the local clock when the stats arrive, not from the report.
                            stats.timeStamp = System.currentTimeMillis();
                            for (final Map.Entry<String, RTCStats> entry : rtcStatsReport.getStatsMap().entrySet()) {
                                // If several entries share a prefix, the last one iterated overwrites the earlier
                                // values.
                                if (entry.getKey().startsWith("RTCInboundRTPAudioStream")) {
                                    // The byte count arrives as a BigInteger and the packet count as a Long. intValue
                                    // keeps only their low 32 bits.
                                    stats.callBytesReceived = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).intValue();
                                    stats.callPacketsReceived = ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                                    // packetsLost is cast straight to Integer, with no narrowing
                                    // step.
                                    stats.callPacketsLost = (Integer) entry.getValue().getMembers().get("packetsLost");
                                }
                                if (entry.getKey().startsWith("RTCInboundRTPVideoStream")) {
                                    stats.videoBytesReceived = ((BigInteger) entry.getValue().getMembers().get("bytesReceived")).intValue();
                                    stats.videoPacketsReceived = ((Long) entry.getValue().getMembers().get("packetsReceived")).intValue();
                                    stats.videoPacketsLost = (Integer) entry.getValue().getMembers().get("packetsLost");
                                }
                            }
                            // Called once per report even when no inbound entry matched; the
                            // counters then stay 0.
                            statsListener.onCallStats(stats);
                        }
                    });
                }
            }
        });
    }

    /**
     * The last step of every way a call ends here (ended, refused, answered or refused on another
     * device): the client forgets the call, and the media of the room it joined is released.
     */
    public void release() {
        // An outgoing call that never got an id has nothing in the string map to remove.
        if (callId != null) {
            client.getCalls2ByStringId().remove(callId);
        }
        if (room != null) {
            // The room field itself is kept, so getVideoRoom still returns the room after release.
            MilatroVideo.release(room);
        }
    }

    /**
     * Draws a fresh request id the way makeCall does and stores statusListener under it before
     * sending, so the listener is in place before the code for callId goes out.
     */
    private void sendCallState(int code, StatusListener statusListener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, statusListener);
        SignalingRequests.sendVideoRoomCallState(client, requestId, callId, code);
    }

    /**
     * The room is left without waiting on the result.
     */
    private static class IgnoredResult extends StatusListener {
        @Override
        public void onSuccess() {
        }
    }

    public enum SignalingState {
        CALLING, RINGING, ANSWERED, BUSY, ENDED
    }

    public enum MediaState {
        CONNECTED, DISCONNECTED
    }

    public interface MilatroCallListener {
        /**
         * @param reason    "Calling", "Ringing", "Starting", "Busy Here" or "Ended"
         * @param sipCode   -1 for room calls
         * @param sipReason "" for room calls
         */
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);

        /**
         * Called by this class only when republishing fails, with code -1.
         */
        void onError(MilatroCall2 call, int code, String message);

        void onHandledOnAnotherDevice(MilatroCall2 call, SignalingState state, String reason);

        void onMediaStateChange(MilatroCall2 call, MediaState state);

        /**
         * The local track is published: getLocalTrack() can be rendered.
         */
        void onLocalStream(MilatroCall2 call);

        /**
         * The other side's track has media: getRemoteVideoTrack() can be rendered.
         */
        void onRemoteStream(MilatroCall2 call);

        void onCallInfo(MilatroCall2 call, JSONObject info);

        /**
         * Another track of the other side (a screen share, a second camera) has media.
         */
        void onVideoTrackAdded(MilatroVideoTrack track);

        void onVideoTrackRemoved(MilatroVideoTrack track);
    }

    public interface CallStatsListener {
        void onCallStats(MilatroCallStats stats);
    }

    /**
     * Received counters of the remote stream's audio (call*) and video (video*).
     */
    public static class MilatroCallStats {
        /**
         * Milliseconds since the epoch.
         */
        public long timeStamp;
        public int callBytesReceived;
        public int callPacketsReceived;
        public int callPacketsLost;
        public int videoBytesReceived;
        public int videoPacketsReceived;
        public int videoPacketsLost;
    }
}
