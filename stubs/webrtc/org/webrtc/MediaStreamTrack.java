// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

/**
 * Common part of audio and video tracks: an id and the enabled flag (a disabled track sends
 * silence or black frames).
 */
public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always returns true here; WebRTC returns what the native track reports.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
