/*
 * Passes one video track's events on to a call-level listener, running each on the client's
 * executor instead of the calling thread. When media becomes available, the track type decides
 * whether the track becomes the call's remote video track, announced with onRemoteStream, or is
 * reported as an extra track with onVideoTrackAdded. Track media states are mapped onto the call's
 * two media states. A null call listener turns every callback into no more than the remote-track
 * bookkeeping.
 */
package app.webrtc;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

public class VideoTrackListener implements MilatroVideoTrack.Listener {
    public final MilatroClient client;
    public final MilatroVideoTrack track;
    public final MilatroCall2.MilatroCallListener listener;
    public final MilatroCall2 call;

    public VideoTrackListener(MilatroClient client, MilatroVideoTrack track, MilatroCall2 call, final MilatroCall2.MilatroCallListener listener) {
        this.client = client;
        this.track = track;
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void onMediaAvailable() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A camera track becomes the call's remote track when there is none yet or the
                // current one is not a camera, and a second camera track is only announced as
                // added. For example, if camera A arrives and then camera B, A is set and
                // onRemoteStream fires, while B only gives onVideoTrackAdded.
                switch (track.getTrackType()) {
                    case CAMERA:
                        MilatroVideoTrack cameraTrack = call.getRemoteVideoTrack();
                        if (cameraTrack == null) {
                            call.setRemoteVideoTrack(track);
                            if (listener != null) {
                                listener.onRemoteStream(call);
                            }
                        } else if (cameraTrack.getTrackType() == MilatroVideoTrack.TrackType.CAMERA){
                            if (listener != null) {
                                listener.onVideoTrackAdded(track);
                            }
                        }
                        else {
                            call.setRemoteVideoTrack(track);
                            if (listener != null) {
                                listener.onRemoteStream(call);
                            }
                        }
                        break;
                    case SCREEN:
                        if (listener != null) {
                            listener.onVideoTrackAdded(track);
                        }
                        break;
                    // PLAYER always replaces the remote track; a type matching no case does
                    // nothing.
                    case PLAYER:
                        call.setRemoteVideoTrack(track);
                        if (listener != null) {
                            listener.onRemoteStream(call);
                        }
                }
            }
        });
    }

    @Override
    public void onMediaStateChange(MilatroVideoTrack.MediaState mediaState) {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Any track state other than CONNECTED, null included, maps to DISCONNECTED.
                    MilatroCall2.MediaState state = MilatroCall2.MediaState.DISCONNECTED;
                    if (mediaState == MilatroVideoTrack.MediaState.CONNECTED) {
                        state = MilatroCall2.MediaState.CONNECTED;
                    }
                    listener.onMediaStateChange(call, state);
                }
            }
        });
    }
}
