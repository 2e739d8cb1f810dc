// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera open/close events; only null is passed here, so it declares nothing. */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Switches to the next camera; the handler is called on the capture thread. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
