// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

/**
 * The link from a capturer to its VideoSource. No frames exist here, so it declares no callback.
 */
public interface CapturerObserver {
}
