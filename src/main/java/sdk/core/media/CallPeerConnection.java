/*
 * Wraps one WebRTC PeerConnection for a call. start builds it with the local media,
 * LocalSdpObserver sets each created offer or answer locally, and applyRemoteDescription sets the
 * other side's. addQueuedCandidates drains the remote candidates once both descriptions are set.
 * WebRTC callbacks arrive on WebRTC's own threads and are moved onto the client's executor through
 * runOnExecutor before they touch the call or the listener. The call's localSdpSet and
 * remoteSdpSet flags decide when candidates may be applied, and close releases the camera, the
 * capture helper and the connection.
 */
package sdk.core.media;

import app.webrtc.WebRtcFactory;

import android.content.Context;

import com.milatro.call.MilatroCall;

import sdk.client.model.PendingMessage;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

/**
 * The peer connection of one MilatroCall. The caller's side makes the offer; the other side
 * answers the offer it is given through applyRemoteDescription. Local descriptions, candidates,
 * ICE state and the remote stream go to the PeerConnectionListener. Every WebRTC callback is
 * handed to the client's executor, so it runs in order with the signaling handlers.
 */
public class CallPeerConnection {

    public interface PeerConnectionListener {
        enum IceState {
            CONNECTED, DISCONNECTED
        }

        void onSessionDescription(SessionDescriptionInfo localInfo);

        void onIceCandidate(IceCandidateData iceCandidate);

        /**
         * @param userId the other party of the call
         */
        void onIceStateChange(String userId, IceState newState);

        void onAddStream(MediaStream remoteStream);
    }

    public final MilatroCall call;
    /**
     * The SDK's own server entries; start converts them with getIceServers.
     */
    public final LinkedList<IceServer> iceServers;
    public final PeerConnectionListener listener;
    /**
     * Set by start; applyRemoteDescription and addRemoteCandidate use it without a check, so they
     * need start to have run first.
     */
    public PeerConnection peerConnection;
    public AudioTrack localAudioTrack;
    public VideoCapturer videoCapturer;
    public SurfaceTextureHelper surfaceTextureHelper;
    /** True once ICE reported CONNECTED, until it reports DISCONNECTED. */
    public boolean iceConnected;

    public CallPeerConnection(MilatroCall call, LinkedList<IceServer> iceServers, PeerConnectionListener listener) {
        this.call = call;
        this.iceServers = iceServers;
        this.listener = listener;
    }

