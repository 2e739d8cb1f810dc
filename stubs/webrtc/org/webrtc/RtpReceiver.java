// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

/**
 * Only the parameter type of PeerConnection.Observer.onAddTrack.
 */
public class RtpReceiver {
}
