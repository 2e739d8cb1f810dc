// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

/**
 * Anything a VideoTrack renders to. No frames exist here, so it declares no frame callback.
 */
public interface VideoSink {
}
