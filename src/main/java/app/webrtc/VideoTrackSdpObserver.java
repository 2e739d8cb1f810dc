/*
 * Follows the SDP exchange for one video track, acting differently for the initiating side and the
 * other side. On the initiator, a created description is recorded and applied to the track, and
 * the later set-success marks the local side ready and sends the recorded SDP as a
 * VIDEO_ENDPOINT_SDP packet. On the other side, set-success marks the remote side ready and drains
 * the ICE candidates queued on the track. The work of each success callback runs on the client's
 * executor, and the two failure callbacks do nothing.
 */
package app.webrtc;

import sdk.core.media.IceCandidateData;
import sdk.core.media.SessionDescriptionInfo;
import app.protocol.RequestType;
import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroVideoTrack;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class VideoTrackSdpObserver implements SdpObserver {
    /**
     * Written in onCreateSuccess and read in onSetSuccess, so on the initiator a create must come
     * before the set, or the send dereferences a null description.
     */
    public SessionDescriptionInfo localDescription;
    public MilatroVideoTrack track;
    public boolean initiator;

    //sdp process

    public VideoTrackSdpObserver(MilatroVideoTrack track, boolean initiator) {
        this.track = track;
        this.initiator = initiator;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        track.getClient().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // On the non-initiating side, created descriptions are ignored here.
                if (initiator) {
                    // Starting from OFFER means a type matching none of the branches is still
                    // recorded as OFFER.
                    SessionDescriptionInfo.SdpType type = SessionDescriptionInfo.SdpType.OFFER;
                    if (sessionDescription.type == org.webrtc.SessionDescription.Type.OFFER)
                        type = SessionDescriptionInfo.SdpType.OFFER;
                    else if (sessionDescription.type == org.webrtc.SessionDescription.Type.PRANSWER)
                        type = SessionDescriptionInfo.SdpType.PRANSWER;
                    else if (sessionDescription.type == org.webrtc.SessionDescription.Type.ANSWER)
                        type = SessionDescriptionInfo.SdpType.ANSWER;
                    localDescription = new SessionDescriptionInfo(type, sessionDescription.description);
                    track.applyLocalDescription(sessionDescription, VideoTrackSdpObserver.this);
                }
            }
        });
    }

    @Override
    public void onSetSuccess() {
        track.getClient().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (initiator) {
                    track.setLocalReady(true);
                    int requestId;
                    synchronized (RequestRegistry.requestLock) {
                        requestId = ++RequestRegistry.requestCounter;
                    }
                    MilatroClient client = track.getClient();
                    ServicePacket packet = new ServicePacket(RequestType.VIDEO_ENDPOINT_SDP);
                    packet.put("requestId", requestId);
                    packet.put("serverTrackId", track.getId());
                    packet.put("serverPcId", track.getCallId());
                    packet.put("roomId", track.getRoomId());
                    packet.put("isLocal", true);
                    JSONObject jData = new JSONObject();
                    try {
                        jData.put("sdp", localDescription.sdp);
                        // The type is sent as offer whatever type was recorded in
                        // localDescription.
                        jData.put("type", "offer");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    packet.put("data", jData);
                    // Without a connection worker the SDP is not sent, though the local side is
                    // already marked ready.
                    if (client.getConnectionWorker() != null) {
                        client.getConnectionWorker().send(packet);
                    }
                } else {
                    // Candidates queued before this point are applied in arrival order, since the
                    // queue is FIFO, until it is empty.
                    track.setRemoteReady(true);
                    LinkedBlockingQueue<IceCandidateData> remoteCandidates = track.getPendingCandidates();
                    if (remoteCandidates != null) {
                        while (!remoteCandidates.isEmpty()) {
                            IceCandidateData candidate = remoteCandidates.poll();
                            track.addIceCandidate(candidate);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String error) {

    }

    @Override
    public void onSetFailure(String error) {

    }
}
