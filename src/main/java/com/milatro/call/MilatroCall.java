/*
 * Holds one call's signaling state, status code and peer connection, and offers the actions an app
 * takes on a call. Requests go out as ServicePackets through the client's connection worker. Each
 * request gets an id from RequestRegistry, and the app's StatusListener waits under that id for
 * the reply. The client's maps link packets to the call: by request id until the server gives a
 * callId, then by callId, with queued SDP and candidates keyed by callId plus device id. release()
 * is the common end of hangup and reject, and it undoes what those maps and the stats task hold.
 */
package com.milatro.call;

import app.protocol.RequestType;
import app.protocol.ServicePacket;
import app.signaling.LocalStore;
import app.signaling.RequestRegistry;
import app.signaling.SignalingRequests;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import sdk.client.model.PendingMessage;
import sdk.core.media.CallPeerConnection;
import sdk.core.media.IceCandidateData;
import sdk.core.media.IceServer;
import sdk.core.media.SessionDescriptionInfo;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * A one-to-one call. An app makes one with new MilatroCall(client, null, from, to) and makeCall();
 * an incoming call reaches MilatroConnectionListener.onIncomingCall, and the app answers or rejects
 * it. The server's answers and pushes are applied by the CALL_* handlers, which report to the
 * MilatroCallListener.
 */
public class MilatroCall {

    public enum SignalingState {
        CALLING, RINGING, ANSWERED, BUSY, ENDED
    }

    public enum MediaState {
        CONNECTED, DISCONNECTED
    }

    public interface MilatroCallListener {
        /**
         * @param reason    the state's text, such as "Ringing" or "Ended"
         * @param sipCode   the SIP code for app-to-phone calls, otherwise -1
         * @param sipReason the SIP reason for app-to-phone calls, otherwise ""
         */
        void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(MilatroCall call, int code, String description);

        void onHandledOnAnotherDevice(MilatroCall call, SignalingState state, String description);

        void onMediaStateChange(MilatroCall call, MediaState state);

        void onRemoteStream(MilatroCall call);

        void onCallInfo(MilatroCall call, JSONObject info);
    }

    private final MilatroClient client;
    /**
     * Null for an outgoing call until setCallId runs. It is the key into the client's maps and the
     * prefix of every queued-signaling key.
     */
    private String callId;
    private final String from;
    private final String to;
    private String fromAlias = "";
    private String toAlias = "";
    private String customData = "";
    private SignalingState state;
    /**
     * SIP-style status set here: 200 once answered, 486 when rejected, 487 when hung up, and 1000
     * once ICE connects after a 200.
     */
    private int callStatus;
    private boolean videoCall;
    private boolean appToPhoneCall;
    private boolean phoneToAppCall;
    private boolean p2p;
    private boolean muted;
    private boolean outgoingCall = true;
    private boolean handledOnAnotherDevice;
    private boolean localSdpSet;
    private boolean remoteSdpSet;
    private String remoteDeviceId;
    private CallPeerConnection peerConnection;
    private MediaStream remoteStream;
    private MilatroCallListener listener;
    /**
     * Null until startStats runs; release cancels it.
     */
    private ScheduledFuture<?> statsTask;

