// Stand-in for Google's WebRTC library (native code that cannot load on this JVM); no media flows.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A real SurfaceView that would draw a track's frames. It keeps its renderer state; init twice
 * without release in between fails, as in WebRTC.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public boolean initialized;
    public boolean hardwareScaler;
    public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * Both arguments are ignored here, while WebRTC's renderer builds its EGL drawing from them
     * and reports events to rendererEvents.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (initialized) {
            throw new IllegalStateException("SurfaceViewRenderer: Already initialized");
        }
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }
}
