// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One peer connection. Each call is queued on the factory's signaling thread, which alone touches
 * the state below and makes every observer call (no lock is held while one runs). Descriptions
 * are SDP text with one m= section per media kind; after the first local description, host
 * candidates for its sections are reported; once both descriptions are set ICE goes CHECKING,
 * then CONNECTED; the media the remote side sends is reported as one stream, and after CONNECTED
 * stats count its packets from the time since connection.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum BundlePolicy { BALANCED }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum TcpCandidatePolicy { DISABLED }

    /** A STUN or TURN server. Only host candidates are gathered here, so none is contacted. */
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    /** Defaults as in WebRTC; TCP candidates are gathered and gathering completes unless set. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public TcpCandidatePolicy tcpCandidatePolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        /** Not called here: remote media is reported through onAddStream. */
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /** One m= section as read from SDP text. */
    private static class Media {
        String kind;
        String mid;
        String direction = "sendrecv";
        String streamId;
        String trackId;
        long ssrc;
        boolean rtcpMux;

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static final AtomicInteger nextPort = new AtomicInteger(50000);

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final String pwd = UUID.randomUUID().toString().replace("-", "");
    private final String ufrag = pwd.substring(24, 28);
    private final long sessionId = Long.parseLong(pwd.substring(0, 15), 16);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private List<Media> remoteMedia = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean gathering;
    private MediaStream remoteStream;
    private long connectedAt;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    /**
     * Always returns true here, and the stream is added later on the signaling thread; WebRTC adds
     * it at once and returns whether that worked.
     */
    public boolean addStream(MediaStream stream) {
        factory.post(0, () -> localStreams.add(stream));
        return true;
    }

    /**
     * One section per kind that has a local track or that OfferToReceiveAudio/Video asks to
     * receive (when absent, a kind is received if it is sent).
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(0, () -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer failed because the PeerConnection is closed.");
                return;
            }
            List<String> mids = new ArrayList<>();
            StringBuilder sections = new StringBuilder();
            for (String kind : new String[] {"audio", "video"}) {
                MediaStream stream = localStream(kind);
                boolean receive = stream != null;
                for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                    if (pair.getKey().equalsIgnoreCase("OfferToReceive" + kind)) {
                        receive = Boolean.parseBoolean(pair.getValue());
                    }
                }
                if (stream != null || receive) {
                    mids.add(String.valueOf(mids.size()));
                    section(sections, kind, mids.get(mids.size() - 1), stream, receive, true);
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, description(mids, sections)));
        });
    }

    /**
     * Mirrors the remote offer's sections: each sends the local track of its kind if the offer
     * receives that kind, and receives if the offer sends it.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(0, () -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
                return;
            }
            List<String> mids = new ArrayList<>();
            StringBuilder sections = new StringBuilder();
            for (Media media : remoteMedia) {
                mids.add(media.mid);
                section(sections, media.kind, media.mid, media.receives() ? localStream(media.kind) : null, media.sends(), false);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, description(mids, sections)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(0, () -> apply(sdpObserver, sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(0, () -> apply(sdpObserver, sdp, false));
    }

    /** Kept once a remote description is set; before that WebRTC refuses the candidate. */
    public void addIceCandidate(IceCandidate candidate) {
        // A candidate that arrives before the remote description is dropped without notice. Kept
        // candidates only feed getStats and never affect ICE here.
        factory.post(0, () -> {
            if (remoteDescription != null) {
                remoteCandidates.add(candidate);
            }
        });
    }

    /**
     * Reports an "RTCInboundRTP{Audio,Video}Stream_<ssrc>" entry per media the remote side sends
     * (bytesReceived, packetsReceived, packetsLost), once connected, and an "RTCIceCandidate_"
     * entry per remote candidate added.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        factory.post(0, () -> {
            Map<String, RTCStats> stats = new HashMap<>();
            long elapsed = System.currentTimeMillis() - connectedAt;
            for (Media media : remoteMedia) {
                if (iceState == IceConnectionState.CONNECTED && media.sends()) {
                    // About 50 audio packets of 80 bytes and 90 video packets of 1100 bytes a second.
                    boolean audio = media.kind.equals("audio");
                    // The counts are made up from the time since CONNECTED; WebRTC counts real
                    // traffic. For 1000 ms, audio gives 1000 / 20 = 50 packets, 4000 bytes and 0
                    // lost. Video gives 1000 / 11 = 90 packets, 99000 bytes and 0 lost.
                    long packets = elapsed / (audio ? 20 : 11);
                    Map<String, Object> members = new HashMap<>();
                    members.put("bytesReceived", BigInteger.valueOf(packets * (audio ? 80 : 1100)));
                    members.put("packetsReceived", packets);
                    members.put("packetsLost", (int) (packets / 200));
                    stats.put((audio ? "RTCInboundRTPAudioStream_" : "RTCInboundRTPVideoStream_") + media.ssrc, new RTCStats(members));
                }
            }
            for (int i = 0; i < remoteCandidates.size(); i++) {
                // candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type>
                String[] fields = remoteCandidates.get(i).sdp.split(" ");
                if (fields.length > 7) {
                    Map<String, Object> members = new HashMap<>();
                    members.put("protocol", fields[2]);
                    members.put("address", fields[4]);
                    members.put("port", Integer.valueOf(fields[5]));
                    members.put("candidateType", fields[7]);
                    stats.put("RTCIceCandidate_remote" + i, new RTCStats(members));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void dispose() {
        factory.post(0, () -> {
            if (signalingState != SignalingState.CLOSED) {
                signalingState = SignalingState.CLOSED;
                observer.onSignalingChange(signalingState);
                setIceState(IceConnectionState.CLOSED);
            }
        });
    }

    /** Checks a description against the offer/answer state machine, keeps it and goes on. */
    private void apply(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        SessionDescription.Type type = sdp.type;
        SignalingState from = signalingState;
        SignalingState next = SignalingState.STABLE;
        boolean allowed;
        if (type == SessionDescription.Type.OFFER) {
            next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            allowed = from == SignalingState.STABLE || from == next;
        } else {
            if (type == SessionDescription.Type.PRANSWER) {
                next = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
            }
            allowed = local ? from == SignalingState.HAVE_REMOTE_OFFER || from == SignalingState.HAVE_LOCAL_PRANSWER
                    : from == SignalingState.HAVE_LOCAL_OFFER || from == SignalingState.HAVE_REMOTE_PRANSWER;
        }
        List<Media> media = parse(sdp.description);
        String error = null;
        // Only the v= prefix, the signaling state and rtcp-mux are checked here; WebRTC parses the
        // whole description and rejects much more.
        if (!sdp.description.startsWith("v=")) {
            error = "Failed to parse SessionDescription.";
        } else if (!allowed) {
            error = "Called in wrong state: " + from;
        } else if (config.rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE && media.stream().anyMatch(m -> !m.rtcpMux)) {
            error = "rtcp-mux must be enabled when it is required.";
        }
        if (error != null) {
            sdpObserver.onSetFailure("Failed to set " + (local ? "local " : "remote ") + type.name().toLowerCase() + " sdp: " + error);
            return;
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
            remoteMedia = media;
        }
        if (next != from) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
        // The remote stream is reported once, for the first remote description that sends media;
        // onRemoveStream is never called here.
        if (!local && remoteStream == null) {
            addRemoteStream(media);
        }
        sdpObserver.onSetSuccess();
        if (local && !gathering) {
            gathering = true;
            factory.post(20, () -> gather(media));
        }
        if (localDescription != null && remoteDescription != null && iceState == IceConnectionState.NEW) {
            setIceState(IceConnectionState.CHECKING);
            // CONNECTED follows 50 ms later whatever candidates were exchanged; no connectivity
            // check is made here, unlike WebRTC.
            factory.post(50, () -> {
                if (iceState == IceConnectionState.CHECKING) {
                    connectedAt = System.currentTimeMillis();
                    setIceState(IceConnectionState.CONNECTED);
                }
            });
        }
    }

    /** Tracks of the sections the remote side sends, in the stream its msid names. */
    private void addRemoteStream(List<Media> media) {
        MediaStream stream = null;
        for (Media m : media) {
            if (m.sends()) {
                if (stream == null) {
                    stream = new MediaStream(m.streamId != null ? m.streamId : "default");
                }
                String trackId = m.trackId != null ? m.trackId : m.kind + m.mid;
                if (m.kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(trackId));
                } else {
                    stream.addTrack(new VideoTrack(trackId));
                }
            }
        }
        if (stream != null) {
            remoteStream = stream;
            observer.onAddStream(stream);
        }
    }

    /** One UDP host candidate per section on loopback, plus a TCP one unless TCP is disabled. */
    private void gather(List<Media> media) {
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (int i = 0; i < media.size(); i++) {
            String mid = media.get(i).mid;
            String tail = " typ host generation 0 ufrag " + ufrag + " network-id 1";
            observer.onIceCandidate(new IceCandidate(mid, i, "candidate:" + (1000 + i) + " 1 udp 2122260223 127.0.0.1 " + nextPort.getAndIncrement() + tail));
            if (config.tcpCandidatePolicy != TcpCandidatePolicy.DISABLED) {
                observer.onIceCandidate(new IceCandidate(mid, i, "candidate:" + (2000 + i) + " 1 tcp 1518280447 127.0.0.1 9" + tail.replace("host", "host tcptype active")));
            }
        }
        if (config.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    private MediaStream localStream(String kind) {
        for (MediaStream stream : localStreams) {
            if (!stream.tracks(kind).isEmpty()) {
                return stream;
            }
        }
        return null;
    }

    private String description(List<String> mids, StringBuilder sections) {
        return "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + (mids.isEmpty() ? "" : "a=group:BUNDLE " + String.join(" ", mids) + "\r\n")
                + "a=msid-semantic: WMS\r\n" + sections;
    }

    /** Appends one m= section; it sends the first track of its kind in stream, if stream is set. */
    private void section(StringBuilder sdp, String kind, String mid, MediaStream stream, boolean receive, boolean offer) {
        boolean video = kind.equals("video");
        String direction = stream != null ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
        // Only Opus, VP8 and H.264 are listed and no DTLS fingerprint is written; WebRTC's
        // descriptions carry more codecs and a fingerprint.
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ")
                .append(video ? (factory.h264HighProfile ? "96 102 127" : "96 102") : "111").append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n")
                .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
                .append("a=mid:").append(mid).append("\r\na=").append(direction).append("\r\na=rtcp-mux\r\n");
        if (video) {
            sdp.append("a=rtpmap:96 VP8/90000\r\na=rtpmap:102 H264/90000\r\na=fmtp:102 profile-level-id=42e01f\r\n");
            if (factory.h264HighProfile) {
                sdp.append("a=rtpmap:127 H264/90000\r\na=fmtp:127 profile-level-id=640c1f\r\n");
            }
        } else {
            sdp.append("a=rtpmap:111 opus/48000/2\r\n");
        }
        if (stream != null) {
            // The ssrc comes from sessionId, so the audio and video ssrcs of one connection differ
            // by one; WebRTC picks random ones.
            sdp.append("a=ssrc:").append((sessionId >>> 30) + (video ? 1 : 0)).append(" msid:").append(stream.getId())
                    .append(' ').append(stream.tracks(kind).get(0).id()).append("\r\n");
        }
    }

    private static List<Media> parse(String sdp) {
        List<Media> media = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            Media m = media.isEmpty() ? null : media.get(media.size() - 1);
            if (line.startsWith("m=") && line.indexOf(' ') > 2) {
                m = new Media();
                m.kind = line.substring(2, line.indexOf(' '));
                m.mid = String.valueOf(media.size());
                media.add(m);
            } else if (m == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                m.mid = line.substring(6);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                m.direction = line.substring(2);
            } else if (line.equals("a=rtcp-mux")) {
                m.rtcpMux = true;
            } else if (line.matches("a=ssrc:\\d+ msid:\\S+ \\S+")) {
                String[] fields = line.substring(7).split(" msid:| ");
                m.ssrc = Long.parseLong(fields[0]);
                m.streamId = fields[1];
                m.trackId = fields[2];
            }
        }
        return media;
    }
}
