// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

import android.content.Context;

/**
 * Lists the cameras of the stand-in device: a back camera "0" and a front camera "1", the usual
 * Camera2 ids.
 */
public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        // A fixed list here, whatever the device has; WebRTC asks the Camera2 CameraManager for
        // the real ids.
        return new String[] {"0", "1"};
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.equals("1");
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(this, deviceName);
    }
}
