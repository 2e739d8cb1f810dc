// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * A camera capturer keeps the camera in use, the requested format and whether it is capturing.
 * Camera switches run on the SurfaceTextureHelper's thread, as in WebRTC.
 */
public class Camera2Capturer implements CameraVideoCapturer {
    private final Camera2Enumerator enumerator;
    private SurfaceTextureHelper surfaceTextureHelper;
    public volatile String cameraName;
    public volatile int width, height, framerate;
    public volatile boolean capturing;

    Camera2Capturer(Camera2Enumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        // The context and the observer are dropped, so no frames and no capture-started events
        // ever arrive, unlike WebRTC.
        this.surfaceTextureHelper = surfaceTextureHelper;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        // With one camera this "switches" to that same camera, where WebRTC reports "No camera to
        // switch to."
        switchCamera(switchEventsHandler, names.get((names.indexOf(cameraName) + 1) % names.size()));
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        surfaceTextureHelper.post(() -> {
            if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
                switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
            } else if (!capturing) {
                switchEventsHandler.onCameraSwitchError("switchCamera: camera is not running.");
            } else {
                this.cameraName = cameraName;
                switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
            }
        });
    }
}
