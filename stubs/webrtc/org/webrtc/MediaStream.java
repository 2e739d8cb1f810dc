// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Only the Java list changes here; WebRTC also adds the track to the native stream and returns
     * that result.
     */
    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    /** The tracks of one SDP media kind, "audio" or "video". */
    List<? extends MediaStreamTrack> tracks(String kind) {
        return kind.equals("audio") ? audioTracks : videoTracks;
    }
}
