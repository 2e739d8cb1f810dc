/*
 * Holds one remote user's id and the video tracks that user publishes. The room's handlers add and
 * remove tracks while readers take copies through getTracks, so a reader never iterates the live
 * list.
 */
package com.milatro.video;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another user in a video room, with the tracks that user publishes there. The room's handlers
 * add and remove the tracks on the client's executor while the app may read them on its own
 * thread, so the list is copy-on-write.
 */
public class RemoteParticipant {
    public String userId;
    public List<MilatroVideoTrack> tracks = new CopyOnWriteArrayList<>();

    public RemoteParticipant(String userId) {
        this.userId = userId;
    }

    public String getId() {
        return userId;
    }

    /**
     * A snapshot of this participant's tracks.
     */
    public List<MilatroVideoTrack> getTracks() {
        return new ArrayList<>(tracks);
    }

    public void addTrack(MilatroVideoTrack track) {
        tracks.add(track);
    }

    public void removeTrack(MilatroVideoTrack track) {
        // Removes the first equal entry; a track that is not in the list leaves it unchanged.
        tracks.remove(track);
    }
}
