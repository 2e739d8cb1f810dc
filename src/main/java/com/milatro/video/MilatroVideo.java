/*
 * Entry points for video rooms and for wiring a call into one. connect creates a room, files it
 * under a new request id and sends the join packet, createLocalVideoTrack builds and initializes a
 * local track, and release tears down a room's tracks and the WebRTC factory. joinVideoRoom ties
 * these together for a MilatroCall2. It makes the local track, connects to the call's room, and on
 * connect publishes the local track and subscribes to the remote ones, while later track additions
 * and removals go through the room listener. Work from room callbacks is handed to the client's
 * executor.
 */
package com.milatro.video;

import sdk.core.media.IceServer;
import app.protocol.RequestType;
import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;
import app.webrtc.VideoTrackListener;
import app.webrtc.WebRtcFactory;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class MilatroVideo {
    /**
     * The ICE servers, a static list shared by every room. It is replaced as a whole by setServerList.
     */
    public static LinkedList<IceServer> iceServers;

    public static void setServerList(LinkedList<IceServer> serverList) {
        MilatroVideo.iceServers = serverList;
    }

    /**
     * Returns the room at once in the CONNECTING state. The room is stored in roomsByRequestId under the
     * request id so that the join reply can be matched to it. Without a signaling channel, the
     * room stays CONNECTING and remains stored.
     */
    public static MilatroRoom connect(MilatroClient milatroClient, String roomToken, MilatroRoomListener listener) {
        MilatroRoom room = new MilatroRoom(milatroClient);
        // preparing
        room.setListener(listener);
        room.setState(MilatroRoom.State.CONNECTING);

        // send request
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        // Stored before the packet is sent, so even an immediate reply can find the room.
        MilatroClient.roomsByRequestId.put(requestId, room);
        ServicePacket packet = new ServicePacket(RequestType.VIDEO_ENDPOINT_JOIN_ROOM);
        packet.put("requestId", requestId);
        packet.put("roomToken", roomToken);
        if (milatroClient.getConnectionWorker() != null) {
            milatroClient.getConnectionWorker().send(packet);
        }
        return room;
    }

    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options) {
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.setLocal(true);
        // With null options the track's flags stay as constructed, and initialize still receives
        // null.
        if (options != null) {
            track.setAudioEnabled(options.audioEnabled());
            track.setVideoEnabled(options.videoEnabled());
            track.setScreenCapture(options.screenEnabled());
        }
        track.initialize(context, options);
        return track;
    }

    public static void release(MilatroRoom room) {
        if (room != null) {
            // Releases a copy of the track list, then clears the map and disposes the WebRTC
            // factory obtained for the client's context; a null room does nothing.
            List<MilatroVideoTrack> tracks = new ArrayList<>(room.getTracks().values());
            for (int i = 0; i < tracks.size(); i++) {
                tracks.get(i).release();
            }
            room.getTracks().clear();
            WebRtcFactory.getInstance(room.getClient().getContext()).dispose();
        }
    }

    public static void joinVideoRoom(MilatroClient milatroClient, MilatroCall2 call) {
        // A call room always sends audio, sends video only for a video call and never shares the
        // screen.
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(call.isVideoCall());
        options.screen(false);
        // The local track is created and stored on the call before connecting, so onConnected can
        // publish it.
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(milatroClient.getContext(), options);
        call.setLocalTrack(track);
        MilatroCall2.MilatroCallListener listener = call.getListener();
        call.setVideoRoom(MilatroVideo.connect(milatroClient, call.getRoomToken(), new MilatroRoomListener() {
            @Override
            public void onConnected(MilatroRoom milatroRoom) {
                // Room callbacks hand their work to the client's executor rather than sending on
                // the callback's thread.
                milatroClient.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        milatroRoom.publish(track, new StatusListener() {
                            @Override
                            public void onSuccess() {
                                // A successful publish is reported as a local stream only for
                                // video calls; a failure is reported with code -1.
                                if (listener != null && call.isVideoCall()) {
                                    listener.onLocalStream(call);
                                }
                            }

                            @Override
                            public void onError(MilatroError error) {
                                if (listener != null) {
                                    listener.onError(call, -1, "Can not publish the local video track");
                                }
                            }
                        });
                        // Subscribes to each non-local track already in the room at connect time,
                        // giving each a VideoTrackListener first. The options repeat the track's
                        // own audio, video and screen flags, which subscribe writes back onto the
                        // track unchanged.
                        List<MilatroVideoTrack> tracks = milatroRoom.getRemoteTracks();
                        for (int i = 0; i < tracks.size(); i++) {
                            MilatroVideoTrack t = tracks.get(i);
                            t.setListener(new VideoTrackListener(milatroClient, t, call, call.getListener()));
                            MilatroVideoTrack.Options o = new MilatroVideoTrack.Options();
                            o.audio(t.audioEnabled());
                            o.video(t.videoEnabled());
                            o.screen(t.isScreenCapture());
                            milatroRoom.subscribe(t, o, new StatusListener() {
                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                    }
                });
            }

            // Disconnects, errors, participant changes and messages are ignored by this listener.
            @Override
            public void onDisconnected(MilatroRoom milatroRoom) {

            }

            @Override
            public void onError(MilatroRoom milatroRoom, MilatroError error) {

            }

            @Override
            public void onParticipantConnected(MilatroRoom milatroRoom, RemoteParticipant remoteParticipant) {

            }

            @Override
            public void onParticipantDisconnected(MilatroRoom milatroRoom, RemoteParticipant remoteParticipant) {

            }

            @Override
            public void onVideoTrackAdded(MilatroRoom milatroRoom, MilatroVideoTrack track) {
                milatroClient.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // A track added before the call is ANSWERED is not subscribed, and this
                        // listener does not come back to it later.
                        if (call.getState() == MilatroCall2.SignalingState.ANSWERED) {
                            track.setListener(new VideoTrackListener(milatroClient, track, call, call.getListener()));
                            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                            options.audio(track.audioEnabled());
                            options.video(track.videoEnabled());
                            options.screen(track.isScreenCapture());
                            milatroRoom.subscribe(track, options, new StatusListener() {
                                @Override
                                public void onSuccess() {

                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onVideoTrackRemoved(MilatroRoom milatroRoom, MilatroVideoTrack track) {
                milatroClient.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Unsubscribes every removed track, but tells the call listener only when
                        // the removed track is not the call's own local track, compared by id.
                        milatroRoom.unsubscribe(track, new StatusListener() {
                            @Override
                            public void onSuccess() {

                            }
                        });
                        if (!call.getLocalTrack().getId().equals(track.getId())) {
                            if (listener != null) {
                                listener.onVideoTrackRemoved(track);
                            }
                        }
                    }
                });
            }

            @Override
            public void onMessage(MilatroRoom milatroRoom, JSONObject jsonObject, RemoteParticipant remoteParticipant) {

            }
        }));
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
