/*
 * Holds the client-side state of one video room and turns each room action into a signaling
 * packet. Every action method takes the next id from the shared RequestRegistry counter under its
 * lock. It files the caller's StatusListener under that id in RequestRegistry.statusListeners, and
 * only then sends a ServicePacket carrying the id and roomId through the client's connection
 * worker, so a reply keyed by that id can reach the listener. Participants and tracks live in
 * concurrent maps keyed by participant id and by server URL, and the getters expose them either
 * directly or as copied lists.
 */
package com.milatro.video;

import app.protocol.RequestType;
import app.protocol.ServicePacket;
import app.signaling.RequestRegistry;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;


public class MilatroRoom {
    public String roomId;
    public boolean recorded;
    public State state;
    public LocalParticipant localParticipant;
    /**
     * Keyed by each participant's getId(); adding a participant whose id is already present
     * replaces the earlier one.
     */
    public ConcurrentHashMap<String, RemoteParticipant> remoteParticipants;
    public MilatroRoomListener listener;
    public MilatroClient client;
    /**
     * Keyed by server URL; publish adds local tracks here, and getRemoteTracks filters this map
     * down to the non-local ones.
     */
    public ConcurrentHashMap<String, MilatroVideoTrack> tracks;

    public MilatroRoom(MilatroClient client) {
        this.remoteParticipants = new ConcurrentHashMap<>();
        this.client = client;
        // A new room starts DISCONNECTED; MilatroVideo.connect moves it to CONNECTING.
        this.state = State.DISCONNECTED;
        this.tracks = new ConcurrentHashMap<>();
    }

    public String getId() {
        return roomId;
    }

    public void setId(String id) {
        this.roomId = id;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public void setRecorded(boolean recorded) {
        this.recorded = recorded;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public void setLocalParticipant(LocalParticipant localParticipant) {
        this.localParticipant = localParticipant;
    }

    /**
     * Returns the live map itself, so changes made through it affect the room;
     * getRemoteParticipants gives a copy instead.
     */
    public Map<String, RemoteParticipant> getRemoteParticipantMap() {
        return remoteParticipants;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants.values());
    }

    public RemoteParticipant getRemoteParticipant(String key) {
        return remoteParticipants.get(key);
    }

    public void addRemoteParticipant(RemoteParticipant remoteParticipant) {
        remoteParticipants.put(remoteParticipant.getId(), remoteParticipant);
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    public MilatroRoomListener getListener() {
        return this.listener;
    }

    public MilatroClient getClient() {
        return client;
    }

    public ConcurrentHashMap<String, MilatroVideoTrack> getTracks() {
        return tracks;
    }
    
    public List<MilatroVideoTrack> getTrackList() {
        return new ArrayList<>(tracks.values());
    }

    public List<MilatroVideoTrack> getRemoteTracks() {
        // getTrackList returns a new list, so removing from it leaves the tracks map untouched.
        List<MilatroVideoTrack> tracks = getTrackList();
        if (tracks.size() > 0) {
            // Walks from the end so a removal never shifts an element still to be visited; for
            // [local, remote, local], index 2 and then index 0 are removed, leaving [remote].
            for (int i = tracks.size() - 1; i >= 0; i--) {
                if (tracks.get(i).isLocal()) {
                    tracks.remove(i);
                }
            }
        }
        return tracks;
    }

    public void publish(MilatroVideoTrack track, StatusListener listener) {
        track.setClient(client);
        // The server URL is the device id, a dash and the current milliseconds, so device "dev1"
        // at 1000 ms gives "dev1-1000"; two publishes from one device in the same millisecond get
        // the same key, and the later track replaces the earlier one in tracks.
        String serverUrl = this.client.getDeviceId() + "-" + System.currentTimeMillis();
        track.setServerUrl(serverUrl);
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        // The listener and the track are registered before the packet is sent, so a fast reply
        // finds them. The track is stored both in the client's map under the request id and in
        // this room under its server URL.
        RequestRegistry.statusListeners.put(requestId, listener);
        client.getVideoTracks().put(requestId, track);
        tracks.put(serverUrl, track);
        ServicePacket packet = new ServicePacket(RequestType.VIDEO_PUBLISH_TRACK);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("localPcId", track.getServerUrl());
        packet.put("audio", track.audioEnabled());
        packet.put("video", track.videoEnabled());
        packet.put("screen", track.isScreenCapture());
        // With no connection worker nothing is sent, yet the listener and the track stay
        // registered.
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.VIDEO_UNPUBLISH_TRACK);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        // The track is named here by its getId() value, while publish sent its server URL.
        packet.put("serverTrackId", track.getId());
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        // With null options the subscription defaults to audio on, with video and screen off.
        boolean audio = true;
        boolean video = false;
        boolean screen = false;
        if (options != null) {
            audio = options.audioEnabled();
            video = options.videoEnabled();
            screen = options.screenEnabled();
        }
        track.setAudioEnabled(audio);
        track.setVideoEnabled(video);
        track.setScreenCapture(screen);
        // Overwrites the track's server URL with the device id, track id and milliseconds, for
        // example "dev1-t7-1000" for track "t7" at 1000 ms; it is then sent as localPcId.
        track.setServerUrl(this.client.getDeviceId() + "-" + track.getId() + "-" + System.currentTimeMillis());
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.VIDEO_SUBSCRIBE_TRACK);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("subscribeTrackId", track.getId());
        packet.put("localPcId", track.getServerUrl());
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    public void unsubscribe(MilatroVideoTrack track, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.VIDEO_UNPUBLISH_TRACK);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("serverTrackId", track.getId());
        // Unlike unpublish, this also sends the track's call id as serverPcId.
        packet.put("serverPcId", track.getCallId());
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    /**
     * allMilatroClient is passed to the server unchanged.
     */
    public void leave(boolean allMilatroClient, StatusListener listener) {
        // Only sends the leave request; the room's state, participants and tracks are left
        // unchanged here.
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.VIDEO_LEFT_ROOM);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("allMilatroClient", allMilatroClient);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }

    public void sendMessge(JSONObject msg, StatusListener listener) {
        int requestId;
        synchronized (RequestRegistry.requestLock) {
            requestId = ++RequestRegistry.requestCounter;
        }
        RequestRegistry.statusListeners.put(requestId, listener);
        ServicePacket packet = new ServicePacket(RequestType.VIDEO_ROOM_SEND_MSG);
        packet.put("requestId", requestId);
        packet.put("roomId", roomId);
        packet.put("msg", msg);
        if (client.getConnectionWorker() != null) {
            client.getConnectionWorker().send(packet);
        }
    }


    /**
     * Connection phase of the room, changed through setState.
     */
    public static enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED;

        private State() {
        }
    }
}
