// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

/**
 * Microphone source. Nothing is captured, so there is nothing to free.
 */
public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
