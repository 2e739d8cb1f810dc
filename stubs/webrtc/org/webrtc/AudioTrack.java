// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    /**
     * WebRTC's constructor takes a native track handle instead.
     */
    AudioTrack(String id) {
        super(id);
    }
}
