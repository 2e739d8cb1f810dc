/*
 * Receives WebRTC peer-connection events for one MilatroVideoTrack and turns the few it acts on
 * into track updates or signaling. ICE connect and disconnect states go to the track's listener.
 * Each locally gathered ICE candidate is wrapped in a VIDEO_ENDPOINT_CANDIDATE packet and sent
 * through the client's connection worker. An added stream is stored on the track before its
 * listener hears onMediaAvailable, and the remaining callbacks do nothing.
 */
package app.webrtc;

import app.protocol.RequestType;
import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public class PeerConnectionObserver implements PeerConnection.Observer {
    public MilatroVideoTrack track;

    public PeerConnectionObserver(MilatroVideoTrack track) {
        this.track = track;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        MilatroVideoTrack.Listener listener = track.getListener();
        if (listener != null) {
            // ICE states other than CONNECTED and DISCONNECTED, such as FAILED or CLOSED, are not
            // reported to the listener.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.CONNECTED);
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                listener.onMediaStateChange(MilatroVideoTrack.MediaState.DISCONNECTED);
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        String sdpMid = iceCandidate.sdpMid;
        int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        String sdp = iceCandidate.sdp;

        int requestId;
        // The shared counter is bumped under the registry lock, so this observer and the SDP
        // observer, which use the same lock, each take a distinct request id.
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        MilatroClient client = track.getClient();
        ServicePacket packet = new ServicePacket(RequestType.VIDEO_ENDPOINT_CANDIDATE);
        packet.put("requestId", requestId);
        packet.put("serverTrackId", track.getId());
        packet.put("serverPcId", track.getCallId());
        packet.put("roomId", track.getRoomId());
        packet.put("isLocal", true);
        JSONObject jData = new JSONObject();
        try {
            jData.put("sdpMid", sdpMid);
            jData.put("sdpMLineIndex", sdpMLineIndex);
            jData.put("candidate", sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        packet.put("data", jData);
        // Without a connection worker the candidate is dropped, not queued.
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // The stream is stored first so the listener can read it from the track during
        // onMediaAvailable.
        this.track.setMediaStream(mediaStream);
        MilatroVideoTrack.Listener listener = this.track.getListener();
        if (listener != null) {
            listener.onMediaAvailable();
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }
}