    /**
     * A call with a callId (an incoming call) is known to the client under it from now on, so
     * the signaling handlers find it.
     *
     * @param callId the server's call id; null for a call the app makes, until the server gives one
     */
    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
        // An outgoing call has no callId yet, so makeCall registers it by request id instead.
        if (callId != null) {
            client.getCallsByStringId().put(callId, this);
        }
    }

    /**
     * Sends the CALL_START request. MakeCallHandler finds the call by the request id, gives it
     * the server's callId and starts its peer connection, which makes the offer.
     */
    public void makeCall() {
        int requestId = nextRequestId();
        // The call is registered before the packet is sent, so the reply cannot come before the
        // call can be found.
        client.getCallsById().put(requestId, this);
        ServicePacket packet = new ServicePacket(RequestType.CALL_START);
        packet.put("requestId", requestId);
        packet.put("fromNumber", from);
        packet.put("toNumber", to);
        // videoCall must already be set here; a later change does not reach the server.
        packet.put("video", videoCall);
        // When the client has no connection worker, send() drops the packet, and the call stays
        // registered under requestId.
        send(packet);
    }

    /**
     * Tells the caller that this device rings (180).
     */
    public void ringing(StatusListener callback) {
        sendCallState(180, callback);
    }

    /**
     * Answers an incoming call: its peer connection is built from the ICE servers of the
     * incoming-call packet and answers the caller's offer, now if it came already, otherwise when
     * it comes (CallSdpCandidateEventHandler). The 200 goes to the server.
     */
    public void answer(final StatusListener callback) {
        // The work runs on the client's executor, so answer returns before the peer connection
        // exists; the callback hears only the reply to the 200.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The incoming-call packet is kept in getOutgoingMessages under callId; its
                    // iceServers array holds objects with urls, username and credential.
                    JSONArray iceServersArr = (JSONArray) client.getOutgoingMessages().get(callId).get("iceServers");
                    LinkedList<IceServer> iceServers = new LinkedList<>();
                    for (int i = 0; i < iceServersArr.length(); i++) {
                        JSONObject jsonServer = iceServersArr.getJSONObject(i);
                        // A server entry missing any of the three keys throws JSONException, and
                        // the answer stops here, before ANSWERED or the 200.
                        iceServers.add(new IceServer(jsonServer.getString("urls"), jsonServer.getString("username"),
                                jsonServer.getString("credential")));
                    }
                    peerConnection = new CallPeerConnection(MilatroCall.this, iceServers, new AnswerListener());
                    peerConnection.start(false);
                    setState(SignalingState.ANSWERED);
                    setCallStatus(200);
                    sendCallState(200, callback);
                    // Queued signaling is keyed by callId followed by the caller's device id; for
                    // example, call "c1" and device "d2" give "c1d2".
                    String key = callId + remoteDeviceId;
                    // The offer is removed rather than read, so it is not applied a second time.
                    PendingMessage offer = client.getSignalingMessages().remove(key);
                    if (offer != null) {
                        peerConnection.applyRemoteDescription(MilatroCall.this, new JSONObject(offer.data));
                    }
                    // Stats for an incoming call start here and run until release cancels them.
                    startStats();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rejects an incoming call (486, Busy Here): the caller sees BUSY, and the user's other
     * devices stop ringing.
     */
    public void reject(StatusListener callback) {
        // The 486 goes out before release, while callId is still known to the client.
        sendCallState(486, callback);
        setState(SignalingState.BUSY);
        setCallStatus(486);
        // true: the call ends here, so it is forgotten by callId as well.
        release(true);
    }

    /**
     * Ends the call. Before the server has given a callId the status 487 is enough: MakeCallHandler
     * stops the server call when its reply comes.
     */
    public void hangup() {
        // The state and 487 are set before release, and release never clears getCallsById, so a
        // MakeCallHandler reply that arrives later still finds the call with status 487.
        setState(SignalingState.ENDED);
        setCallStatus(487);
        if (callId != null) {
            SignalingRequests.sendCallStop(client, callId);
        }
        release(true);
    }

    /**
     * A muted call sends no audio. The flag is kept for a peer connection made later.
     */
    public void mute(boolean mute) {
        muted = mute;
        if (peerConnection != null) {
            peerConnection.setMute(mute);
        }
    }

    public void hold(StatusListener callback) {
        // true asks for hold and false for unhold; the callback is found under the id that
        // register returns.
        SignalingRequests.sendHold(client, register(callback), callId, true);
    }

    public void unhold(StatusListener callback) {
        SignalingRequests.sendHold(client, register(callback), callId, false);
    }

    /**
     * @param dtmf the keys pressed, such as "1" or "*#"
     */
    public void sendDTMF(String dtmf, StatusListener callback) {
        ServicePacket packet = new ServicePacket(RequestType.CALL_DTMF);
        packet.put("requestId", register(callback));
        packet.put("callId", callId);
        packet.put("dtmf", dtmf);
        send(packet);
    }

    /**
     * Sends info to the other party, who gets it through onCallInfo.
     */
    public void sendCallInfo(JSONObject info, StatusListener callback) {
        // SignalingRequests.sendCallInfo takes the request id first, unlike sendCallState and
        // sendHold, which take the client first.
        SignalingRequests.sendCallInfo(register(callback), client, info, callId);
    }

    /**
     * Transfers the call to another user.
     */
    public void transferToUserId(String userId, StatusListener callback) {
        ServicePacket packet = new ServicePacket(RequestType.TRANSFER_CALL);
        packet.put("requestId", register(callback));
        packet.put("callId", callId);
        packet.put("userId", userId);
        send(packet);
    }

    /**
     * The last step of every end of the call: stats stop, the peer connection closes and what
     * the client still holds for the call goes. A call over (true) is also forgotten by its id; a
     * call that goes on on another device (false) stays known, so its later end still reaches
     * the listener.
     */
    public void release(boolean callOver) {
        if (statsTask != null) {
            // false lets a sample already running finish, so one more sample may still be stored
            // after release.
            statsTask.cancel(false);
        }
        if (peerConnection != null) {
            peerConnection.close();
        }
        if (callId != null) {
            // A null keep matches no key, so every queued SDP and candidate for the call is
            // dropped.
            dropSignaling(null);
            client.getOutgoingMessages().remove(callId);
            if (callOver) {
                client.getCallsByStringId().remove(callId);
            }
        }
    }

    /**
     * Called on the 200 of an outgoing call that is not peer to peer, after the answering
     * device's SDP and candidates were applied: what other devices of the callee sent can no
     * longer be used.
     */
    public void dropOtherDevicesSignaling() {
        // Only the answering device's key, callId followed by remoteDeviceId, survives.
        // remoteDeviceId must be set first; otherwise the kept key ends in "null" and everything
        // is dropped.
        dropSignaling(callId + remoteDeviceId);
    }

    /**
     * Samples the peer connection's counters every second into the LocalStore entry "stats",
     * [{callId: [{"<time ms>": {counters}}, ...]}, ...], which the next connect sends as the call
     * trace log. Runs from the answer until release.
     */
    public void startStats() {
        // The first sample comes one second after the start and then one every second, with the
        // executor doing the sampling.
        statsTask = client.getExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // getStats hands its report to a callback, and saveStats does the storing there.
                peerConnection.peerConnection.getStats(report -> saveStats(report));
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void saveStats(RTCStatsReport report) {
        try {
            JSONObject counters = new JSONObject();
            for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
                // Inbound audio counters get the prefix "call" and inbound video counters "video";
                // every other stats entry is skipped. An audio entry gives callBytesReceived,
                // callPacketsReceived and callPacketsLost.
                String prefix = entry.getKey().startsWith("RTCInboundRTPAudioStream") ? "call"
                        : entry.getKey().startsWith("RTCInboundRTPVideoStream") ? "video" : null;
                if (prefix != null) {
                    Map<String, Object> members = entry.getValue().getMembers();
                    // Two entries with the same prefix write the same keys, so the last one read
                    // wins.
                    counters.put(prefix + "BytesReceived", ((Number) members.get("bytesReceived")).longValue());
                    counters.put(prefix + "PacketsReceived", ((Number) members.get("packetsReceived")).longValue());
                    counters.put(prefix + "PacketsLost", ((Number) members.get("packetsLost")).longValue());
                }
            }
            JSONObject sample = new JSONObject();
            // The sample's only key is the wall-clock time in milliseconds;
            // CallTraceSuccessListener reads that key back to choose what to delete.
            sample.put(String.valueOf(System.currentTimeMillis()), counters);
            LocalStore store = LocalStore.getInstance(client.getContext());
            // This is the same lock CallTraceSuccessListener holds, so the read, append and write
            // cannot interleave with a trim after upload.
            synchronized (store) {
                String stored = store.get("stats");
                JSONArray calls = stored == null ? new JSONArray() : new JSONArray(stored);
                JSONArray samples = null;
                // The first object that holds this callId is used; a new object is appended only
                // when none holds it.
                for (int i = 0; i < calls.length(); i++) {
                    samples = calls.getJSONObject(i).optJSONArray(callId);
                    if (samples != null) {
                        break;
                    }
                }
                if (samples == null) {
                    samples = new JSONArray();
                    calls.put(new JSONObject().put(callId, samples));
                }
                // samples is the array held inside calls, not a copy, so appending to it changes
                // what calls.toString() writes.
                samples.put(sample);
                store.putString("stats", calls.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the SDP and candidates queued for this call (keyed by callId plus deviceId), except
     * under keep.
     */
    private void dropSignaling(String keep) {
        // Both maps hold per-device entries under callId followed by a device id; keep, when not
        // null, is the one key spared.
        client.getSignalingMessages().keySet().removeIf(key -> key.startsWith(callId) && !key.equals(keep));
        client.getPendingQueues().keySet().removeIf(key -> key.startsWith(callId) && !key.equals(keep));
    }

    private void sendCallState(int code, StatusListener callback) {
        SignalingRequests.sendCallState(client, register(callback), callId, code);
    }

    /**
     * A new request id, with the callback that CallStateResponseHandler, HoldCallResponse and the other
     * reply handlers find under it.
     */
    private int register(StatusListener callback) {
        // A null callback still takes an id, so the request goes out, but no listener waits for
        // its reply.
        int requestId = nextRequestId();
        if (callback != null) {
            RequestRegistry.statusListeners.put(requestId, callback);
        }
        return requestId;
    }

    private static int nextRequestId() {
        synchronized (RequestRegistry.requestLock) {
            // The increment happens inside the lock, so the first id in the process is 1 and no
            // two callers get the same id.
            return ++RequestRegistry.requestCounter;
        }
    }

    private void send(ServicePacket packet) {
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    private void sendSignaling(String type, JSONObject data) {
        ServicePacket packet = new ServicePacket(RequestType.CALL_SDP_CANDIDATE);
        // Signaling packets take a fresh id but register no callback, so nothing waits for their
        // replies.
        packet.put("requestId", nextRequestId());
        packet.put("callId", callId);
        packet.put("type", type);
        packet.put("data", data);
        send(packet);
    }

    /**
     * The callee's side of what MakeCallHandler does for the caller: local SDP and candidates go
     * to the server, ICE CONNECTED after the 200 makes the status 1000, and the media state and
     * remote stream reach the listener.
     */
    private class AnswerListener implements CallPeerConnection.PeerConnectionListener {
        @Override
        public void onSessionDescription(SessionDescriptionInfo localInfo) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdp", localInfo.sdp);
                // The type is sent as the enum constant's name in lower case.
                data.put("type", localInfo.type.name().toLowerCase());
                sendSignaling("sdp", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceCandidate(IceCandidateData iceCandidate) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdpMid", iceCandidate.sdpMid);
                data.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                // The candidate text, iceCandidate.sdp, is sent under the key "candidate".
                data.put("candidate", iceCandidate.sdp);
                sendSignaling("candidate", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceStateChange(String userId, IceState newState) {
            // Only a 200 becomes 1000, so a later reconnect, or ICE connecting while the status is
            // something else, leaves the status alone.
            if (newState == IceState.CONNECTED && callStatus == 200) {
                callStatus = 1000;
            }
            if (listener != null) {
                // Every ICE state other than CONNECTED is reported as DISCONNECTED.
                listener.onMediaStateChange(MilatroCall.this,
                        newState == IceState.CONNECTED ? MediaState.CONNECTED : MediaState.DISCONNECTED);
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // The stream is stored before the listener hears of it, so getRemoteStream already
            // returns it inside onRemoteStream.
            remoteStream = stream;
            if (listener != null) {
                listener.onRemoteStream(MilatroCall.this);
            }
        }
    }

    public MilatroClient getClient() {
        return client;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * Only changes the field; unlike the constructor, it does not put the call in
     * getCallsByStringId.
     */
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

    public SignalingState getState() {
        return state;
    }

    public void setState(SignalingState state) {
        this.state = state;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    /**
     * Set before makeCall, a video call sends the camera too.
     */
    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isAppToPhoneCall() {
        return appToPhoneCall;
    }

    public void setAppToPhoneCall(boolean appToPhoneCall) {
        this.appToPhoneCall = appToPhoneCall;
    }

    public boolean isPhoneToAppCall() {
        return phoneToAppCall;
    }

    public void setPhoneToAppCall(boolean phoneToAppCall) {
        this.phoneToAppCall = phoneToAppCall;
    }

    public boolean isP2P() {
        return p2p;
    }

    public void setP2P(boolean p2p) {
        this.p2p = p2p;
    }

    public boolean isMute() {
        return muted;
    }

    public boolean isOutgoingCall() {
        return outgoingCall;
    }

    public void setOutgoingCall(boolean outgoingCall) {
        this.outgoingCall = outgoingCall;
    }

    public boolean isHandledOnAnotherDevice() {
        return handledOnAnotherDevice;
    }

    public void setHandledOnAnotherDevice(boolean handledOnAnotherDevice) {
        this.handledOnAnotherDevice = handledOnAnotherDevice;
    }

    public boolean isLocalSdpSet() {
        return localSdpSet;
    }

    public void setLocalSdpSet(boolean localSdpSet) {
        this.localSdpSet = localSdpSet;
    }

    public boolean isRemoteSdpSet() {
        return remoteSdpSet;
    }

    public void setRemoteSdpSet(boolean remoteSdpSet) {
        this.remoteSdpSet = remoteSdpSet;
    }

    /**
     * The device at the other end: the caller's for an incoming call, the answering one for an
     * outgoing call.
     */
    public String getRemoteDeviceId() {
        return remoteDeviceId;
    }

    public void setRemoteDeviceId(String remoteDeviceId) {
        this.remoteDeviceId = remoteDeviceId;
    }

    /**
     * True once the call has its peer connection: for an incoming call, from the answer on.
     */
    public boolean isPeerConnectionReady() {
        return peerConnection != null;
    }

    public CallPeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(CallPeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public MediaStream getRemoteStream() {
        return remoteStream;
    }

    public void setRemoteStream(MediaStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    public MilatroCallListener getListener() {
        return listener;
    }

    /**
     * Until a listener is set, the answer side's media and stream events reach no one.
     */
    public void setListener(MilatroCallListener listener) {
        this.listener = listener;
    }
}
