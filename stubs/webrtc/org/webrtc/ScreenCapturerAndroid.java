// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Screen capturer. The permission result and callback would open the MediaProjection; here only
 * the requested format and the capturing flag are kept. As in WebRTC, stopCapture unregisters the
 * callback before stopping, so onStop is not called by it.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    public volatile int width, height, framerate;
    public volatile boolean capturing;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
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

    /**
     * Does nothing here; in WebRTC a disposed capturer throws if it is started again.
     */
    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
