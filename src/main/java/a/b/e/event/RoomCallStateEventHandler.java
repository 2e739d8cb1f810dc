/*
 * Turns a call-progress event into the call's state on the client's executor. The numeric code is
 * mapped to a signaling state and label, stored on the call found by callId, and passed to that
 * call's listener. For code 200 on an outgoing call with a video room, each remote track already
 * in the room gets a listener and is subscribed, and its media events are relayed to the call
 * listener. Codes of 400 or more release the call last, after the listener has heard the state.
 * JSON errors are printed and nothing is applied.
 */
package a.b.e.event;

import app.protocol.ServicePacket;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;

import org.json.JSONException;

/**
 * Maps a signaling status code to a call state and label, forwards both to the call's listener,
 * and on 200 subscribes to the room's existing tracks.
 */
public class RoomCallStateEventHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ServicePacket packet) {
        // All of the work, including the call lookup and the release, runs on the client's
        // executor rather than on the caller's thread.
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                packet.parseJson();
                try {
                    // callId and code are both required, so if either is missing the call is left
                    // untouched.
                    final String callId = packet.requireString("callId");

                    int code = packet.requireInt("code");
                    // A code below 400 that is not listed, such as 181 or 302, keeps CALLING with
                    // an empty label.
                    MilatroCall2.SignalingState state = MilatroCall2.SignalingState.CALLING;
                    String stateStr = "";
                    // For example, 183 gives RINGING with "Ringing" and 603 gives BUSY with "Busy
                    // Here". 404 reaches default and gives ENDED with "Ended".
                    switch(code) {
                        case 100:
                            state = MilatroCall2.SignalingState.CALLING;
                            stateStr = "Calling";
                            break;
                        case 180:
                        case 183:
                            state = MilatroCall2.SignalingState.RINGING;
                            stateStr = "Ringing";
                            break;
                        case 200:
                            state = MilatroCall2.SignalingState.ANSWERED;
                            stateStr = "Starting";
                            break;
                        case 486:
                        case 603:
                            state = MilatroCall2.SignalingState.BUSY;
                            stateStr = "Busy Here";
                            break;
                        default:
                            // Any other code of 400 or more, such as 404 or 500, counts as ENDED.
                            if (code >= 400) {
                                state = MilatroCall2.SignalingState.ENDED;
                                stateStr = "Ended";
                            }
                    }

                    // For an unknown callId the state is worked out but nothing is applied or
                    // reported.
                    final MilatroCall2 call = client.getCalls2ByStringId().get(callId);
                    // setCallStatus and setState run before the listener call, so a listener that
                    // reads the call sees the new code and state.
                    if (call != null) {
                        // The raw code is kept alongside the mapped state, so 180 and 183 can
                        // still be told apart on the call.
                        call.setCallStatus(code);
                        call.setState(state);
                        // callListener is read once here. The track listeners below use this same
                        // reference, not a later call.getListener().
                        final MilatroCall2.MilatroCallListener callListener = call.getListener();
                        if (callListener != null) {
                            callListener.onSignalingStateChange(call, state, stateStr, -1, "");
                        }

                        // room is declared outside the condition so that the assignment inside it
                        // can feed the loop below.
                        MilatroRoom room = null;
                        // The room is assigned inside the condition. Tracks are subscribed only
                        // for code 200, when call.isOutgoingCall() is true and the call has a room.
                        if (code == 200 && call.isOutgoingCall() && (room = call.getVideoRoom()) != null ) {
                            // Only tracks present at this moment are handled, and this loop does
                            // not cover tracks that join the room later.
                            List<MilatroVideoTrack> tracks = room.getRemoteTracks();
                            for (int i = 0; i < tracks.size(); i++) { // Here, we have tracks in room already
                                // track is final so the anonymous listener below can capture it,
                                // and each pass of the loop captures its own track.
                                final MilatroVideoTrack track = tracks.get(i);
                                // Only tracks for which track.isScreenEnabled() is false are subscribed.
                                if (!track.isScreenEnabled()) {
                                    // The listener is attached before subscribing, so callbacks
                                    // set off by the subscription find it in place.
                                    track.setListener(new MilatroVideoTrack.Listener() {
                                        // For example, if a camera track's media arrives first, it
                                        // becomes the call's remote video and triggers
                                        // onRemoteStream. A second camera track arriving after
                                        // that goes to onVideoTrackAdded.
                                        @Override
                                        public void onMediaAvailable() {
                                            // While call.getRemoteVideoTrack() is null, a non-screen track goes
                                            // through call.setRemoteVideoTrack() and is reported as the remote stream.
                                            // Screen captures, and every track once call.getRemoteVideoTrack() is
                                            // set, are reported as added tracks.
                                            if (call.getRemoteVideoTrack() == null) {
                                                if (track.isScreenCapture()) {
                                                    if (callListener != null) {
                                                        callListener.onVideoTrackAdded(track);
                                                    }
                                                } else {
                                                    // setRemoteVideoTrack runs before onRemoteStream, so
                                                    // the listener can read the track from the call.
                                                    call.setRemoteVideoTrack(track);
                                                    if (callListener != null) {
                                                        callListener.onRemoteStream(call);
                                                    }
                                                }
                                            } else if (callListener != null) {
                                                callListener.onVideoTrackAdded(track);
                                            }

                                        }

                                        // This runs for each subscribed track, so the call
                                        // listener can receive one media-state change per track.
                                        @Override
                                        public void onMediaStateChange(MilatroVideoTrack.MediaState mediaState) {
                                            if (callListener != null) {
                                                // Every media state other than CONNECTED is reported
                                                // as DISCONNECTED.
                                                MilatroCall2.MediaState state = mediaState == MilatroVideoTrack.MediaState.CONNECTED ? MilatroCall2.MediaState.CONNECTED : MilatroCall2.MediaState.DISCONNECTED;
                                                callListener.onMediaStateChange(call, state);
                                            }

                                        }
                                    });
                                    MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                                    // Subscription options copy the track's own audio and video
                                    // flags.
                                    options.audio(track.audioEnabled());
                                    options.video(track.videoEnabled());
                                    // The subscribe callback's onSuccess is empty, and media
                                    // arrives through the track listener set above.
                                    room.subscribe(track, options, new StatusListener() {
                                        @Override
                                        public void onSuccess() {
                                        }
                                    });
                                }
                            }
                        }

                        // Codes 486 and 603 are already 400 or more, so this runs for every code
                        // of 400 or more, after the listener has been told.
                        if (code == 486 || code == 603 || code >= 400) {
                            call.release();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