    /**
     * Builds the peer connection with the local audio (and camera, for a video call). The
     * initiator makes the offer at once; the other side waits for the remote offer.
     */
    public void start(boolean initiator) {
        Context context = call.getClient().getContext();
        WebRtcFactory webRtcFactory = WebRtcFactory.getInstance(context);
        PeerConnectionFactory factory = WebRtcFactory.factory;
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(getIceServers(iceServers));
        // Uses balanced bundling, mandatory RTCP multiplexing, continual gathering and no TCP
        // candidates. Continual gathering keeps producing local candidates after network changes,
        // each reported through onIceCandidate.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        peerConnection = webRtcFactory.createPeerConnection(rtcConfig, new Observer());

        // The time suffix gives each stream and track a new id on every call of start.
        MediaStream localStream = factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        localAudioTrack = factory.createAudioTrack("ARDAMSa0" + System.currentTimeMillis(), factory.createAudioSource(new MediaConstraints()));
        // The track starts disabled if the call was already muted before the connection existed.
        localAudioTrack.setEnabled(!call.isMute());
        localStream.addTrack(localAudioTrack);
        if (call.isVideoCall()) {
            videoCapturer = createVideoCapturer(context);
            VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", WebRtcFactory.eglBaseContext);
            videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
            // Requests 800 by 480 at 30 frames per second; the camera may use the nearest format
            // it supports.
            videoCapturer.startCapture(800, 480, 30);
            localStream.addTrack(factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource));
        }
        peerConnection.addStream(localStream);
        if (initiator) {
            // The answering side creates nothing here; its answer is made in
            // applyRemoteDescription once the offer is set.
            peerConnection.createOffer(new LocalSdpObserver(), sdpConstraints());
        }
    }

    /**
     * Sets the remote description {"type", "sdp"}. Once it is set, the call is marked and a remote
     * offer is answered.
     */
    public void applyRemoteDescription(final MilatroCall call, JSONObject data) throws JSONException {
        // The JSON type is upper-cased to match the enum: "offer" becomes OFFER and "answer"
        // becomes ANSWER, and any other text makes valueOf throw IllegalArgumentException.
        final SessionDescription.Type type = SessionDescription.Type.valueOf(data.getString("type").toUpperCase());
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
            }

            @Override
            public void onSetSuccess() {
                runOnExecutor(() -> {
                    // Marked on the executor, in order with the other signaling work that reads
                    // the flag.
                    call.setRemoteSdpSet(true);
                    if (type == SessionDescription.Type.OFFER) {
                        // A remote offer needs an answer, while a remote answer completes a
                        // negotiation this side started.
                        peerConnection.createAnswer(new LocalSdpObserver(), sdpConstraints());
                    }
                    // Drains only if the local description is set too.
                    addQueuedCandidates();
                });
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
            }
        }, new SessionDescription(type, data.getString("sdp")));
    }

    /**
     * Adds a remote candidate {"sdpMid", "sdpMLineIndex", "candidate"}.
     */
    public void addRemoteCandidate(JSONObject data) throws JSONException {
        // The three JSON fields become the candidate's mid, m-line index and SDP line; a missing
        // field throws JSONException before anything is added.
        peerConnection.addIceCandidate(new IceCandidate(data.getString("sdpMid"), data.getInt("sdpMLineIndex"), data.getString("candidate")));
    }

    /**
     * Marks the call's descriptions as set or not, as when a new negotiation begins.
     */
    public void setSdpState(boolean localSdpSet, boolean remoteSdpSet) {
        // Clearing either flag stops addQueuedCandidates from draining until both are set again.
        call.setLocalSdpSet(localSdpSet);
        call.setRemoteSdpSet(remoteSdpSet);
    }

    /**
     * A muted call sends no audio: its local audio track is disabled.
     */
    public void setMute(boolean mute) {
        if (localAudioTrack != null) {
            // The track stays in the stream; disabling it stops its audio without renegotiating.
            localAudioTrack.setEnabled(!mute);
        }
    }

    /**
     * Stops the camera and disposes the peer connection.
     */
    public void close() {
        // Each part is checked for null, so close also works for an audio call, where no capturer
        // or helper was made, and before start.
        if (videoCapturer != null) {
            videoCapturer.dispose();
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
        }
        if (peerConnection != null) {
            peerConnection.dispose();
        }
    }

    /**
     * The front camera if there is one, otherwise the first camera.
     */
    public static VideoCapturer createVideoCapturer(Context context) {
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        String[] deviceNames = enumerator.getDeviceNames();
        // Device names are scanned in the enumerator's order, and the first front-facing camera
        // wins.
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null);
            }
        }
        return enumerator.createCapturer(deviceNames[0], null);
    }

    /**
     * The SDK's ICE servers as WebRTC's PeerConnection.IceServer entries.
     */
    public static LinkedList<PeerConnection.IceServer> getIceServers(LinkedList<IceServer> servers) {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        // A null list yields an empty one, so WebRTC gets no ICE servers rather than a null.
        if (servers != null) {
            for (IceServer server : servers) {
                iceServers.add(PeerConnection.IceServer.builder(server.url)
                        .setUsername(server.username)
                        .setPassword(server.password)
                        .createIceServer());
            }
        }
        return iceServers;
    }

    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // For an audio call this is "false", so the offer or answer asks for audio only.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(call.isVideoCall())));
        return constraints;
    }

    /**
     * Remote candidates wait in the client's queue of this call and its remote device until both
     * descriptions are set; WebRTC drops a candidate that comes before the remote description.
     */
    private void addQueuedCandidates() {
        if (!call.isLocalSdpSet() || !call.isRemoteSdpSet()) {
            return;
        }
        // The key joins the call id and remote device id as strings; for example, call "c1" with
        // device "d2" uses "c1d2".
        LinkedBlockingQueue<PendingMessage> queue = call.getClient().getPendingQueues().get(call.getCallId() + call.getRemoteDeviceId());
        if (queue != null) {
            PendingMessage message;
            // poll takes one entry at a time without blocking, and the loop ends as soon as the
            // queue is empty.
            while ((message = queue.poll()) != null) {
                try {
                    addRemoteCandidate(new JSONObject(message.data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void runOnExecutor(Runnable task) {
        call.getClient().getExecutor().execute(task);
    }

    /**
     * Sets the offer or answer it creates as the local description, then reports it.
     */
    private class LocalSdpObserver implements SdpObserver {
        /**
         * Kept because onSetSuccess receives no description yet must report the one just set.
         */
        private SessionDescription local;

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            local = sessionDescription;
            // This observer is passed again so that the result of the set comes back to
            // onSetSuccess below.
            peerConnection.setLocalDescription(this, sessionDescription);
        }

        @Override
        public void onSetSuccess() {
            runOnExecutor(() -> {
                // For the caller, the offer is set first and this drain does nothing; the answer's
                // remote set drains later. For the answerer, the remote offer is already set, so
                // this drain applies the waiting candidates.
                call.setLocalSdpSet(true);
                listener.onSessionDescription(new SessionDescriptionInfo(
                        SessionDescriptionInfo.SdpType.valueOf(local.type.name()), local.description));
                addQueuedCandidates();
            });
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    }

    private class Observer implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // Only CONNECTED and DISCONNECTED are reported.
            final PeerConnectionListener.IceState state;
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                state = PeerConnectionListener.IceState.CONNECTED;
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                state = PeerConnectionListener.IceState.DISCONNECTED;
            } else {
                return;
            }
            runOnExecutor(() -> {
                // Updated on the executor together with the report, so code there sees the flag
                // and the event in order.
                iceConnected = state == PeerConnectionListener.IceState.CONNECTED;
                // The other party is the callee for an outgoing call and the caller for an
                // incoming one.
                listener.onIceStateChange(call.isOutgoingCall() ? call.getTo() : call.getFrom(), state);
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Each gathered local candidate is reported at once; with continual gathering this can
            // go on for the whole call.
            runOnExecutor(() -> listener.onIceCandidate(new IceCandidateData(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)));
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            // The remote stream is passed on as WebRTC delivered it.
            runOnExecutor(() -> listener.onAddStream(stream));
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
}
